/*
 * Checks the VillageManager singleton. It covers role choice from aptitude and what the village
 * lacks, and structure registration with type, footprint and repair lookups. It also covers a
 * defence alert that reaches one village's residents, expires on the world clock and counts as a
 * survived threat. Both singletons keep state, so they are reset after each test, and resident
 * joins each villager to a village.
 */
package com.example.startermod.villager.village;

import static com.example.startermod.villager.village.VillageManager.VillageRole.*;
import static org.junit.jupiter.api.Assertions.*;

import com.example.startermod.villager.brain.SmartVillagerManager;
import com.example.startermod.villager.brain.VillagerBrain;
import com.example.startermod.villager.building.Blueprint;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.class_1646;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class VillageManagerTest {
    private final VillageManager vm = VillageManager.getInstance();

    /** A world whose clock the test sets. */
    static class ClockWorld extends class_3218 {
        /**
         * Starts at 0; moving it to ALERT_TICKS makes the alert raised at time 0 expire.
         */
        long now;

        @Override
        public long method_8510() {
            return now;
        }
    }

    @AfterEach
    void reset() {
        vm.reset();
        SmartVillagerManager.getInstance().clear();
    }

    /** A villager with a brain, living in the village it joins at (x, 64, z). */
    private VillagerBrain resident(class_3218 world, int x, int z) {
        class_1646 v = new class_1646(world);
        v.setPosition(x, 64, z);
        world.method_8649(v);
        VillagerBrain b = SmartVillagerManager.getInstance().getOrCreate(v);
        vm.determineOptimalRole(b);
        return b;
    }

    @Test
    void roleFollowsAptitudeAndWhatTheVillageLacks() {
        Map<VillageManager.VillageRole, Float> even = new EnumMap<>(VillageManager.VillageRole.class);
        for (VillageManager.VillageRole r : VillageManager.VillageRole.values()) even.put(r, 0.5f);
        Map<VillageManager.VillageRole, Float> farmer = new EnumMap<>(VillageManager.VillageRole.class);
        for (VillageManager.VillageRole r : VillageManager.VillageRole.values()) farmer.put(r, 0.3f);
        farmer.put(FARMER, 0.7f);
        farmer.put(WARRIOR, 0.6f);
        // An empty village of one picks the highest aptitude: FARMER at 0.7 beats WARRIOR at 0.6.
        assertEquals(FARMER, VillageManager.chooseRole(farmer, Map.of(), 1, UNASSIGNED, false, false));
        // Three farmers already: the village wants a warrior more.
        assertEquals(WARRIOR, VillageManager.chooseRole(farmer, Map.of(FARMER, 3), 4, UNASSIGNED, false, false));
        // Three people and no leader yet: one leads; never a second.
        assertEquals(LEADER, VillageManager.chooseRole(even, Map.of(FARMER, 2), 3, UNASSIGNED, false, false));
        // With one leader already counted, a villager whose current role is LEADER is not handed
        // LEADER.
        assertNotEquals(LEADER, VillageManager.chooseRole(even, Map.of(LEADER, 1), 3, LEADER, false, false));
        // Under attack warriors are wanted twice over.
        assertEquals(FARMER, VillageManager.chooseRole(even, Map.of(), 2, UNASSIGNED, false, false));
        // With even aptitudes, two people and no attack the choice is FARMER; flipping the attack
        // flag alone turns it to WARRIOR.
        assertEquals(WARRIOR, VillageManager.chooseRole(even, Map.of(), 2, UNASSIGNED, true, false));
    }

    @Test
    void registeredStructureIsFoundRepairableAndOfItsType() {
        // The resident at the origin supplies the id used for the per-village queries.
        UUID id = resident(new class_3218(), 0, 0).getVillager().method_5667();
        class_2338 house = new class_2338(12, 64, 0), well = new class_2338(4, 64, 0);
        vm.registerStructure(house);
        // A structure registered without a type is not offered for repair, yet it still blocks
        // building within 8 blocks of it.
        assertFalse(vm.getRepairableNear(house, 32 * 32).iterator().hasNext(), "type unknown while building");
        assertFalse(vm.isAreaClearOfStructures(house.method_10069(3, 0, 0), 8));
        vm.registerStructure(Blueprint.Type.SMALL_HOUSE, house);
        vm.registerStructure(Blueprint.Type.WELL, well);
        // The temple at x = 300 lies outside this village, so it is not counted for id.
        vm.registerStructure(Blueprint.Type.TEMPLE, new class_2338(300, 64, 0));   // another place
        assertTrue(vm.hasStructureOfType(id, Blueprint.Type.SMALL_HOUSE));
        assertFalse(vm.hasStructureOfType(id, Blueprint.Type.TEMPLE));
        List<Blueprint.Type> near = new ArrayList<>();
        vm.getRepairableNear(new class_2338(0, 64, 0), 32 * 32).forEach(r -> near.add(r.type()));
        // Lookups within squared distance 1024 (32 blocks) of the origin list the well at 4 blocks
        // before the house at 12, and leave out the far temple.
        assertEquals(List.of(Blueprint.Type.WELL, Blueprint.Type.SMALL_HOUSE), near);
        assertTrue(vm.isInOrUnderStructure(house.method_10069(1, -6, 1), 0));
        assertFalse(vm.isInOrUnderStructure(house.method_10069(-2, -6, 1), 0));
        // Six blocks under the house, an x offset of 1 is inside its footprint, while -2 is inside
        // only with a margin of 4.
        assertTrue(vm.isInOrUnderStructure(house.method_10069(-2, -6, 1), 4));
        // One resident: three structures build the village out; a start abandoned before its first block is none.
        class_2338 plot = new class_2338(-20, 64, 0);
        // The untyped plot does not count; typing it makes the three structures that build out a
        // village with one resident.
        vm.registerStructure(plot);
        assertFalse(vm.isBuiltOut(id));
        vm.registerStructure(Blueprint.Type.FARM_PLOT, plot);
        assertTrue(vm.isBuiltOut(id));
    }

    @Test
    void defenceAlertReachesTheThreatenedVillageForAWhile() {
        ClockWorld world = new ClockWorld();
        // a and b, 10 apart, share a village; far, at x = 300, belongs to another one.
        VillagerBrain a = resident(world, 0, 0), b = resident(world, 10, 0), far = resident(world, 300, 0);
        UUID aId = a.getVillager().method_5667();
        class_2338 threat = new class_2338(20, 64, 5);
        vm.raiseDefenseAlert(threat);
        // The alert stores the threat's position under "alarm" in the memory of each resident of
        // the threatened village, and leaves far untouched.
        assertEquals(threat, a.getMemoryBank().recallLocation("alarm"));
        assertEquals(threat, b.getMemoryBank().recallLocation("alarm"));
        assertNull(far.getMemoryBank().recallLocation("alarm"));
        assertTrue(vm.isUnderAttack(aId));
        assertFalse(vm.isUnderAttack(far.getVillager().method_5667()));
        // Advancing the clock to ALERT_TICKS ends the attack; the village then counts one survived
        // threat and holds a festival.
        world.now = VillageManager.ALERT_TICKS;
        assertFalse(vm.isUnderAttack(aId));
        assertEquals(1, vm.getThreatsSurvived());
        assertTrue(vm.isFestivalActive(aId), "a survived attack is celebrated");
    }
}
