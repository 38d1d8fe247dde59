package com.example.startermod.villager.brain;
import com.example.startermod.config.SapienceConfig;
import com.example.startermod.villager.building.BuildingSystem;
import com.example.startermod.villager.combat.CombatSystem;
import com.example.startermod.villager.communication.VillagerSpeech;
import com.example.startermod.villager.economy.EconomySystem;
import com.example.startermod.villager.emotion.Emotion;
import com.example.startermod.villager.emotion.EmotionState;
import com.example.startermod.villager.gathering.GatheringSystem;
import com.example.startermod.villager.goals.Goal;
import com.example.startermod.villager.goals.GoalPlanner;
import com.example.startermod.villager.goals.HabitTracker;
import com.example.startermod.villager.inventory.VillagerInventory;
import com.example.startermod.villager.memory.MemoryBank;
import com.example.startermod.villager.military.MilitarySystem;
import com.example.startermod.villager.needs.NeedSystem;
import com.example.startermod.villager.needs.NeedType;
import com.example.startermod.villager.perception.PerceptionSystem;
import com.example.startermod.villager.perception.Stimulus;
import com.example.startermod.villager.personality.Personality;
import com.example.startermod.villager.psychology.PsychologySystem;
import com.example.startermod.villager.religion.ReligionSystem;
import com.example.startermod.villager.schedule.DailySchedule;
import com.example.startermod.villager.social.SocialNetwork;
import com.example.startermod.villager.village.VillageManager;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.class_1646;
import net.minecraft.class_2338;
import net.minecraft.class_243;

public class VillagerBrain {

    private final class_1646 villager;
    private final Personality personality;
    private final EmotionState emotionState;
    private final MemoryBank memoryBank;
    private final NeedSystem needSystem;
    private final SocialNetwork socialNetwork;
    private final PerceptionSystem perception;
    private final GoalPlanner goalPlanner;
    private final VillagerInventory inventory;
    private final BuildingSystem buildingSystem;
    private final CombatSystem combatSystem;
    private final GatheringSystem gatheringSystem;
    private final MilitarySystem militarySystem;
    private final EconomySystem economySystem;
    private final PsychologySystem psychologySystem;
    private final VillagerSpeech speech;
    private final DailySchedule schedule;

    private Goal currentGoal;
    private String currentState = "idle";
    private List<Stimulus> lastStimuli = Collections.emptyList();

    private final HabitTracker habits = new HabitTracker();
    // Grounding: the body must visibly match the stated intent. Stuck watchdog:
    // a goal that wants movement but produces no displacement counts up stuckTicks.
    private class_243 lastBodyPos;
    private int stuckTicks;
    private boolean actuallyEngaged;

    private long panicUntil = Long.MIN_VALUE;
    private long threatenedUntil = Long.MIN_VALUE;

    // Weighing: when a re-plan switches between two close, narratable goals the
    // villager pauses and looks toward each option before settling.
    private boolean intentionalStillness;
    private long weighingUntil = Long.MIN_VALUE;
    private long weighingHalf = Long.MIN_VALUE;
    private long weighingThrottleUntil = Long.MIN_VALUE;
    // The goal pair being weighed.
    private Goal.Type weighingChosen = null;
    private Goal.Type weighingOther = null;
    // Look points for the first and second half of the weighing.
    private class_243 weighRefA = null;
    private class_243 weighRefB = null;
    // Intent narration deferred until the weighing settles.
    private boolean weighNarratePending = false;
    private UUID consoleTarget = null;

    // Remaining ticks of an eating action in progress; 0 = none.
    private int eatingTicks;
    private int regretCooldown;
    private class_243 transientGazePoint;
    private int transientGazeTicks;

    private long forcedMineUntil = Long.MIN_VALUE;
    private long forcedBuildUntil = Long.MIN_VALUE;
    private UUID followingPlayer = null;

