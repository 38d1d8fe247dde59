package com.example.startermod.villager.goals;

import com.example.startermod.villager.needs.NeedType;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents a goal that a villager is pursuing.
 *
 * Each goal has:
 * - A type (what to do)
 * - A priority (how important)
 * - A context (additional information)
 * - A duration (how long it should take)
 */
public class Goal {

    /**
     * Types of goals villagers can pursue.
     */
    public enum Type {
        // Survival goals
        EAT(NeedType.HUNGER, 1.0f),
        FIND_FOOD(NeedType.HUNGER, 0.9f),
        SLEEP(NeedType.REST, 0.9f),
        /**
         * Base priorities are not capped at 1.0; FLEE_DANGER at 1.3 outranks every other type.
         */
        FLEE_DANGER(NeedType.SAFETY, 1.3f),
        SEEK_SHELTER(NeedType.SAFETY, 0.8f),
        DEFEND_VILLAGE(NeedType.SAFETY, 1.1f),
        FIGHT(NeedType.SAFETY, 1.0f),

        // Purpose goals
        FARM(NeedType.PURPOSE, 0.7f),
        MINE(NeedType.PURPOSE, 0.65f),
        CHOP_WOOD(NeedType.PURPOSE, 0.6f),
        BUILD(NeedType.PURPOSE, 0.7f),
        GATHER_RESOURCES(NeedType.PURPOSE, 0.55f),
        TRADE(NeedType.PURPOSE, 0.5f),
        WORK(NeedType.PURPOSE, 0.6f),
        CRAFT(NeedType.PURPOSE, 0.5f),
        PICK_UP_ITEMS(NeedType.PURPOSE, 0.4f),
        STORE_ITEMS(NeedType.PURPOSE, 0.35f),

        // Social goals
        SOCIALIZE(NeedType.SOCIAL, 0.6f),
        COURT(NeedType.SOCIAL, 0.55f),
        MARRY(NeedType.SOCIAL, 0.7f),
        CARE_FOR_CHILD(NeedType.SOCIAL, 0.8f),
        HELP_FRIEND(NeedType.SOCIAL, 0.65f),
        CONSOLE(NeedType.SOCIAL, 0.66f),
        FOLLOW_PLAYER(NeedType.SOCIAL, 0.85f),
        SEEK_HELP(NeedType.SOCIAL, 0.75f),
        AVOID_ENEMY(NeedType.SAFETY, 0.7f),

        // Revenge goals
        CONFRONT(null, 0.7f),  // Confront a player
        SEEK_REVENGE(null, 0.9f),  // Actively seek revenge
        MOURN(null, 0.5f),  // Mourn a friend death
        CELEBRATE(null, 0.4f),  // Celebrate events

        // Exploration goals
        EXPLORE(NeedType.CURIOSITY, 0.4f),
        INVESTIGATE(NeedType.CURIOSITY, 0.35f),
        LEARN_SKILL(NeedType.CURIOSITY, 0.4f),

        // Village goals
        PATROL(NeedType.SAFETY, 0.45f),

        // Rest goals
        GO_HOME(NeedType.COMFORT, 0.5f),
        RELAX(NeedType.COMFORT, 0.3f),

        // Default
        WANDER(NeedType.CURIOSITY, 0.15f);

        private final NeedType associatedNeed;
        private final float basePriority;

        Type(NeedType need, float basePriority) {
            this.associatedNeed = need;
            this.basePriority = basePriority;
        }

        /**
         * Null for CONFRONT, SEEK_REVENGE, MOURN and CELEBRATE, so callers must check before using
         * it.
         */
        public NeedType getAssociatedNeed() {
            return associatedNeed;
        }

        public float getBasePriority() {
            return basePriority;
        }
    }

    private final Type type;
    private float priority;  // higher = more important
    private boolean active;  // Is this goal currently being pursued?
    private boolean completed;  // Has this goal been completed?
    private int ticksActive;  // How long has this goal been active?
    private int maxTicks;  // How long until goal is considered failed?

