package com.example.startermod.villager.awareness;

import java.util.UUID;

import net.minecraft.class_1646;
import net.minecraft.class_1657;
import net.minecraft.class_243;

/**
 * The villager's sense of being watched: how long one player has been staring
 * at them, and how long since their last private thought.
 */
public class AwarenessSystem {

    private static final double MAX_RANGE = 16.0;
    /** Gaze ticks after which a look becomes a stare worth reacting to. */
    private static final int STARE_THRESHOLD = 40;

    private UUID watcher;
    private int gazeTicks;
    private int ticksSinceLastThought;

    /**
     * True when the player, within 16 blocks, is looking at the villager's head:
     * the angle between the player's view and the line to the villager's eyes
     * must be small, with a little more leeway up close.
     */
    public static boolean isLookingAt(class_1657 player, class_1646 villager) {
        class_243 toEyes = villager.method_33571().method_1020(player.method_33571());
        double dist = toEyes.method_1033();
        if (dist > MAX_RANGE) return false;
        if (dist < 1.0E-4) return true;
        double dot = player.method_5828(1.0F).method_1029().method_1026(toEyes.method_1029());
        return dot > 1.0 - 0.05 / dist;
    }

    /**
     * Called every few ticks. The stare accumulates while the same player keeps
     * looking and starts over when the look breaks or another player takes over.
     */
    public void update(boolean watched, UUID watcherId, int elapsedTicks) {
        ticksSinceLastThought += elapsedTicks;
        if (!watched) {
            watcher = null;
            gazeTicks = 0;
            return;
        }
        if (watcherId == null || !watcherId.equals(watcher)) gazeTicks = 0;
        watcher = watcherId;
        gazeTicks += elapsedTicks;
    }

    public boolean isBeingStaredAt() { return gazeTicks >= STARE_THRESHOLD; }

    public int getGazeTicks() { return gazeTicks; }

    public int getTicksSinceLastThought() { return ticksSinceLastThought; }

    public void markThought() { ticksSinceLastThought = 0; }
}
