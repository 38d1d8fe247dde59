package com.example.startermod.villager.communication;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/** Tells the village's story lines to nearby players in chat, so the same line is not told twice in a row. */
public final class DramaDirector {
    /** A line is not told again until this many ticks of world time have passed. */
    static final long REPEAT_TICKS = 600;

    private static final Map<String, Long> LAST_TOLD = new HashMap<>();

    private DramaDirector() {}

    public static void submit(class_3218 world, String message, double x, double y, double z, double radius) {
        long now = world.method_8510();
        Long last = LAST_TOLD.get(message);
        if (last != null && now - last < REPEAT_TICKS) return;
        LAST_TOLD.values().removeIf(t -> now - t >= REPEAT_TICKS);
        LAST_TOLD.put(message, now);
        for (class_3222 p : world.method_18456()) {
            double dx = p.method_23317() - x, dy = p.method_23318() - y, dz = p.method_23321() - z;
            if (dx * dx + dy * dy + dz * dz <= radius * radius) {
                p.method_7353(class_2561.method_43470(message), false);
            }
        }
    }

    /** Forget what was told, for a server stop. */
    public static void clear() {
        LAST_TOLD.clear();
    }
}