    // Context for the goal
    private final Map<String, Object> context;

    public Goal(Type type) {
        this.type = type;
        this.priority = type.getBasePriority();
        this.active = false;
        this.completed = false;
        this.ticksActive = 0;

        // Set default max ticks based on goal type
        this.maxTicks = getDefaultMaxTicks(type);

        this.context = new HashMap<>();
    }

    /**
     * Set goal priority (overrides base priority).
     */
    public Goal withPriority(float priority) {
        // Replaces the base priority with no range check, the same as setPriority.
        this.priority = priority;
        return this;
    }

    /**
     * Add context information to the goal.
     */
    public Goal withContext(String key, Object value) {
        // A repeated key overwrites the earlier value.
        this.context.put(key, value);
        return this;
    }

    /**
     * Set maximum duration for this goal.
     */
    public Goal withMaxTicks(int maxTicks) {
        // Replaces the type default; zero or less makes isExpired true before any tick.
        this.maxTicks = maxTicks;
        return this;
    }

    /**
     * Get default maximum duration for a goal type.
     */
    private int getDefaultMaxTicks(Type type) {
        // Durations are in ticks at 20 per second, e.g. 200 ticks is 10 seconds. Types without a
        // case, such as SEEK_SHELTER or WANDER, get the 300-tick default.
        switch (type) {
            case EAT:
            case FIND_FOOD:
                return 200;  // 10 seconds

            case SLEEP:
                return 500;  // 25 seconds

            case FLEE_DANGER:
            case FIGHT:
                return 300;  // 15 seconds

            case DEFEND_VILLAGE:
            case PATROL:
                return 600;  // 30 seconds

            case FARM:
                return 800;  // 40 seconds

            case MINE:
            case CHOP_WOOD:
                return 600;  // 30 seconds

            case BUILD:
                return 2400;  // 120 seconds (2 minutes)

            case TRADE:
            case WORK:
                return 500;  // 25 seconds

            case SOCIALIZE:
            case COURT:
                return 400;  // 20 seconds

            case MARRY:
            case CELEBRATE:
                return 200;  // 10 seconds

            case CARE_FOR_CHILD:
                return 400;  // 20 seconds

            case CONSOLE:
                return 500;  // 25 seconds

            case FOLLOW_PLAYER:
                return 600;  // 30 seconds

            case CONFRONT:
                return 300;  // 15 seconds

            case SEEK_REVENGE:
                return 400;  // 20 seconds

            case MOURN:
                return 300;  // 15 seconds

            case EXPLORE:
                return 800;  // 40 seconds

            default:
                return 300;  // 15 seconds default
        }
    }

    /**
     * Update goal state each tick.
     */
    public void tick() {
        if (active) {
            // The count pauses while inactive and stays frozen after complete() or abandon().
            ticksActive++;
        }
    }

    /**
     * Check if this goal has expired.
     */
    public boolean isExpired() {
        // Counts only ticks spent active, so a goal never activated never expires unless maxTicks
        // is zero or less. Abandoning does not reset the count, so a reactivated goal resumes
        // toward the same limit.
        return ticksActive >= maxTicks;
    }

    /**
     * Activate this goal.
     */
    public void activate() {
        this.active = true;
    }

    /**
     * Mark this goal as completed.
     */
    public void complete() {
        this.completed = true;
        // Clearing active stops tick() from counting further.
        this.active = false;
    }

    /**
     * Abandon this goal.
     */
    public void abandon() {
        this.active = false;
    }

    // Getters and setters

    public Type getType() {
        return type;
    }

    public float getPriority() {
        return priority;
    }

    public void setPriority(float priority) {
        this.priority = priority;
    }

    public int getMaxTicks() {
        return maxTicks;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isCompleted() {
        return completed;
    }

    public int getTicksActive() {
        return ticksActive;
    }

    public <T> T getContextValue(String key) {
        // Unchecked cast, so a wrong type parameter fails with ClassCastException where the caller
        // uses the result, not here. A missing key returns null.
        return (T) context.get(key);
    }
}
