package com.example.startermod.villager.brain;

import com.example.startermod.config.SapienceConfig;
import com.example.startermod.villager.building.Blueprint;
import com.example.startermod.villager.building.BuildingSystem;
import com.example.startermod.villager.combat.CombatSystem;
import com.example.startermod.villager.diagnostics.Diagnostics;
import com.example.startermod.villager.economy.EconomySystem;
import com.example.startermod.villager.emotion.Emotion;
import com.example.startermod.villager.emotion.EmotionState;
import com.example.startermod.villager.family.FamilySystem;
import com.example.startermod.villager.gathering.GatheringSystem;
import com.example.startermod.villager.goals.Goal;
import com.example.startermod.villager.inventory.VillagerInventory;
import com.example.startermod.villager.memory.MemoryBank;
import com.example.startermod.villager.military.MilitarySystem;
import com.example.startermod.villager.needs.NeedSystem;
import com.example.startermod.villager.needs.NeedType;
import com.example.startermod.villager.perception.PerceptionSystem;
import com.example.startermod.villager.perception.Stimulus;
import com.example.startermod.villager.personality.Personality;
import com.example.startermod.villager.psychology.PsychologySystem;
import com.example.startermod.villager.skills.SkillType;
import com.example.startermod.villager.village.VillageManager;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;
import net.minecraft.class_1268;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1646;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2302;
import net.minecraft.class_2338;
import net.minecraft.class_2392;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_4174;
import net.minecraft.class_9334;

public class VillagerBrain {

    // ── Core references ──────────────────────────────────────
    private final class_1646 villager;
    private final Personality personality;
    private final EmotionState emotionState;
    private final MemoryBank memoryBank;
    private final NeedSystem needSystem;
    private final PerceptionSystem perception;
    private final VillagerInventory inventory;
    private final BuildingSystem buildingSystem;
    private final CombatSystem combatSystem;
    private final GatheringSystem gatheringSystem;
    private final FamilySystem familySystem;
    private final MilitarySystem militarySystem;
    private final EconomySystem economySystem;
    private final PsychologySystem psychologySystem;

    // ── State ────────────────────────────────────────────────
    private int tickCounter = 0;
    private Goal currentGoal;
    private List<Stimulus> lastStimuli = Collections.emptyList();
    private final Random rng;

    // ── Flee / stillness ─────────────────────────────────────
    private long panicUntil = Long.MIN_VALUE;
    /** Until this game time the last known threat position still drives fleeing. */
    private long threatenedUntil = Long.MIN_VALUE;
    private class_2338 lastThreatPos;
    private boolean intentionalStillness;

    // ── Eating ───────────────────────────────────────────────
    private int eatingTicks;
    // ── Meal sync: bites and meal starts are offset per villager by a UUID
    // hash so villagers eating together don't act on the same tick.
    private int eatPhase = -1;
    /**
     * -1 means no meal-start delay is pending.
     */
    private int mealStartDelay = -1;
    /** Short look at a point (e.g. back at a threat while fleeing). */
    private class_243 transientGazePoint;
    private int transientGazeTicks;
    // ── Idle forage (hungry villager, empty pockets): 12-block crop scan ──
    private int forageScanCooldown;
    private class_2338 forageTarget;

    // ────────────────────────────────────────────────────────
    // GOAL EXECUTION
    // ────────────────────────────────────────────────────────

