package com.example.startermod.villager.emotion;

/**
 * Plutchik's eight primary emotions, declared in wheel order so neighbours form the primary
 * dyads. On ties the earlier constant wins wherever a dominant emotion is picked.
 */
public enum Emotion {
    JOY("happy", false),
    TRUST("trusting", false),
    FEAR("afraid", true),
    SURPRISE("surprised", false),
    SADNESS("sad", true),
    DISGUST("disgusted", true),
    ANGER("angry", true),
    ANTICIPATION("eager", false);

    private final String adjective;
    /** Unpleasant feelings: the ones composure hides and distress is made of. */
    final boolean negative;

    Emotion(String adjective, boolean negative) {
        this.adjective = adjective;
        this.negative = negative;
    }

    /** Reads in "Why do I feel so %s?". */
    public String adjective() {
        return adjective;
    }

    /** The emotion across the wheel (joy/sadness, trust/disgust, fear/anger, surprise/anticipation). */
    Emotion opposite() {
        return values()[(ordinal() + 4) % 8];
    }

    /**
     * Primary dyads: each blends the wheel neighbours at its ordinal and the next one
     * (LOVE = joy + trust ... OPTIMISM = anticipation + joy).
     */
    public enum CompoundEmotion {
        LOVE, SUBMISSION, AWE, DISAPPROVAL, REMORSE, CONTEMPT, AGGRESSIVENESS, OPTIMISM;

        Emotion first() { return Emotion.values()[ordinal()]; }
        Emotion second() { return Emotion.values()[(ordinal() + 1) % 8]; }
    }
}
