/*
 * Checks PsychologySystem grudges and grief. Grudges map to tiers by strength, can be capped, and
 * are eased by repeated cathartic release. Vendetta attempts have a cooldown. Grief steps through
 * its stages one after another as tick is called.
 */
package com.example.startermod.villager.psychology;

import com.example.startermod.villager.emotion.EmotionState;
import com.example.startermod.villager.personality.Personality;
import com.example.startermod.villager.psychology.PsychologySystem.GriefStage;
import com.example.startermod.villager.psychology.PsychologySystem.GrudgeTier;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.class_2487;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class PsychologySystemTest {

    private final PsychologySystem psy = new PsychologySystem(Personality.fromNbt(new class_2487()), new EmotionState());
    private final UUID foe = UUID.randomUUID();

    @Test
    void grudgesRiseThroughTiersAndEaseWithRelease() {
        // Worked tier thresholds: 0.1 is NONE, 0.3 is RESENT, 0.7 is VENDETTA and 0.9 is ENEMY.
        assertEquals(List.of(GrudgeTier.NONE, GrudgeTier.RESENT, GrudgeTier.VENDETTA, GrudgeTier.ENEMY),
                List.of(psy.tierOf(0.1f), psy.tierOf(0.3f), psy.tierOf(0.7f), psy.tierOf(0.9f)));
        psy.addGrudge(foe, 1f);
        assertEquals(GrudgeTier.ENEMY, psy.tierFor(foe));
        assertEquals(foe, psy.getWorstGrudge());

        // capGrudge lowers the grudge to exactly 0.3; debugSetGrudge then restores 1, with no cap
        // applied.
        psy.capGrudge(foe, 0.3f);
        assertEquals(0.3f, psy.getGrudge(foe), 1e-6);
        psy.debugSetGrudge(foe, 1f);

        float before = psy.getGrudge(foe);
        int calls = 0;
        // Releases repeat until the grudge is 0; each one must strictly lower it, and the 100-call
        // guard stops a loop that never converges.
        while (psy.getGrudge(foe) > 0f) {
            psy.catharticRelease(foe);
            assertTrue(psy.getGrudge(foe) < before, "each release eases the grudge");
            before = psy.getGrudge(foe);
            assertTrue(++calls < 100);
        }
        assertTrue(calls > 3, "one release does not wipe a deep grudge");
        // Once the grudge is 0, no worst grudge is reported.
        assertNull(psy.getWorstGrudge());

        // An accepted apology (grudge under 0.85): one release ends the vendetta, the agreeable second clears it.
        psy.debugSetGrudge(foe, 0.84f);
        // 0.84 starts in the VENDETTA tier, and one release drops it to RESENT.
        psy.catharticRelease(foe);
        assertEquals(GrudgeTier.RESENT, psy.tierFor(foe));
        psy.catharticRelease(foe);
        assertEquals(GrudgeTier.NONE, psy.tierFor(foe));

        // After an attempt at tick 1000, a try 100 ticks later is refused and a try 1200 ticks
        // later is allowed.
        psy.recordVendettaAttempt(foe, 1000L);
        assertFalse(psy.canPursueVendetta(foe, 1100L));
        assertTrue(psy.canPursueVendetta(foe, 1000L + 1200L));
    }

    @Test
    void griefRunsThroughItsStagesAndEnds() {
        assertEquals(GriefStage.NONE, psy.getGriefStage());
        psy.beginGrief(0.8f);
        List<GriefStage> seen = new ArrayList<>(List.of(psy.getGriefStage()));
        List<Boolean> grieving = new ArrayList<>(List.of(psy.isGrieving()));
        // Ticks for at most 10000 steps and records a stage only when it differs from the last one
        // recorded, so the list shows the order of stages.
        for (int i = 0; i < 10_000 && psy.getGriefStage() != GriefStage.NONE; i++) {
            psy.tick();
            if (psy.getGriefStage() != seen.get(seen.size() - 1)) {
                seen.add(psy.getGriefStage());
                grieving.add(psy.isGrieving());
            }
        }
        assertEquals(List.of(GriefStage.DENIAL, GriefStage.ANGER, GriefStage.BARGAINING, GriefStage.DEPRESSION,
                GriefStage.ACCEPTANCE, GriefStage.NONE), seen);
        // isGrieving holds from DENIAL through DEPRESSION and is false at ACCEPTANCE and after.
        assertEquals(List.of(true, true, true, true, false, false), grieving);
    }
}
