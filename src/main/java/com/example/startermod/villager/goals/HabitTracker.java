package com.example.startermod.villager.goals;

import com.example.startermod.villager.schedule.DailySchedule;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.class_2487;

/**
 * Habits: which goals a villager tends to finish in each phase of the day.
 * Each completion strengthens that goal's habit in the phase and lets the
 * other habits of the phase fade a little, so habits follow what is done now.
 */
public class HabitTracker {

    private final Map<DailySchedule.Phase, EnumMap<Goal.Type, Float>> habits =
            new EnumMap<>(DailySchedule.Phase.class);

    public void recordCompletion(DailySchedule.Phase phase, Goal.Type type) {
        EnumMap<Goal.Type, Float> m = habits.computeIfAbsent(phase, p -> new EnumMap<>(Goal.Type.class));
        m.replaceAll((t, s) -> s * 0.95f);
        float s = m.getOrDefault(type, 0f);
        m.put(type, s + (1f - s) * 0.15f);
    }

    /** How ingrained the goal is in this phase, 0..1. */
    public float getHabitStrength(DailySchedule.Phase phase, Goal.Type type) {
        EnumMap<Goal.Type, Float> m = habits.get(phase);
        return m == null ? 0f : m.getOrDefault(type, 0f);
    }

    /** One float per phase and goal, keyed "PHASE.TYPE". */
    public class_2487 toNbt() {
        class_2487 nbt = new class_2487();
        for (Map.Entry<DailySchedule.Phase, EnumMap<Goal.Type, Float>> e : habits.entrySet()) {
            for (Map.Entry<Goal.Type, Float> h : e.getValue().entrySet()) {
                nbt.method_10548(e.getKey().name() + "." + h.getKey().name(), h.getValue());
            }
        }
        return nbt;
    }

    public void loadFromNbt(class_2487 nbt) {
        habits.clear();
        for (DailySchedule.Phase p : DailySchedule.Phase.values()) {
            for (Goal.Type t : Goal.Type.values()) {
                String key = p.name() + "." + t.name();
                if (nbt.method_10545(key)) {
                    habits.computeIfAbsent(p, x -> new EnumMap<>(Goal.Type.class)).put(t, nbt.method_10583(key));
                }
            }
        }
    }
}
