/*
 * Checks the blueprint layouts for every Type: a layout is identical each time for a type and
 * origin, moving the origin moves each placement by the same offset, each placement stays inside
 * sizeX by sizeZ from the origin, the expected blocks appear in house, plot and tower, and each
 * placement can be reached from some standing cell. The has helper tests whether any placement's
 * block matches a predicate.
 */
package com.example.startermod.villager.building;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.class_2244;
import net.minecraft.class_2246;
import net.minecraft.class_2323;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import org.junit.jupiter.api.Test;

class BlueprintTest {
    @Test
    void aLayoutIsFixedForItsTypeAndOriginAndStaysOnItsFootprint() {
        class_2338 origin = new class_2338(100, 70, -40);
        for (Blueprint.Type type : Blueprint.Type.values()) {
            List<Blueprint.BlockPlacement> a = new Blueprint(type, origin).getPlacements();
            assertFalse(a.isEmpty(), type.name());
            // Two fresh builds comparing equal shows the layout holds no randomness.
            assertEquals(a, new Blueprint(type, origin).getPlacements(), type.name());
            // Shifting the origin by (5, 1, 5) must shift placement i by the same amount, so order
            // is kept too; a placement at (100, 70, -40) must move to (105, 71, -35).
            List<Blueprint.BlockPlacement> moved = new Blueprint(type, origin.method_10069(5, 1, 5)).getPlacements();
            for (int i = 0; i < a.size(); i++) {
                class_2338 p = a.get(i).pos();
                assertEquals(p.method_10069(5, 1, 5), moved.get(i).pos(), type.name());
                // dx and dz are offsets from the origin at x 100, z -40; a cell at x 102, z -38
                // gives 2 and 2, which must fall below sizeX and sizeZ.
                int dx = p.method_10263() - 100, dz = p.method_10260() + 40;
                assertTrue(dx >= 0 && dx < type.sizeX && dz >= 0 && dz < type.sizeZ, type.name() + " off its footprint at " + p);
            }
        }
    }

    @Test
    void housesAndPlotsCarryTheirFixtures() {
        Blueprint house = new Blueprint(Blueprint.Type.SMALL_HOUSE, new class_2338(0, 64, 0));
        assertTrue(has(house, b -> b instanceof class_2323), "door");
        assertTrue(has(house, b -> b instanceof class_2244), "bed");
        assertTrue(has(house, b -> b == class_2246.field_10034) && has(house, b -> b == class_2246.field_9980)
                && has(house, b -> b == class_2246.field_10336), "chest, crafting table, torch");
        assertTrue(has(house, b -> b == class_2246.field_10124), "air clears the inside");
        // getTotalBlocks equals the placement count, air placements included.
        assertEquals(house.getPlacements().size(), house.getTotalBlocks());
        Blueprint plot = new Blueprint(Blueprint.Type.FARM_PLOT, new class_2338(0, 64, 0));
        assertTrue(has(plot, b -> b == class_2246.field_10382) && has(plot, b -> b == class_2246.field_10362));
        assertTrue(has(new Blueprint(Blueprint.Type.WATCHTOWER, new class_2338(0, 64, 0)), b -> b == class_2246.field_9983));
    }

    @Test
    void everyPlacementIsWithinReachOfSomewhereToStand() {
        // BuildingSystem walks until the villager's feet are within squared distance 36 of the cell.
        class_2338 origin = new class_2338(0, 64, 0);
        for (Blueprint.Type type : Blueprint.Type.values()) {
            List<Blueprint.BlockPlacement> ps = new Blueprint(type, origin).getPlacements();
            // Later placements of a cell overwrite earlier ones in the map, so last holds the
            // block finally left there.
            Map<class_2338, class_2680> last = new HashMap<>();
            for (Blueprint.BlockPlacement p : ps) last.put(p.pos(), p.state());
            List<class_2338> feet = new ArrayList<>(); // free cells on the ground or on a placed block
            // Candidate feet span one cell beyond the footprint on every side, at the origin's
            // height and one above it.
            for (int x = -1; x <= type.sizeX; x++) for (int z = -1; z <= type.sizeZ; z++) for (int y = 0; y <= 1; y++) {
                class_2338 c = origin.method_10069(x, y, z);
                class_2680 here = last.get(c), below = last.get(c.method_10074());
                // A cell is standing room when it is empty or air and either has a non-air placed
                // block below, or, with nothing placed below, sits at the origin's height on the
                // ground beneath.
                if ((here == null || here.method_26215()) && (below == null ? y == 0 : !below.method_26215())) feet.add(c);
            }
            for (Blueprint.BlockPlacement p : ps)
                assertTrue(feet.stream().anyMatch(f -> f.method_10262(p.pos()) <= 36), type + " out of reach at " + p.pos());
        }
    }

    /**
     * Matches on the block of each placement's state, not on the state itself.
     */
    private static boolean has(Blueprint bp, java.util.function.Predicate<net.minecraft.class_2248> block) {
        return bp.getPlacements().stream().anyMatch(p -> block.test(p.state().method_26204()));
    }
}
