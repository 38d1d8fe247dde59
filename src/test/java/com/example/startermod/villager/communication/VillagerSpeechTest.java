/*
 * Checks that with enableSpeech set to false, neither an intent line, a death reaction nor a
 * direct SpeechBubbles.show call adds a bubble entity or a sound to the world. The setting lives
 * on the shared config object, so the AfterEach step turns it back on for the tests that follow.
 */
package com.example.startermod.villager.communication;

import com.example.startermod.config.SapienceConfig;
import com.example.startermod.villager.emotion.EmotionState;
import com.example.startermod.villager.goals.Goal;
import com.mojang.authlib.GameProfile;
import net.fabricmc.loader.Example;
import net.minecraft.class_1646;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_8113;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

class VillagerSpeechTest {

    @AfterEach
    void speechBackOn() {
        SapienceConfig.get().enableSpeech = true;
    }

    @Test
    void withSpeechOffNoLineIsShownOrVoiced() {
        class_3218 world = new class_3218();
        class_1646 v = Example.buildVillage(world, 1).get(0);
        class_3222 player = new class_3222(world, new GameProfile(UUID.randomUUID(), "Alex"));
        // A player is placed two blocks away, so a listener is present when the lines are tried.
        player.setPosition(v.method_23317() + 2, 64, v.method_23321());
        world.method_8649(player);
        SapienceConfig.get().enableSpeech = false;

        VillagerSpeech speech = new VillagerSpeech(1L);
        // Both say calls are expected to report false while speech is off.
        assertFalse(speech.sayIntent(v, Goal.Type.FARM, new EmotionState()));
        assertFalse(speech.sayDeathReaction(v, false, new EmotionState()));
        SpeechBubbles.show(world, v, "Welcome to our village.", 60);

        // Bubbles are looked for as class_8113.class_8123 entities, and voices as entries in
        // world.sounds.
        assertTrue(world.getEntities().stream().noneMatch(e -> e instanceof class_8113.class_8123), "no bubble");
        assertTrue(world.sounds.isEmpty(), "no voice");
    }
}
