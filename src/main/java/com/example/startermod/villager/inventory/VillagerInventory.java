package com.example.startermod.villager.inventory;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1304;
import net.minecraft.class_1542;
import net.minecraft.class_1646;
import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2248;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_3218;
import net.minecraft.class_4174;
import net.minecraft.class_9334;

/**
 * The villager's own 27 slots of item stacks: what it gathers, eats, builds with and fights with.
 * Stacks merge up to their max count; an item is added whole or not at all.
 */
public class VillagerInventory {
    public static final int SIZE = 27;

    /** Attack damage of the weapons a villager knows, as in the game (swords and axes). */
    private static final Map<class_1792, Float> WEAPON_DAMAGE = new IdentityHashMap<>();
    /** Armour pieces per slot, best first. */
    private static final Map<class_1304, List<class_1792>> ARMOR = Map.of(
            class_1304.field_6169, List.of(class_1802.field_22027, class_1802.field_8805, class_1802.field_8743),
            class_1304.field_6174, List.of(class_1802.field_22028, class_1802.field_8058, class_1802.field_8523),
            class_1304.field_6172, List.of(class_1802.field_22029, class_1802.field_8348, class_1802.field_8396),
            class_1304.field_6166, List.of(class_1802.field_22030, class_1802.field_8285, class_1802.field_8660));
    private static final List<class_1792> HOES = List.of(class_1802.field_22026, class_1802.field_8527,
            class_1802.field_8609, class_1802.field_8431, class_1802.field_8167);
    private static final List<class_1792> PICKAXES = List.of(class_1802.field_22024, class_1802.field_8377,
            class_1802.field_8403, class_1802.field_8387, class_1802.field_8647);
    private static final List<class_1792> AXES = List.of(class_1802.field_22025, class_1802.field_8556,
            class_1802.field_8475, class_1802.field_8062, class_1802.field_8406);

    static {
        WEAPON_DAMAGE.put(class_1802.field_8091, 4f);
        WEAPON_DAMAGE.put(class_1802.field_8528, 5f);
        WEAPON_DAMAGE.put(class_1802.field_8371, 6f);
        WEAPON_DAMAGE.put(class_1802.field_8802, 7f);
        WEAPON_DAMAGE.put(class_1802.field_22022, 8f);
        WEAPON_DAMAGE.put(class_1802.field_8406, 7f);
        WEAPON_DAMAGE.put(class_1802.field_8062, 9f);
        WEAPON_DAMAGE.put(class_1802.field_8475, 9f);
        WEAPON_DAMAGE.put(class_1802.field_8556, 9f);
        WEAPON_DAMAGE.put(class_1802.field_22025, 10f);
    }

    // Items are saved by their Items field name; built once from the Items holder.
    private static final Map<String, class_1792> ITEMS_BY_NAME = new HashMap<>();
    private static final Map<class_1792, String> NAMES = new IdentityHashMap<>();

    static {
        for (Field f : class_1802.class.getFields()) {
            if (!Modifier.isStatic(f.getModifiers()) || !class_1792.class.isAssignableFrom(f.getType())) continue;
            try {
                class_1792 item = (class_1792) f.get(null);
                ITEMS_BY_NAME.put(f.getName(), item);
                NAMES.putIfAbsent(item, f.getName());
            } catch (IllegalAccessException ignored) {
                // public static fields are always readable
            }
        }
    }

    private final class_1646 villager;
    private final class_1799[] slots = new class_1799[SIZE];

    public VillagerInventory(class_1646 villager) {
        this.villager = villager;
        clear();
    }

    private void clear() {
        for (int i = 0; i < SIZE; i++) slots[i] = class_1799.field_8037;
    }

    // ── adding and taking ──

