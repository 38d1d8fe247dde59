package com.example.startermod.villager.brain;

import com.example.startermod.config.SapienceConfig;
import com.example.startermod.villager.building.BuildingSystem;
import com.example.startermod.villager.combat.CombatSystem;
import com.example.startermod.villager.coordination.TaskClaimRegistry;
import com.example.startermod.villager.emotion.Emotion;
import com.example.startermod.villager.emotion.EmotionState;
import com.example.startermod.villager.gathering.GatheringSystem;
import com.example.startermod.villager.goals.Goal;
import com.example.startermod.villager.goals.GoalPlanner;
import com.example.startermod.villager.knowledge.KnowledgeSystem;
import com.example.startermod.villager.memory.MemoryBank;
import com.example.startermod.villager.military.MilitarySystem;
import com.example.startermod.villager.perception.PerceptionSystem;
import com.example.startermod.villager.personality.Personality;
import com.example.startermod.villager.psychology.PsychologySystem;
import com.example.startermod.villager.social.Relationship;
import com.example.startermod.villager.social.SocialNetwork;
import com.example.startermod.villager.village.VillageManager;
import java.util.UUID;
import net.minecraft.class_1646;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2323;
import net.minecraft.class_2338;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2902;
import net.minecraft.class_3218;
import net.minecraft.class_3486;

/**
 * The central AI brain for each villager.
 * Orchestrates all subsystems on a tick-based thinking cycle.
 */
public class VillagerBrain {

    private final class_1646 villager;
    private final Personality personality;
    private final EmotionState emotionState;
    private final MemoryBank memoryBank;
    private final SocialNetwork socialNetwork;
    private final PerceptionSystem perception;
    private final GoalPlanner goalPlanner;
    private final KnowledgeSystem knowledge;
    private final BuildingSystem buildingSystem;
    private final CombatSystem combatSystem;
    private final GatheringSystem gatheringSystem;
    private final MilitarySystem militarySystem;
    private final PsychologySystem psychologySystem;

    private int tickCounter = 0;
    private Goal currentGoal;
    private String currentState = "idle";

    /** Consecutive ticks without movement. */
    private int stuckTicks;
    private boolean actuallyEngaged;
    /** World time until which the villager stays wary of a disliked player. */
    private long waryUntil = Long.MIN_VALUE;
    /** Ticks spent eating the current meal (pauses reactions to players). */
    private int eatingTicks;

    /**
     * Holds the world time at which each goal type was last abandoned.
     */
    private final java.util.Map<Goal.Type, Long> recentStuckGoals = new java.util.EnumMap<>(Goal.Type.class);

    private UUID followingPlayer = null;

    /** When the villager is stuck in natural growth, break the block enclosing it. */
    private void breakEnclosingFoliage() {
        // Only the first growth block found in candidate order is broken per call.
        if (!SapienceConfig.get().allowTerrainModification) return; // terrain damage disabled in config
        if (!(villager.method_37908() instanceof class_3218 world)) return;
        net.minecraft.class_2338 feet = villager.method_24515();
        // Own cell and the one above, then the four neighbours at feet and head height.
        net.minecraft.class_2338[] candidates = new net.minecraft.class_2338[] {
                feet, feet.method_10084(), feet.method_10095(), feet.method_10072(),
                feet.method_10078(), feet.method_10067(),
                feet.method_10084().method_10095(), feet.method_10084().method_10072(),
                feet.method_10084().method_10078(), feet.method_10084().method_10067()
        };
        for (net.minecraft.class_2338 cell : candidates) {
            net.minecraft.class_2680 state = world.method_8320(cell);
            if (GatheringSystem.isNaturalGrowth(state.method_26204())) {
                world.method_22352(cell, false);
                villager.method_6104(net.minecraft.class_1268.field_5808); // swing the arm
                return;
            }
        }
    }

