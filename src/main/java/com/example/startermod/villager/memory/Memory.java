package com.example.startermod.villager.memory;

import com.example.startermod.villager.emotion.Emotion;

import java.util.UUID;

import net.minecraft.class_2338;

/**
 * One remembered thing. Its strength starts at 1, fades as {@link MemoryBank#tick()} runs and
 * is restored by {@link #reinforce()}; emotionally intense memories fade more slowly.
 */
public class Memory {

    final MemoryType type;
    private final String description;
    long tick;
    final class_2338 location;
    private final UUID relatedEntity;
    private final Emotion emotionalTag;
    float intensity;
    float strength = 1f;
    /** Set by consolidation: a long-term memory, which fades at a third of the rate. */
    boolean consolidated;

    /**
     * @param location      may be null
     * @param relatedEntity may be null
     * @param emotionalTag  may be null for an emotionally neutral memory
     * @param intensity     emotional intensity in [0, 1]
     */
    public Memory(MemoryType type, String description, long tick, class_2338 location,
                  UUID relatedEntity, Emotion emotionalTag, float intensity) {
        this.type = type;
        this.description = description;
        this.tick = tick;
        this.location = location != null ? location.method_10062() : null;
        this.relatedEntity = relatedEntity;
        this.emotionalTag = emotionalTag;
        this.intensity = Math.max(0f, Math.min(1f, intensity));
    }

    public String getDescription() { return description; }
    public class_2338 getLocation() { return location; }
    public UUID getRelatedEntity() { return relatedEntity; }
    public Emotion getEmotionalTag() { return emotionalTag; }
    public float getEmotionalIntensity() { return intensity; }
    public float getStrength() { return strength; }

    /** Recalling or hearing it again brings a faded memory back up (+0.3, at most 1). */
    public void reinforce() {
        strength = Math.min(1f, strength + 0.3f);
    }

    /** How much this memory stands out: intensity times strength. */
    float salience() {
        return intensity * strength;
    }
}
