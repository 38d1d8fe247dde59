/*
 * Runs one villager's gathering work tick by tick: a start method picks a task, and tick() then
 * serves, in order, a timed block break, a work cooldown, or the routine for the current task
 * (farming, mining, woodcutting, fishing, herding or item pickup). The routines share one target
 * position, a stall counter, a set of unreachable positions and the break state. Positions picked
 * by the mining, tree and item searches are claimed in TaskClaimRegistry, and stopTask releases
 * this villager's claims. When a local search finds nothing, seekResource falls back to a location
 * remembered in MemoryBank or to a wider sweep, and mining can fall back to digging a stair
 * downward. After a failed search, every start method except startPickingUpItems ignores the next
 * SCAN_RETRY_DELAY calls.
 */
package com.example.startermod.villager.gathering;

import com.example.startermod.villager.coordination.TaskClaimRegistry;
import com.example.startermod.villager.diagnostics.Diagnostics;
import com.example.startermod.villager.inventory.VillagerInventory;
import com.example.startermod.villager.memory.MemoryBank;
import com.example.startermod.villager.skills.SkillSystem;
import com.example.startermod.villager.skills.SkillType;
import com.example.startermod.villager.village.VillageManager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1429;
import net.minecraft.class_1542;
import net.minecraft.class_1646;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2302;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_2389;
import net.minecraft.class_239;
import net.minecraft.class_2394;
import net.minecraft.class_2397;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2465;
import net.minecraft.class_2680;
import net.minecraft.class_2775;
import net.minecraft.class_2902;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3481;
import net.minecraft.class_3959;
import net.minecraft.class_3965;

/**
 * One instance per villager: every field below is work state for the villager given to the
 * constructor, and stopTask resets the task-related part of it.
 */
public class GatheringSystem {

    /**
     * NONE means idle: tick() returns false at once in that state, and isWorking() is true for
     * every other value.
     */
    public enum Task {
        NONE, FARMING, MINING, WOODCUTTING, FISHING, HERDING, PICKING_UP_ITEMS
    }

    /**
     * Result of approach(): IN_REACH inside the horizontal reach and height limit, MOVING while
     * pathing, GIVE_UP after 60 calls spent on one position, at which point the target has already
     * been added to unreachable.
     */
    private enum Approach { IN_REACH, MOVING, GIVE_UP }

    private Task currentTask = Task.NONE;
    /**
     * Block the current task works on; null makes the task routine search for a new one on its
     * next call. stopTask releases any claim held on it.
     */
    private class_2338 targetBlock;
    /**
     * Position the villager faces and swings at while workCooldown runs down; set by harvests, dig
     * steps, fishing and startBreaking, and cleared by clearBreaking and stopTask.
     */
    private class_2338 animBlock;
    /**
     * Ticks left before the next task action; while it is positive, tick() only counts it down and
     * animates, so each action sets it to pace the work.
     */
    private int workCooldown;

    /**
     * Non-null while a timed break is running; tick() then passes every call to tickBreaking ahead
     * of the cooldown and the task routine.
     */
    private class_2338 breakingPos;
    private int breakingTicks;
    /**
     * Length of the break in ticks, raised to at least 8 by startBreaking.
     */
    private int breakingDuration;
    private SkillType breakingSkill;

    /**
     * Count of start calls to ignore after a failed search. It is set to SCAN_RETRY_DELAY (40) on
     * failure, drops by one per ignored start call rather than per tick, and resetScanCooldown
     * sets it to zero.
     */
    private int scanCooldown;
    private static final int SCAN_RETRY_DELAY = 40;

    /**
     * approach() counts consecutive calls that find the villager on the same position; 8 such
     * calls start foliage clearing and 60 give up on the target.
     */
    private class_2338 approachLastPos;
    private int approachStillTicks;
    /**
     * Packed positions that the searches skip. Stalled approaches, a blocked line to a block or a
     * stalled fishing walk add to it; tick() empties it every 400 task ticks, and so does a dig
     * step that meets stone or ore.
     */
    private final Set<Long> unreachable = new HashSet<>();

    /**
     * Consecutive ticks spent walking toward a target without reaching it, shared by fishing,
     * mining, woodcutting and herding; at GATHER_STALL_GIVEUP (100) the task stops.
     */
    private int gatherStallTicks;
    private static final int GATHER_STALL_GIVEUP = 100;

    /**
     * Ticks since the task started; once it passes MAX_TASK_TICKS (1200), tick() stops the task.
     */
    private int taskTicks;

    public void setPerformanceModifier(float modifier) {
        // Clamps the value into 0.3 to 1.0, so 0.1 becomes 0.3 and 1.5 becomes 1.0; workSpeed
        // multiplies every result by it.
        this.performanceModifier = Math.max(0.3f, Math.min(1.0f, modifier));
    }

    private float workSpeed(SkillType skill, float toolFactor) {
        // Product of skill speed, performance modifier and tool factor, raised to at least 0.1
        // because the cooldown formulas divide by it. Example: speed 1.0, modifier 0.5 and the
        // no-hoe factor 0.7 give 0.35, so a harvest cooldown is (int)(20 / 0.35) = 57 ticks; at
        // the 0.1 floor the same formula gives 200.
        return Math.max(0.1f, skills.getSpeed(skill) * performanceModifier * toolFactor);
    }
    private static final int MAX_TASK_TICKS = 1200;
    /**
     * Passed to herdDecision as the cap: more adults than this means butchering, and breeding
     * needs adults plus babies below it.
     */
    private static final int HERD_CAP = 6;
    /**
     * Amount by which decideHerd inflates the villager's bounding box to collect nearby animals.
     */
    private static final double HERD_RANGE = 12.0;

    private final class_1646 villager;
    private final VillagerInventory inventory;
    private final SkillSystem skills;
    private final MemoryBank memory;
    /**
     * Only startFarming resets it; crop harvests and fishing catches both raise it, so catches
     * keep adding up until the next farming start.
     */
    private int harvestCount;
    private float performanceModifier = 1.0f;

    /**
     * Base tick count behind every cooldown and break time; each action scales it by a factor and
     * divides by workSpeed.
     */
    private static final int BASE_WORK_DELAY = 20;
    public GatheringSystem(class_1646 villager, VillagerInventory inventory, SkillSystem skills, MemoryBank memory) {
        this.villager = villager;
        this.inventory = inventory;
        this.skills = skills;
        this.memory = memory;
    }

    /**
     * Returns true while the task is still running. The order matters: the time limit and the
     * full-inventory check come first so they also end a break in progress, then a running break,
     * then the cooldown, and only then the task routine, so no new target is picked while a break
     * or cooldown is pending.
     */
    public boolean tick() {
        if (currentTask == Task.NONE) return false;
        if (++taskTicks > MAX_TASK_TICKS || inventory.isFull()) { stopTask(); return false; }
        // With the 1200-tick cap this clearing happens at ticks 400, 800 and 1200, at most three
        // times per task, so blocked spots get another try.
        if (taskTicks % 400 == 0) unreachable.clear();

        if (breakingPos != null) return tickBreaking();
        if (workCooldown > 0) {
            workCooldown--;
            // Item pickup has no block to face, so it skips the facing and swing; the swing
            // repeats whenever the remaining cooldown is a multiple of 6.
            if (animBlock != null && currentTask != Task.PICKING_UP_ITEMS) {
                faceBlock(animBlock);
                if (workCooldown % 6 == 0) villager.method_6104(class_1268.field_5808);
            }
            return true;
        }
        return switch (currentTask) {
            case FARMING -> tickFarming();
            case MINING -> tickMining();
            case WOODCUTTING -> tickWoodcutting();
            case FISHING -> tickFishing();
            case HERDING -> tickHerding();
            case PICKING_UP_ITEMS -> tickPickingUpItems();
            default -> false;
        };
    }

    public void startFishing() {
        // As in the other start methods with this check, a positive scanCooldown uses up this call
        // and leaves the task unchanged, so the caller must keep calling to get past the delay.
        if (scanCooldown > 0) { scanCooldown--; return; }
        currentTask = Task.FISHING;
        taskTicks = 0;
        gatherStallTicks = 0;
    }

    public boolean hasFishingSpot(int range) {
        // Runs the whole search each call: range 12 reads 25 × 5 × 25 = 3125 positions, plus the
        // shore checks around every match.
        return findFishingSpot(range) != null;
    }

    public boolean hasFarmWork() {
        // Checks in the same priority order tickFarming uses; findPlantableSpot and
        // findTillableSpot return null before scanning when the seeds or hoe they need are
        // missing.
        return findHarvestableCrop() != null || findPlantableSpot() != null || findTillableSpot() != null;
    }

    /**
     * findMineable claims whatever it returns, so the result goes through probed to release that
     * claim.
     */
    public boolean hasMineableNearby() { return probed(findMineable(8)); }

    public boolean hasTreeNearby() { return probed(findTree(14)); }

    /** A look, not a task: the claim the search took is let go unless this is the block being worked. */
    private boolean probed(class_2338 found) {
        // A position equal to targetBlock is held by the running task, so its claim is kept;
        // releasing it would let another villager take the block mid-work.
        if (found != null && !found.equals(targetBlock)) TaskClaimRegistry.get().release(found, villager.method_5667());
        return found != null;
    }

