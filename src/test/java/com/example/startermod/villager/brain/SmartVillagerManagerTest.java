/*
 * Checks that the manager's registry of brains, keyed by UUID, outlives one entity being replaced
 * by a new one with the same UUID, and survives a round trip through saveAll and loadSaved. The
 * mgr field holds the shared instance, so the AfterEach step empties it and resets the village
 * registry, which keeps state from leaking between tests. The second test checks that
 * countBuilding stops counting a builder once method_31472 has run on its entity.
 */
package com.example.startermod.villager.brain;

import static org.junit.jupiter.api.Assertions.*;

import com.example.startermod.villager.building.Blueprint;
import com.example.startermod.villager.village.VillageManager;
import java.util.UUID;
import net.minecraft.class_1646;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_3218;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SmartVillagerManagerTest {
    private final SmartVillagerManager mgr = SmartVillagerManager.getInstance();

    @AfterEach
    void clear() {
        mgr.clear();
        VillageManager.getInstance().reset();
    }

    /**
     * Creates and spawns an entity with a chosen UUID at one fixed spot, so two calls with the
     * same id model the same villager loaded twice.
     */
    private static class_1646 villager(class_3218 world, UUID id) {
        class_1646 v = new class_1646(world);
        v.setUuid(id);
        v.setPosition(0.5, 64, 0.5);
        world.method_8649(v);
        return v;
    }

    @Test
    void aReloadedOrRestartedVillagerKeepsItsMindOnTheLiveEntityAndRejoinsItsVillage() {
        class_3218 world = new class_3218();
        UUID id = UUID.randomUUID(), friend = UUID.randomUUID();
        class_1646 first = villager(world, id);
        // A gift recorded on the first entity's brain is the memory the reloaded entity must still
        // have.
        mgr.getOrCreate(first).getSocialNetwork().getOrCreate(friend).onGift(1f);
        first.method_31472();                                   // its chunk unloads; the game later loads a new entity
        class_1646 reloaded = villager(world, id);
        VillagerBrain brain = mgr.getOrCreate(reloaded);
        assertSame(reloaded, brain.getVillager(), "the brain drives the live entity");
        assertNotNull(brain.getSocialNetwork().get(friend), "and remembers what the old one knew");
        // A second lookup for the same live entity returns the same brain rather than building
        // another.
        assertSame(brain, mgr.getOrCreate(reloaded));

        class_2487 saved = mgr.saveAll();                       // a server restart
        // Clearing here empties both registries as a restart would, so hasVillage below can only
        // be true if loading the saved tag and looking the brain up put it back.
        clear();
        mgr.loadSaved(saved);
        mgr.getOrCreate(villager(new class_3218(), id));
        assertTrue(VillageManager.getInstance().hasVillage(id), "a brain read back rejoins its village at once");
    }

    @Test
    void onlyBuildersInTheWorldCountTowardTheBuildLimit() {
        class_1646 builder = villager(new class_3218(), UUID.randomUUID());
        // startBuilding reports true when the well is begun, and that started build is what makes
        // countBuilding report one.
        assertTrue(mgr.getOrCreate(builder).getBuildingSystem().startBuilding(Blueprint.Type.WELL, new class_2338(10, 64, 10)));
        assertEquals(1, mgr.countBuilding());
        builder.method_31472();                                 // its chunk unloads
        assertEquals(0, mgr.countBuilding());
    }
}
