package com.example.startermod.villager.personality;

import java.util.Random;

import net.minecraft.class_2487;

/**
 * A villager's temperament: the Big Five (openness, conscientiousness, extraversion,
 * agreeableness, neuroticism) plus six facets. Each facet mixes the Big Five traits it grows
 * from with a fixed personal quirk, so drifting a Big Five trait moves its facets too.
 * Every value lies in [0, 1].
 */
public class Personality {

    /** Largest change one drift call may make to a trait. */
    private static final float MAX_DRIFT = 0.02f;

    private float openness, conscientiousness, extraversion, agreeableness, neuroticism;
    // Personal quirks behind the facets; they never drift.
    private final float qCuriosity, qSociability, qBravery, qAnxiety, qWorkEthic, qCreativity;

    private Personality(float o, float c, float e, float a, float n,
                        float qCur, float qSoc, float qBrave, float qAnx, float qWork, float qCre) {
        openness = o; conscientiousness = c; extraversion = e; agreeableness = a; neuroticism = n;
        qCuriosity = qCur; qSociability = qSoc; qBravery = qBrave; qAnxiety = qAnx;
        qWorkEthic = qWork; qCreativity = qCre;
    }

    /** A random personality; the same seed gives the same personality. Big Five cluster near 0.5. */
    public static Personality randomize(Random r) {
        return new Personality(bell(r), bell(r), bell(r), bell(r), bell(r),
                r.nextFloat(), r.nextFloat(), r.nextFloat(), r.nextFloat(), r.nextFloat(), r.nextFloat());
    }

    private static float bell(Random r) {
        return clamp(0.5f + (float) r.nextGaussian() * 0.18f);
    }

    public float getOpenness() { return openness; }
    public float getConscientiousness() { return conscientiousness; }
    public float getExtraversion() { return extraversion; }
    public float getAgreeableness() { return agreeableness; }
    public float getNeuroticism() { return neuroticism; }

    public float getCuriosity() { return 0.6f * openness + 0.4f * qCuriosity; }
    public float getSociability() { return 0.5f * extraversion + 0.2f * agreeableness + 0.3f * qSociability; }
    public float getBravery() { return 0.4f * (1f - neuroticism) + 0.2f * extraversion + 0.4f * qBravery; }
    public float getAnxietyProneness() { return 0.6f * neuroticism + 0.4f * qAnxiety; }
    public float getWorkEthic() { return 0.6f * conscientiousness + 0.4f * qWorkEthic; }
    public float getCreativity() { return 0.6f * openness + 0.4f * qCreativity; }

    /** Lived experience nudges the Big Five (O, C, E, A, N); each delta is capped at ±0.02. */
    public void drift(float dO, float dC, float dE, float dA, float dN) {
        openness = nudge(openness, dO);
        conscientiousness = nudge(conscientiousness, dC);
        extraversion = nudge(extraversion, dE);
        agreeableness = nudge(agreeableness, dA);
        neuroticism = nudge(neuroticism, dN);
    }

    private static float nudge(float v, float d) {
        return clamp(v + Math.max(-MAX_DRIFT, Math.min(MAX_DRIFT, d)));
    }

    private static float clamp(float v) {
        return Math.max(0f, Math.min(1f, v));
    }

    public class_2487 toNbt() {
        class_2487 nbt = new class_2487();
        nbt.method_10548("openness", openness);
        nbt.method_10548("conscientiousness", conscientiousness);
        nbt.method_10548("extraversion", extraversion);
        nbt.method_10548("agreeableness", agreeableness);
        nbt.method_10548("neuroticism", neuroticism);
        nbt.method_10548("qCuriosity", qCuriosity);
        nbt.method_10548("qSociability", qSociability);
        nbt.method_10548("qBravery", qBravery);
        nbt.method_10548("qAnxiety", qAnxiety);
        nbt.method_10548("qWorkEthic", qWorkEthic);
        nbt.method_10548("qCreativity", qCreativity);
        return nbt;
    }

    /** Restores a saved personality; missing values read as a neutral 0.5, so an empty compound is fine. */
    public static Personality fromNbt(class_2487 nbt) {
        return new Personality(read(nbt, "openness"), read(nbt, "conscientiousness"),
                read(nbt, "extraversion"), read(nbt, "agreeableness"), read(nbt, "neuroticism"),
                read(nbt, "qCuriosity"), read(nbt, "qSociability"), read(nbt, "qBravery"),
                read(nbt, "qAnxiety"), read(nbt, "qWorkEthic"), read(nbt, "qCreativity"));
    }

    private static float read(class_2487 nbt, String key) {
        return nbt.method_10545(key) ? clamp(nbt.method_10583(key)) : 0.5f;
    }
}
