package com.example.startermod.villager.economy;

import com.example.startermod.villager.inventory.VillagerInventory;
import com.example.startermod.villager.skills.SkillSystem;
import com.example.startermod.villager.skills.SkillType;

import java.util.List;

import net.minecraft.class_1268;
import net.minecraft.class_1646;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;

/**
 * Crafting at a workshop block. The villager wants what it lacks (tools for its work, bread when
 * food runs low, planks from spare logs); a craft whose inputs are on hand is worked at its
 * workshop block over some ticks, turning inputs in the inventory into the output.
 */
public class EconomySystem {
    /** A craft: inputs consumed, the output made, where and in how many ticks (at skill speed 1). */
    public record Recipe(String name, List<class_1799> inputs, class_1792 output, int count, class_2248 workshop, int ticks) {
    }

    private static final class_2248 TABLE = class_2246.field_9980;
    static final Recipe PLANKS = new Recipe("planks", List.of(new class_1799(class_1802.field_8583, 1)), class_1802.field_8118, 4, TABLE, 40);
    static final Recipe STICKS = new Recipe("sticks", List.of(new class_1799(class_1802.field_8118, 2)), class_1802.field_8600, 4, TABLE, 40);
    static final Recipe BREAD = new Recipe("bread", List.of(new class_1799(class_1802.field_8861, 3)), class_1802.field_8229, 1, TABLE, 60);
    static final Recipe STONE_HOE = tool("stone_hoe", 2, class_1802.field_8431);
    static final Recipe STONE_PICKAXE = tool("stone_pickaxe", 3, class_1802.field_8387);
    static final Recipe STONE_AXE = tool("stone_axe", 3, class_1802.field_8062);

    private static final int WORKSHOP_RADIUS = 12;
    private static final double WORK_REACH_SQ = 3.5 * 3.5;
    /** A workshop not reached within this many ticks is given up. */
    private static final int MAX_WALK_TICKS = 400;
    /** After no workshop was found, the wish to craft rests this long. */
    private static final long NO_WORKSHOP_PAUSE = 600L;

    private final class_1646 villager;
    private final VillagerInventory inventory;
    private final SkillSystem skills;

    private Recipe current;
    private class_2338 workshopPos;
    private float progress;
    private int walkTicks;
    private long noWorkshopUntil = Long.MIN_VALUE;

    public EconomySystem(class_1646 villager, VillagerInventory inventory, SkillSystem skills) {
        this.villager = villager;
        this.inventory = inventory;
        this.skills = skills;
    }

    private static Recipe tool(String name, int cobble, class_1792 out) {
        return new Recipe(name, List.of(new class_1799(class_1802.field_20412, cobble), new class_1799(class_1802.field_8600, 2)), out, 1, TABLE, 80);
    }

    /** What the villager wants made now, most pressing first; null when it wants nothing. */
    private Recipe wanted() {
        if (inventory.findHoe().method_7960()) return STONE_HOE;
        if (inventory.findPickaxe().method_7960()) return STONE_PICKAXE;
        if (inventory.findAxe().method_7960()) return STONE_AXE;
        if (inventory.countFood() < 6) return BREAD;
        if (inventory.hasItem(class_1802.field_8583) && inventory.countItem(class_1802.field_8118) < 16) return PLANKS;
        return null;
    }

    private boolean hasInputs(Recipe r) {
        for (class_1799 in : r.inputs()) if (inventory.countItem(in.method_7909()) < in.method_7947()) return false;
        return true;
    }

    /** The recipe that makes this input from what is held, if any. */
    private static Recipe makerOf(class_1792 item) {
        if (item == class_1802.field_8600) return STICKS;
        if (item == class_1802.field_8118) return PLANKS;
        return null;
    }

    /** The craft to work now toward r: r itself, or the step that makes a missing input. Null when something must be gathered. */
    private Recipe resolve(Recipe r) {
        if (r == null) return null;
        if (hasInputs(r)) return r;
        for (class_1799 in : r.inputs()) {
            if (inventory.countItem(in.method_7909()) >= in.method_7947()) continue;
            Recipe step = resolve(makerOf(in.method_7909()));
            if (step != null) return step;
        }
        return null;
    }