    /**
     * herdAction stores the ordinal of these values as an int, with 0 (NONE) meaning no decision
     * has been made yet.
     */
    public enum HerdAction { NONE, BREED, BUTCHER }
    /**
     * breedingItemFor walks this array in order, so the first held item the animal accepts becomes
     * the feed; hasFeed counts any of them.
     */
    private static final class_1792[] BREED_ITEMS = {
            class_1802.field_8861, class_1802.field_8317, class_1802.field_8179, class_1802.field_8567,
            class_1802.field_8186, class_1802.field_8309
    };
    private int herdAction;
    private class_1429 herdA;
    private class_1429 herdB;
    private class_1792 herdItem;
    /**
     * When set, herdDecision butchers as soon as a kind has at least two adults.
     */
    private boolean herdHungry;

    public void startHerding(boolean hungry) {
        // Clears the previous herd decision so that the first tickHerding call runs decideHerd
        // with the new hunger flag.
        if (scanCooldown > 0) { scanCooldown--; return; }
        currentTask = Task.HERDING;
        taskTicks = 0;
        gatherStallTicks = 0;
        herdAction = 0;
        herdA = null; herdB = null; herdItem = null;
        herdHungry = hungry;
    }

    public static HerdAction herdDecision(int adults, int babies, boolean canBreedNow, boolean hungry, int cap) {
        // Butchering takes priority: first an over-cap herd, then a hungry villager with two or
        // more adults. Breeding needs two adults, room under the cap counting babies, and a ready
        // pair. With cap 6: 7 adults gives BUTCHER; 3 adults, 2 babies, not hungry, pair ready
        // gives 5 < 6, so BREED; 4 adults and 2 babies give 6, not below 6, so NONE.
        if (adults > cap) return HerdAction.BUTCHER;
        if (hungry && adults >= 2) return HerdAction.BUTCHER;
        if (adults >= 2 && adults + babies < cap && canBreedNow) return HerdAction.BREED;
        return HerdAction.NONE;
    }

    private boolean tickHerding() {
        // Decides once per herd target, then either feeds the two chosen animals one after the
        // other or hits the nearest adult until it dies, with a cooldown after each action.
        if (!(villager.method_37908() instanceof class_3218 world)) { stopTask(); return false; }

        // A new decision is needed when none exists yet or the main animal has died or been
        // removed; if that fails the task stops and the scan delay is set.
        if (herdAction == 0 || herdA == null || !herdA.method_5805() || herdA.method_31481()) {
            if (!decideHerd(world)) { stopTask(); scanCooldown = SCAN_RETRY_DELAY; return false; }
        }
        if (herdAction == HerdAction.BREED.ordinal()) {
            // Feeds herdA first and moves on to herdB once herdA no longer passes the method_6479
            // check; when neither animal qualifies, the task ends.
            class_1429 toFeed = (herdA != null && herdA.method_5805() && !herdA.method_6479()) ? herdA
                    : (herdB != null && herdB.method_5805() && !herdB.method_6479()) ? herdB : null;
            if (toFeed == null) { stopTask(); return true; }
            // While still walking, the result says whether the stall limit is still ahead;
            // approachAnimal stops the task itself once the limit is reached.
            if (!approachAnimal(toFeed)) return gatherStallTicks < GATHER_STALL_GIVEUP;
            villager.method_6104(class_1268.field_5808);
            if (herdItem != null) inventory.removeItem(herdItem, 1);
            toFeed.method_6476(600);
            skills.practice(SkillType.FARMING);
            world.method_65096(class_2398.field_11201, toFeed.method_23317(), toFeed.method_23323(0.7), toFeed.method_23321(), 3, 0.3, 0.3, 0.3, 0.0);
            workCooldown = BASE_WORK_DELAY;
            return true;
        }
        // Each hit deals 4.0 with a 30-tick cooldown; once the animal dies herdAction goes back to
        // 0, so the next tick decides again on what is left of the herd.
        if (!approachAnimal(herdA)) return gatherStallTicks < GATHER_STALL_GIVEUP;
        villager.method_6104(class_1268.field_5808);
        herdA.method_64397(world, villager.method_48923().method_48812(villager), 4.0f);
        skills.practice(SkillType.FARMING);
        if (!herdA.method_5805()) { herdA = null; herdAction = 0; }
        workCooldown = 30;
        return true;
    }

    private boolean approachAnimal(class_1429 a) {
        // Returns true only once the distance value is within 4.0, and stops navigation then.
        // Otherwise it keeps pathing at speed 0.6 and counts a stall tick, stopping the task at
        // GATHER_STALL_GIVEUP (100). A null or dead animal returns false without counting.
        if (a == null || !a.method_5805()) return false;
        villager.method_5988().method_6226(a, 30.0f, 30.0f);
        if (villager.method_5858(a) > 4.0) {
            villager.method_5942().method_6335(a, 0.6);
            if (++gatherStallTicks >= GATHER_STALL_GIVEUP) { villager.method_5942().method_6340(); stopTask(); scanCooldown = SCAN_RETRY_DELAY; }
            return false;
        }
        gatherStallTicks = 0;
        villager.method_5942().method_6340();
        return true;
    }

    private boolean decideHerd(class_3218 world) {
        // Works on one kind at a time: the kind of the nearest farm animal. Within that kind it
        // counts adults and babies, keeps the nearest adult as the butcher target and the two
        // nearest adults that pass the breeding checks as the pair, then applies herdDecision.
        class_238 scan = villager.method_5829().method_1014(HERD_RANGE);
        List<class_1429> near = new ArrayList<>();
        class_1429 nearestAnimal = null;
        double bestD = Double.MAX_VALUE;
        for (class_1297 e : world.method_8335(villager, scan)) {
            if (e instanceof class_1429 a && a.method_5805() && isFarmAnimal(a)) {
                near.add(a);
                double d = villager.method_5858(a);
                if (d < bestD) { bestD = d; nearestAnimal = a; }
            }
        }
        if (nearestAnimal == null) return false;
        class_1299<?> kind = nearestAnimal.method_5864();
        int adults = 0, babies = 0;
        class_1429 nearestAdult = null;
        class_1429 breed1 = null, breed2 = null;
        double da = Double.MAX_VALUE, d1 = Double.MAX_VALUE, d2 = Double.MAX_VALUE;
        for (class_1429 a : near) {
            if (a.method_5864() != kind) continue;
            // Babies count toward the cap but are skipped before any target assignment, so they
            // are never picked here.
            if (a.method_6109()) { babies++; continue; }
            adults++;
            double d = villager.method_5858(a);
            if (d < da) { da = d; nearestAdult = a; }
            if (a.method_5618() == 0 && !a.method_6479()) {
                // Keeps the two smallest distances, a new closest pushing the old one into second
                // place. Distances 9, 4, 16 in that order give (9, none), then (4, 9), and 16
                // changes nothing.
                if (d < d1) { d2 = d1; breed2 = breed1; d1 = d; breed1 = a; }
                else if (d < d2) { d2 = d; breed2 = a; }
            }
        }
        // The feed is chosen for the nearest animal, which is of the same kind as the pair, so one
        // item serves both.
        class_1792 feed = breedingItemFor(nearestAnimal);
        boolean canBreedNow = feed != null && breed1 != null && breed2 != null;
        HerdAction action = herdDecision(adults, babies, canBreedNow, herdHungry, HERD_CAP);
        if (action == HerdAction.NONE) return false;
        herdAction = action.ordinal();
        if (action == HerdAction.BREED) { herdA = breed1; herdB = breed2; herdItem = feed; }
        else { herdA = nearestAdult; herdB = null; herdItem = null; }
        return herdA != null;
    }

    private class_1792 breedingItemFor(class_1429 a) {
        // Tests acceptance with a fresh one-item stack, so nothing from the inventory is used up
        // here.
        for (class_1792 item : BREED_ITEMS) {
            if (inventory.hasItem(item) && a.method_6481(new class_1799(item))) return item;
        }
        return null;
    }

    private static boolean isFarmAnimal(class_1429 a) {
        // Only these four entity types count; any other class_1429 is ignored by herding.
        class_1299<?> t = a.method_5864();
        return t == class_1299.field_6085 || t == class_1299.field_6115 || t == class_1299.field_6093 || t == class_1299.field_6132;
    }

    public boolean hasFeed() {
        // Does not check whether any nearby animal accepts the item; decideHerd tests that later.
        for (class_1792 item : BREED_ITEMS) if (inventory.hasItem(item)) return true;
        return false;
    }

    public boolean hasHerd(double range) {
        // True on the first living adult farm animal in range; unlike decideHerd it does not need
        // two of one kind.
        class_238 scan = villager.method_5829().method_1014(range);
        for (class_1297 e : villager.method_37908().method_8335(villager, scan)) {
            if (e instanceof class_1429 a && a.method_5805() && !a.method_6109() && isFarmAnimal(a)) return true;
        }
        return false;
    }