    private float executeBuild() {
        if (!SapienceConfig.get().enableBuilding || !SapienceConfig.get().allowTerrainModification) {
            return executeSocialize();
        }
        if (!buildingSystem.isBuilding() && SapienceConfig.get().enableStructureRepair) {
            buildingSystem.tryStartRepair(4, 32.0 * 32.0);
        }
        // A village with nothing left to build sends idle builders to gather.
        if (!buildingSystem.isBuilding() && VillageManager.getInstance().isBuiltOut(villager.method_5667())) {
            return executeGather();
        }
        if (!buildingSystem.isBuilding()) {
            // Nothing to build with - don't walk to a site we can't fill.
            if (inventory.countBuildingBlocks() < 4) {
                // Diagnostics fire only once every 200 ticks, so a stuck builder doesn't flood the
                // log.
                if (tickCounter % 200 == 0) {
                    Diagnostics.get().event("BUILD_NO_MATERIAL", villager,
                            "have " + inventory.countBuildingBlocks() + "/4");
                }
                return -0.1f;
            }
            // At most two builders at a time; the rest gather instead.
            if (SmartVillagerManager.getInstance().countBuilding() >= 2) {
                return executeGather();
            }
            Blueprint.Type type = buildingSystem.chooseBuildProject();
            class_2338 site = buildingSystem.findBuildSite(type);
            if (site == null) {
                if (tickCounter % 200 == 0) {
                    Diagnostics.get().event("BUILD_NO_SITE", villager,
                            type.name() + " (have " + inventory.countBuildingBlocks() + " blocks)");
                }
                return -0.1f;
            }
            buildingSystem.startBuilding(type, site);
        }
        buildingSystem.tick();
        if (tickCounter % 40 == 0) applyCooperationBonus(SkillType.BUILDING);
        needSystem.satisfy(NeedType.PURPOSE, 0.003f);
        psychologySystem.relieveStress(0.001f);
        return buildingSystem.isBuilding() ? 0 : 0.5f;
    }

    private float executeFarm() {
        if (!SapienceConfig.get().enableGathering || !SapienceConfig.get().allowTerrainModification) {
            return executeSocialize();
        }
        if (!gatheringSystem.isWorking()) gatheringSystem.startFarming();
        gatheringSystem.tick();
        if (tickCounter % 40 == 0) applyCooperationBonus(SkillType.FARMING);
        needSystem.satisfy(NeedType.PURPOSE, 0.003f);
        // When farming or woodcutting has no task, gathering takes the turn instead of a fixed
        // return value.
        return gatheringSystem.isWorking() ? 0 : executeGather();
    }

    private float executeMine() {
        if (!SapienceConfig.get().enableGathering || !SapienceConfig.get().allowTerrainModification) return executeSocialize();
        if (!gatheringSystem.isWorking()) gatheringSystem.startMining();
        gatheringSystem.tick();
        if (tickCounter % 40 == 0) applyCooperationBonus(SkillType.MINING);

        needSystem.satisfy(NeedType.PURPOSE, 0.003f);
        psychologySystem.addStress(0.001f);
        return gatheringSystem.isWorking() ? 0 : 0.3f;
    }

    private float executeChopWood() {
        if (!SapienceConfig.get().enableGathering || !SapienceConfig.get().allowTerrainModification) {
            return executeSocialize();
        }
        if (!gatheringSystem.isWorking()) gatheringSystem.startWoodcutting();
        gatheringSystem.tick();
        if (tickCounter % 40 == 0) applyCooperationBonus(SkillType.WOODCUTTING);
        needSystem.satisfy(NeedType.PURPOSE, 0.003f);
        return gatheringSystem.isWorking() ? 0 : executeGather();
    }

    private float executePickUpItems() {
        if (!gatheringSystem.isWorking()) gatheringSystem.startPickingUpItems();
        gatheringSystem.tick();
        return gatheringSystem.isWorking() ? 0 : 0.2f;
    }

    /** Plan the next recipe, find its workshop block and craft there. */
    private float executeCraft() {
        if (!economySystem.isCrafting()) {
            EconomySystem.Recipe r = economySystem.planNextCraft();
            if (r == null) return -0.1f;
            class_2338 ws = economySystem.findWorkshopBlock(r.workshop());
            if (ws == null) return -0.1f;
            economySystem.startCrafting(r, ws);
        }
        economySystem.tickCrafting();
        needSystem.satisfy(NeedType.PURPOSE, 0.004f);
        return economySystem.isCrafting() ? 0 : 0.4f;
    }

    private float executeRomance() {
        UUID partnerId = familySystem.getPartnerId();
        if (partnerId == null) return -0.1f;
        class_1646 partner = findVillager(partnerId);
        if (partner == null) return -0.05f;

        // Past 4 blocks the villager walks to its partner; within range it looks at the partner
        // and gains social and stress relief.
        if (villager.method_5739(partner) > 4.0f) {
            // Walk toward partner
            villager.method_5942().method_6335(partner, 0.6);
        } else {
            villager.method_5988().method_6226(partner, 30f, 30f);
            needSystem.satisfy(NeedType.SOCIAL, 0.01f);
            psychologySystem.relieveStress(0.005f);
        }

        if (familySystem.isMarried() && SapienceConfig.get().enableChildren) {
            familySystem.tryHaveChild();
        }
        return 0;
    }

