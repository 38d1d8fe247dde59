package com.example.startermod.villager.schedule;

import com.example.startermod.villager.personality.Personality;

import java.util.Random;

/**
 * A villager's day. Time of day is Minecraft's (0 = sunrise, 6000 = noon,
 * 12000 = sunset, 18000 = midnight). Conscientious villagers rise early, hard
 * workers stay at it longer, extraverts linger over the evening's company;
 * the seed staggers each villager by a few minutes so a village does not move
 * as one.
 */
public class DailySchedule {

    /** Parts of the day, in the order they come after waking. */
    public enum Phase { MORNING, WORK, MEAL, EVENING, SLEEP }

    private static final int DAY = 24000;
    private static final int MEAL_LENGTH = 600;

    private final int wakeAt;       // may be negative: before sunrise
    private final int breakfastAt;
    private final int lunchAt;
    private final int workEndAt;    // supper follows
    private final int bedAt;

    private Phase phase = Phase.MORNING;
    private int time;

    public DailySchedule(Personality personality, int seed) {
        Random rng = new Random(seed);
        int jitter = 250;
        wakeAt = -1000 + (int) ((1f - personality.getConscientiousness()) * 1000) + rng.nextInt(2 * jitter) - jitter;
        breakfastAt = wakeAt + 400;
        lunchAt = 5700 + rng.nextInt(2 * jitter) - jitter;
        workEndAt = 10500 + (int) (personality.getWorkEthic() * 1000) + rng.nextInt(2 * jitter) - jitter;
        bedAt = 13000 + (int) (personality.getExtraversion() * 1500) + rng.nextInt(2 * jitter) - jitter;
    }

    /** Called every tick with the world's time of day. */
    public void update(long timeOfDay) {
        time = Math.floorMod(timeOfDay, DAY);
        phase = phaseAt(time);
    }

    private Phase phaseAt(int t) {
        // Shift the clock so the day starts at waking; bedtime always comes before the next waking.
        int d = Math.floorMod(t - wakeAt, DAY);
        if (d < breakfastAt - wakeAt) return Phase.MORNING;
        if (d < breakfastAt - wakeAt + MEAL_LENGTH) return Phase.MEAL;
        if (d < lunchAt - wakeAt) return Phase.WORK;
        if (d < lunchAt - wakeAt + MEAL_LENGTH) return Phase.MEAL;
        if (d < workEndAt - wakeAt) return Phase.WORK;
        if (d < workEndAt - wakeAt + MEAL_LENGTH) return Phase.MEAL;
        if (d < bedAt - wakeAt) return Phase.EVENING;
        return Phase.SLEEP;
    }

    public Phase getCurrentPhase() { return phase; }

    public boolean shouldSleep() { return phase == Phase.SLEEP; }

    public boolean shouldWork() { return phase == Phase.WORK; }

    public boolean shouldEat() { return phase == Phase.MEAL; }

    public boolean shouldSocialize() { return phase == Phase.EVENING; }

    /** How lively the villager is now, 0 (asleep) to 1 (in the thick of work); the morning starts slow. */
    public float getActivityModifier() {
        return switch (phase) {
            case SLEEP -> 0f;
            case MORNING -> 0.3f + 0.5f * Math.floorMod(time - wakeAt, DAY) / (breakfastAt - wakeAt);
            case WORK -> 1f;
            case MEAL -> 0.4f;
            case EVENING -> 0.6f;
        };
    }
}