    private void plan() {
        if (combatSystem.isInCombat()) {
            if (SapienceConfig.get().enableCombat) {
                setGoal(Goal.Type.FIGHT, 1.5F);
                return;
            }
            combatSystem.exitCombat();
        }
        // threatenedUntil starts at Long.MIN_VALUE, so this branch stays off until a threat window
        // is set.
        if (threatenedUntil > villager.method_37908().method_8510()) {
            setGoal(Goal.Type.FLEE_DANGER, 1.4F);
            return;
        }
        // Runs on every plan, so the forced-dig flag clears once the forced-mine window runs out.
        gatheringSystem.setForcedDig(forcedMineUntil > villager.method_37908().method_8510());
        if (forcedMineUntil > villager.method_37908().method_8510()) {
            if (!gatheringSystem.isWorking()) gatheringSystem.startMining();
            setGoal(Goal.Type.MINE, 1.2F);
            return;
        }
        if (forcedBuildUntil > villager.method_37908().method_8510()) {
            setGoal(Goal.Type.BUILD, 1.2F);
            return;
        }
        if (eatingTicks > 0) {
            setGoal(Goal.Type.EAT, 0.9F);
            return;
        }
        // Eats only with food on hand and hunger satisfaction below half. Without food the
        // villager falls through to other goals, such as picking up dropped items.
        if (inventory.hasAnyFood() && needSystem.getSatisfaction(NeedType.HUNGER) < 0.5F) {
            setGoal(Goal.Type.EAT, 0.9F);
            return;
        }
        // Rest below 0.12 forces sleep at any time. The branch below uses a looser 0.35 threshold,
        // gated by the world check on the level.
        if (needSystem.getSatisfaction(NeedType.REST) < 0.12F && !combatSystem.isInCombat()
                && combatSystem.detectThreats().isEmpty()) {
            setGoal(Goal.Type.SLEEP, 0.85F);
            return;
        }
        if (villager.method_37908() != null && !villager.method_37908().method_8530()
                && needSystem.getSatisfaction(NeedType.REST) < 0.35F && !combatSystem.isInCombat()
                && combatSystem.detectThreats().isEmpty()) {
            setGoal(Goal.Type.SLEEP, 0.8F);
            return;
        }
        // Everything above pre-empts weighing, the commit margin and stuck suppression, because
        // each of those branches returns before reaching them.
        if (shouldSeekHelp()) {
            setGoal(Goal.Type.SEEK_HELP, 0.85F);
            return;
        }
        if (!inventory.isFull() && needSystem.getUrgency(NeedType.HUNGER) > 0.3F
                && nearestDroppedItem(10.0, true) != null) {
            setGoal(Goal.Type.PICK_UP_ITEMS, 0.95F);
            return;
        }
        if (followingPlayer != null && SapienceConfig.get().enableFollowing
                && emotionState.getIntensity(Emotion.FEAR) <= 0.7F) {
            setGoal(Goal.Type.FOLLOW_PLAYER, 0.85F);
            return;
        }
        if (shouldConsole()) {
            setGoal(Goal.Type.CONSOLE, 0.66F);
            // setGoal has just replaced currentGoal, so the context must be attached afterwards.
            currentGoal.withContext("target", consoleTarget);
            return;
        }
        Goal revenge = grudgeGoal();
        if (revenge != null) {
            // The revenge goal keeps the priority grudgeGoal gave it instead of going through
            // setGoal.
            currentGoal = revenge;
            currentGoal.activate();
            currentState = revenge.getType().name().toLowerCase();
            return;
        }
        if (buildingSystem.isBuilding()) {
            setGoal(Goal.Type.BUILD, 0.8F);
            return;
        }
        if (gatheringSystem.isWorking()) {
            Goal.Type t = switch (gatheringSystem.getCurrentTask()) {
                case MINING -> Goal.Type.MINE;
                case WOODCUTTING -> Goal.Type.CHOP_WOOD;
                case FARMING -> Goal.Type.FARM;
                case PICKING_UP_ITEMS -> Goal.Type.PICK_UP_ITEMS;
                default -> Goal.Type.WORK;
            };
            setGoal(t, 0.7F);
            return;
        }
        if (economySystem.isCrafting()) {
            setGoal(Goal.Type.CRAFT, 0.7F);
            return;
        }
        // Re-syncs the military assignment before it is read, so a role change takes effect on
        // this plan.
        syncMilitaryToRole();
        MilitarySystem.Assignment mAssign = militarySystem.getAssignment();
        if (mAssign == MilitarySystem.Assignment.PATROL) {
            setGoal(Goal.Type.PATROL, 0.6F);
            return;
        }
        if (mAssign == MilitarySystem.Assignment.GUARD_POST) {
            setGoal(Goal.Type.PATROL, 0.6F);
            return;
        }
        if (mAssign == MilitarySystem.Assignment.TRAINING) {
            setGoal(Goal.Type.LEARN_SKILL, 0.6F);
            return;
        }
        if (ReligionSystem.getInstance().isRitualActive()) {
            class_2338 temple = ReligionSystem.getInstance().getTempleLocation();
            if (temple != null && ReligionSystem.getInstance().getDevotion(villager.method_5667()) > 0.2F) {
                setGoal(Goal.Type.SOCIALIZE, 0.65F);
                return;
            }
        }
        if (psychologySystem.isBurnedOut()) {
            setGoal(Goal.Type.RELAX, 0.7F);
            return;
        }
        // Action selection is frozen while weighing.
        if (isWeighing()) return;

        // Danger remembered within 16 blocks over the last 168000 ticks.
        float areaDanger = memoryBank.getAreaDanger(villager.method_24515(), 16.0,
                villager.method_37908().method_8510(), 168000L);
        goalPlanner.setPlanningContext(schedule, habits, villager.method_37908().method_8532(), areaDanger,
                VillageManager.getInstance().isUnderAttack(villager.method_5667()));
        // With gene colours disabled, neutral values are used: 0.5 warmth and a decay factor of
        // 1.0.
        goalPlanner.setGeneWarmth(SapienceConfig.get().enableGeneColors ? this.getGenome().warmth() : 0.5F);
        needSystem.setVigorDecayFactor(SapienceConfig.get().enableGeneColors ? this.getGenome().vigorDecayFactor() : 1.0F);
        goalPlanner.setWorkFeasibility(gatheringSystem.hasFarmWork(), gatheringSystem.hasMineableNearby(), gatheringSystem.hasTreeNearby());
        boolean isNight = schedule.shouldSleep();
        // Captured before the planner overwrites currentGoal, so the commit check below can
        // restore it.
        Goal committed = currentGoal;
        currentGoal = goalPlanner.planNextGoal(needSystem, emotionState, lastStimuli, memoryBank, socialNetwork, isNight);
        VillageManager.VillageRole role = VillageManager.getInstance().getRole(villager.method_5667());
        currentGoal = adjustForRole(currentGoal, role);
        currentGoal = adjustForMeals(currentGoal);
        currentGoal = adjustForEvening(currentGoal);
        currentGoal = adjustForCrafting(currentGoal);
        currentGoal = adjustForFamily(currentGoal);
        currentGoal = adjustForPsychology(currentGoal);
        currentGoal = adjustForWeather(currentGoal);
        currentGoal = adjustForFestival(currentGoal);
        currentGoal = adjustForChild(currentGoal);
        currentGoal = applyPrerequisites(currentGoal);
        // Keep the committed goal unless the new one beats it by COMMIT_MARGIN.
        if (committed != null && currentGoal != null
                && committed.getType() != currentGoal.getType()
                && committedGoalViable(committed)
                && currentGoal.getPriority() < committed.getPriority() + COMMIT_MARGIN) {
            currentGoal = committed;
        }

        // Placed after the commit check, so a committed non-sleep goal cannot hold this SLEEP
        // override off.
        if (villager.method_6113() && villager.method_37908() != null && !villager.method_37908().method_8530()
                && (currentGoal == null || currentGoal.getType() != Goal.Type.SLEEP)) {
            currentGoal = new Goal(Goal.Type.SLEEP).withPriority(0.85F);
        }

        boolean notOnUrgentBusiness = currentGoal == null
                || currentGoal.getType() == Goal.Type.WANDER
                || currentGoal.getType() == Goal.Type.RELAX
                || currentGoal.getType() == Goal.Type.SOCIALIZE;
        // Only low-stakes goals give way to picking up items within 8 blocks, and the replacement
        // runs at a fixed 0.5.
        if (notOnUrgentBusiness && !inventory.isFull() && nearestDroppedItem(8.0, false) != null) {
            currentGoal = new Goal(Goal.Type.PICK_UP_ITEMS).withPriority(0.5F);
        }

        // Runs last, so only suppressible work types are swapped for WANDER. SLEEP and
        // PICK_UP_ITEMS pass through unchanged.
        currentGoal = avoidRecentlyStuck(currentGoal);
        if (currentGoal != null) {
            currentGoal.activate();
            currentState = currentGoal.getType().name().toLowerCase();
            // Either start weighing the new goal, or narrate it straight away.
            if (!maybeArmWeighing()) {
                narrateIntentIfChanged();
            }
        } else {
            currentState = "idle";
        }
    }