    private boolean tickFishing() {
        // Keeps a shore block beside water as the target, walks until the distance value is within
        // 4.0, then yields one catch per action with a cooldown five times the base delay.
        if (!(villager.method_37908() instanceof class_3218 world)) { stopTask(); return false; }

        // The shore is rechecked on every tick so a changed block forces a new search; a new
        // target is stored under the water_spot key and resets the stall count.
        if (targetBlock == null || !isFishableShore(world, targetBlock)) {
            targetBlock = findFishingSpot(12);
            if (targetBlock == null) {
                // The wider search uses range 24 through seekResource; walking there counts as
                // running, and the next tick tries the local search again.
                class_2338 far = seekResource("water_spot", () -> findFishingSpot(24));
                if (far != null) { travelTo(far); return true; }
                stopTask(); scanCooldown = SCAN_RETRY_DELAY; return false;
            }
            memory.rememberLocation("water_spot", targetBlock);
            gatherStallTicks = 0;
        }

        if (villager.method_24515().method_10262(targetBlock) > 4.0) {
            villager.method_5942().method_6337(targetBlock.method_10263() + 0.5, targetBlock.method_10264(), targetBlock.method_10260() + 0.5, 0.55);
            faceBlock(targetBlock);
            // A stalled walk adds the shore to unreachable, so the next search skips it.
            if (++gatherStallTicks >= GATHER_STALL_GIVEUP) {
                unreachable.add(targetBlock.method_10063());
                villager.method_5942().method_6340();
                stopTask(); scanCooldown = SCAN_RETRY_DELAY;
                return false;
            }
            return true;
        }

        gatherStallTicks = 0;
        villager.method_5942().method_6340();
        class_2338 water = waterBeside(world, targetBlock);
        faceBlock(water != null ? water : targetBlock);
        villager.method_6104(class_1268.field_5808);

        // The catch depends only on the parity of the villager's UUID hash, so one villager always
        // gets the same one of the two items.
        inventory.addOrDrop(new class_1799((villager.method_5667().hashCode() & 1) == 0 ? class_1802.field_8429 : class_1802.field_8209));
        skills.practice(SkillType.FISHING);
        harvestCount++;

        if (water != null) {
            world.method_65096(class_2398.field_11202, water.method_10263() + 0.5, water.method_10264() + 1, water.method_10260() + 0.5, 6, 0.2, 0.05, 0.2, 0.0);
            world.method_65096(class_2398.field_11244, water.method_10263() + 0.5, water.method_10264() + 1, water.method_10260() + 0.5, 1, 0.1, 0.1, 0.1, 0.0);
        }
        world.method_8396(null, villager.method_24515(), class_3417.field_14660, class_3419.field_15254, 0.3f, 1.0f);

        animBlock = targetBlock;
        // The cooldown is 100 ticks divided by speed and truncated: 100 at speed 1.0, 50 at 2.0,
        // 66 at 1.5.
        workCooldown = (int) (BASE_WORK_DELAY * 5 / workSpeed(SkillType.FISHING, 1.0f));
        return true;
    }

    private boolean isFishableShore(class_3218 world, class_2338 shore) {
        // Applies the shore-solidity and water checks of findFishingSpot but not its headroom
        // checks above the shore, so a target keeps passing when only that headroom changes.
        return isSolidNonFluid(world, shore) && waterBeside(world, shore) != null;
    }

    private class_2338 waterBeside(class_3218 world, class_2338 shore) {
        // Returns the first neighbour, in the order of this direction set, that is a field_10382
        // block with an empty block above, or null if there is none.
        for (class_2350 dir : class_2350.class_2353.field_11062) {
            class_2338 side = shore.method_10093(dir);
            if (world.method_8320(side).method_27852(class_2246.field_10382) && world.method_8320(side.method_10084()).method_26215()) {
                return side.method_10062();
            }
        }
        return null;
    }

    private class_2338 findFishingSpot(int range) {
        // Scans x and z within range and y from -3 to +1 for field_10382 blocks with an empty
        // block above, then tests the shore next to each: solid, fluid-free, not unreachable and
        // with two empty blocks above. The shore closest to the villager wins, and ties keep the
        // first found because only a smaller distance replaces it.
        if (!(villager.method_37908() instanceof class_3218 world)) return null;
        class_2338 center = villager.method_24515();
        class_2338 best = null;
        double bestD = Double.MAX_VALUE;
        // One cursor is reused for every cell; the result stored in best comes from method_10062
        // rather than the cursor itself.
        class_2338.class_2339 cur = new class_2338.class_2339();
        for (int x = -range; x <= range; x++) {
            for (int y = -3; y <= 1; y++) {
                for (int z = -range; z <= range; z++) {
                    cur.method_10103(center.method_10263() + x, center.method_10264() + y, center.method_10260() + z);
                    if (!world.method_8320(cur).method_27852(class_2246.field_10382)) continue;
                    if (!world.method_8320(cur.method_10084()).method_26215()) continue;
                    for (class_2350 dir : class_2350.class_2353.field_11062) {
                        class_2338 shore = cur.method_10093(dir);
                        if (unreachable.contains(shore.method_10063())) continue;
                        if (!isSolidNonFluid(world, shore)) continue;
                        if (!world.method_8320(shore.method_10084()).method_26215()) continue;
                        if (!world.method_8320(shore.method_10086(2)).method_26215()) continue;
                        double dist = center.method_10262(shore);
                        if (dist < bestD) { bestD = dist; best = shore.method_10062(); }
                    }
                }
            }
        }
        return best;
    }

    public void startFarming() {
        // Also zeroes harvestCount, which getHarvestCount reports and which fishing catches raise
        // as well.
        if (scanCooldown > 0) { scanCooldown--; return; }
        currentTask = Task.FARMING;
        taskTicks = 0; harvestCount = 0;
    }

    private boolean tickFarming() {
        // Priority per target: ripe crop, then an empty spot over field_10362 if seeds are held,
        // then tilling. Planting and tilling targets do not last between ticks: on the next call
        // they fail the ripe-crop check, so the search runs again starting from ripe crops.
        if (targetBlock == null || !isHarvestableCrop(targetBlock)) {
            targetBlock = findHarvestableCrop();
            if (targetBlock == null) {
                targetBlock = findPlantableSpot();
                if (targetBlock != null) return tickPlanting();
                class_2338 till = findTillableSpot();
                if (till != null) { targetBlock = till; return tickTilling(); }
                stopTask(); scanCooldown = SCAN_RETRY_DELAY; return false;
            }
        }
        // Farming walks without a stall counter or unreachable marking, so a crop it cannot reach
        // is retried until the task passes MAX_TASK_TICKS.
        if (villager.method_24515().method_10262(targetBlock) > 4.0) {
            villager.method_5942().method_6337(targetBlock.method_10263() + 0.5, targetBlock.method_10264(), targetBlock.method_10260() + 0.5, 0.6);
            faceBlock(targetBlock);
            return true;
        }
        villager.method_5942().method_6340();
        faceBlock(targetBlock);
        return harvestCrop(targetBlock);
    }

    private boolean harvestCrop(class_2338 pos) {
        // Collects drops from the ripe state, removes the block, then sets the crop's default
        // state in its place, which replants it. Returns true even when the block was no longer
        // ripe, after clearing the target so the next tick searches again.
        if (!(villager.method_37908() instanceof class_3218 world)) return false;
        class_2680 state = world.method_8320(pos);
        if (state.method_26204() instanceof class_2302 crop && crop.method_9825(state)) {
            animBlock = pos;
            // Drops are read before method_22352 changes the block, since they are computed from
            // the current state and position.
            List<class_1799> drops = class_2248.method_9562(state, world, pos, null);
            world.method_22352(pos, false);
            for (class_1799 drop : drops) inventory.addOrDrop(drop);
            world.method_8501(pos, crop.method_9564());
            skills.practice(SkillType.FARMING);
            villager.method_6104(class_1268.field_5808);
            harvestCount++;
            showWorkParticles(pos);
            // Without a hoe the 0.7 factor applies: at speed 1.0 the cooldown is (int)(20 / 0.7) =
            // 28 ticks instead of 20.
            float toolFactor = inventory.findHoe().method_7960() ? 0.7f : 1.0f;
            workCooldown = (int) (BASE_WORK_DELAY / workSpeed(SkillType.FARMING, toolFactor));
            targetBlock = null;
            return true;
        }
        targetBlock = null; return true;
    }

    private boolean tickPlanting() {
        // Seeds are tried in a fixed order and the block for the first one held is placed; with no
        // seed nothing is placed and there is no swing, but the cooldown is still set.
        if (targetBlock == null) return false;
        if (villager.method_24515().method_10262(targetBlock) > 4.0) {
            villager.method_5942().method_6337(targetBlock.method_10263() + 0.5, targetBlock.method_10264(), targetBlock.method_10260() + 0.5, 0.6);
            return true;
        }
        if (!(villager.method_37908() instanceof class_3218 world)) return false;
        faceBlock(targetBlock);
        boolean planted = true;
        if (inventory.hasItem(class_1802.field_8317)) {
            world.method_8501(targetBlock, class_2246.field_10293.method_9564());
            inventory.removeItem(class_1802.field_8317, 1);
            skills.practice(SkillType.FARMING);
            showWorkParticles(targetBlock);
        } else if (inventory.hasItem(class_1802.field_8567)) {
            world.method_8501(targetBlock, class_2246.field_10247.method_9564());
            inventory.removeItem(class_1802.field_8567, 1);
            skills.practice(SkillType.FARMING);
            showWorkParticles(targetBlock);
        } else if (inventory.hasItem(class_1802.field_8179)) {
            world.method_8501(targetBlock, class_2246.field_10609.method_9564());
            inventory.removeItem(class_1802.field_8179, 1);
            skills.practice(SkillType.FARMING);
            showWorkParticles(targetBlock);
        } else {
            planted = false;
        }
        if (planted) villager.method_6104(class_1268.field_5808);
        targetBlock = null; workCooldown = BASE_WORK_DELAY;
        return true;
    }