    /**
     * A stuck villager digs the first block around it that is safe to remove: ahead, above that,
     * above itself, or to either side.
     */
    private void digOutOfStuck() {
        if (!SapienceConfig.get().allowTerrainModification) return; // terrain damage disabled in config
        // Combat blocks digging, so a fight never tears up the ground.
        if (combatSystem.isInCombat()) return; // don't tear the ground apart beside a fight
        if (!(villager.method_37908() instanceof class_3218 world)) return;
        net.minecraft.class_2338 feet = villager.method_24515();
        net.minecraft.class_2350 dir = villager.method_5735();
        net.minecraft.class_2338 front = feet.method_10093(dir);
        // Check the blocker ahead, the one above it, head space, and sideways alternatives — first safe hit wins.
        net.minecraft.class_2338[] candidates = new net.minecraft.class_2338[] {
                front, front.method_10084(), feet.method_10084(),
                feet.method_10093(dir.method_10170()), feet.method_10093(dir.method_10160())
        };
        for (net.minecraft.class_2338 cell : candidates) {
            // The candidate order sets the priority: the block ahead, then the one above it, then
            // head space, then the two sides.
            if (gatheringSystem.isDigOutSafe(world, cell)) {
                world.method_22352(cell, false);
                villager.method_6104(net.minecraft.class_1268.field_5808);
                psychologySystem.addStress(0.01f);
                return;
            }
        }
    }

    /**
     * Climb out of a pit by carving a step in the facing direction.
     *
     * Decision order:
     * <ol>
     *   <li>Skip when terrain modification is disabled or the villager is in combat.</li>
     *   <li>The villager is in a pit when its feet are more than one block below the highest
     *       surface around its cell, but no more than 24 blocks below it.</li>
     *   <li>With solid ground ahead, clear the two cells above it one per tick, giving up on
     *       any block that isn't safe to dig.</li>
     *   <li>Once the step is clear, walk onto it and jump.</li>
     * </ol>
     *
     * @return true if the villager dug or climbed this tick
     */
    private boolean climbOutOfPit() {
        if (!SapienceConfig.get().allowTerrainModification) return false;
        if (combatSystem.isInCombat()) return false;
        if (!(villager.method_37908() instanceof class_3218 world)) return false;

        net.minecraft.class_2338 feet = villager.method_24515();
        // Highest surface among the four neighbouring columns.
        int ringY = Integer.MIN_VALUE;
        for (net.minecraft.class_2350 d : new net.minecraft.class_2350[]{
                net.minecraft.class_2350.field_11043, net.minecraft.class_2350.field_11034,
                net.minecraft.class_2350.field_11035, net.minecraft.class_2350.field_11039}) {
            net.minecraft.class_2338 probe = feet.method_10093(d);
            ringY = Math.max(ringY, world.method_8624(
                    net.minecraft.class_2902.class_2903.field_13203, probe.method_10263(), probe.method_10260()));
        }
        // Example: ring surface 70. Feet at 69 or higher is not a pit. Feet at 68 down to 46 is a
        // pit. Feet at 45 is too deep to climb. ringY is always set by the four probes, so the
        // subtraction cannot wrap from Integer.MIN_VALUE.
        if (feet.method_10264() >= ringY - 1) return false;  // less than 2 blocks below the ring
        if (feet.method_10264() < ringY - 24) return false;  // beyond reasonable climb
        net.minecraft.class_2350 dir = villager.method_5735();
        net.minecraft.class_2338 frontFloor = feet.method_10093(dir);
        net.minecraft.class_2338 frontMid = frontFloor.method_10084();
        net.minecraft.class_2338 frontHigh = frontFloor.method_10086(2);
        // Nothing solid to step onto ahead — give up.
        net.minecraft.class_2680 frontSolid = world.method_8320(frontFloor);
        if (!frontSolid.method_26212(world, frontFloor)) return false;
        // Clear the two cells above the step so it can be climbed.
        for (net.minecraft.class_2338 cell : new net.minecraft.class_2338[]{ frontMid, frontHigh }) {
            net.minecraft.class_2680 here = world.method_8320(cell);
            if (here.method_26215()) continue;
            if (!gatheringSystem.isDigOutSafe(world, cell)) return false;
            // The villager turns to face the block before it breaks it.
            villager.method_5988().method_6230(cell.method_10263() + 0.5, cell.method_10264() + 0.5, cell.method_10260() + 0.5, 10.0f, 20.0f);
            world.method_22352(cell, false);
            villager.method_6104(net.minecraft.class_1268.field_5808);
            psychologySystem.addStress(0.01f);
            return true;
        }
        // No more blocks to dig — the step is clear. Walk onto it.
        villager.method_5942().method_6337(frontFloor.method_10263() + 0.5, frontFloor.method_10264() + 1, frontFloor.method_10260() + 0.5, 0.6);
        villager.method_5993().method_6233(); // jump up onto the step
        return true;
    }

