package com.example.startermod.villager.perception;

import java.util.UUID;

import net.minecraft.class_2338;

/**
 * One perceived event or condition. Its salience is the intensity it was perceived with,
 * halving every {@link #FADE_HALF_LIFE} ticks of age; a stimulus is fresh (age 0) until
 * {@link #age(long)} is called with a later world time.
 */
public class Stimulus {

    /** Ticks for salience to halve; matches the brain's 60-tick onset window. */
    private static final float FADE_HALF_LIFE = 60f;

    private final StimulusType type;
    private final class_2338 location;
    private final UUID sourceEntity;
    private final float intensity;
    private final long tick;
    private long ageTicks;

    public Stimulus(StimulusType type, class_2338 location, UUID sourceEntity, float intensity, long tick) {
        this.type = type;
        this.location = location;
        this.sourceEntity = sourceEntity;
        this.intensity = intensity;
        this.tick = tick;
    }

    /** Ages the stimulus to world time {@code now}, counted from the tick it was perceived. */
    public void age(long now) {
        ageTicks = Math.max(0L, now - tick);
    }

    public StimulusType getType() { return type; }

    /** Where it happened, or null for conditions with no place (weather, time of day). */
    public class_2338 getLocation() { return location; }

    /** The entity behind it, or null. */
    public UUID getSourceEntity() { return sourceEntity; }

    /** Intensity in [0, 1] faded by age. */
    public float getEffectiveSalience() {
        return intensity * (float) Math.pow(0.5, ageTicks / FADE_HALF_LIFE);
    }

    public boolean isThreatening() { return type.threatening; }

    public boolean isPositive() { return type.positive; }
}
