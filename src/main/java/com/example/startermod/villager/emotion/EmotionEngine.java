package com.example.startermod.villager.emotion;

import com.example.startermod.villager.perception.Stimulus;
import com.example.startermod.villager.personality.Personality;
import com.example.startermod.villager.social.Relationship;
import com.example.startermod.villager.social.SocialNetwork;

import java.util.List;

/**
 * Turns perception into feeling, through personality: neurotic villagers feel unpleasant
 * emotions harder and longer, brave ones feel less fear and more anger, outgoing ones feel
 * pleasant emotions more. Also fades feelings over time and lets them spread between
 * villagers standing together.
 */
public class EmotionEngine {

    /** Share of a neighbour's stronger feeling taken per contagion pass (every 5 ticks). */
    private static final float CONTAGION = 0.03f;
    private static final float CONTAGION_CAP = 0.05f;

    private final EmotionState state;
    private final Personality personality;

    public EmotionEngine(EmotionState state, Personality personality) {
        this.state = state;
        this.personality = personality;
    }

    /**
     * Every 100 ticks: each mood eases toward the current feeling (unpleasant moods let go more
     * slowly for neurotic villagers), then the feeling fades by 8..22%.
     */
    public void tick() {
        float n = personality.getNeuroticism();
        for (Emotion e : Emotion.values()) {
            float felt = state.getIntensity(e), mood = state.getMood(e);
            float rate = felt > mood ? 0.05f : e.negative ? 0.03f * (1.2f - 0.7f * n) : 0.03f;
            state.setMood(e, mood + (felt - mood) * rate);
            float keep = e.negative ? 0.78f + 0.14f * n : 0.78f + 0.08f * personality.getExtraversion();
            state.scale(e, state.getIntensity(e) < 0.01f ? 0f : keep);
        }
    }

    /** Feel a stimulus; people nearby are felt according to the relationship with them. */
    public void processStimulus(Stimulus s, SocialNetwork social) {
        float i = s.getEffectiveSalience();
        Relationship rel = s.getSourceEntity() != null ? social.get(s.getSourceEntity()) : null;
        float disp = rel != null ? rel.getOverallDisposition() : 0f;
        switch (s.getType()) {
            case HOSTILE_NEARBY -> { feel(Emotion.FEAR, 0.12f * i); feel(Emotion.ANGER, 0.05f * i * personality.getBravery()); }
            case ARMED_PLAYER -> feel(Emotion.FEAR, 0.25f * i * (1f - Math.max(0f, disp)));
            case HURT -> {
                if (disp > 0.3f) { feel(Emotion.SURPRISE, 0.4f * i); feel(Emotion.SADNESS, 0.4f * i); }
                feel(Emotion.FEAR, 0.5f * i);
                feel(Emotion.ANGER, 0.4f * i * personality.getBravery());
            }
            case PLAYER_NEARBY, VILLAGER_NEARBY -> {
                if (disp > 0.3f) { feel(Emotion.JOY, 0.15f * i); feel(Emotion.TRUST, 0.1f * i); }
                else if (disp < -0.3f) { feel(Emotion.ANGER, 0.1f * i); feel(Emotion.DISGUST, 0.08f * i); }
                else feel(Emotion.ANTICIPATION, 0.05f * i * personality.getSociability());
            }
            case FRIENDLY_ENTITY_NEARBY -> feel(Emotion.TRUST, 0.08f * i);
            case ANIMAL_NEARBY -> feel(Emotion.JOY, 0.05f * i);
            case DAY_TIME -> feel(Emotion.JOY, 0.08f * i);
            case NIGHT_TIME, DARKNESS -> feel(Emotion.FEAR, 0.07f * i);
            case SMELL_COOKING -> { feel(Emotion.ANTICIPATION, 0.12f * i); feel(Emotion.JOY, 0.05f * i); }
            case SMELL_SMOKE -> feel(Emotion.FEAR, 0.12f * i);
            case WEATHER_RAIN -> feel(Emotion.SADNESS, 0.06f * i);
            case WEATHER_THUNDER -> { feel(Emotion.FEAR, 0.15f * i); feel(Emotion.SURPRISE, 0.1f * i); }
            case FOOD_NEARBY -> feel(Emotion.ANTICIPATION, 0.1f * i);
            case ITEM_ON_GROUND -> feel(Emotion.SURPRISE, 0.06f * i * personality.getCuriosity());
            case SOUND_ALARM -> { feel(Emotion.FEAR, 0.3f * i); feel(Emotion.SURPRISE, 0.25f * i); }
            case STARTLED -> { feel(Emotion.SURPRISE, 0.4f * i); feel(Emotion.FEAR, 0.15f * i); }
            case VILLAGER_DEATH -> { feel(Emotion.SADNESS, 0.6f * i); feel(Emotion.FEAR, 0.15f * i); }
            case PLAYER_GIFT -> { feel(Emotion.JOY, 0.35f * i); feel(Emotion.TRUST, 0.25f * i); feel(Emotion.SURPRISE, 0.1f * i); }
        }
    }

    private void feel(Emotion e, float amount) {
        float scale = e.negative ? 0.6f + 0.8f * personality.getNeuroticism()
                                 : 0.8f + 0.4f * personality.getExtraversion();
        if (e == Emotion.FEAR) scale *= 1.3f - 0.6f * personality.getBravery();
        state.trigger(e, amount * scale);
    }

    /**
     * Emotional contagion: each feeling a neighbour holds more strongly (by over 0.1) pulls this
     * villager's toward it, more so for agreeable and outgoing villagers; at most 0.05 per
     * emotion per pass.
     */
    public void spreadEmotions(List<EmotionState> nearby) {
        float susceptibility = 0.5f + 0.5f * (personality.getAgreeableness() + personality.getExtraversion());
        float[] gain = new float[8];
        for (EmotionState other : nearby) {
            for (Emotion e : Emotion.values()) {
                float d = other.getIntensity(e) - state.getIntensity(e);
                if (d > 0.1f) gain[e.ordinal()] += d * CONTAGION * susceptibility;
            }
        }
        for (Emotion e : Emotion.values()) {
            if (gain[e.ordinal()] > 0f) state.trigger(e, Math.min(CONTAGION_CAP, gain[e.ordinal()]));
        }
    }
}