    private class_2338 findHarvestableCrop() {
        // Searches a 25 by 25 area of columns ranked by horizontal distance only, and within a
        // column takes the first ripe crop from y-2 upward. Columns no nearer than the current
        // best are skipped before any block is read.
        class_2338 center = villager.method_24515();
        class_2338 best = null;
        double bestDist = Double.MAX_VALUE;
        for (int x = -12; x <= 12; x++) {
            for (int z = -12; z <= 12; z++) {
                double d = x * x + z * z;
                // Skipping on >= makes ties keep the earlier column; x runs from -12, so among
                // equal distances the smaller x wins.
                if (d >= bestDist) continue;
                for (int y = -2; y <= 2; y++) {
                    class_2338 check = center.method_10069(x, y, z);
                    if (isHarvestableCrop(check)) { bestDist = d; best = check; break; }
                }
            }
        }
        return best;
    }

    private boolean isHarvestableCrop(class_2338 pos) {
        class_2680 state = villager.method_37908().method_8320(pos);
        if (state.method_26204() instanceof class_2302 crop) return crop.method_9825(state);
        return false;
    }

    private boolean hasPlantableSeed() {
        return inventory.hasItem(class_1802.field_8317) || inventory.hasItem(class_1802.field_8567) || inventory.hasItem(class_1802.field_8179);
    }

    private class_2338 findPlantableSpot() {
        // Only the villager's own level is checked: the spot must be empty with a field_10362
        // block below it, the block tickTilling creates.
        if (!hasPlantableSeed()) return null;
        class_2338 center = villager.method_24515();
        class_2338 best = null;
        double bestDist = Double.MAX_VALUE;
        for (int x = -10; x <= 10; x++) {
            for (int z = -10; z <= 10; z++) {
                double d = x * x + z * z;
                if (d >= bestDist) continue;
                class_2338 check = center.method_10069(x, 0, z);
                class_2680 below = villager.method_37908().method_8320(check.method_10074());
                class_2680 at = villager.method_37908().method_8320(check);
                if (below.method_27852(class_2246.field_10362) && at.method_26215()) { bestDist = d; best = check; }
            }
        }
        return best;
    }

    private boolean tickTilling() {
        // Turns a field_10219 or field_10566 block with an empty block above into field_10362,
        // which findPlantableSpot looks for under a spot, so tilled cells become plantable on
        // later ticks. If the block has changed meanwhile, nothing is placed and no cooldown is
        // set.
        if (targetBlock == null) return false;
        if (!(villager.method_37908() instanceof class_3218 world)) return false;
        if (villager.method_24515().method_10262(targetBlock) > 4.0) {
            villager.method_5942().method_6337(targetBlock.method_10263() + 0.5, targetBlock.method_10264(), targetBlock.method_10260() + 0.5, 0.6);
            faceBlock(targetBlock);
            return true;
        }
        villager.method_5942().method_6340();
        faceBlock(targetBlock);
        class_2680 st = world.method_8320(targetBlock);
        if ((st.method_27852(class_2246.field_10219) || st.method_27852(class_2246.field_10566)) && world.method_8320(targetBlock.method_10084()).method_26215()) {
            world.method_8501(targetBlock, class_2246.field_10362.method_9564());
            skills.practice(SkillType.FARMING);
            villager.method_6104(class_1268.field_5808);
            showWorkParticles(targetBlock);
            world.method_8396(null, targetBlock, class_3417.field_14846, class_3419.field_15245, 0.6f, 1.0f);
            workCooldown = BASE_WORK_DELAY;
        }
        targetBlock = null;
        return true;
    }

    private class_2338 findTillableSpot() {
        // Needs a hoe and at least one of the seeds. A candidate must touch field_10362 on one of
        // four sides and have field_10382 within 4 blocks on its own level, so tilling only grows
        // an existing field. Ranking matches findHarvestableCrop: horizontal distance, lowest
        // valid y per column.
        if (inventory.findHoe().method_7960()) return null;
        if (!inventory.hasItem(class_1802.field_8317) && !inventory.hasItem(class_1802.field_8567) && !inventory.hasItem(class_1802.field_8179)) return null;
        class_2338 center = villager.method_24515();
        class_1937 world = villager.method_37908();
        class_2338 best = null;
        double bestDist = Double.MAX_VALUE;
        for (int x = -8; x <= 8; x++) {
            for (int z = -8; z <= 8; z++) {
                double d = x * x + z * z;
                if (d >= bestDist) continue;
                for (int y = -2; y <= 2; y++) {
                    class_2338 cell = center.method_10069(x, y, z);
                    class_2680 state = world.method_8320(cell);
                    if (!(state.method_27852(class_2246.field_10219) || state.method_27852(class_2246.field_10566))) continue;
                    if (!world.method_8320(cell.method_10084()).method_26215()) continue;
                    if (adjacentToFarmland(cell) && waterWithin(cell, 4)) { bestDist = d; best = cell; break; }
                }
            }
        }
        return best;
    }

    private boolean adjacentToFarmland(class_2338 pos) {
        class_1937 world = villager.method_37908();
        return world.method_8320(pos.method_10095()).method_27852(class_2246.field_10362)
                || world.method_8320(pos.method_10072()).method_27852(class_2246.field_10362)
                || world.method_8320(pos.method_10078()).method_27852(class_2246.field_10362)
                || world.method_8320(pos.method_10067()).method_27852(class_2246.field_10362);
    }

