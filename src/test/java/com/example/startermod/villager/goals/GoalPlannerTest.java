/*
 * Tests how the planner picks a goal from needs, threats, the schedule and learned rewards. Each
 * planner is built from traits derived from one bravery value, linked to the shared learning
 * engine under the context key "day", and given a daily schedule updated to a set time;
 * setLearning and setPlanningContext come before planNextGoal. plan asks for the next goal with an
 * empty emotion state, memory and social network, so needs and stimuli drive the choice.
 */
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
        return planner(bravery, 3000L, null);
    }

    /** A planner at the given time of day; the schedule, when given, is checked against the hour. */
    private GoalPlanner planner(float bravery, long time, DailySchedule.Phase phase) {
        Personality p = Personality.fromNbt(traits(bravery));
        GoalPlanner planner = new GoalPlanner(p);
        planner.setLearning(learning, () -> "day");
        DailySchedule schedule = new DailySchedule(p, 1);
        schedule.update(time);
        if (phase != null) assertEquals(phase, schedule.getCurrentPhase());
        planner.setPlanningContext(schedule, new HabitTracker(), time, 0f, false);
        return planner;
    }

    private static class_2487 traits(float bravery) {
        class_2487 traits = new class_2487();
        // One value sets four traits: bravery 0 gives neuroticism and anxiety 1 with extraversion
        // and bravery 0, and bravery 1 the reverse.
        traits.method_10548("neuroticism", 1f - bravery);
        traits.method_10548("extraversion", bravery);
        traits.method_10548("qBravery", bravery);
        traits.method_10548("qAnxiety", 1f - bravery);
        return traits;
    }

    private static NeedSystem allMetBut(NeedType lacking) {
        NeedSystem needs = new NeedSystem(Personality.fromNbt(new class_2487()));
        // satisfy with -1 drains the lacking need and 1 fills the rest; null drains none, leaving
        // every need met.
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
        // The last reasoning line must name the hunger need, so the chosen goal's reason comes
        // last.
        assertTrue(p.getReasoning().get(p.getReasoning().size() - 1).contains("need for hunger"));
        assertEquals(Goal.Type.SOCIALIZE, plan(p, allMetBut(NeedType.SOCIAL), List.of()));
        assertEquals(Goal.Type.SLEEP, plan(p, allMetBut(NeedType.REST), List.of()));
    }

    @Test
    void aThreatMakesTheTimidFleeAndTheBraveFight() {
        // A single HOSTILE_NEARBY stimulus at 1 is the whole threat.
        List<Stimulus> mob = List.of(new Stimulus(StimulusType.HOSTILE_NEARBY, null, UUID.randomUUID(), 1f, 0L));
        assertEquals(Goal.Type.FLEE_DANGER, plan(planner(0f), allMetBut(NeedType.HUNGER), mob));
        assertEquals(Goal.Type.FIGHT, plan(planner(1f), allMetBut(NeedType.HUNGER), mob));
        // Without the stimulus the timid planner doesn't flee, so fleeing comes from the threat,
        // not timidity alone.
        assertNotEquals(Goal.Type.FLEE_DANGER, plan(planner(0f), allMetBut(NeedType.HUNGER), List.of()));
    }

    @Test
    void aFullStomachSkipsTheMealButAnEmptyOneEats() {
        NeedSystem full = allMetBut(null);
        // At time 5800 the schedule must be in its MEAL phase; with hunger full the meal is
        // skipped.
        assertNotEquals(Goal.Type.EAT, plan(planner(0.5f, 5800L, DailySchedule.Phase.MEAL), full, List.of()));
        // Lowering hunger by 0.5 from full is enough for the meal to be eaten.
        full.satisfy(NeedType.HUNGER, -0.5f);
        assertEquals(Goal.Type.EAT, plan(planner(0.5f, 5800L, DailySchedule.Phase.MEAL), full, List.of()));
    }

    @Test
    void aPeacefulDayLeavesNoCallForShelterOverWork() {
        NeedSystem needs = new NeedSystem(Personality.fromNbt(traits(0f)));
        // A day of 24000 need ticks with no threat, then every need but SAFETY is refilled, so
        // only SAFETY keeps the level the day left.
        for (int t = 0; t < 24000; t++) needs.tick();
        for (NeedType n : NeedType.values()) if (n != NeedType.SAFETY) needs.satisfy(n, 1f);
        Goal.Type chosen = plan(planner(0f), needs, List.of());
        // The choice must serve PURPOSE, so the low-bravery planner does not put SAFETY ahead of
        // work.
        assertEquals(NeedType.PURPOSE, chosen.getAssociatedNeed(), chosen.name());
    }

    @Test
    void learningShiftsTheChoice() {
        GoalPlanner p = planner(0.5f);
        Goal.Type first = plan(p, allMetBut(null), List.of());
        assertNotEquals(Goal.Type.SOCIALIZE, first);
        // Five failures of the first goal plus five observed rewards of 0.5 for SOCIALIZE in the
        // "day" context must turn the next plan to SOCIALIZE.
        for (int i = 0; i < 5; i++) {
            p.onGoalFailed(new Goal(first));
            learning.learnFromObservation("day", Goal.Type.SOCIALIZE.name(), 0.5f);
        }
        assertEquals(Goal.Type.SOCIALIZE, plan(p, allMetBut(null), List.of()));
        // The planner keeps the goal it chose as its current one.
        assertEquals(Goal.Type.SOCIALIZE, p.getCurrentGoal().getType());
    }
}
