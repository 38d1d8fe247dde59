/*
 * Tests planning and running crafts for one entity, its inventory and a skill system seeded with
 * Random(1), so the personality is the same each run. The first test walks the raw-material chain
 * with an empty and then a partly filled inventory; the second lays a floor, spawns the entity,
 * places a workshop block and ticks a craft to its end. A recipe must be planned before its
 * workshop can be found and crafting started, and each step calls tickCrafting before world.tick.
 */
package com.example.startermod.villager.economy;

import static org.junit.jupiter.api.Assertions.*;

import com.example.startermod.villager.inventory.VillagerInventory;
import com.example.startermod.villager.personality.Personality;
import com.example.startermod.villager.skills.SkillSystem;
import java.util.Random;
import net.minecraft.class_1646;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import org.junit.jupiter.api.Test;

class EconomySystemTest {
    private final class_3218 world = new class_3218();
    private final class_1646 villager = new class_1646(world);
    private final VillagerInventory inv = new VillagerInventory(villager);
    private final EconomySystem economy = new EconomySystem(villager, inv, new SkillSystem(Personality.randomize(new Random(1))));

    @Test
    void missingInputsNameTheRawMaterialToGather() {
        // With nothing held, planNextCraft gives null and neededRawMaterial names what to gather
        // instead.
        assertNull(economy.planNextCraft(), "wants a hoe, holds nothing");
        assertEquals(class_1802.field_20412, economy.neededRawMaterial());
        inv.addItem(new class_1799(class_1802.field_20412, 8));
        assertEquals(class_1802.field_8583, economy.neededRawMaterial(), "sticks come from planks, planks from logs");
        inv.addItem(new class_1799(class_1802.field_8583, 1));
        // Holding 8 of one item and 1 of another is enough for the PLANKS recipe, so nothing more
        // needs gathering.
        assertEquals(EconomySystem.PLANKS, economy.planNextCraft());
        assertNull(economy.neededRawMaterial());
    }

    @Test
    void aCraftAtTheWorkshopTurnsInputsIntoItsOutput() {
        // A 7 by 7 floor at y 63, from -3 to 3, gives the entity at (0.5, 64, 0.5) ground; the
        // workshop block at (2, 64, 0) is two blocks off.
        for (int x = -3; x <= 3; x++) for (int z = -3; z <= 3; z++) world.method_8501(new class_2338(x, 63, z), class_2246.field_10340.method_9564());
        villager.setPosition(0.5, 64, 0.5);
        world.method_8649(villager);
        world.method_8501(new class_2338(2, 64, 0), class_2246.field_9980.method_9564());
        for (var tool : new net.minecraft.class_1792[] {class_1802.field_8431, class_1802.field_8387, class_1802.field_8062}) inv.addItem(new class_1799(tool));
        inv.addItem(new class_1799(class_1802.field_8861, 4));

        // With these three tools and 4 of another item held, a craft is wanted and the plan is
        // BREAD.
        assertTrue(economy.wantsToCraft());
        EconomySystem.Recipe r = economy.planNextCraft();
        assertEquals(EconomySystem.BREAD, r);
        class_2338 table = economy.findWorkshopBlock(r.workshop());
        assertEquals(new class_2338(2, 64, 0), table);
        economy.startCrafting(r, table);
        // The loop ends when crafting stops or after 500 ticks, so a craft that never finishes
        // fails the assertion instead of hanging.
        for (int t = 0; t < 500 && economy.isCrafting(); t++) {
            economy.tickCrafting();
            world.tick();
        }
        assertFalse(economy.isCrafting());
        // One output made and 1 of the 4 inputs left means the craft used 3.
        assertEquals(1, inv.countItem(class_1802.field_8229));
        assertEquals(1, inv.countItem(class_1802.field_8861));
    }
}
