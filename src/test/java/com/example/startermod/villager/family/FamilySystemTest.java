/*
 * Tests courtship, marriage, a child and rejection between two brains taken from the shared
 * manager, placed two blocks apart. fond gives four gifts of 1 so one brain likes the other;
 * passTicks advances the world every tick but calls each FamilySystem.tick only every fortieth, so
 * 2400 ticks make 60 family updates. The child test instead drives the brains' own tick, which
 * must reach the family updates without the test calling them. The manager is shared, so AfterEach
 * empties it.
 */
package com.example.startermod.villager.family;

import static org.junit.jupiter.api.Assertions.*;

import com.example.startermod.villager.brain.SmartVillagerManager;
import com.example.startermod.villager.brain.VillagerBrain;
import com.example.startermod.villager.family.FamilySystem.MarriageState;
import com.mojang.authlib.GameProfile;
import java.util.UUID;
import net.minecraft.class_1646;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class FamilySystemTest {
    private final class_3218 world = new class_3218();

    @AfterEach
    void clear() {
        SmartVillagerManager.getInstance().clear();
    }

    private VillagerBrain villager(double x) {
        // Each call lays a 5 by 5 floor at y 63 around the new entity's x, so entities at x 0.5
        // and 2.5 share part of it.
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
            world.method_8501(new class_2338((int) x + dx, 63, dz), class_2246.field_10340.method_9564());
        }
        class_1646 v = new class_1646(world);
        v.setPosition(x, 64, 0.5);
        world.method_8649(v);
        return SmartVillagerManager.getInstance().getOrCreate(v);
    }

    private static void fond(VillagerBrain of, VillagerBrain toward) {
        for (int i = 0; i < 4; i++) of.getSocialNetwork().getOrCreate(toward.getVillager().method_5667()).onGift(1f);
    }

    private void passTicks(int n, FamilySystem... families) {
        for (int t = 1; t <= n; t++) {
            world.tick();
            // Only every fortieth tick reaches the family systems, so passTicks(40) makes exactly
            // one call.
            if (t % 40 == 0) for (FamilySystem f : families) f.tick();
        }
    }

    @Test
    void fondnessBothWaysLeadsFromCourtshipToMarriage() {
        VillagerBrain a = villager(0.5), b = villager(2.5);
        fond(a, b);
        fond(b, a);
        FamilySystem fa = a.getFamilySystem(), fb = b.getFamilySystem();
        // One update with fondness both ways starts courtship, and each partner id points at the
        // other.
        passTicks(40, fa, fb);
        assertEquals(MarriageState.COURTING, fa.getMarriageState());
        assertEquals(MarriageState.COURTING, fb.getMarriageState());
        assertEquals(b.getVillager().method_5667(), fa.getPartnerId());
        // Courtship grows 0.02..0.04 a call: engaged within 50 calls, wed 2400 ticks later.
        passTicks(2400, fa, fb);
        assertEquals(MarriageState.ENGAGED, fa.getMarriageState());
        assertEquals(MarriageState.ENGAGED, fb.getMarriageState());
        // 2500 more ticks pass the 2400-tick wait to the wedding even if engagement came on the
        // last update.
        passTicks(2500, fa, fb);
        assertTrue(fa.isMarried() && fb.isMarried());
        assertEquals(a.getVillager().method_5667(), fb.getPartnerId());
    }

    @Test
    void aMarriedCoupleSideBySideHasAChildThroughTheirBrainsOwnTicks() {
        VillagerBrain a = villager(0.5), b = villager(2.5);
        fond(a, b);
        fond(b, a);
        FamilySystem fa = a.getFamilySystem(), fb = b.getFamilySystem();
        // The same 4940 ticks as the first test bring the pair to marriage.
        passTicks(40 + 2400 + 2500, fa, fb);
        assertTrue(fa.isMarried());
        // A player 60 blocks off: the brains keep to upkeep and family, so the couple stays side by side.
        class_3222 player = new class_3222(world, new GameProfile(UUID.randomUUID(), "Alex"));
        player.setPosition(60.5, 64, 0.5);
        world.method_8501(new class_2338(60, 63, 0), class_2246.field_10340.method_9564());
        world.method_8649(player);
        // The loop runs 24000 plus 80 ticks, after which both partners must list the same single
        // child.
        for (int t = 0; t < 24000 + 80; t++) {
            world.tick();
            a.tick();
            b.tick();
        }
        assertEquals(1, fa.getChildren().size());
        assertEquals(fa.getChildren(), fb.getChildren());
    }

    @Test
    void aSuitorNotLikedBackIsTurnedAway() {
        VillagerBrain a = villager(0.5), b = villager(2.5);
        fond(a, b);
        // One update with fondness only one way leaves both single and records turned_away_by in
        // the suitor's memory.
        a.getFamilySystem().tick();
        assertEquals(MarriageState.SINGLE, a.getFamilySystem().getMarriageState());
        assertEquals(MarriageState.SINGLE, b.getFamilySystem().getMarriageState());
        assertTrue(a.getMemoryBank().hasMemoryOf("turned_away_by"));
    }
}
