/*
 * Drives NeedSystem tick by tick. It checks that needs drain and stay within 0 to 1, and that the
 * vigour decay factor speeds up or slows down REST. It also checks how urgency ranks needs, both
 * weighted by personality and raw. Random(1) gives the same personality on every run.
 */
package com.example.startermod.villager.needs;

import com.example.startermod.villager.personality.Personality;
import net.minecraft.class_2487;
import org.junit.jupiter.api.Test;

import java.util.Random;

import static org.junit.jupiter.api.Assertions.*;

class NeedSystemTest {

    private final Personality p = Personality.randomize(new Random(1));

    @Test
    void needsDrainOverGameTimeAndStayClamped() {
        NeedSystem ns = new NeedSystem(p);
        float start = ns.getSatisfaction(NeedType.HUNGER);
        // At 20 ticks per second, 1200 ticks is one real minute.
        for (int i = 0; i < 20 * 60; i++) ns.tick();           // one real minute
        float afterMinute = ns.getSatisfaction(NeedType.HUNGER);
        assertTrue(afterMinute < start && afterMinute > start - 0.1f, "hunger must drain over minutes, not seconds");
        // 48000 ticks is two 24000-tick days; hunger bottoms out at 0 and is held there, not
        // driven negative.
        for (int i = 0; i < 48000; i++) ns.tick();             // two in-game days
        assertEquals(0f, ns.getSatisfaction(NeedType.HUNGER));
        assertTrue(ns.isCritical(NeedType.HUNGER));
        // An oversized amount clamps at 1, and a negative amount subtracts: 1 - 0.25 = 0.75.
        ns.satisfy(NeedType.HUNGER, 5f);
        assertEquals(1f, ns.getSatisfaction(NeedType.HUNGER));
        ns.satisfy(NeedType.HUNGER, -0.25f);
        assertEquals(0.75f, ns.getSatisfaction(NeedType.HUNGER), 1e-6);

        NeedSystem frail = new NeedSystem(p), hardy = new NeedSystem(p);
        // After 6000 ticks, the factor of 1.5 leaves REST lower than the factor of 0.5 does.
        frail.setVigorDecayFactor(1.5f);
        hardy.setVigorDecayFactor(0.5f);
        for (int i = 0; i < 6000; i++) { frail.tick(); hardy.tick(); }
        assertTrue(frail.getSatisfaction(NeedType.REST) < hardy.getSatisfaction(NeedType.REST));
    }

    @Test
    void mostUrgentIsTheEmptiestWeightedNeed() {
        NeedSystem ns = new NeedSystem(p);
        // With every need at 1 no need counts as urgent, so getMostUrgent returns null.
        for (NeedType n : NeedType.values()) ns.satisfy(n, 1f);
        assertNull(ns.getMostUrgent(), "a content villager has no urgent need");
        ns.satisfy(NeedType.SOCIAL, -0.5f);
        assertEquals(NeedType.SOCIAL, ns.getMostUrgent());
        // Hunger at 0.1 now outranks social at 0.5.
        ns.satisfy(NeedType.HUNGER, -0.9f);
        assertEquals(NeedType.HUNGER, ns.getMostUrgent());
        assertTrue(ns.getUrgency(NeedType.HUNGER) > 0.6f && ns.getUrgency(NeedType.SOCIAL) < 0.3f);
        // getUrgency01 is the raw gap, 1 - 0.1 = 0.9, while getUrgency applies the personality
        // weighting.
        assertEquals(0.9f, ns.getUrgency01(NeedType.HUNGER), 1e-5);

        // Any need, once empty, passes the brain's 0.6 "urgent" checks (need speech), even in the dullest temperament.
        class_2487 dull = new class_2487();
        // Zeroes all seven keys that fromNbt reads, giving the lowest-weighted personality.
        for (String k : new String[] {"openness", "conscientiousness", "extraversion", "agreeableness",
                "qCuriosity", "qSociability", "qWorkEthic"}) dull.method_10548(k, 0f);
        NeedSystem empty = new NeedSystem(Personality.fromNbt(dull));
        for (NeedType n : NeedType.values()) {
            // Each need is driven to 0, and even then its urgency must pass 0.6.
            empty.satisfy(n, -1f);
            assertTrue(empty.getUrgency(n) > 0.6f, n.name());
        }
    }
}