    /** True when an obstacle in front of the villager is a step-up (not something to dig). */
    private boolean hasStepUpAhead() {
        if (!(villager.method_37908() instanceof class_3218 world)) return false;
        net.minecraft.class_2350 dir = villager.method_5735();
        net.minecraft.class_2338 front = villager.method_24515().method_10093(dir);
        boolean frontSolid = world.method_8320(front).method_26212(world, front);     // something to step on
        boolean aboveFree = !world.method_8320(front.method_10084()).method_26212(world, front.method_10084());
        boolean twoAboveFree = !world.method_8320(front.method_10086(2)).method_26212(world, front.method_10086(2));
        // A step-up: solid 1 block ahead, free space above it.
        return frontSolid && aboveFree && twoAboveFree;
    }

    private class_2338 lastWaterExit;

    /** Give up on the current activity: abandon its goal, cancel the plan and release every lock. */
    private void abandonStuckGoal() {
        stuckTicks = 0;
        if (currentGoal != null) {
            // Forget a learned food source that proved unreachable.
            switch (currentGoal.getType()) {
                case EAT, FIND_FOOD -> memoryBank.forgetLocation("food_source");
                default -> {}
            }
            // Record the regret, report the failure and remember the goal as recently stuck.
            registerRegret(currentGoal.getType());
            goalPlanner.onGoalFailed(currentGoal);
            // This stores the world time of the failure, keyed by goal type. A later failure of
            // the same type overwrites it.
            recentStuckGoals.put(currentGoal.getType(), villager.method_37908().method_8510());
        }
        gatheringSystem.stopTask();
        buildingSystem.cancelBuilding();
        // Every claim held under this villager's UUID is dropped, not only the claim for the
        // current goal.
        TaskClaimRegistry.get().releaseAll(villager.method_5667());
        villager.method_5942().method_6340();
        currentGoal = null;
        currentState = "idle";
        actuallyEngaged = false;
        // Getting unstuck by force is itself mildly stressful.
        psychologySystem.addStress(0.01f);
    }

    /** Consecutive ticks spent in water. */
    private int waterTicks;
    /**
     * Countdown in ticks after leaving a long swim. Re-entering the water while it is positive
     * counts toward a loop.
     */
    private int waterEscapeGrace;
    /**
     * Returns to the same water within the grace window.
     */
    private int waterLoopCount;
    private net.minecraft.class_2338 waterProgressMark;
    private int waterStuckTicks; // ticks in water without getting away from the last spot — signals a trap

    private int fireTicks; // consecutive ticks in fire or lava

    private class_2338 openedDoor; // most recent door this villager swung open

