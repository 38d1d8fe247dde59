/*
 * Drives VillagerInventory against a villager in a fresh class_3218. It covers adding, removing
 * and counting stacks, and the all-or-nothing add once no room is left. It also covers NBT round
 * trips, ranking food, and putting gear onto the villager's own slots. JUnit builds a new instance
 * for each test method, so every method starts with an empty inventory and an unequipped villager.
 */
package com.example.startermod.villager.inventory;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.class_1304;
import net.minecraft.class_1646;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2487;
import net.minecraft.class_3218;
import org.junit.jupiter.api.Test;

class VillagerInventoryTest {
    private final class_1646 villager = new class_1646(new class_3218());
    /**
     * The inventory is tied to this villager, which is why the equip test can read the result back
     * from the villager's slots.
     */
    private final VillagerInventory inv = new VillagerInventory(villager);

    @Test
    void addsWholeStacksOrNothingRemovesAndSurvivesSaving() {
        assertTrue(inv.addItem(new class_1799(class_1802.field_20412, 70)));
        assertEquals(2, inv.getAllItems().size()); // 64 + 6
        // Removal is counted across stacks of the same item: 70 held minus 10 taken leaves 60, and
        // countItem and countBuildingBlocks both report that 60.
        class_1799 taken = inv.removeItem(class_1802.field_20412, 10);
        assertEquals(10, taken.method_7947());
        assertEquals(60, inv.countItem(class_1802.field_20412));
        assertEquals(60, inv.countBuildingBlocks());
        // Asking for field_8600, which was never added, gives back a stack that method_7960
        // reports true for, rather than null.
        assertTrue(inv.removeItem(class_1802.field_8600, 1).method_7960());

        // Each of these 25 single adds must still succeed, and together they bring the inventory
        // to isFull.
        for (int i = 0; i < 25; i++) assertTrue(inv.addItem(new class_1799(class_1802.field_8387)));
        assertTrue(inv.isFull());
        assertFalse(inv.addItem(new class_1799(class_1802.field_8583)), "no slot for a new item");
        // A full inventory still accepts more of an item it already holds while a partial stack
        // has room: 60 + 4 = 64.
        assertTrue(inv.addItem(new class_1799(class_1802.field_20412, 4)), "merges into the partial stacks");
        // Once 64 are held, 65 more cannot fit whole, so the add is refused outright instead of
        // being partly taken, and the count stays at 64.
        assertFalse(inv.addItem(new class_1799(class_1802.field_20412, 65)), "only 64 fit: nothing is added");
        assertEquals(64, inv.countItem(class_1802.field_20412));

        // A second inventory for the same villager is filled only from the first one's NBT, so
        // both counts must survive the round trip.
        VillagerInventory loaded = new VillagerInventory(villager);
        loaded.loadFromNbt(inv.toNbt());
        assertEquals(64, loaded.countItem(class_1802.field_20412));
        assertEquals(25, loaded.countItem(class_1802.field_8387));
        // Loading an empty compound replaces what was there rather than merging with it.
        loaded.loadFromNbt(new class_2487());
        assertTrue(loaded.getAllItems().isEmpty());
    }

    @Test
    void bestFoodIsTheLiveStackWithMostNutrition() {
        assertFalse(inv.hasAnyFood());
        inv.addItem(new class_1799(class_1802.field_8567, 4));
        inv.addItem(new class_1799(class_1802.field_8229, 2));
        inv.addItem(new class_1799(class_1802.field_8179, 3));
        inv.addItem(new class_1799(class_1802.field_8317, 5)); // seeds are not food
        assertEquals(9, inv.countFood());
        class_1799 best = inv.getBestFood();
        assertTrue(best.method_31574(class_1802.field_8229));
        best.method_7934(2); // eaten from the inventory itself
        assertTrue(inv.getBestFood().method_31574(class_1802.field_8179));
        assertEquals(7, inv.countFood());
    }

    @Test
    void equippingWearsCopiesOfTheBestGearHeld() {
        inv.addItem(new class_1799(class_1802.field_8528));
        inv.addItem(new class_1799(class_1802.field_8371));
        inv.addItem(new class_1799(class_1802.field_8743));
        villager.method_5673(class_1304.field_6173, new class_1799(class_1802.field_8387)); // a pickaxe on show
        inv.equipBestWeapon();
        inv.equipBestArmor();
        assertTrue(villager.method_6118(class_1304.field_6173).method_31574(class_1802.field_8371));
        assertTrue(villager.method_6118(class_1304.field_6169).method_31574(class_1802.field_8743));
        assertTrue(villager.method_6118(class_1304.field_6174).method_7960(), "no chestplate held");
        assertEquals(1, inv.countItem(class_1802.field_8371), "the hand holds a copy");
        assertTrue(inv.getBestWeapon().method_31574(class_1802.field_8371));
    }
}