    // Goal types recently abandoned as stuck, with the tick they were abandoned.
    private final Map<Goal.Type, Long> recentStuckGoals = new EnumMap<>(Goal.Type.class);
    private static final long STUCK_SUPPRESS_TICKS = 300L;

    private static boolean isStuckSuppressible(Goal.Type t) {
        return switch (t) {
            case FARM, MINE, CHOP_WOOD, BUILD, GATHER_RESOURCES, PATROL, EXPLORE, INVESTIGATE -> true;
            default -> false;
        };
    }

    private Goal avoidRecentlyStuck(Goal goal) {
        if (goal == null || !isStuckSuppressible(goal.getType())) return goal;
        Long when = recentStuckGoals.get(goal.getType());
        if (when == null) return goal;
        // Within 300 ticks of being abandoned, the goal type is replaced by a 0.3 WANDER. After
        // that the entry is dropped, and the next stall records it again.
        if (villager.method_37908().method_8510() - when > STUCK_SUPPRESS_TICKS) {
            recentStuckGoals.remove(goal.getType()); // penalty expires; they'll retry once
            return goal;
        }
        return new Goal(Goal.Type.WANDER).withPriority(0.3F);
    }

    // Last goal type the speech layer narrated.
    private Goal.Type lastNarratedGoalType = null;
    // A freshly chosen goal displaces the committed one only if it beats it by this margin.
    private static final float COMMIT_MARGIN = 0.2F;