    /** Keep the villager afloat and steer it ashore. A villager that keeps landing back in the
     *  same water drops its goal; one that is wedged or has been swimming too long is moved out. */
    private void avoidDrowning() {
        if (!villager.method_5799()) {
            // Just climbed out after a long swim: open a grace window and remember where.
            if (waterTicks >= 40) {
                waterEscapeGrace = 60;
                lastWaterExit = villager.method_24515();
            }
            waterTicks = 0;
            waterStuckTicks = 0;
            waterProgressMark = null;
            // The loop count survives while the 60-tick grace runs down on land, and is cleared
            // only once it has expired.
            if (waterEscapeGrace > 0) {
                waterEscapeGrace--;
            } else {
                waterLoopCount = 0;
            }
            return;
        }
        // Back in the water right where they left it — the second time means the goal keeps leading here.
        boolean samePlace = lastWaterExit != null && villager.method_24515().method_19771(lastWaterExit, 3.0);
        // The loop counter only advances on the first wet tick after a long swim, while the grace
        // window is open and within 3 blocks of the last exit point, because && skips the
        // increment otherwise. The second such return drops the goal that keeps leading back into
        // the water.
        if (waterTicks == 0 && waterEscapeGrace > 0 && samePlace && ++waterLoopCount >= 2) {
            abandonStuckGoal();
            waterLoopCount = 0;
            waterEscapeGrace = 0;
        }
        waterTicks++;
        if (villager.method_5869()) {
            // Submerged: keep drifting upward.
            class_243 vel = villager.method_18798();
            // Vertical speed is raised to at least 0.09 each submerged tick, so a submerged
            // villager never sinks, whatever the current goal does.
            villager.method_18800(vel.field_1352, Math.max(vel.field_1351, 0.09), vel.field_1350);
        }
        // Wading at the surface is left alone for 120 ticks. Once submerged, the shore-seeking
        // below always runs.
        if (!villager.method_5869() && waterTicks <= 120) return; // a short wade is fine
        if (combatSystem.isInCombat()) combatSystem.breakOffForWater();

        class_2338 here = villager.method_24515();
        // A mark is only replaced once the villager moves more than 1.5 blocks from it. Staying
        // inside that radius for more than 40 ticks counts as wedged.
        if (waterProgressMark != null && here.method_19771(waterProgressMark, 1.5)) {
            waterStuckTicks++;
        } else {
            waterProgressMark = here;
            waterStuckTicks = 0;
        }
        boolean wedged = waterStuckTicks > 40;
        class_2338 land = nearestDryLand(16);
        if (land != null && !wedged) {
            villager.method_5942().method_6337(land.method_10263() + 0.5, land.method_10264(), land.method_10260() + 0.5, 1.0);
            // Push toward the shore and face it.
            class_243 toShore = new class_243(land.method_10263() + 0.5 - villager.method_23317(), 0.0,
                    land.method_10260() + 0.5 - villager.method_23321());
            if (toShore.method_37268() > 0.001) {
                toShore = toShore.method_1029();
                class_243 vel = villager.method_18798();
                villager.method_18800(vel.field_1352 + toShore.field_1352 * 0.045, Math.max(vel.field_1351, 0.06),
                        vel.field_1350 + toShore.field_1350 * 0.045);
                // The atan2 angle is measured from the X axis, and 90 degrees is subtracted to
                // turn it into the entity's yaw facing the target.
                villager.method_36456((float) Math.toDegrees(Math.atan2(toShore.field_1350, toShore.field_1352)) - 90.0f);
            }
            if (waterTicks % 6 == 0) villager.method_5993().method_6233(); // hop toward the bank
        } else if (wedged || waterTicks > 200) {
            escapeWaterTrap();
        }
        // Stress is added only while the shore-seeking part runs, about once per second.
        if (waterTicks % 20 == 0) psychologySystem.addStress(0.01f);
    }

    /** Last resort for a villager trapped in water: move it to dry land, the dry surface above
     *  it, home or the village centre, and drop the goal that led it there. */
    private void escapeWaterTrap() {
        class_2338 dest = nearestDryLand(28);
        if (dest == null && villager.method_37908() instanceof class_3218 world) {
            int x = villager.method_31477();
            int z = villager.method_31479();
            class_2338 top = new class_2338(x, world.method_8624(class_2902.class_2903.field_13203, x, z), z);
            class_2338 below = top.method_10074();
            class_2680 ground = world.method_8320(below);
            // The highest surface counts only if the block under it is solid and free of fluid,
            // and the cell itself is air.
            if (ground.method_26212(world, below) && ground.method_26227().method_15769()
                    && world.method_8320(top).method_26215()) {
                dest = top;
            }
        }
        if (dest == null) {
            dest = memoryBank.recallLocation("home");
            if (dest == null) dest = VillageManager.getInstance().getVillageCenter(villager.method_5667());
            // Remembered home and village-centre spots are raised by one block so the villager is
            // placed above the stored position.
            if (dest != null) dest = dest.method_10084();
        }
        if (dest == null) return;
        villager.method_5942().method_6340();
        // Navigation and velocity are cleared before the teleport, so no path or momentum carries
        // the villager straight back into the water.
        villager.method_18799(class_243.field_1353);
        villager.method_5859(dest.method_10263() + 0.5, dest.method_10264(), dest.method_10260() + 0.5);
        // abandonStuckGoal leaves the water counters untouched, so they are reset here. Otherwise
        // the next tick could trigger another escape straight away.
        abandonStuckGoal();
        waterTicks = 0;
        waterStuckTicks = 0;
        waterProgressMark = null;
        psychologySystem.addStress(0.05f);
    }

