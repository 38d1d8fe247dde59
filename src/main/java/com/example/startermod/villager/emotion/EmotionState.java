package com.example.startermod.villager.emotion;

import net.minecraft.class_2487;

/**
 * What a villager feels right now: an intensity in [0, 1] per emotion, raised by
 * {@link #trigger} and faded by {@link EmotionEngine#tick()}, plus a slow-moving mood per emotion
 * that lingers after the feeling itself has passed.
 */
public class EmotionState {

    /** Below this no emotion counts as dominant ("calm"). */
    private static final float DOMINANT_MIN = 0.1f;
    /** Both halves of a dyad must reach this for the compound to be felt. */
    private static final float COMPOUND_MIN = 0.3f;
    private static final float DISTRESS = 0.6f;

    private final float[] intensity = new float[8];
    private final float[] mood = new float[8];

    /** Raise an emotion (clamped to 1); its opposite on the wheel eases by half the amount. */
    public void trigger(Emotion e, float amount) {
        intensity[e.ordinal()] = clamp(intensity[e.ordinal()] + amount);
        if (amount > 0) {
            int o = e.opposite().ordinal();
            intensity[o] = clamp(intensity[o] - amount * 0.5f);
        }
    }

    public float getIntensity(Emotion e) {
        return intensity[e.ordinal()];
    }

    /** Lingering mood in [0, 1]: a slow average of how strongly this emotion has been felt. */
    public float getMood(Emotion e) {
        return mood[e.ordinal()];
    }

    /** Strongest emotion (earlier in enum order on ties), or null when none reaches 0.1. */
    public Emotion getDominantEmotion() {
        Emotion best = null;
        float max = 0f;
        for (Emotion e : Emotion.values()) {
            if (intensity[e.ordinal()] > max) { max = intensity[e.ordinal()]; best = e; }
        }
        return max >= DOMINANT_MIN ? best : null;
    }

    /** How stirred up the villager is: the strongest intensity. */
    public float getOverallIntensity() {
        float max = 0f;
        for (float v : intensity) max = Math.max(max, v);
        return max;
    }

    /** True while any unpleasant emotion is strong. */
    public boolean isDistressed() {
        for (Emotion e : Emotion.values()) if (e.negative && intensity[e.ordinal()] > DISTRESS) return true;
        return false;
    }

    /** The dyad whose weaker half is strongest, when both halves reach 0.3; else null. */
    public Emotion.CompoundEmotion getCompoundEmotion() {
        Emotion.CompoundEmotion best = null;
        float bestLevel = 0f;
        for (Emotion.CompoundEmotion c : Emotion.CompoundEmotion.values()) {
            float level = Math.min(getIntensity(c.first()), getIntensity(c.second()));
            if (level > bestLevel) { bestLevel = level; best = c; }
        }
        return bestLevel >= COMPOUND_MIN ? best : null;
    }

    /**
     * How much of a felt intensity shows through a composure mask in [0, 1]. Mask 0 shows
     * everything; a full mask hides 80% of an unpleasant feeling and 20% of a pleasant one.
     */
    public static float expressedIntensity(Emotion e, float felt, float mask) {
        float hide = e.negative ? 0.8f : 0.2f;
        return felt * (1f - hide * clamp(mask));
    }

    // ── used by EmotionEngine ──
    void scale(Emotion e, float factor) {
        intensity[e.ordinal()] = clamp(intensity[e.ordinal()] * factor);
    }

    void setMood(Emotion e, float value) {
        mood[e.ordinal()] = clamp(value);
    }

    private static float clamp(float v) {
        return Math.max(0f, Math.min(1f, v));
    }

    public class_2487 toNbt() {
        class_2487 nbt = new class_2487();
        for (Emotion e : Emotion.values()) {
            nbt.method_10548("i_" + e.name(), intensity[e.ordinal()]);
            nbt.method_10548("m_" + e.name(), mood[e.ordinal()]);
        }
        return nbt;
    }

    /** Restores saved feelings; absent entries stay as they are, so an empty compound changes nothing. */
    public void loadFromNbt(class_2487 nbt) {
        for (Emotion e : Emotion.values()) {
            if (nbt.method_10545("i_" + e.name())) intensity[e.ordinal()] = clamp(nbt.method_10583("i_" + e.name()));
            if (nbt.method_10545("m_" + e.name())) mood[e.ordinal()] = clamp(nbt.method_10583("m_" + e.name()));
        }
    }
}