    private class_2338 openedDoor;
    private int forageScanCooldown;
    private class_2338 forageTarget;

    // Narrates only real goal-type transitions; the first goal seen is recorded silently.
    private void narrateIntentIfChanged() {
        Goal.Type t = currentGoal.getType();
        if (t == lastNarratedGoalType) return;
        Goal.Type prev = lastNarratedGoalType;
        lastNarratedGoalType = t;
        // The first goal only sets the baseline, so a villager's first plan is never announced.
        if (prev == null) return;
        speech.sayIntent(villager, t, emotionState);
    }

    private boolean isWeighing() {
        return villager.method_37908().method_8510() < weighingUntil;
    }

    // Weigh only on a genuine switch between two narratable goals with a player nearby,
    // when the throttle allows it and the top two goals scored within epsilon.
    public static boolean shouldWeigh(
            float topGap, float epsilon, boolean genuineSwitch, boolean bothNarratable, boolean playerNear, boolean throttleClear) {
        return genuineSwitch && bothNarratable && playerNear && throttleClear && topGap < epsilon;
    }

    // Called right after a re-plan sets currentGoal; returns true if weighing was started.
    private boolean maybeArmWeighing() {
        if (!SapienceConfig.get().enableSpeech) return false;
        long now = villager.method_37908().method_8510();
        if (now < weighingThrottleUntil) return false;
        if (isWeighing()) return false;
        Goal.Type chosen = currentGoal.getType();
        Goal plannerTop = goalPlanner.getCurrentGoal();
        // Only weighs when the planner's own top pick survived every adjust step. A goal injected
        // by an adjuster has no second-best option to compare against.
        if (plannerTop == null || plannerTop.getType() != chosen) return false; // not the planner's own pick
        Goal.Type other = goalPlanner.getLastSecondType();
        // Requires an earlier narrated goal, so the very first plan can never weigh.
        boolean genuineSwitch = lastNarratedGoalType != null && chosen != lastNarratedGoalType && other != null && other != chosen;
        boolean bothNarratable = genuineSwitch && VillagerSpeech.isNarratable(chosen) && VillagerSpeech.isNarratable(other);
        boolean playerNear = !perception.getNearbyPlayers(16.0).isEmpty();
        // The throttle is passed as true because it was already checked above. 0.02 is the largest
        // score gap between the top two goals that still counts as close.
        if (!shouldWeigh(goalPlanner.getLastTopGap(), 0.02f,
                genuineSwitch, bothNarratable, playerNear, true)) return false;
        class_243 refA = weighLookPoint(other);
        class_243 refB = weighLookPoint(chosen);
        if (refA == null || refB == null) return false;
        // Lasts 20 to 27 ticks, fixed per villager by the UUID hash. Example: a duration of 25
        // puts the half at now + 12.
        int dur = 20 + (villager.method_5667().hashCode() & 7);
        weighingChosen = chosen;
        weighingOther = other;
        weighRefA = refA;
        weighRefB = refB;
        weighingUntil = now + dur;
        weighingHalf = now + dur / 2;
        weighNarratePending = true;
        currentState = "weigh:" + weighLabel(other) + " vs " + weighLabel(chosen);
        return true;
    }