    private float executePatrol() {
        // The route is generated only when empty, so one route is reused across calls.
        if (militarySystem.getPatrolRoute().isEmpty()) {
            militarySystem.generatePatrolRoute(patrolHub(), 12, 6);
        }
        // Hostiles are scanned only on calls where tickPatrol returns false.
        if (!militarySystem.tickPatrol()) {
            List<class_1309> hostiles = militarySystem.scanForHostiles(20.0);
            if (!hostiles.isEmpty()) {
                combatSystem.enterCombat(hostiles.get(0));
                militarySystem.equipForDuty();
                return -0.01f;
            }
        }
        needSystem.satisfy(NeedType.PURPOSE, 0.002f);
        needSystem.satisfy(NeedType.SAFETY, 0.001f);
        return 0;
    }

    /** Pair with a nearby villager who isn't training yet and spar. */
    private float executeSparring() {
        if (militarySystem.getAssignment() != MilitarySystem.Assignment.TRAINING) {
            // Find a partner who isn't already training
            List<class_1646> nearby = perception.getNearbyVillagers(16.0);
            for (class_1646 v : nearby) {
                VillagerBrain other = SmartVillagerManager.getInstance().getBrain(v);
                // Both villagers are switched to sparring together, so neither is picked as
                // someone else's partner afterward.
                if (other != null && other.militarySystem.getAssignment()
                        != MilitarySystem.Assignment.TRAINING) {
                    militarySystem.startSparring(v);
                    other.militarySystem.startSparring(villager);
                    break;
                }
            }
            // No untrained partner was found nearby, so the goal reports failure.
            if (militarySystem.getAssignment() != MilitarySystem.Assignment.TRAINING) return -0.1f;
        }
        militarySystem.tickSparring();
        needSystem.satisfy(NeedType.PURPOSE, 0.003f);
        needSystem.satisfy(NeedType.SOCIAL, 0.002f);
        return militarySystem.getAssignment() == MilitarySystem.Assignment.TRAINING ? 0 : 0.3f;
    }

    private float executeFlee() {
        Optional<Stimulus> threat = lastStimuli.stream()
                .filter(Stimulus::isThreatening)
                .max(Comparator.comparingDouble(Stimulus::getEffectiveSalience));
        class_2338 tp;
        if (threat.isPresent()) {
            tp = threat.get().getLocation();
        } else if (lastThreatPos != null && threatenedUntil > villager.method_37908().method_8510()) {
            tp = lastThreatPos; // attacker gone: keep running its way for a few seconds
        } else {
            return 0.2f;
        }

        class_243 self = villager.method_19538();
        class_243 diff = self.method_1020(class_243.method_24953(tp)); // self - threat = away
        class_243 away;
        // The squared length must exceed 1.0E-4, a distance of 0.01 blocks, before normalizing. A
        // shorter difference would give an unusable direction.
        if (diff.method_1027() > 1.0E-4) {
            away = diff.method_1029();
        } else {
            // Standing on the threat position: any heading is away, so use
            // the facing direction instead of a zero vector.
            double yr = Math.toRadians(villager.method_36454());
            // This is the facing direction built from yaw: yaw 0 gives (0, 0, 1).
            away = new class_243(-Math.sin(yr), 0, Math.cos(yr));
        }
        class_2338 refuge = memoryBank.recallLocation("home");
        if (refuge == null) refuge = VillageManager.getInstance().getVillageCenter(villager.method_5667());
        // The flee point is 25 blocks along the away direction. Casting truncates toward zero, so
        // away (0.6, 0, 0.8) moves +15 in x and +20 in z.
        class_2338 dest = villager.method_24515().method_10069(
                (int) (away.field_1352 * 25), 0, (int) (away.field_1350 * 25));
        // Route toward the refuge only if it's near AND lies in the away direction,
        // so the villager doesn't run toward the threat.
        if (refuge != null && !refuge.method_19771(villager.method_24515(), 3)) {
            class_243 toRefuge = class_243.method_24953(refuge).method_1020(self);
            // A dot product above 0.1 means the refuge is within roughly 84 degrees of the away
            // heading. The 40-block limit keeps distant refuges from overriding the flee point.
            if (toRefuge.method_1033() < 40.0 && toRefuge.method_1029().method_1026(away) > 0.1) {
                dest = refuge;
            }
        }
        // Less brave villagers run faster; bravery 0.2 gives 0.68.
        float fleeSpeed = 0.6f + (1.0f - personality.getBravery()) * 0.1f;
        villager.method_5942().method_6337(dest.method_10263() + 0.5, dest.method_10264(),
                                          dest.method_10260() + 0.5, fleeSpeed);
        villager.method_5728(true);
        // Each call refreshes panic for only 10 ticks, so the panic lapses soon after fleeing
        // stops being executed.
        panicUntil = villager.method_37908().method_8510() + 10L;
        // Glance back at the threat for 8 ticks every 18 ticks.
        if (tickCounter % 18 == 0) {
            transientGazePoint = class_243.method_24953(tp);
            transientGazeTicks = 8;
        }

        psychologySystem.addStress(0.01f);
        // 900 is 30 squared, so the villager keeps fleeing until it is 30 blocks from the threat.
        return villager.method_24515().method_10262(tp) > 900 ? 0.3f : -0.01f;
    }

