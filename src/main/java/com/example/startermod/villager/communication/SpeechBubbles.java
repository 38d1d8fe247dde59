package com.example.startermod.villager.communication;

import com.example.startermod.config.SapienceConfig;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1299;
import net.minecraft.class_1646;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_8113;

/**
 * Lines shown above villagers' heads as floating text (a text display entity), one per villager:
 * a new line replaces the old. A bubble follows its villager and is removed when its time is up,
 * checked against world time on each world tick.
 */
public final class SpeechBubbles {
    /** Above the villager's name tag. */
    private static final double HEAD_OFFSET = 2.75;

    private record Bubble(class_1646 speaker, class_8113.class_8123 display, long expires) {}

    private static final Map<UUID, Bubble> BUBBLES = new HashMap<>();

    private SpeechBubbles() {}

    /** Shows the line above the villager, unless speech is off in the settings. */
    public static void show(class_3218 world, class_1646 villager, String text, int durationTicks) {
        if (!SapienceConfig.get().enableSpeech) return;
        Bubble old = BUBBLES.remove(villager.method_5667());
        if (old != null) old.display().method_31472();
        class_8113.class_8123 display = new class_8113.class_8123(class_1299.TEXT_DISPLAY, world);
        display.setText(class_2561.method_43470(text));
        display.method_5814(villager.method_23317(), villager.method_23318() + HEAD_OFFSET, villager.method_23321());
        world.method_8649(display);
        BUBBLES.put(villager.method_5667(), new Bubble(villager, display, world.method_8510() + durationTicks));
    }

    /** Moves this world's bubbles with their villagers and removes those whose time is up or whose villager is gone. */
    public static void tick(class_3218 world) {
        long now = world.method_8510();
        for (Iterator<Bubble> it = BUBBLES.values().iterator(); it.hasNext(); ) {
            Bubble b = it.next();
            if (b.display().method_37908() != world) continue;
            if (now >= b.expires() || !b.speaker().method_5805()) {
                b.display().method_31472();
                it.remove();
            } else {
                b.display().method_5814(b.speaker().method_23317(), b.speaker().method_23318() + HEAD_OFFSET,
                        b.speaker().method_23321());
            }
        }
    }

    /** Removes every bubble, for a server stop. */
    public static void clear() {
        for (Bubble b : BUBBLES.values()) b.display().method_31472();
        BUBBLES.clear();
    }
}