    /** Adds the whole stack, merging into stacks of the same item first; false (nothing added) when it doesn't fit. */
    public boolean addItem(class_1799 stack) {
        if (stack.method_7960()) return true;
        int max = stack.method_7914(), left = stack.method_7947();
        int room = 0;
        for (class_1799 s : slots) {
            if (s.method_7960()) room += max;
            else if (s.method_7909() == stack.method_7909()) room += Math.max(0, max - s.method_7947());
        }
        if (room < left) return false;
        for (class_1799 s : slots) {
            if (left == 0) break;
            if (s.method_7960() || s.method_7909() != stack.method_7909()) continue;
            int move = Math.min(left, max - s.method_7947());
            if (move > 0) { s.method_7933(move); left -= move; }
        }
        for (int i = 0; i < SIZE && left > 0; i++) {
            if (!slots[i].method_7960()) continue;
            slots[i] = stack.method_7972();
            slots[i].method_7939(Math.min(left, max));
            left -= slots[i].method_7947();
        }
        return true;
    }

    /** Adds the stack, or drops it at the villager's feet when it doesn't fit. */
    public void addOrDrop(class_1799 stack) {
        if (addItem(stack)) return;
        if (villager.method_37908() instanceof class_3218 sw) {
            sw.method_8649(new class_1542(sw, villager.method_23317(), villager.method_23318() + 0.5,
                    villager.method_23321(), stack.method_7972()));
        }
    }

    /** Takes up to count of the item out; returns what was taken (EMPTY when none). */
    public class_1799 removeItem(class_1792 item, int count) {
        int taken = 0;
        for (int i = 0; i < SIZE && taken < count; i++) {
            if (slots[i].method_7960() || slots[i].method_7909() != item) continue;
            taken += slots[i].method_7971(count - taken).method_7947();
        }
        return taken == 0 ? class_1799.field_8037 : new class_1799(item, taken);
    }

    public boolean hasItem(class_1792 item) {
        return countItem(item) > 0;
    }

    public int countItem(class_1792 item) {
        int n = 0;
        for (class_1799 s : slots) if (!s.method_7960() && s.method_7909() == item) n += s.method_7947();
        return n;
    }

    /** The live, non-empty stacks. */
    public List<class_1799> getAllItems() {
        List<class_1799> out = new ArrayList<>();
        for (class_1799 s : slots) if (!s.method_7960()) out.add(s);
        return Collections.unmodifiableList(out);
    }

    /** No empty slot left. */
    public boolean isFull() {
        for (class_1799 s : slots) if (s.method_7960()) return false;
        return true;
    }

    // ── food ──

    private static boolean isFood(class_1799 s) {
        return !s.method_7960() && s.method_57826(class_9334.field_50075);
    }

    public boolean hasAnyFood() {
        return countFood() > 0;
    }

    /** Food items held, counted one by one. */
    public int countFood() {
        int n = 0;
        for (class_1799 s : slots) if (isFood(s)) n += s.method_7947();
        return n;
    }

    /** The live food stack with the most nutrition, or EMPTY. */
    public class_1799 getBestFood() {
        class_1799 best = class_1799.field_8037;
        int bestNutrition = -1;
        for (class_1799 s : slots) {
            if (!isFood(s)) continue;
            class_4174 fc = s.method_57824(class_9334.field_50075);
            if (fc.comp_2491() > bestNutrition) { bestNutrition = fc.comp_2491(); best = s; }
        }
        return best;
    }

    // ── tools and weapons ──

    /** Attack damage of a weapon item; 0 for anything that is not one. */
    public static float attackDamage(class_1792 item) {
        return WEAPON_DAMAGE.getOrDefault(item, 0f);
    }

    /** The live stack of the most damaging weapon, or EMPTY. */
    public class_1799 getBestWeapon() {
        class_1799 best = class_1799.field_8037;
        for (class_1799 s : slots) {
            if (!s.method_7960() && attackDamage(s.method_7909()) > attackDamage(best.method_7909())) best = s;
        }
        return best;
    }