    /** External trigger: stop working and flee; threatenedUntil keeps the last
     *  threat position as the flee anchor after the attacker is gone. */
    public void breakAndFlee(class_2338 threatPos) {
        long now = villager.method_37908().method_8510();
        // A null position keeps the previous anchor but still restarts both timers.
        if (threatPos != null) lastThreatPos = threatPos;
        // The 100-tick flee memory outlasts the 20-tick panic, so the villager stays anchored
        // after the panic fades.
        threatenedUntil = now + 100L;
        panicUntil = now + 20L;
        // Drop the current gathering task so it doesn't pull the villager back.
        gatheringSystem.stopTask();
        emotionState.trigger(Emotion.FEAR, 0.6f);
        currentGoal = new Goal(Goal.Type.FLEE_DANGER).withPriority(1.4f);
    }

    private float executeGoHome() {
        class_2338 home = memoryBank.recallLocation("home");
        if (home == null) {
            home = VillageManager.getInstance().getVillageCenter(villager.method_5667());
            // With no village center, the current spot becomes home. It is remembered, so later
            // calls skip this lookup.
            if (home == null) home = villager.method_24515();
            memoryBank.rememberLocation("home", home);
        }
        // Within 4 blocks the villager stops and rests instead of pathing further.
        if (villager.method_24515().method_19771(home, 4.0)) {
            villager.method_5942().method_6340();
            intentionalStillness = true;
            needSystem.satisfy(NeedType.COMFORT, 0.01f);
            psychologySystem.relieveStress(0.005f);
            return 0.3f;
        }
        villager.method_5942().method_6337(home.method_10263() + 0.5, home.method_10264(),
                                          home.method_10260() + 0.5, 0.6);
        return 0;
    }

    private float executeEat() {
        // Already eating: wait out the meal.
        if (eatingTicks > 0) return 0;
        if (inventory.hasAnyFood()) {
            // Meal-start stagger: a UUID-derived delay of up to 50 ticks keeps
            // villagers who get hungry together from starting their meals on
            // the same tick.
            if (mealStartDelay < 0) {
                // floorMod keeps the delay in 0..49 even for a negative hashCode; a hash of -7
                // gives 43. The delay is reset to -1 when the meal starts, so every meal
                // recomputes the same delay from the same UUID.
                mealStartDelay = java.lang.Math.floorMod(villager.method_5667().hashCode(), 50);
            }
            // A very hungry villager (satisfaction at or below 0.1) starts at once.
            if (mealStartDelay > 0 && needSystem.getSatisfaction(NeedType.HUNGER) > 0.1f) {
                --mealStartDelay;
                villager.method_5942().method_6340();
                intentionalStillness = true;
                return 0;
            }
            mealStartDelay = -1;
            eatingTicks = 50;
            villager.method_5942().method_6340();
            return 0;
        }
        // No food carried: harvest a nearby mature crop, otherwise head to the
        // remembered food source.
        if (forageNearestFood()) return 0;
        class_2338 foodLoc = memoryBank.recallLocation("food_source");
        if (foodLoc != null) {
            villager.method_5942().method_6337(foodLoc.method_10263(), foodLoc.method_10264(),
                                              foodLoc.method_10260(), 0.7);
        }
        return needSystem.getSatisfaction(NeedType.HUNGER) > 0.7f ? 0.3f : 0;
    }

