package com.example.startermod.villager.learning;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_2487;
import net.minecraft.class_2499;

/**
 * Learns from experience how well each action (a goal type's name) turns out in
 * each situation (a label such as "night" or "need_HUNGER_hurt"). Each pair keeps
 * a running average of its rewards; the goal planner reads it back through
 * {@link #getLearnedValue}.
 */
public class LearningEngine {

    /** Running average of one situation/action pair. */
    private static final class Stat {
        float value;
        int count;
    }

    /** The first lessons weigh like a plain average; after that the newest keeps at least this share. */
    private static final float MIN_RATE = 0.1f;
    /** Samples after which the value is fully trusted. */
    private static final int TRUSTED_AFTER = 5;

    private final Map<String, Stat> stats = new HashMap<>();

    private static String key(String situation, String action) {
        return situation + "|" + action;
    }

    public void learnFromObservation(String situation, String action, float reward) {
        Stat s = stats.computeIfAbsent(key(situation, action), k -> new Stat());
        s.count = Math.min(s.count + 1, 1000);
        s.value += (reward - s.value) * Math.max(MIN_RATE, 1f / s.count);
    }

    /**
     * The learned worth of an action in a situation, scaled down while there is
     * little experience of it; 0 when never tried.
     */
    public float getLearnedValue(String situation, String action) {
        Stat s = stats.get(key(situation, action));
        if (s == null) return 0f;
        return s.value * Math.min(1f, s.count / (float) TRUSTED_AFTER);
    }

    public class_2487 toNbt() {
        class_2499 list = new class_2499();
        stats.forEach((key, st) -> {
            class_2487 c = new class_2487();
            c.method_10582("key", key);
            c.method_10548("value", st.value);
            c.method_10569("count", st.count);
            list.add(c);
        });
        class_2487 nbt = new class_2487();
        nbt.method_10566("stats", list);
        return nbt;
    }

    public void loadFromNbt(class_2487 nbt) {
        stats.clear();
        class_2499 list = nbt.method_10554("stats", 10);
        for (int i = 0; i < list.size(); i++) {
            class_2487 c = list.method_10534(i);
            Stat st = new Stat();
            st.value = c.method_10583("value");
            st.count = c.method_10550("count");
            stats.put(c.method_10558("key"), st);
        }
    }
}
