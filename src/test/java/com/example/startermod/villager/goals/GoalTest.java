/*
 * Tests a goal's priority, context values and expiry counter, which counts ticks only while the
 * goal is active and keeps its count across abandon and reactivation, plus the default length and
 * need each type gives.
 */
package com.example.startermod.villager.goals;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class GoalTest {

    @Test
    void priorityExpiryAndContext() {
        Goal goal = new Goal(Goal.Type.FLEE_DANGER).withMaxTicks(3).withContext("from", "zombie");
        // FLEE_DANGER starts at priority 1.3, and withPriority replaces that value.
        assertEquals(1.3f, goal.getPriority(), 1e-6);
        assertEquals(0.2f, goal.withPriority(0.2f).getPriority(), 1e-6);
        assertEquals("zombie", goal.<String>getContextValue("from"));
        assertNull(goal.getContextValue("missing"));

        goal.tick();
        goal.tick();
        goal.tick();
        assertFalse(goal.isExpired(), "inactive ticks do not count");

        goal.activate();
        goal.tick();
        goal.tick();
        goal.abandon();
        goal.tick();
        assertFalse(goal.isExpired());
        goal.activate();
        goal.tick();
        // Two active ticks, one abandoned tick that doesn't count, then one more make 3, which
        // reaches withMaxTicks(3).
        assertTrue(goal.isExpired(), "an abandoned goal resumes toward the same limit");

        goal.complete();
        goal.tick();
        // The tick after complete adds nothing, so the count stays at 3.
        assertEquals(3, goal.getTicksActive());
        assertTrue(goal.isCompleted());
    }

    @Test
    void defaultDurationsFollowTheType() {
        assertEquals(2400, new Goal(Goal.Type.BUILD).getMaxTicks());
        assertEquals(300, new Goal(Goal.Type.WANDER).getMaxTicks());
        assertNull(Goal.Type.MOURN.getAssociatedNeed());
    }
}