    /** Scan for a harvestable crop. Returns true while walking to or harvesting it. */
    private boolean forageNearestFood() {
        if (!(villager.method_37908() instanceof class_3218 world)) return false;
        // The target is checked again on every call because it may have been harvested or trampled
        // since the scan.
        if (forageTarget != null && !isForageable(world, forageTarget)) {
            forageTarget = null; // target no longer harvestable
        }
        if (forageTarget == null) {
            // After an empty scan, wait 40 ticks before scanning again.
            if (forageScanCooldown > 0) { forageScanCooldown--; return false; }
            forageTarget = findNearestForageable(world, 12);
            if (forageTarget == null) { forageScanCooldown = 40; return false; }
            memoryBank.rememberLocation("food_source", forageTarget);
        }
        if (!villager.method_24515().method_19771(forageTarget, 2.2)) {
            villager.method_5942().method_6337(forageTarget.method_10263() + 0.5, forageTarget.method_10264(),
                                              forageTarget.method_10260() + 0.5, 0.6);
            villager.method_5988().method_6230(forageTarget.method_10263() + 0.5,
                    forageTarget.method_10264() + 0.5, forageTarget.method_10260() + 0.5, 30f, 30f);
            return true;
        }
        // The target is cleared after harvesting so the next call scans for a new crop.
        eatForage(world, forageTarget);
        forageTarget = null;
        return true;
    }

    private boolean isForageable(class_1937 world, class_2338 pos) {
        class_2680 s = world.method_8320(pos);
        return s.method_26204() instanceof class_2302 crop && crop.method_9825(s);
    }

    /** Nearest mature crop within r blocks horizontally and two blocks vertically. */
    private class_2338 findNearestForageable(class_1937 world, int r) {
        class_2338 center = villager.method_24515();
        class_2338 best = null;
        double bestD = Double.MAX_VALUE;
        class_2338.class_2339 c = new class_2338.class_2339();
        // Worst case for r = 12 is 25 × 25 columns of 5 probes each, which is 3125 block lookups.
        // Because of this cost, the 40-tick cooldown follows an empty scan.
        for (int x = -r; x <= r; x++) {
            for (int z = -r; z <= r; z++) {
                // Cheap horizontal prune before the 5-tall column probe -
                // most of the area can't beat the current best.
                double dxz = (double) x * x + (double) z * z;
                // y*y is never negative, so a column whose horizontal distance already reaches
                // bestD cannot hold a closer crop and is skipped without probing. With a best of 9
                // at (3, 0, 0), the column at (2, 2) with dxz 8 is still probed.
                if (dxz >= bestD) continue;
                // Probe a column, taking the first crop found from the bottom.
                for (int y = -2; y <= 2; y++) {
                    c.method_10103(center.method_10263() + x,
                                   center.method_10264() + y,
                                   center.method_10260() + z);
                    if (isForageable(world, c)) {
                        double d = dxz + (double) y * y;
                        // c is mutated on every probe, so best stores the value returned by
                        // method_10062 rather than c itself. The strict comparison keeps the
                        // earlier candidate when two candidates tie.
                        if (d < bestD) { bestD = d; best = c.method_10062(); }
                        break;
                    }
                }
            }
        }
        return best;
    }

    private void eatForage(class_3218 world, class_2338 pos) {
        class_2680 s = world.method_8320(pos);
        if (!(s.method_26204() instanceof class_2302 crop)) return;
        for (class_1799 drop : class_2248.method_9562(s, world, pos, null)) {
            inventory.addOrDrop(drop);
        }
        world.method_22352(pos, false);
        // After the crop is broken, its default state is placed back, so the plot stays planted.
        world.method_8501(pos, crop.method_9564());
        // Stop and swing the hand as if picking.
        villager.method_5942().method_6340();
        villager.method_6104(class_1268.field_5808);
        // The drops were added just above, so the food check here sees the harvest.
        if (inventory.hasAnyFood()) {
            eatingTicks = 50; // start eating right away
        } else if (inventory.hasItem(class_1802.field_8861)) {
            // No food item: eat one of the harvested items directly.
            needSystem.satisfy(NeedType.HUNGER, 0.25f);
            inventory.removeItem(class_1802.field_8861, 1);
        }
    }