    private boolean waterWithin(class_2338 pos, int radius) {
        // Reads only the square on pos's own level: radius 4 means 9 × 9 = 81 reads and nothing
        // above or below.
        class_1937 world = villager.method_37908();
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                if (world.method_8320(pos.method_10069(x, 0, z)).method_27852(class_2246.field_10382)) return true;
            }
        }
        return false;
    }

    public void startMining() {
        // Leaves targetBlock and gatherStallTicks as they are; stopTask is what clears them.
        if (scanCooldown > 0) { scanCooldown--; return; }
        currentTask = Task.MINING;
        taskTicks = 0;
    }

    private boolean tickMining() {
        // Search order: a local scan with range 8, then a remembered or wide-sweep stone_spot,
        // then digging down when it is not blocked; only when all of these fail does the task
        // stop.
        if (targetBlock == null) {
            targetBlock = findMineable(8);
            if (targetBlock == null) {
                class_2338 seam = seekResource("stone_spot", () -> findMineable(20));
                if (seam != null) {
                    travelTo(seam);
                    return true;
                }
                // digBlockedUntil is world time, not task time, so a dig delay set in an earlier
                // task still applies after stopTask.
                if (villager.method_37908().method_8510() >= digBlockedUntil && tickDigDown()) return true;
                stopTask(); scanCooldown = SCAN_RETRY_DELAY; return false;
            }
            memory.rememberLocation("stone_spot", targetBlock);
            gatherStallTicks = 0;
        }
        // approach compares 6.25 with the sum of squared horizontal offsets from the block centre:
        // offsets 1.5 and 2.0 give 2.25 + 4.0 = 6.25, just in reach. Mining also allows a height
        // difference of up to 3.
        return switch (approach(targetBlock, 6.25, 3)) {
            case IN_REACH -> { gatherStallTicks = 0; yield mineBlock(targetBlock); }
            case MOVING -> {
                if (++gatherStallTicks >= GATHER_STALL_GIVEUP) {
                    if (targetBlock != null) unreachable.add(targetBlock.method_10063());
                    villager.method_5942().method_6340();
                    stopTask(); scanCooldown = SCAN_RETRY_DELAY; yield false;
                }
                yield true;
            }
            // approach has already put the target in unreachable, so dropping it here makes the
            // next tick search elsewhere.
            case GIVE_UP -> { targetBlock = null; gatherStallTicks = 0; yield true; }
        };
    }

    private boolean mineBlock(class_2338 pos) {
        // Does not break the block itself: after checking it is still there and visible, it starts
        // a timed break and clears targetBlock, and tickBreaking takes over through breakingPos.
        if (!(villager.method_37908() instanceof class_3218 world)) return false;
        class_2680 state = world.method_8320(pos);
        if (state.method_26215()) { targetBlock = null; return true; }
        // A block hidden behind another is marked unreachable instead of retried, so the next
        // search moves on to a different block.
        if (!hasBreakSightline(world, pos)) {
            unreachable.add(pos.method_10063());
            targetBlock = null;
            return true;
        }
        // Starting a regular mining break ends the dig-down phase.
        diggingDown = false;
        float toolFactor = inventory.findPickaxe().method_7960() ? 0.35f : 1.0f;
        // Break time is 30 ticks over speed; without a pickaxe the 0.35 factor makes it (int)(30 /
        // 0.35) = 85 ticks at speed 1.0, against 30 with one.
        startBreaking(pos, (int) (BASE_WORK_DELAY * 1.5f / workSpeed(SkillType.MINING, toolFactor)), SkillType.MINING);
        targetBlock = null;
        return true;
    }

    /**
     * findMineable prefers these over MINEABLE_STONE: any ore that qualifies beats a closer stone.
     */
    private static final Set<class_2248> ORES = Set.of(
            class_2246.field_10418, class_2246.field_10212,
            class_2246.field_27120, class_2246.field_29219,
            class_2246.field_29027, class_2246.field_29221,
            class_2246.field_10571, class_2246.field_29026,
            class_2246.field_10080, class_2246.field_10090
    );

    /**
     * Mined when no ore qualifies; tickDigDown also stops at these and hands over to regular
     * mining.
     */
    private static final Set<class_2248> MINEABLE_STONE = Set.of(
            class_2246.field_10340, class_2246.field_10115, class_2246.field_10508, class_2246.field_10474,
            class_2246.field_28888, class_2246.field_27165
    );

    private boolean isExposed(class_1937 world, class_2338 pos) {
        // True when some neighbour fails the method_26212 test and its direction points toward the
        // villager, judged by the dot product of the direction's components with the offset from
        // the block centre to the villager. With the villager 3 blocks along +x, an open neighbour
        // in a direction with x component 1 gives 3 > 0, exposed; one with -1 gives -3 and does
        // not count.
        double toVillagerX = villager.method_23317() - (pos.method_10263() + 0.5);
        double toVillagerY = villager.method_23320() - (pos.method_10264() + 0.5);
        double toVillagerZ = villager.method_23321() - (pos.method_10260() + 0.5);
        for (class_2350 dir : class_2350.values()) {
            class_2338 neighbor = pos.method_10093(dir);
            if (world.method_8320(neighbor).method_26212(world, neighbor)) continue;
            if (dir.method_10148() * toVillagerX + dir.method_10164() * toVillagerY + dir.method_10165() * toVillagerZ > 0) return true;
        }
        return false;
    }

    private boolean hasBreakSightline(class_3218 world, class_2338 pos) {
        // Casts a ray from the villager's eye position to the block centre and accepts only when
        // the first block hit is this exact position; a block in between or a miss fails.
        class_243 eye = villager.method_33571();
        class_243 center = class_243.method_24953(pos);
        class_3965 hit = world.method_17742(new class_3959(eye, center,
                class_3959.class_3960.field_17558, class_3959.class_242.field_1348, villager));
        return hit.method_17783() == class_239.class_240.field_1332 && hit.method_17777().equals(pos);
    }

    private static boolean stoneTouchesFluid(class_1937 world, class_2338 pos) {
        // A neighbour in any of the six directions with a non-empty fluid disqualifies the block,
        // so findMineable skips blocks next to fluid.
        for (class_2350 dir : class_2350.values()) {
            if (!world.method_8320(pos.method_10093(dir)).method_26227().method_15769()) return true;
        }
        return false;
    }

    private class_2338 findMineable(int range) {
        // Scans x and z within range and y from -3 to +2, skipping positions below DIG_FLOOR,
        // unreachable ones and ones claimed by others. The distance test runs before the costlier
        // exposure, structure and fluid checks. The winner is claimed for 200 ticks; if that claim
        // fails, null is returned rather than the runner-up.
        class_2338 center = villager.method_24515();
        int bx = center.method_10263(), by = center.method_10264(), bz = center.method_10260();
        class_2338 nearestOre = null;
        class_2338 nearestStone = null;
        double bestOreDist = Double.MAX_VALUE;
        double bestStoneDist = Double.MAX_VALUE;
        class_2338.class_2339 cursor = new class_2338.class_2339();
        class_1937 world = villager.method_37908();
        UUID self = villager.method_5667();
        long now = world.method_8510();
        for (int x = -range; x <= range; x++) {
            for (int y = -3; y <= 2; y++) {
                for (int z = -range; z <= range; z++) {
                    cursor.method_10103(bx + x, by + y, bz + z);
                    // Compares the absolute height, so nothing below DIG_FLOOR (40) is chosen
                    // however high the villager stands.
                    if (cursor.method_10264() < DIG_FLOOR) continue;
                    class_2248 block = world.method_8320(cursor).method_26204();
                    boolean isOre = ORES.contains(block);
                    boolean isStone = !isOre && MINEABLE_STONE.contains(block);
                    if (!isOre && !isStone) continue;
                    if (unreachable.contains(cursor.method_10063())) continue;
                    if (TaskClaimRegistry.get().isClaimedByOther(cursor, self, now)) continue;
                    double d = x * x + y * y + z * z;
                    if (isOre) {
                        if (d < bestOreDist && isExposed(world, cursor) && !inStructure(world, cursor) && !stoneTouchesFluid(world, cursor)) {
                            bestOreDist = d; nearestOre = cursor.method_10062();
                        }
                    } else if (d < bestStoneDist && isExposed(world, cursor) && !inStructure(world, cursor) && !stoneTouchesFluid(world, cursor)) {
                        bestStoneDist = d; nearestStone = cursor.method_10062();
                    }
                }
            }
        }
        class_2338 chosen = nearestOre != null ? nearestOre : nearestStone;
        if (chosen != null && !TaskClaimRegistry.get().tryClaim(chosen, self, now, 200)) chosen = null;
        return chosen;
    }

    /**
     * World time before which tickMining does not try a dig step; MIN_VALUE means no delay has
     * been set yet.
     */
    private long digBlockedUntil = Long.MIN_VALUE;
    /**
     * Digging is refused while the distance value to the village centre is at most 48 * 48 = 2304,
     * unless forcedDig is set.
     */
    private static final int DIG_NEAR_VILLAGE = 48;
    private boolean forcedDig = false;

    public void setForcedDig(boolean forced) { this.forcedDig = forced; }
    /**
     * Feet height when the dig began; the dig stops DIG_MAX_DEPTH (12) below it, so a start at 70
     * stops at 58.
     */
    private int digStartY = Integer.MIN_VALUE;
    /**
     * Detect a stuck descent: three consecutive walk steps that find the feet height unchanged end
     * the dig.
     */
    private int digLastY = Integer.MIN_VALUE;
    private int digStallVisits;
    /**
     * Set once a dig step breaks a block; while it is true tickDigDown skips digSiteForbidden,
     * whose below-surface rule would otherwise reject the stair it is cutting.
     */
    private boolean diggingDown;
    private static final int DIG_FLOOR = 40;
    private static final int DIG_MAX_DEPTH = 12;
    /**
     * The long delay follows a failed dig; the shorter handoff delay follows hitting stone or ore,
     * giving regular mining 40 ticks before digging may resume.
     */
    private static final int DIG_RETRY_DELAY = 200;
    private static final int DIG_HANDOFF_DELAY = 40;
    /**
     * The only non-empty blocks a dig step breaks; any other block in the way ends the dig.
     */
    private static final Set<class_2248> SOFT_OVERBURDEN = Set.of(
            class_2246.field_10566, class_2246.field_10219, class_2246.field_10253, class_2246.field_10520, class_2246.field_28685
    );
    private static final int DIG_HOME_RADIUS = 5;
    /**
     * Chosen once per instance from the UUID hash, so each villager digs in a fixed direction;
     * floorMod keeps the index in 0 to 3 even for negative hashes.
     */
    private class_2350 digDir;

    private boolean tickDigDown() {
        // Cuts a one-wide downward stair: each call breaks one of the two blocks ahead (at foot
        // level, then one lower) and returns, and once both are clear it walks down onto the lower
        // step. It returns false and sets digBlockedUntil when the site is forbidden, a depth
        // limit is reached, the step has no solid floor, fluid or field_9987 is involved, or a
        // block other than soft overburden is in the way.
        if (!(villager.method_37908() instanceof class_3218 world)) { diggingDown = false; return false; }
        long now = world.method_8510();
        if (digDir == null) {
            class_2350[] dirs = {
                    class_2350.field_11043, class_2350.field_11034, class_2350.field_11035, class_2350.field_11039
            };
            digDir = dirs[Math.floorMod(villager.method_5667().hashCode(), 4)];
        }
        class_2338 feet = villager.method_24515();
        if (!diggingDown && digSiteForbidden(world, feet)) { digBlockedUntil = now + DIG_RETRY_DELAY; return false; }
        if (digStartY == Integer.MIN_VALUE) digStartY = feet.method_10264();
        // Starting with feet at 64 the dig ends at 52, or at 40 if that comes first.
        if (feet.method_10264() <= DIG_FLOOR || feet.method_10264() <= digStartY - DIG_MAX_DEPTH) {
            diggingDown = false;
            digBlockedUntil = now + DIG_RETRY_DELAY;
            return false;
        }
        class_2338 ahead = feet.method_10093(digDir);
        class_2338 lower = ahead.method_10074();
        // floor is two below the block ahead, the block under the lower step; without solid ground
        // there the villager would step onto nothing.
        class_2338 floor = ahead.method_10087(2);
        if (!isSolidNonFluid(world, floor)) {
            diggingDown = false; digBlockedUntil = now + DIG_RETRY_DELAY; return false;
        }
        if (fluidTouching(world, ahead) || fluidTouching(world, lower)
                || world.method_8320(ahead).method_27852(class_2246.field_9987) || world.method_8320(lower).method_27852(class_2246.field_9987)) {
            diggingDown = false; digBlockedUntil = now + DIG_RETRY_DELAY; return false;
        }
        for (class_2338 step : new class_2338[]{ahead, lower}) {
            class_2680 state = world.method_8320(step);
            if (state.method_26215()) continue;
            if (!SOFT_OVERBURDEN.contains(state.method_26204())) {
                diggingDown = false;
                // Stone or ore ahead means mineable material is in reach: unreachable is cleared
                // and the short handoff delay lets findMineable take over.
                if (MINEABLE_STONE.contains(state.method_26204()) || ORES.contains(state.method_26204())) {
                    unreachable.clear();
                    digBlockedUntil = now + DIG_HANDOFF_DELAY;
                } else {
                    digBlockedUntil = now + DIG_RETRY_DELAY;
                }
                return false;
            }
            animBlock = step;
            // Drops are read before method_22352 breaks the block, since they come from its
            // current state.
            for (class_1799 drop : class_2248.method_9562(state, world, step, null)) inventory.addOrDrop(drop);
            world.method_22352(step, false);
            skills.practice(SkillType.MINING);
            villager.method_6104(class_1268.field_5808);
            showWorkParticles(step);
            Diagnostics.get().noteDigDown();
            diggingDown = true;
            float toolFactor = inventory.findPickaxe().method_7960() ? 0.5f : 1.0f;
            workCooldown = (int) (BASE_WORK_DELAY / workSpeed(SkillType.MINING, toolFactor));
            return true;
        }
        // Reached only when both blocks are clear; counts calls that find the feet at the same
        // height as the previous walk step.
        if (feet.method_10264() == digLastY) {
            if (++digStallVisits >= 3) {
                diggingDown = false; digStallVisits = 0;
                digBlockedUntil = now + DIG_RETRY_DELAY;
                return false;
            }
        } else {
            digLastY = feet.method_10264();
            digStallVisits = 0;
        }
        // Walks to one below the block ahead, onto the lower step, and keeps facing that step.
        villager.method_5942().method_6337(ahead.method_10263() + 0.5, ahead.method_10264() - 1, ahead.method_10260() + 0.5, 0.5);
        faceBlock(lower);
        workCooldown = BASE_WORK_DELAY;
        return true;
    }

    private boolean digSiteForbidden(class_3218 world, class_2338 feet) {
        // Rejects a site near the village centre (unless forced), more than one block below the
        // column height method_8624 reports, or with any block tagged field_16443 in the 11 × 3 ×
        // 11 box around the feet, which is 363 reads.
        if (!forcedDig) {
            class_2338 villageCenter = VillageManager.getInstance().getVillageCenter(villager.method_5667());
            if (villageCenter != null && feet.method_10262(villageCenter) <= (double) DIG_NEAR_VILLAGE * DIG_NEAR_VILLAGE) return true;
        }
        int surfaceY = world.method_8624(class_2902.class_2903.field_13203, feet.method_10263(), feet.method_10260());
        if (feet.method_10264() < surfaceY - 1) return true;
        class_2338.class_2339 cursor = new class_2338.class_2339();
        for (int dx = -DIG_HOME_RADIUS; dx <= DIG_HOME_RADIUS; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -DIG_HOME_RADIUS; dz <= DIG_HOME_RADIUS; dz++) {
                    cursor.method_10103(feet.method_10263() + dx, feet.method_10264() + dy, feet.method_10260() + dz);
                    if (world.method_8320(cursor).method_26164(class_3481.field_16443)) return true;
                }
            }
        }
        return false;
    }

    private boolean isSolidNonFluid(class_3218 world, class_2338 pos) {
        class_2680 state = world.method_8320(pos);
        return state.method_26212(world, pos) && state.method_26227().method_15769();
    }

    private boolean fluidTouching(class_3218 world, class_2338 pos) {
        // Checks the block itself and then its six neighbours for a non-empty fluid.
        if (!world.method_8320(pos).method_26227().method_15769()) return true;
        for (class_2350 dir : class_2350.values()) {
            if (!world.method_8320(pos.method_10093(dir)).method_26227().method_15769()) return true;
        }
        return false;
    }

    public boolean isDiggingDown() { return diggingDown; }

    public void startWoodcutting() {
        if (scanCooldown > 0) { scanCooldown--; return; }
        currentTask = Task.WOODCUTTING;
        taskTicks = 0;
    }

    private boolean tickWoodcutting() {
        // Follows the same shape as tickMining with range 14 and a wide sweep of 28 under
        // wood_spot, but approach allows a height difference of 30, so logs high in a tree count
        // as in reach from the ground.
        if (targetBlock == null) {
            targetBlock = findTree(14);
            if (targetBlock == null) {
                class_2338 grove = seekResource("wood_spot", () -> findTree(28));
                if (grove != null) { travelTo(grove); return true; }
                stopTask(); scanCooldown = SCAN_RETRY_DELAY; return false;
            }
            memory.rememberLocation("wood_spot", targetBlock);
            gatherStallTicks = 0;
        }
        return switch (approach(targetBlock, 6.25, 30)) {
            case IN_REACH -> { gatherStallTicks = 0; yield clearOrChop(targetBlock); }
            case MOVING -> {
                if (++gatherStallTicks >= GATHER_STALL_GIVEUP) {
                    if (targetBlock != null) unreachable.add(targetBlock.method_10063());
                    villager.method_5942().method_6340();
                    stopTask(); scanCooldown = SCAN_RETRY_DELAY; yield false;
                }
                yield true;
            }
            case GIVE_UP -> { targetBlock = null; gatherStallTicks = 0; yield true; }
        };
    }

    /**
     * World time of the last wide sweep; a single throttle shared by every resource key.
     */
    private long lastWideSweepTick = Long.MIN_VALUE;
    /**
     * faceBlock keeps one gaze position for 30 calls; a different position only takes effect once
     * the hold runs out.
     */
    private class_2338 gazeAt;
    private int gazeHold;

    private class_2338 seekResource(String key, Supplier<class_2338> wideSweep) {
        // A remembered location whose distance value is above 36.0 is returned to travel to; a
        // nearer one is forgotten, since the local scan just covered it and found nothing.
        // Otherwise a wide sweep runs at most once per 60 world ticks and its result is
        // remembered.
        class_2338 remembered = memory.recallLocation(key);
        if (remembered != null) {
            if (villager.method_24515().method_10262(remembered) > 36.0) return remembered;
            memory.forgetLocation(key);
        }
        long now = villager.method_37908().method_8510();
        if (now < lastWideSweepTick + 60) return null;
        lastWideSweepTick = now;
        class_2338 found = wideSweep.get();
        if (found != null) {
            memory.rememberLocation(key, found);
            return found;
        }
        return null;
    }

    private void travelTo(class_2338 dest) {
        villager.method_5942().method_6337(dest.method_10263() + 0.5, dest.method_10264(), dest.method_10260() + 0.5, 0.6);
        villager.method_5988().method_6230(dest.method_10263() + 0.5, dest.method_10264() + 0.5, dest.method_10260() + 0.5, 30.0f, 30.0f);
    }

    private Approach approach(class_2338 target, double reachSq, int maxYDiff) {
        // Reach is horizontal distance from the block centre plus a separate height limit, so a
        // block straight above within maxYDiff counts as in reach. Each call out of reach issues
        // the path again and counts calls spent on the same position.
        double dx = villager.method_23317() - (target.method_10263() + 0.5);
        double dz = villager.method_23321() - (target.method_10260() + 0.5);
        boolean inReach = dx * dx + dz * dz <= reachSq
                && Math.abs(villager.method_31478() - target.method_10264()) <= maxYDiff;
        if (inReach) {
            villager.method_5942().method_6340();
            faceBlock(target);
            approachStillTicks = 0;
            return Approach.IN_REACH;
        }
        villager.method_5942().method_6337(target.method_10263() + 0.5, target.method_10264(), target.method_10260() + 0.5, 0.6);
        faceBlock(target);
        class_2338 here = villager.method_24515();
        // Counts consecutive calls on the same position; any movement resets it to zero.
        if (here.equals(approachLastPos)) approachStillTicks++; else approachStillTicks = 0;
        approachLastPos = here;
        // From the eighth still call on, each call removes at most one clearable block toward the
        // target; at 60 the target is given up.
        if (approachStillTicks >= 8) clearFoliageToward(target);
        if (approachStillTicks >= 60) { unreachable.add(target.method_10063()); approachStillTicks = 0; return Approach.GIVE_UP; }
        return Approach.MOVING;
    }

    private void clearFoliageToward(class_2338 target) {
        // Tests, in array order, the step toward the target at two heights, then positions next to
        // the target, and breaks only the first that isNaturalGrowth accepts, swinging once.
        if (!(villager.method_37908() instanceof class_3218 world)) return;
        class_2338 feet = villager.method_24515();
        int sx = Integer.signum(target.method_10263() - feet.method_10263());
        int sz = Integer.signum(target.method_10260() - feet.method_10260());
        class_2338[] cands = {
                feet.method_10069(sx, 0, sz), feet.method_10084().method_10069(sx, 0, sz), feet.method_10069(sx, 1, sz),
                target.method_10084(), target.method_10095(), target.method_10072(), target.method_10078(), target.method_10067()
        };
        for (class_2338 candidate : cands) {
            if (isClearable(world.method_8320(candidate).method_26204())) {
                world.method_22352(candidate, false);
                villager.method_6104(class_1268.field_5808);
                return;
            }
        }
    }

    private boolean isClearable(class_2248 block) {
        return isNaturalGrowth(block);
    }

    public static boolean isNaturalGrowth(class_2248 block) {
        // Any class_2397 block plus a fixed list of blocks; static, so other code can test a block
        // without an instance.
        return block instanceof class_2397
                || block == class_2246.field_10597 || block == class_2246.field_10477 || block == class_2246.field_10479
                || block == class_2246.field_10214 || block == class_2246.field_10112
                || block == class_2246.field_10313 || block == class_2246.field_10428 || block == class_2246.field_16999
                || block == class_2246.field_10424;
    }

    private static boolean isConstructed(class_2680 state) {
        // A block counts as built if it has any of seven tags, is a class_2389, or is one of the
        // listed blocks; inStructure and isDigOutSafe build on this check.
        class_2248 block = state.method_26204();
        return state.method_26164(class_3481.field_15471)
                || state.method_26164(class_3481.field_15495)
                || state.method_26164(class_3481.field_15459)
                || state.method_26164(class_3481.field_15469)
                || state.method_26164(class_3481.field_16584)
                || state.method_26164(class_3481.field_16443)
                || state.method_26164(class_3481.field_15481)
                || block instanceof class_2389
                || block == class_2246.field_10336 || block == class_2246.field_10099
                || block == class_2246.field_16541 || block == class_2246.field_16332
                || block == class_2246.field_9980 || block == class_2246.field_10181
                || block == class_2246.field_16333 || block == class_2246.field_16334
                || block == class_2246.field_10034 || block == class_2246.field_16328
                || block == class_2246.field_10504 || block == class_2246.field_10445
                || block == class_2246.field_9989 || block == class_2246.field_10056
                || block == class_2246.field_10033;
    }

    private boolean inStructure(class_1937 world, class_2338 pos) {
        // Only the six neighbours are tested, not the block at pos itself.
        for (class_2350 dir : class_2350.values()) {
            if (isConstructed(world.method_8320(pos.method_10093(dir)))) return true;
        }
        return false;
    }

    /**
     * @return true if the log at {@code pos} is not part of a structure and has leaves
     *     within six blocks above it or directly next to it.
     */
    private boolean isNaturalTreeLog(class_1937 world, class_2338 pos) {
        // The structure check runs first, so a log touching built blocks is rejected even with
        // leaves nearby.
        if (inStructure(world, pos)) return false;
        for (int dy = 1; dy <= 6; dy++) {
            if (world.method_8320(pos.method_10086(dy)).method_26204() instanceof class_2397) return true;
        }
        for (class_2350 dir : class_2350.values()) {  // all six neighbours, up and down included
            if (world.method_8320(pos.method_10093(dir)).method_26204() instanceof class_2397) return true;
        }
        return false;
    }

    /**
     * @return {@code true} when the solid, fluid-free block at {@code pos} may be dug out:
     *     it is not bedrock, not a built block or log, not next to or under a structure, and
     *     has no built block within four blocks above it.
     */
    public boolean isDigOutSafe(class_1937 world, class_2338 pos) {
        class_2680 state = world.method_8320(pos);
        if (state.method_26215() || !state.method_26227().method_15769()) return false;
        if (state.method_27852(class_2246.field_9987)) return false;
        if (isConstructed(state)) return false;
        if (isLogBlock(state.method_26204())) return false;
        if (inStructure(world, pos)) return false;
        // VillageManager adds its own check with a margin of 4 on top of the neighbour and
        // overhead checks here.
        if (VillageManager.getInstance().isInOrUnderStructure(pos, 4)) return false;
        for (int up = 1; up <= 4; up++) {                          // reject built blocks just above
            if (isConstructed(world.method_8320(pos.method_10086(up)))) return false;
        }
        return true;
    }

    private boolean clearOrChop(class_2338 log) {
        // Before chopping, breaks one natural-growth block standing between the villager and the
        // log, toward the log at head height or on the log's near side, and returns; the chop then
        // starts on a later tick.
        if (villager.method_37908() instanceof class_3218 world) {
            class_2338 feet = villager.method_24515();
            int sx = Integer.signum(log.method_10263() - feet.method_10263());
            int sz = Integer.signum(log.method_10260() - feet.method_10260());
            class_2338[] occluders = {
                    feet.method_10084().method_10069(sx, 0, sz),
                    feet.method_10069(sx, 1, sz),
                    log.method_10069(-sx, 0, -sz)
            };
            for (class_2338 candidate : occluders) {
                // A candidate equal to the log is skipped, so the log is never cleared as if it
                // were foliage.
                if (candidate.equals(log)) continue;
                if (isClearable(world.method_8320(candidate).method_26204())) {
                    faceBlock(candidate);
                    world.method_22352(candidate, false);
                    villager.method_6104(class_1268.field_5808);
                    return true;
                }
            }
        }
        return chopBlock(log);
    }

    private boolean chopBlock(class_2338 pos) {
        // Here any class_2465 counts, not only isLogBlock's list. Break time is 20 over speed;
        // without an axe the 0.3 factor makes it (int)(20 / 0.3) = 66 ticks at speed 1.0.
        // targetBlock stays set while the break runs.
        if (!(villager.method_37908() instanceof class_3218 world)) return false;
        class_2680 state = world.method_8320(pos);
        if (!(state.method_26204() instanceof class_2465) || state.method_26215()) {
            targetBlock = null; return true;
        }
        float toolFactor = inventory.findAxe().method_7960() ? 0.3f : 1.0f;
        startBreaking(pos, (int) (BASE_WORK_DELAY / workSpeed(SkillType.WOODCUTTING, toolFactor)), SkillType.WOODCUTTING);
        return true;
    }

    private void startBreaking(class_2338 pos, int duration, SkillType skill) {
        breakingPos = pos;
        // With a high speed such as 3.0, (int)(20 / 3.0) = 6 is raised to 8.
        breakingDuration = Math.max(8, duration);
        breakingTicks = 0;
        breakingSkill = skill;
        animBlock = pos;
    }

    private boolean tickBreaking() {
        // Advances the break by one tick and ends early if the block vanished or, for woodcutting,
        // is no longer a class_2465. The stage is ticks * 10 / duration capped at 9: with duration
        // 30, tick 15 gives stage 5. On completion the crack is reset with -1, the block broken
        // and its drops stored, and woodcutting moves on to a connected log and replants.
        if (!(villager.method_37908() instanceof class_3218 world)) { clearBreaking(); return true; }
        class_2680 state = world.method_8320(breakingPos);
        if (state.method_26215() || (breakingSkill == SkillType.WOODCUTTING && !(state.method_26204() instanceof class_2465))) {
            clearBreaking(); targetBlock = null;
            return true;
        }
        faceBlock(breakingPos);
        breakingTicks++;
        int stage = Math.min(9, (int) ((float) breakingTicks * 10 / breakingDuration));
        world.method_8517(villager.method_5628(), breakingPos, stage);
        if (breakingTicks % 6 == 0) villager.method_6104(class_1268.field_5808);
        if (breakingTicks < breakingDuration) return true;
        // Position, skill and task are captured before clearBreaking nulls breakingPos.
        class_2338 done = breakingPos;
        SkillType skill = breakingSkill;
        Task task = currentTask;
        // Drops come from the state read at the start of this call, before the block is broken.
        List<class_1799> drops = class_2248.method_9562(state, world, done, null);
        world.method_8517(villager.method_5628(), done, -1);
        world.method_22352(done, false);
        for (class_1799 drop : drops) inventory.addOrDrop(drop);
        skills.practice(skill);
        villager.method_6104(class_1268.field_5808);
        showWorkParticles(done);
        clearBreaking();
        if (task == Task.WOODCUTTING) {
            // The next log is searched from the broken position and gets its own claim; replanting
            // only changes the emptied spot.
            targetBlock = nearbyConnectedLog(done);
            class_2248 sap = saplingFor(state.method_26204());
            // A sapling goes in only if the spot is still empty and the sapling state passes
            // method_26184 there; logs without a mapping in saplingFor get none.
            if (sap != null && world.method_8320(done).method_26215()
                    && sap.method_9564().method_26184(world, done)) {
                world.method_8501(done, sap.method_9564());
            }
        } else {
            targetBlock = null;
        }
        return true;
    }

    private void clearBreaking() {
        // Sends stage -1 so no crack stays visible at the old position; with no break running it
        // only resets the fields.
        if (breakingPos != null && villager.method_37908() instanceof class_3218 serverWorld) {
            serverWorld.method_8517(villager.method_5628(), breakingPos, -1);
        }
        breakingPos = null;
        breakingTicks = 0;
        animBlock = null;
    }

    private class_2338 findTree(int range) {
        // In each column only the lowest log in y from -1 to +4 is considered, since the loop
        // breaks after the first log whether or not it qualified. Ranking is horizontal distance,
        // and the winner is claimed for 200 ticks.
        class_2338 center = villager.method_24515();
        int bx = center.method_10263(), by = center.method_10264(), bz = center.method_10260();
        class_2338 nearest = null;
        double bestDist = Double.MAX_VALUE;
        class_2338.class_2339 cursor = new class_2338.class_2339();
        class_1937 world = villager.method_37908();
        UUID self = villager.method_5667();
        long now = world.method_8510();
        for (int x = -range; x <= range; x++) {
            for (int z = -range; z <= range; z++) {
                for (int y = -1; y <= 4; y++) {
                    cursor.method_10103(bx + x, by + y, bz + z);
                    if (!isLogBlock(world.method_8320(cursor).method_26204())) continue;
                    if (!unreachable.contains(cursor.method_10063())
                            && !TaskClaimRegistry.get().isClaimedByOther(cursor, self, now)
                            && isNaturalTreeLog(world, cursor)) {
                        double d = x * x + z * z;
                        if (d < bestDist) { bestDist = d; nearest = cursor.method_10062(); }
                    }
                    break;
                }
            }
        }
        if (nearest != null && !TaskClaimRegistry.get().tryClaim(nearest, self, now, 200)) nearest = null;
        return nearest;
    }

    private boolean isLogBlock(class_2248 block) {
        // Eight blocks; saplingFor maps seven of them, all but field_37545.
        return block == class_2246.field_10431 || block == class_2246.field_10511 || block == class_2246.field_10037
                || block == class_2246.field_10306 || block == class_2246.field_10533
                || block == class_2246.field_10010 || block == class_2246.field_37545
                || block == class_2246.field_42729;
    }

    private class_2338 nearbyConnectedLog(class_2338 from) {
        // Breadth-first over the 26 neighbours of each log, staying within 6 blocks per axis of
        // the broken one and visiting at most 64 nodes. Every natural log reached joins the
        // frontier even if claimed or unreachable, so the search passes through it. The pick is
        // the log nearest the villager's feet, ties going to the smaller packed position so the
        // choice does not depend on visit order.
        if (!(villager.method_37908() instanceof class_3218 world)) return null;
        UUID self = villager.method_5667();
        long now = world.method_8510();
        final int MAX_NODES = 64;
        final int MAX_RADIUS = 6;
        ArrayDeque<class_2338> frontier = new ArrayDeque<>();
        HashSet<Long> seen = new HashSet<>();
        frontier.add(from);
        seen.add(from.method_10063());
        class_2338 best = null;
        double bestD = Double.MAX_VALUE;
        int visited = 0;
        class_2338.class_2339 c = new class_2338.class_2339();
        class_2338 feet = villager.method_24515();
        while (!frontier.isEmpty() && visited < MAX_NODES) {
            class_2338 cur = frontier.poll();
            visited++;
            for (int dx = -1; dx <= 1; dx++)
                for (int dy = -1; dy <= 1; dy++)
                    for (int dz = -1; dz <= 1; dz++) {
                        if (dx == 0 && dy == 0 && dz == 0) continue;
                        c.method_10103(cur.method_10263() + dx, cur.method_10264() + dy, cur.method_10260() + dz);
                        long key = c.method_10063();
                        // seen.add returns false for repeats, so each position is examined once
                        // even when reached from several logs; positions out of range or not logs
                        // are still marked.
                        if (!seen.add(key)) continue;
                        if (Math.abs(c.method_10263() - from.method_10263()) > MAX_RADIUS) continue;
                        if (Math.abs(c.method_10264() - from.method_10264()) > MAX_RADIUS) continue;
                        if (Math.abs(c.method_10260() - from.method_10260()) > MAX_RADIUS) continue;
                        if (!isLogBlock(world.method_8320(c).method_26204())) continue;
                        class_2338 p = c.method_10062();
                        if (!isNaturalTreeLog(world, p)) continue;
                        frontier.add(p);
                        if (!unreachable.contains(key) && !TaskClaimRegistry.get().isClaimedByOther(p, self, now)) {
                            double d = feet.method_10262(p);
                            if (best == null || d < bestD || (d == bestD && key < best.method_10063())) { bestD = d; best = p; }
                        }
                    }
        }
        if (best != null) TaskClaimRegistry.get().tryClaim(best, self, now, 200);
        return best;
    }

    private static class_2248 saplingFor(class_2248 log) {
        // Returns null for any block outside the seven mapped ones, which tickBreaking treats as
        // no replanting.
        if (log == class_2246.field_10431) return class_2246.field_10394;
        if (log == class_2246.field_10511) return class_2246.field_10575;
        if (log == class_2246.field_10037) return class_2246.field_10217;
        if (log == class_2246.field_10306) return class_2246.field_10276;
        if (log == class_2246.field_10533) return class_2246.field_10385;
        if (log == class_2246.field_10010) return class_2246.field_10160;
        if (log == class_2246.field_42729) return class_2246.field_42727;
        return null;
    }

    public void startPickingUpItems() {
        // Has no scanCooldown check, so a failed search never delays this start.
        currentTask = Task.PICKING_UP_ITEMS;
        taskTicks = 0;
    }

    private boolean tickPickingUpItems() {
        // Each tick picks again the closest living item entity within 8 not claimed by another
        // villager and claims its block position for 60 ticks; the task stops when none is left or
        // the claim fails. Within 1.3 the stack is copied into the inventory, a pickup packet and
        // sound go out, and the entity is removed; otherwise the villager paths to it.
        class_238 searchBox = villager.method_5829().method_1014(8.0);
        UUID self = villager.method_5667();
        long now = villager.method_37908().method_8510();
        class_1542 closest = null;
        double best = Double.MAX_VALUE;
        for (class_1297 e : villager.method_37908().method_8335(villager, searchBox)) {
            if (!(e instanceof class_1542 item) || !item.method_5805()) continue;
            if (TaskClaimRegistry.get().isClaimedByOther(item.method_24515(), self, now)) continue;
            double d = villager.method_5858(item);
            if (d < best) { best = d; closest = item; }
        }
        if (closest == null) { stopTask(); return false; }
        // Claims are per block position, so two items in the same block share one claim.
        if (!TaskClaimRegistry.get().tryClaim(closest.method_24515(), self, now, 60)) { stopTask(); return false; }
        villager.method_5988().method_6226(closest, 30.0f, 30.0f);
        if (villager.method_5739(closest) < 1.3) {
            class_1799 picked = closest.method_6983();
            int count = picked.method_7947();
            // When the inventory rejects the copy, the item entity stays in the world and the task
            // ends.
            if (!inventory.addItem(picked.method_7972())) { stopTask(); return false; }
            if (villager.method_37908() instanceof class_3218 serverWorld) {
                serverWorld.method_14178().method_18754(villager,
                        new class_2775(closest.method_5628(), villager.method_5628(), count));
                // Pitch varies per villager with the low three bits of the UUID hash: 0 gives 0.95
                // and 7 gives 1.05.
                float pitch = 0.95f + 0.1f * ((villager.method_5667().hashCode() & 7) / 7.0f);
                serverWorld.method_43128(null, villager.method_23317(), villager.method_23318(), villager.method_23321(),
                        class_3417.field_15197, class_3419.field_15254, 0.18f, pitch);
            }
            // The entity is removed only after the inventory accepted the copy.
            closest.method_31472();
            return true;
        }
        villager.method_5942().method_6335(closest, 0.6);
        return true;
    }

    public void stopTask() {
        // Releases this villager's claims, clears any crack stage and resets target, herd and dig
        // state. scanCooldown, digBlockedUntil, unreachable, harvestCount, digDir and the sweep
        // throttle are left as they are and carry into the next task; callers set scanCooldown
        // right after a failed search.
        currentTask = Task.NONE;
        if (targetBlock != null) TaskClaimRegistry.get().release(targetBlock, villager.method_5667());
        TaskClaimRegistry.get().releaseAll(villager.method_5667());
        clearBreaking();
        targetBlock = null;
        animBlock = null;
        approachStillTicks = 0;
        gatherStallTicks = 0;
        taskTicks = 0;
        herdAction = 0;
        herdA = null;
        herdB = null;
        herdItem = null;
        digStartY = Integer.MIN_VALUE;
        digLastY = Integer.MIN_VALUE;
        digStallVisits = 0;
        diggingDown = false;
    }

    private void faceBlock(class_2338 pos) {
        // The look target changes only after 30 calls, so positions passed within that window are
        // ignored in favour of the first.
        if (gazeAt == null || gazeHold <= 0) { gazeAt = pos; gazeHold = 30; }
        gazeHold--;
        villager.method_5988().method_6230(gazeAt.method_10263() + 0.5, gazeAt.method_10264() + 0.5, gazeAt.method_10260() + 0.5, 10.0f, 20.0f);
    }

    private void showWorkParticles(class_2338 pos) {
        if (!(villager.method_37908() instanceof class_3218 serverWorld)) return;
        // The particle kind follows currentTask, not the block: mining and woodcutting share one
        // kind, including dig steps run under MINING, and every other task uses the other.
        class_2394 particle = (currentTask == Task.MINING || currentTask == Task.WOODCUTTING)
                ? class_2398.field_11205 : class_2398.field_11211;
        serverWorld.method_65096(particle, pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5,
                3, 0.3, 0.3, 0.3, 0.0);
    }

    public Task getCurrentTask() { return currentTask; }
    /**
     * Lets the next start call run at once after a failed search.
     */
    public void resetScanCooldown() { scanCooldown = 0; }
    public boolean isWorking() { return currentTask != Task.NONE; }
    public int getHarvestCount() { return harvestCount; }
}