    /** Burning or standing in a fire or lava hazard — break off any fight and run for dry land. */
    private void avoidFire() {
        if (!(villager.method_37908() instanceof class_3218 world)) return;
        class_2338 pos = villager.method_24515();
        class_2680 here = world.method_8320(pos);
        // Being on fire only counts when the fire flag is set and there are fire ticks left.
        boolean burning = villager.method_5809() && villager.method_20802() > 0;
        boolean inHazard = here.method_27852(class_2246.field_10036) || here.method_27852(class_2246.field_22089)
                || here.method_26227().method_15767(class_3486.field_15518)
                || world.method_8320(pos.method_10074()).method_27852(class_2246.field_10092);
        if (!burning && !inHazard) {
            fireTicks = 0;
            return;
        }
        fireTicks++;
        // Combat is ended outright here, unlike water, where the fight is only broken off.
        if (combatSystem.isInCombat()) combatSystem.exitCombat();
        class_2338 safe = nearestDryLand(16);
        if (safe != null) {
            villager.method_5942().method_6337(safe.method_10263() + 0.5, safe.method_10264(), safe.method_10260() + 0.5, 1.4);
            villager.method_5728(true); // sprint
            // Push toward safety and face it.
            class_243 toSafe = new class_243(safe.method_10263() + 0.5 - villager.method_23317(), 0.0,
                    safe.method_10260() + 0.5 - villager.method_23321());
            if (toSafe.method_37268() > 0.001) {
                toSafe = toSafe.method_1029();
                class_243 vel = villager.method_18798();
                villager.method_18800(vel.field_1352 + toSafe.field_1352 * 0.06, vel.field_1351,
                        vel.field_1350 + toSafe.field_1350 * 0.06);
                villager.method_36456((float) Math.toDegrees(Math.atan2(toSafe.field_1350, toSafe.field_1352)) - 90.0f);
            }
        }
        if (fireTicks % 10 == 0) psychologySystem.addStress(0.02f);
    }

    /** Open a door the villager walks into, and close it again once they've passed. */
    private void handleDoors() {
        if (!(villager.method_37908() instanceof class_3218 world)) return;

        // Close a previously-opened door once far enough away and nobody near is still using it.
        if (openedDoor != null) {
            net.minecraft.class_2680 state = world.method_8320(openedDoor);
            if (state.method_26204() instanceof class_2323 door) {
                // Squared distances: the door stays open until the villager is more than 2.5
                // blocks away. It also stays open while any cached nearby villager is within 2
                // blocks of it.
                if (villager.method_24515().method_10262(openedDoor) > 6.25
                        && state.method_11654(class_2323.field_10945)) { // still open
                    boolean occupied = false;
                    for (class_1646 v : perception.getCachedNearbyVillagers()) {
                        if (v.method_24515().method_10262(openedDoor) < 4.0) { occupied = true; break; }
                    }
                    if (!occupied) {
                        door.method_10033(villager, world, state, openedDoor, false);
                        openedDoor = null;
                    }
                }
            } else {
                openedDoor = null; // not a door anymore (block changed)
            }
        }

        // Open a closed door directly ahead while moving, then remember it for later closing.
        if (villager.method_5942().method_6357()) return; // not moving
        net.minecraft.class_243 v = villager.method_18798();
        // A squared speed of 0.0008 is about 0.028 blocks per tick. Below that the motion is too
        // small to give a usable direction.
        if (v.method_37268() < 0.0008) return; // barely moving
        net.minecraft.class_243 dir = v.method_1029();
        net.minecraft.class_2338 ahead = net.minecraft.class_2338.method_49637(
                villager.method_23317() + dir.field_1352, villager.method_23318(),
                villager.method_23321() + dir.field_1350);
        // The cell one block ahead along the motion is checked at both feet and head height.
        net.minecraft.class_2338[] spots = {ahead, ahead.method_10084()};
        for (net.minecraft.class_2338 pos : spots) {
            net.minecraft.class_2680 state = world.method_8320(pos);
            if (state.method_26204() instanceof class_2323 door) {
                if (state.method_27852(net.minecraft.class_2246.field_9973)) continue; // iron doors obey redstone only
                if (state.method_11654(class_2323.field_10945)) continue; // already open
                door.method_10033(villager, world, state, pos, true);
                // Only one door is remembered. Opening another replaces it, and the earlier door
                // is no longer closed by this villager.
                openedDoor = pos; // close later once they've walked through
                return;
            }
        }
    }