    // ────────────────────────────────────────────────────────
    // HELPERS
    // ────────────────────────────────────────────────────────

    private void tickEating() {
        if (eatingTicks <= 0) return;
        if (combatSystem.isInCombat()) {
            // In combat: abandon the meal.
            eatingTicks = 0; clearHeldVisual(); return;
        }
        // The food stack is fetched again every tick. If it runs out mid-meal, the meal ends. Only
        // one item is consumed, at the final tick, so an interrupted meal uses no food.
        class_1799 food = inventory.getBestFood();
        if (food.method_7960()) { eatingTicks = 0; clearHeldVisual(); return; }
        // Stay put while eating.
        villager.method_5942().method_6340();
        // Show a copy of the food in the main hand, not the live stack.
        class_4174 fc = food.method_57824(class_9334.field_50075);
        villager.method_5673(class_1304.field_6173, new class_1799(food.method_7909()));
        // Hunger rises by comp_2491 × 0.14 spread over the 50 meal ticks. A value of 5 gives 0.014
        // per tick and 0.7 for the whole meal. Leaving early keeps only the share already granted.
        if (fc != null) needSystem.satisfy(NeedType.HUNGER,
                fc.comp_2491() * 0.14f / 50f);
        // Chew particles and sound every 6 ticks, offset per villager so a
        // group doesn't chew in unison.
        if (eatPhase < 0) eatPhase = java.lang.Math.floorMod(villager.method_5667().hashCode(), 6);
        // eatingTicks counts down from 50 to 1, so each villager chews 8 times per meal. With
        // phase 0 the chews fall on ticks 48, 42, down to 6.
        if (((eatingTicks + eatPhase) % 6 == 0)
                && villager.method_37908() instanceof class_3218 sw) {
            villager.method_6104(class_1268.field_5808);
            sw.method_65096(new class_2392(class_2398.field_11218, new class_1799(food.method_7909())),
                    villager.method_23317(), villager.method_23320() - 0.15,
                    villager.method_23321(), 4, 0.1, 0.1, 0.1, 0.04);
            // Only the first three nearby eaters play the eating sound.
            if (eatersAheadOfMe() < 3) {
                sw.method_8396(null, villager.method_24515(),
                        (class_3414) class_3417.field_20614.comp_349(),
                        class_3419.field_15254,
                        0.5f, 0.9f + rng.nextFloat() * 0.2f);
            }
        }
        // The pre-decrement makes this branch run exactly once, on the tick the meal ends.
        if (--eatingTicks == 0) {
            food.method_7934(1);
            clearHeldVisual();
            if (!perception.getNearbyVillagers(5).isEmpty())
                needSystem.satisfy(NeedType.SOCIAL, 0.05f);
        }
    }

    /** Clear the displayed food from the main hand unless in combat. */
    private void clearHeldVisual() {
        // The slot is cleared only when it holds something. In combat it is left alone so a held
        // weapon isn't wiped.
        if (!combatSystem.isInCombat() && !villager.method_6118(class_1304.field_6173).method_7960()) {
            villager.method_5673(class_1304.field_6173, class_1799.field_8037);
        }
    }

    /** True while mid-meal. */
    public boolean isEating() {
        return eatingTicks > 0;
    }

    /** Number of eating villagers within 8 blocks with a smaller UUID, counted up to three. */
    private int eatersAheadOfMe() {
        int ahead = 0;
        UUID me = villager.method_5667();
        SmartVillagerManager mgr = SmartVillagerManager.getInstance();
        for (class_1646 v : perception.getCachedNearbyVillagers()) {
            // The squared distance is compared against 8 * 8, which avoids a square root. The
            // villager itself and dead villagers are never counted.
            if (v == villager || !v.method_5805() || v.method_5858(villager) > 8 * 8) continue;
            VillagerBrain b = mgr.getBrain(v);
            // Counting stops at 3 because the caller only checks for fewer than three. Comparing
            // UUIDs gives every eater in a group the same order, so the same three play the sound.
            if (b != null && b.isEating() && v.method_5667().compareTo(me) < 0 && ++ahead >= 3) break;
        }
        return ahead;
    }

}