    // Holds the villager still while weighing; otherwise ends the weighing.
    private void tickWeighing() {
        long now = villager.method_37908().method_8510();
        if (now >= weighingUntil || currentGoal == null
                || currentGoal.getType() != weighingChosen || isWeighInterrupted()) {
            endWeighing();
            return;
        }
        // Navigation is stopped every tick, and the stillness flag keeps the stuck watchdog from
        // treating the pause as being stuck.
        villager.method_5942().method_6340();
        intentionalStillness = true;
        // First half looks toward the other option, second half toward the chosen one.
        class_243 look = now < weighingHalf ? weighRefA : weighRefB;
        if (look != null) {
            transientGazePoint = look;
            // A two-tick gaze that tickWeighing refreshes each tick, so it lapses shortly after
            // weighing ends.
            transientGazeTicks = 2;
            villager.method_5988().method_6230(look.field_1352, look.field_1351, look.field_1350, 28f, 28f);
        }
    }

    private boolean isWeighInterrupted() {
        if (villager.method_6032() < villager.method_6063() * 0.5f) return true; // below half health
        if (panicUntil > villager.method_37908().method_8510()) return true;     // panicking
        return combatSystem != null && combatSystem.isInCombat();                // engaged in combat
    }

    // Clears the weighing state, sets the re-arm cooldown and narrates the settled goal.
    private void endWeighing() {
        long now = villager.method_37908().method_8510();
        weighingUntil = Long.MIN_VALUE;
        weighingHalf = Long.MIN_VALUE;
        // The 1200-tick cooldown is set on every end, including interruptions and debug ends.
        weighingThrottleUntil = now + 1200L;
        weighRefA = null;
        weighRefB = null;
        // Narrates only if the chosen goal is still current. A goal replaced during weighing is
        // never announced from here.
        if (weighNarratePending && currentGoal != null
                && currentGoal.getType() == weighingChosen) {
            currentState = weighingChosen.name().toLowerCase();
            narrateIntentIfChanged();
        }
        weighNarratePending = false;
        weighingOther = null;
        weighingChosen = null;
        // Never leave a stale "weigh:" label behind.
        if (currentState != null && currentState.startsWith("weigh:")) {
            currentState = currentGoal != null
                    ? currentGoal.getType().name().toLowerCase() : "idle";
        }
    }