    /** The next craft whose inputs are on hand, or null. */
    public Recipe planNextCraft() {
        return resolve(wanted());
    }

    /** The raw material to gather before the wanted craft can be worked; null when it can be worked or nothing is wanted. */
    public class_1792 neededRawMaterial() {
        Recipe r = wanted();
        if (r == null || resolve(r) != null) return null;
        return missingRaw(r);
    }

    private class_1792 missingRaw(Recipe r) {
        for (class_1799 in : r.inputs()) {
            if (inventory.countItem(in.method_7909()) >= in.method_7947()) continue;
            Recipe maker = makerOf(in.method_7909());
            return maker == null ? in.method_7909() : missingRaw(maker);
        }
        return null;
    }

    /** Something is wanted, and a workshop was not missed lately. */
    public boolean wantsToCraft() {
        return !isCrafting() && villager.method_37908().method_8510() >= noWorkshopUntil && wanted() != null;
    }

    /** The nearest block of this kind within 12 blocks, or null (the wish then rests for a while). */
    public class_2338 findWorkshopBlock(class_2248 block) {
        class_1937 world = villager.method_37908();
        class_2338 here = villager.method_24515();
        class_2338 best = null;
        double bestSq = Double.MAX_VALUE;
        for (int dx = -WORKSHOP_RADIUS; dx <= WORKSHOP_RADIUS; dx++) {
            for (int dz = -WORKSHOP_RADIUS; dz <= WORKSHOP_RADIUS; dz++) {
                for (int dy = -3; dy <= 3; dy++) {
                    class_2338 p = here.method_10069(dx, dy, dz);
                    if (world.method_8320(p).method_27852(block) && here.method_10262(p) < bestSq) {
                        best = p;
                        bestSq = here.method_10262(p);
                    }
                }
            }
        }
        if (best == null) noWorkshopUntil = world.method_8510() + NO_WORKSHOP_PAUSE;
        return best;
    }

    public boolean startCrafting(Recipe recipe, class_2338 workshop) {
        if (recipe == null || workshop == null) return false;
        current = recipe;
        workshopPos = workshop;
        progress = 0;
        walkTicks = 0;
        return true;
    }

    public boolean isCrafting() {
        return current != null;
    }

    /** Walks to the workshop (giving up if it stays out of reach), then works; done, the inputs become the output. */
    public boolean tickCrafting() {
        if (current == null) return false;
        class_1937 world = villager.method_37908();
        if (!world.method_8320(workshopPos).method_27852(current.workshop())) {
            current = null; // the workshop is gone
            return false;
        }
        double cx = workshopPos.method_10263() + 0.5, cz = workshopPos.method_10260() + 0.5;
        if (villager.method_24515().method_10262(workshopPos) > WORK_REACH_SQ) {
            if (++walkTicks > MAX_WALK_TICKS) {
                current = null; // can't get there: rest the wish as if none were found
                noWorkshopUntil = world.method_8510() + NO_WORKSHOP_PAUSE;
                return false;
            }
            if (villager.method_5942().method_6357()) villager.method_5942().method_6337(cx, workshopPos.method_10264(), cz, 0.6);
            return true;
        }
        villager.method_5942().method_6340();
        villager.method_5988().method_6230(cx, workshopPos.method_10264() + 0.5, cz, 10f, 20f);
        if (((int) progress) % 10 == 0) villager.method_6104(class_1268.field_5808);
        progress += skills.getSpeed(SkillType.CRAFTING);
        if (progress < current.ticks()) return true;
        Recipe done = current;
        current = null;
        if (!hasInputs(done)) return false; // the inputs were given away meanwhile
        for (class_1799 in : done.inputs()) inventory.removeItem(in.method_7909(), in.method_7947());
        inventory.addOrDrop(new class_1799(done.output(), done.count()));
        skills.practice(SkillType.CRAFTING);
        return false;
    }
}