    private class_1799 firstOf(List<class_1792> bestFirst) {
        for (class_1792 item : bestFirst) {
            for (class_1799 s : slots) if (!s.method_7960() && s.method_7909() == item) return s;
        }
        return class_1799.field_8037;
    }

    public class_1799 findHoe() { return firstOf(HOES); }

    public class_1799 findPickaxe() { return firstOf(PICKAXES); }

    public class_1799 findAxe() { return firstOf(AXES); }

    /**
     * Arms the main hand with a copy of the best weapon held, when it beats what the hand holds.
     * Hands show copies, as the brain's held-item display does, so the stack stays in the slots.
     */
    public void equipBestWeapon() {
        class_1799 best = getBestWeapon();
        if (attackDamage(best.method_7909()) > attackDamage(villager.method_6118(class_1304.field_6173).method_7909())) {
            villager.method_5673(class_1304.field_6173, one(best));
        }
    }

    /** Dresses each armour slot in a copy of the best piece held for it, when better than what is worn. */
    public void equipBestArmor() {
        for (Map.Entry<class_1304, List<class_1792>> e : ARMOR.entrySet()) {
            List<class_1792> ranks = e.getValue();
            class_1799 piece = firstOf(ranks);
            if (piece.method_7960()) continue;
            class_1799 worn = villager.method_6118(e.getKey());
            int wornRank = ranks.indexOf(worn.method_7909());
            if (worn.method_7960() || wornRank < 0 || wornRank > ranks.indexOf(piece.method_7909())) {
                villager.method_5673(e.getKey(), one(piece));
            }
        }
    }

    private static class_1799 one(class_1799 s) {
        class_1799 c = s.method_7972();
        c.method_7939(1);
        return c;
    }

    // ── building blocks ──

    private boolean isBuildingBlock(class_1799 s) {
        return !s.method_7960() && s.method_7909() instanceof class_1747 bi
                && bi.method_7711().method_9564().method_26212(villager.method_37908(), villager.method_24515());
    }

    /** Items of solid, full blocks held. */
    public int countBuildingBlocks() {
        int n = 0;
        for (class_1799 s : slots) if (isBuildingBlock(s)) n += s.method_7947();
        return n;
    }

    /** The live stack of some solid building block, or EMPTY. */
    public class_1799 getAnyBuildingBlock() {
        for (class_1799 s : slots) if (isBuildingBlock(s)) return s;
        return class_1799.field_8037;
    }

    /** The live stack of the item that places this block, or EMPTY. */
    public class_1799 getBlockStack(class_2248 block) {
        for (class_1799 s : slots) {
            if (!s.method_7960() && s.method_7909() instanceof class_1747 bi && bi.method_7711() == block) return s;
        }
        return class_1799.field_8037;
    }

    // ── persistence ──

    public class_2487 toNbt() {
        class_2499 list = new class_2499();
        for (int i = 0; i < SIZE; i++) {
            String name = NAMES.get(slots[i].method_7909());
            if (slots[i].method_7960() || name == null) continue;
            class_2487 e = new class_2487();
            e.method_10569("slot", i);
            e.method_10582("id", name);
            e.method_10569("count", slots[i].method_7947());
            list.add(e);
        }
        class_2487 nbt = new class_2487();
        nbt.method_10566("items", list);
        return nbt;
    }

    /** Restores the slots; unknown items and bad slots are skipped, and an empty compound leaves it empty. */
    public void loadFromNbt(class_2487 nbt) {
        clear();
        class_2499 list = nbt.method_10554("items", 10);
        for (int i = 0; i < list.size(); i++) {
            class_2487 e = list.method_10534(i);
            int slot = e.method_10550("slot");
            class_1792 item = ITEMS_BY_NAME.get(e.method_10558("id"));
            if (item == null || slot < 0 || slot >= SIZE || e.method_10550("count") <= 0) continue;
            slots[slot] = new class_1799(item, e.method_10550("count"));
        }
    }
}