    // A point 4 blocks away at eye height, in a direction derived from the goal type.
    private class_243 weighLookPoint(Goal.Type t) {
        // Each goal type maps to its own fixed direction, so the two options are looked at from
        // different bearings 4 blocks away.
        double ang = t.ordinal() * 2.3999631F;
        double r = 4.0;
        return new class_243(
                villager.method_23317() + Math.cos(ang) * r, villager.method_23320(),
                villager.method_23321() + Math.sin(ang) * r);
    }

    private static String weighLabel(Goal.Type t) {
        return t.name().toLowerCase();
    }

    /** Starts a weighing between the two given goals immediately and returns the resulting state. */
    public String debugForceWeigh(Goal.Type chosen, Goal.Type other) {
        // Skips the config, throttle, player and score checks that maybeArmWeighing applies.
        currentGoal = new Goal(chosen).withPriority(0.4f);
        currentGoal.activate();
        // Setting this to the other goal makes the chosen goal count as a change, so the settle
        // step narrates it.
        lastNarratedGoalType = other;
        long now = villager.method_37908().method_8510();
        int dur = 20 + (villager.method_5667().hashCode() & 7);
        weighingChosen = chosen;
        weighingOther = other;
        weighRefA = weighLookPoint(other);
        weighRefB = weighLookPoint(chosen);
        weighingUntil = now + dur;
        weighingHalf = now + dur / 2;
        weighNarratePending = true;
        currentState = "weigh:" + weighLabel(other) + " vs " + weighLabel(chosen);
        return currentState;
    }

    /** Ends an active weighing immediately and returns the resulting state. */
    public String debugEndWeigh() {
        // Clearing weighingUntil first makes isWeighing false immediately, even before endWeighing
        // runs.
        weighingUntil = Long.MIN_VALUE;
        endWeighing();
        return currentState;
    }

    public boolean debugIsWeighing() {
        return isWeighing();
    }

    // In rain under open sky, anxious villagers trade outdoor goals for shelter.
    private Goal adjustForWeather(Goal goal) {
        if (goal == null) return null;
        boolean exposedRain = villager.method_37908().method_8419()
                && villager.method_37908().method_8311(villager.method_24515());
        // Weather is ignored during sleep hours, so it does not override sleep-time goals.
        if (!exposedRain || schedule.shouldSleep()) return goal;
        boolean outdoorWork = switch (goal.getType()) {
            case FARM, MINE, CHOP_WOOD, GATHER_RESOURCES, PATROL, EXPLORE, WANDER -> true;
            default -> false;
        };
        // Work needs anxiety above 0.45 to give way to shelter, while leisure gives way from 0.25.
        // The work replacement also outranks the leisure one, 0.6 against 0.55.
        if (outdoorWork && personality.getAnxietyProneness() > 0.45F) {
            return new Goal(Goal.Type.SEEK_SHELTER).withPriority(0.6F);
        }
        boolean outdoorLeisure = goal.getType() == Goal.Type.SOCIALIZE || goal.getType() == Goal.Type.RELAX;
        if (outdoorLeisure && personality.getAnxietyProneness() > 0.25F) {
            return new Goal(Goal.Type.SEEK_SHELTER).withPriority(0.55F);
        }
        return goal;
    }

