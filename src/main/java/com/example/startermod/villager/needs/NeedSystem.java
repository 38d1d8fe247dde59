package com.example.startermod.villager.needs;

import com.example.startermod.villager.personality.Personality;

import java.util.Arrays;

import net.minecraft.class_2487;

/**
 * The villager's needs as satisfaction levels in [0, 1] (1 = fully satisfied) that drain every
 * brain tick. Rates are per in-game day (24000 ticks): hunger empties in under a day, rest in a
 * day, the social and purpose needs in about half a day scaled by sociability and work ethic;
 * safety does not drain.
 * The genome's vigour factor scales the bodily needs (hunger, rest).
 */
public class NeedSystem {

    private static final float DAY = 24000f;
    private static final float START = 0.8f;
    /** Satisfaction below which a need is critical. */
    private static final float CRITICAL = 0.15f;
    /** Urgency below which no need counts as the most urgent. */
    private static final float URGENT_MIN = 0.05f;

    private final float[] satisfaction = new float[NeedType.values().length];
    private final float[] decayPerTick = new float[satisfaction.length];
    private final float[] weight = new float[satisfaction.length];
    private float vigorDecayFactor = 1f;

    public NeedSystem(Personality p) {
        Arrays.fill(satisfaction, START);
        set(NeedType.HUNGER, 1.2f, 1.0f);
        set(NeedType.REST, 1.0f, 0.9f);
        // Safety is restored only by patrolling and fighting, and nothing lowers it, so it does not drain.
        set(NeedType.SAFETY, 0f, 1.0f);
        set(NeedType.SOCIAL, 2.0f * (0.5f + p.getSociability()), 0.7f + 0.3f * p.getSociability());
        set(NeedType.PURPOSE, 2.0f * (0.5f + p.getWorkEthic()), 0.7f + 0.3f * p.getWorkEthic());
        set(NeedType.COMFORT, 0.66f * (0.75f + 0.5f * p.getNeuroticism()), 0.7f);
        set(NeedType.CURIOSITY, 1.5f * (0.5f + p.getCuriosity()), 0.7f + 0.3f * p.getCuriosity());
    }

    private void set(NeedType n, float perDay, float w) {
        decayPerTick[n.ordinal()] = perDay / DAY;
        weight[n.ordinal()] = w;
    }

    /** One brain tick of decay. */
    public void tick() {
        for (NeedType n : NeedType.values()) {
            float rate = decayPerTick[n.ordinal()];
            if (n == NeedType.HUNGER || n == NeedType.REST) rate *= vigorDecayFactor;
            satisfaction[n.ordinal()] = clamp(satisfaction[n.ordinal()] - rate);
        }
    }

    /** 1.0 is neutral; above 1 the body drains faster (frail), below 1 slower (hardy). */
    public void setVigorDecayFactor(float factor) {
        this.vigorDecayFactor = factor;
    }

    public float getSatisfaction(NeedType n) {
        return satisfaction[n.ordinal()];
    }

    /** Adds (or, when negative, removes) satisfaction, clamped to [0, 1]. */
    public void satisfy(NeedType n, float amount) {
        satisfaction[n.ordinal()] = clamp(satisfaction[n.ordinal()] + amount);
    }

    /**
     * Priority of a need: its weight times the squared deficit, so it stays low while the need
     * is half met and climbs steeply as it empties. Weights are 0.7..1.0 by need and personality,
     * so every need, once nearly empty, passes the brain's 0.6 "urgent" checks.
     */
    public float getUrgency(NeedType n) {
        float deficit = 1f - satisfaction[n.ordinal()];
        return weight[n.ordinal()] * deficit * deficit;
    }

    /** Plain deficit in [0, 1], the same scale for every need: 0.85 means 15% satisfied. */
    public float getUrgency01(NeedType n) {
        return 1f - satisfaction[n.ordinal()];
    }

    /** The need with the highest {@link #getUrgency}, or null when every need is nearly met. */
    public NeedType getMostUrgent() {
        NeedType best = null;
        float max = URGENT_MIN;
        for (NeedType n : NeedType.values()) {
            float u = getUrgency(n);
            if (u > max) { max = u; best = n; }
        }
        return best;
    }

    public boolean isCritical(NeedType n) {
        return satisfaction[n.ordinal()] < CRITICAL;
    }

    private static float clamp(float v) {
        return Math.max(0f, Math.min(1f, v));
    }

    public class_2487 toNbt() {
        class_2487 nbt = new class_2487();
        for (NeedType n : NeedType.values()) nbt.method_10548(n.name(), satisfaction[n.ordinal()]);
        return nbt;
    }

    /** Restores saved levels; needs absent from the compound keep their current level. */
    public void loadFromNbt(class_2487 nbt) {
        for (NeedType n : NeedType.values()) {
            if (nbt.method_10545(n.name())) satisfaction[n.ordinal()] = clamp(nbt.method_10583(n.name()));
        }
    }
}