    /** Fallen to the bottom of the world — teleport back home or to the village centre. */
    private void rescueFromVoid() {
        // The rescue triggers within 2 blocks of the world's minimum height. With no home and no
        // village centre known, the villager is left where it is.
        if (villager.method_23318() >= villager.method_37908().method_31607() + 2) return;
        net.minecraft.class_2338 safe = memoryBank.recallLocation("home");
        if (safe == null) safe = VillageManager.getInstance().getVillageCenter(villager.method_5667());
        if (safe == null) return;
        villager.method_5942().method_6340();
        villager.method_18799(net.minecraft.class_243.field_1353);
        // The target is placed one block above the remembered spot so the villager does not land
        // inside it.
        villager.method_5859(safe.method_10263() + 0.5, safe.method_10264() + 1, safe.method_10260() + 0.5);
        psychologySystem.addStress(0.05f);
    }

    /** Shapes behavior toward the nearest player based on their standing: disliked players are
     *  kept at a distance, admired ones followed. Personality decides how wide a berth a
     *  disliked player gets. */
    private void reactToPlayerReputation() {
        if (combatSystem.isInCombat() || eatingTicks > 0 || villager.method_6113()) return;
        if (followingPlayer != null) return; // an invitation outranks awe or fear of the same player
        java.util.List<class_1657> players = perception.getNearbyPlayers(10);
        if (players.isEmpty()) return;
        // The first entry in the list is the only player reacted to.
        class_1657 player = players.get(0);
        double distance = villager.method_5739(player);
        float rep = playerRegard(player);

        // Regard between -0.45 and 0.55 causes no reaction at all.
        if (rep <= -0.45f) {
            villager.method_5988().method_6226(player, 30, 30);
            // Timid villagers hold a wider berth and flee faster.
            boolean avoidant = personality.getBravery() < 0.4f;
            double keepAway = avoidant ? 8.0 : 5.0;
            if (distance < keepAway) {
                if (villager.method_5942().method_6357() || tickCounter % 5 == 0) {
                    net.minecraft.class_243 away = villager.method_19538().method_1020(player.method_19538());
                    // This guard avoids normalising a zero vector when the villager and the player
                    // share a position.
                    if (away.method_1027() > 1e-4) {
                        away = away.method_1029();
                        net.minecraft.class_2338 retreat = villager.method_24515()
                                .method_10069((int) (away.field_1352 * 5), 0, (int) (away.field_1350 * 5));
                        villager.method_5942().method_6337(retreat.method_10263() + 0.5,
                                retreat.method_10264(), retreat.method_10260() + 0.5, avoidant ? 0.9 : 0.6);
                    }
                }
                // Wariness is renewed every tick the player stays too close, and ends 10 ticks
                // after they leave that range.
                waryUntil = villager.method_37908().method_8510() + 10;
                if (tickCounter % 40 == 0) {
                    emotionState.trigger(Emotion.FEAR, 0.05f);
                }
            }
        } else if (rep >= 0.55f) {
            // Admirers follow the player, stopping short of their personal space.
            villager.method_5988().method_6226(player, 30, 30);
            // Following stops inside 3.5 blocks so the villager does not crowd the player.
            if (distance > 3.5 && distance < 10
                    && (villager.method_5942().method_6357() || tickCounter % 5 == 0)) {
                villager.method_5942().method_6335(player, 0.5);
            }
            if (tickCounter % 50 == 0 && villager.method_37908() instanceof class_3218 admirerWorld) {
                admirerWorld.method_65096(class_2398.field_11211, villager.method_23317(),
                        villager.method_23318() + villager.method_17682(), villager.method_23321(),
                        1, 0.3, 0.3, 0.3, 0.0);
            }
        }
    }

    /** How the villager regards a player: relationship disposition, blended with what it knows
     *  about them, lowered when they are its worst grudge; clamped to [-1.5, 1.5]. */
    private float playerRegard(class_1657 player) {
        Relationship rel = socialNetwork.get(player.method_5667());
        float regard = rel != null ? rel.getOverallDisposition() : 0.0f;
        // Example: disposition 0.3 and sentiment -0.5 give 0.3 - 0.3 = 0.0. If this player is also
        // the worst grudge, the result is -0.4.
        regard += knowledge.sentimentToward(player.method_5667()) * 0.6f;
        java.util.UUID worst = psychologySystem.getWorstGrudge();
        if (worst != null && worst.equals(player.method_5667())) regard -= 0.4f;
        return Math.max(-1.5f, Math.min(1.5f, regard));
    }