    private void setGoal(Goal.Type type, float priority) {
        currentGoal = new Goal(type).withPriority(priority);
        currentGoal.activate();
        currentState = type.name().toLowerCase();
    }

    // Long-running goals worth keeping over a marginally better pick, unless stuck.
    private boolean committedGoalViable(Goal g) {
        if (g == null) return false;
        // A goal that has stalled for more than 20 ticks loses its commitment, so a better pick
        // can replace it before the watchdog abandons it.
        if (stuckTicks > 20) return false;
        return switch (g.getType()) {
            case FARM, MINE, CHOP_WOOD, BUILD, GATHER_RESOURCES, PATROL, EXPLORE, CRAFT, WORK, TRADE,
                    SLEEP, SOCIALIZE, COURT, MARRY, GO_HOME, LEARN_SKILL, CELEBRATE, HELP_FRIEND,
                    CARE_FOR_CHILD, PICK_UP_ITEMS -> true;
            default -> false;
        };
    }

    private void updateGrounding() {
        if (regretCooldown > 0) regretCooldown--;
        // Grounding priority: eating > combat > building > crafting > gathering > training,
        // each derived from the real system state rather than the goal label.
        if (eatingTicks > 0) {
            currentState = "eating"; actuallyEngaged = true;
        } else if (combatSystem.isInCombat()) {
            currentState = "fighting"; actuallyEngaged = true;
        } else if (buildingSystem.isBuilding()) {
            currentState = "building"; actuallyEngaged = true;
        } else if (economySystem.isCrafting()) {
            currentState = "crafting"; actuallyEngaged = true;
        } else if (gatheringSystem.isWorking()) {
            currentState = switch (gatheringSystem.getCurrentTask()) {
                case MINING -> gatheringSystem.isDiggingDown() ? "digging down to the stone" : "mining";
                case WOODCUTTING -> "chopping wood";
                case FARMING -> "farming";
                case PICKING_UP_ITEMS -> "collecting items";
                default -> "working";
            }; actuallyEngaged = true;
        } else if (militarySystem.getAssignment() == MilitarySystem.Assignment.TRAINING) {
            currentState = "sparring"; actuallyEngaged = true;
        } else {
            currentState = currentGoal != null ? intentLabel(currentGoal.getType()) : "idle";
            actuallyEngaged = false;
        }
        // Stuck detection: movement wanted but squared displacement below 0.0016 per tick.
        boolean wantsToMove = !villager.method_5942().method_6357()
                || (currentGoal != null && !actuallyEngaged && eatingTicks == 0
                        && !villager.method_6113() && !intentionalStillness);
        class_243 pos = villager.method_19538();
        // 0.0016 is 0.04 blocks squared, so drifting less than 0.04 blocks per tick counts as not
        // moving.
        if (wantsToMove && lastBodyPos != null && pos.method_1025(lastBodyPos) < 0.0016) {
            stuckTicks++;
            // Escalation while stuck: foliage breaking at 10, 20, 30 and so on; a jump at 15 and
            // 35 if there is a step ahead; a climb or dig at 48 and 60; then abandonment from 61.
            if (stuckTicks >= 8 && stuckTicks % 10 == 0) {
                breakEnclosingFoliage();
            }
            if ((stuckTicks == 15 || stuckTicks == 35) && hasStepUpAhead()) {
                villager.method_5993().method_6233();
            }
            if (stuckTicks >= 40 && stuckTicks % 12 == 0 && !climbOutOfPit()) {
                digOutOfStuck();
            }
            if (stuckTicks > 60) {
                abandonStuckGoal();
            }
        } else {
            // Any real movement, or not wanting to move, fully resets the counter.
            stuckTicks = 0;
        }
        lastBodyPos = pos;
    }
}
