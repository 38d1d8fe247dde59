/*
 * Tests the emotion state and its engine: repeated triggers clamp at 1, the engine fades feelings
 * each tick and faster at low neuroticism, a mood lingers after the feeling, and the dominant,
 * overall and compound emotions follow the strongest triggers. expressedIntensity is checked as a
 * mask that hides fear more as composure rises.
 */
package com.example.startermod.villager.emotion;

import com.example.startermod.villager.personality.Personality;
import net.minecraft.class_2487;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class EmotionTest {

    /**
     * Only neuroticism is set; other traits take fromNbt's default for a missing key.
     */
    private static Personality withNeuroticism(float n) {
        class_2487 nbt = new class_2487();
        nbt.method_10548("neuroticism", n);
        return Personality.fromNbt(nbt);
    }

    @Test
    void feelingsClampFadeAndLeaveAMood() {
        EmotionState calm = new EmotionState(), nervous = new EmotionState();
        EmotionEngine calmEngine = new EmotionEngine(calm, withNeuroticism(0.1f));
        EmotionEngine nervousEngine = new EmotionEngine(nervous, withNeuroticism(0.9f));
        calm.trigger(Emotion.FEAR, 0.6f);
        // Two triggers of 0.6 would make 1.2, so the assertion below shows the intensity is capped
        // at 1.
        calm.trigger(Emotion.FEAR, 0.6f);
        nervous.trigger(Emotion.FEAR, 1f);
        assertEquals(1f, calm.getIntensity(Emotion.FEAR));
        for (int i = 0; i < 10; i++) { calmEngine.tick(); nervousEngine.tick(); }
        // After ten engine ticks the calm fear has fallen from 1 to below 0.2.
        assertTrue(calm.getIntensity(Emotion.FEAR) < 0.2f);
        assertTrue(nervous.getIntensity(Emotion.FEAR) > calm.getIntensity(Emotion.FEAR), "neurotic fear lingers");
        for (int i = 0; i < 30; i++) calmEngine.tick();
        assertTrue(calm.getMood(Emotion.FEAR) > calm.getIntensity(Emotion.FEAR), "mood outlasts the feeling");
        // With the feeling faded, no dominant emotion is left even though the mood remains.
        assertNull(calm.getDominantEmotion());
    }

    @Test
    void dominantEmotionAndComposureMask() {
        EmotionState s = new EmotionState();
        assertNull(s.getDominantEmotion());
        s.trigger(Emotion.JOY, 0.3f);
        s.trigger(Emotion.FEAR, 0.5f);
        assertEquals(Emotion.FEAR, s.getDominantEmotion());
        // Overall intensity is the strongest single feeling, 0.5, not the sum 0.8.
        assertEquals(0.5f, s.getOverallIntensity());
        assertNull(s.getCompoundEmotion());
        s.trigger(Emotion.ANTICIPATION, 0.4f);
        // JOY 0.3 with ANTICIPATION 0.4 gives OPTIMISM, while JOY with FEAR alone gave no
        // compound.
        assertEquals(Emotion.CompoundEmotion.OPTIMISM, s.getCompoundEmotion());

        // Composure 0 leaves the felt 0.7 fully shown.
        assertEquals(0.7f, EmotionState.expressedIntensity(Emotion.FEAR, 0.7f, 0f));
        float half = EmotionState.expressedIntensity(Emotion.FEAR, 0.7f, 0.5f);
        float full = EmotionState.expressedIntensity(Emotion.FEAR, 0.7f, 1f);
        assertTrue(full < half && half < 0.7f);
        assertTrue(full < 0.45f, "a composed face hides strong fear");
        // Joy at full composure shows more strongly than fear does, so the mask differs per
        // emotion.
        assertTrue(EmotionState.expressedIntensity(Emotion.JOY, 0.7f, 1f) > full);
    }
}