    /** Nearest spot above a solid, dry block with dry air above it within radius — a clean place
     *  to climb ashore. */
    private class_2338 nearestDryLand(int radius) {
        class_2338 origin = villager.method_24515();
        class_1937 world = villager.method_37908();
        // Expanding ring scan: the nearest shore wins.
        for (int r = 1; r <= radius; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // Only the outer ring at Chebyshev distance r is scanned, because the inner
                    // rings were already checked. The villager's own column is never a candidate.
                    // At radius 16 this is up to 1088 columns of six heights each.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    // Higher ledges are tried first, from 2 above down to 3 below. The result is
                    // the air cell above the solid block.
                    for (int dy = 2; dy >= -3; dy--) {
                        class_2338 feet = origin.method_10069(dx, dy, dz);
                        net.minecraft.class_2680 below = world.method_8320(feet);
                        if (!below.method_26212(world, feet)) continue;
                        if (!below.method_26227().method_15769()) continue;
                        if (!world.method_8320(feet.method_10084()).method_26215()) continue;
                        if (!world.method_8320(feet.method_10084()).method_26227().method_15769()) continue;
                        if (!world.method_8320(feet.method_10086(2)).method_26227().method_15769()) continue;
                        return feet.method_10084();
                    }
                }
            }
        }
        return null;
    }

    /** A player-readable line describing what the villager is doing, chosen by the goal type. */
    private String intentLabel(Goal.Type type) {
        return switch (type) {
            case EAT, FIND_FOOD      -> "looking for food";
            case DEFEND_VILLAGE, FIGHT -> "on alert";
            case CONSOLE             -> "comforting a friend";
            case SEEK_HELP           -> "asking for help";
            case AVOID_ENEMY         -> "keeping their distance";
            case CONFRONT            -> "confronting someone";
            case SEEK_REVENGE        -> "out for revenge";
            case MOURN               -> "mourning";
            case CHOP_WOOD           -> "searching for timber";
            case MINE                -> "searching for ore";
            case FARM                -> "looking for crops";
            case BUILD, GATHER_RESOURCES, WORK                  -> "looking for work";
            case STORE_ITEMS, SEEK_SHELTER, GO_HOME             -> "heading home";
            case SLEEP               -> "settling down to sleep";
            case RELAX               -> "resting";
            case SOCIALIZE, TRADE    -> "looking for company";
            case COURT, MARRY        -> "courting";
            case HELP_FRIEND, CARE_FOR_CHILD -> "tending to family";
            case PATROL              -> "patrolling";
            case EXPLORE, INVESTIGATE -> "exploring";
            case WANDER              -> "wandering";
            case LEARN_SKILL         -> "training";
            case CELEBRATE           -> "celebrating";
            // Goal types not listed here show "thinking", so a new type needs its own case to get
            // a specific label.
            default                  -> "thinking";
        };
    }

    /** Keeps military duty in line with the village role: off-duty warriors get a patrol route
     *  and equipment, other roles on patrol, guard or training duty go off duty. */
    private void syncMilitaryToRole() {
        if (!SapienceConfig.get().enableMilitary || combatSystem.isInCombat()) return;
        VillageManager.VillageRole role = VillageManager.getInstance().getRole(villager.method_5667());
        MilitarySystem.Assignment current = militarySystem.getAssignment();
        if (role == VillageManager.VillageRole.WARRIOR) {
            // Only an off-duty warrior is set up. An existing route or assignment is not
            // regenerated on every call.
            if (current == MilitarySystem.Assignment.OFF_DUTY) {
                // Patrol around the village hub.
                militarySystem.generatePatrolRoute(patrolHub(), 12, 6);
                militarySystem.equipForDuty();
            }
        } else if (current == MilitarySystem.Assignment.PATROL
                || current == MilitarySystem.Assignment.GUARD_POST
                || current == MilitarySystem.Assignment.TRAINING) {
            militarySystem.setAssignment(MilitarySystem.Assignment.OFF_DUTY);
        }
    }

}
