package com.example.startermod.villager.goals;

import com.example.startermod.villager.emotion.EmotionState;
import com.example.startermod.villager.learning.LearningEngine;
import com.example.startermod.villager.memory.MemoryBank;
import com.example.startermod.villager.needs.NeedSystem;
import com.example.startermod.villager.needs.NeedType;
import com.example.startermod.villager.perception.Stimulus;
import com.example.startermod.villager.perception.StimulusType;
import com.example.startermod.villager.personality.Personality;
import com.example.startermod.villager.schedule.DailySchedule;
import com.example.startermod.villager.social.SocialNetwork;
import java.util.List;
import java.util.UUID;
import net.minecraft.class_2487;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class GoalPlannerTest {

    private final LearningEngine learning = new LearningEngine();

    /** A planner at mid-morning work hours; bravery runs 0 (timid) to 1 (brave). */
    private GoalPlanner planner(float bravery) {
        class_2487 traits = new class_2487();
        traits.method_10548("neuroticism", 1f - bravery);
        traits.method_10548("extraversion", bravery);
        traits.method_10548("qBravery", bravery);
        Personality p = Personality.fromNbt(traits);
        GoalPlanner planner = new GoalPlanner(p);
        planner.setLearning(learning, () -> "day");
        DailySchedule schedule = new DailySchedule(p, 1);
        schedule.update(3000L);
        planner.setPlanningContext(schedule, new HabitTracker(), 3000L, 0f, false);
        return planner;
    }

    private static NeedSystem allMetBut(NeedType lacking) {
        NeedSystem needs = new NeedSystem(Personality.fromNbt(new class_2487()));
        for (NeedType n : NeedType.values()) needs.satisfy(n, n == lacking ? -1f : 1f);
        return needs;
    }

    private static Goal.Type plan(GoalPlanner planner, NeedSystem needs, List<Stimulus> stimuli) {
        return planner.planNextGoal(needs, new EmotionState(), stimuli, new MemoryBank(), new SocialNetwork(), false)
                .getType();
    }

    @Test
    void theMostUrgentNeedWins() {
        GoalPlanner p = planner(0.5f);
        assertEquals(Goal.Type.EAT, plan(p, allMetBut(NeedType.HUNGER), List.of()));
        assertTrue(p.getReasoning().get(p.getReasoning().size() - 1).contains("need for hunger"));
        assertEquals(Goal.Type.SOCIALIZE, plan(p, allMetBut(NeedType.SOCIAL), List.of()));
        assertEquals(Goal.Type.SLEEP, plan(p, allMetBut(NeedType.REST), List.of()));
    }

    @Test
    void aThreatMakesTheTimidFleeAndTheBraveFight() {
        List<Stimulus> mob = List.of(new Stimulus(StimulusType.HOSTILE_NEARBY, null, UUID.randomUUID(), 1f, 0L));
        assertEquals(Goal.Type.FLEE_DANGER, plan(planner(0f), allMetBut(NeedType.HUNGER), mob));
        assertEquals(Goal.Type.FIGHT, plan(planner(1f), allMetBut(NeedType.HUNGER), mob));
        assertNotEquals(Goal.Type.FLEE_DANGER, plan(planner(0f), allMetBut(NeedType.HUNGER), List.of()));
    }

    @Test
    void learningShiftsTheChoice() {
        GoalPlanner p = planner(0.5f);
        Goal.Type first = plan(p, allMetBut(null), List.of());
        assertNotEquals(Goal.Type.SOCIALIZE, first);
        for (int i = 0; i < 5; i++) {
            p.onGoalFailed(new Goal(first));
            learning.learnFromObservation("day", Goal.Type.SOCIALIZE.name(), 0.5f);
        }
        assertEquals(Goal.Type.SOCIALIZE, plan(p, allMetBut(null), List.of()));
        assertEquals(Goal.Type.SOCIALIZE, p.getCurrentGoal().getType());
    }
}
