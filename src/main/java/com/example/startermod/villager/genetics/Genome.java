package com.example.startermod.villager.genetics;

import java.util.Random;

import net.minecraft.class_2487;

/**
 * A villager's inherited make-up: a hue that tints the body, a warmth of temper
 * (0 cool and steady, 1 warm and lively, 0.5 neutral) and a vigour of frame that
 * sets how fast the body's needs run down. Immutable.
 */
public final class Genome {

    private static final String[] HUES = {"red", "amber", "golden", "olive", "green", "teal",
            "azure", "blue", "violet", "rose"};

    private final float hue;      // 0..1 around the colour wheel
    private final float warmth;   // 0..1
    private final float vigor;    // 0..1

    private Genome(float hue, float warmth, float vigor) {
        this.hue = hue;
        this.warmth = warmth;
        this.vigor = vigor;
    }

    /** The same random source gives the same genome. Warmth and vigour lean to the middle. */
    public static Genome fromSeed(Random rng) {
        float hue = rng.nextFloat();
        float warmth = (rng.nextFloat() + rng.nextFloat()) / 2f;
        float vigor = (rng.nextFloat() + rng.nextFloat()) / 2f;
        return new Genome(hue, warmth, vigor);
    }

    public float warmth() { return warmth; }

    /** Multiplier on need decay: hardy bodies (0.8) run down slower than frail ones (1.2); 1 is neutral. */
    public float vigorDecayFactor() { return 1.2f - 0.4f * vigor; }

    public String hueName() {
        return HUES[Math.min(HUES.length - 1, (int) (hue * HUES.length))];
    }

    public String vigorName() {
        if (vigor > 0.68f) return "hardy";
        if (vigor < 0.32f) return "frail";
        return "sound";
    }

    /** The tint as packed 0xRRGGBB: hue from the genome, warmer tempers more saturated, hardier frames brighter. */
    public int packColor() {
        float s = 0.35f + 0.4f * warmth, v = 0.6f + 0.35f * vigor;
        float h = hue * 6f;
        int sector = (int) h % 6;
        float f = h - (int) h;
        float p = v * (1 - s), q = v * (1 - s * f), t = v * (1 - s * (1 - f));
        float r, g, b;
        switch (sector) {
            case 0 -> { r = v; g = t; b = p; }
            case 1 -> { r = q; g = v; b = p; }
            case 2 -> { r = p; g = v; b = t; }
            case 3 -> { r = p; g = q; b = v; }
            case 4 -> { r = t; g = p; b = v; }
            default -> { r = v; g = p; b = q; }
        }
        return Math.round(r * 255) << 16 | Math.round(g * 255) << 8 | Math.round(b * 255);
    }

    public class_2487 toNbt() {
        class_2487 nbt = new class_2487();
        nbt.method_10548("hue", hue);
        nbt.method_10548("warmth", warmth);
        nbt.method_10548("vigor", vigor);
        return nbt;
    }

    public static Genome fromNbt(class_2487 nbt) {
        return new Genome(nbt.method_10583("hue"), nbt.method_10583("warmth"), nbt.method_10583("vigor"));
    }
}
