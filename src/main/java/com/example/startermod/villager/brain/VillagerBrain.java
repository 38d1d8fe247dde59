package com.example.startermod.villager.brain;

import com.example.startermod.StarterMod;
import com.example.startermod.config.SapienceConfig;
import com.example.startermod.villager.VillagerNames;
import com.example.startermod.villager.awareness.AwarenessSystem;
import com.example.startermod.villager.building.Blueprint;
import com.example.startermod.villager.building.BuildingSystem;
import com.example.startermod.villager.combat.CombatSystem;
import com.example.startermod.villager.communication.DramaDirector;
import com.example.startermod.villager.communication.SpeechBubbles;
import com.example.startermod.villager.communication.VillagerSpeech;
import com.example.startermod.villager.coordination.TaskClaimRegistry;
import com.example.startermod.villager.diagnostics.Diagnostics;
import com.example.startermod.villager.economy.EconomySystem;
import com.example.startermod.villager.emotion.Emotion;
import com.example.startermod.villager.emotion.EmotionEngine;
import com.example.startermod.villager.emotion.EmotionState;
import com.example.startermod.villager.family.FamilySystem;
import com.example.startermod.villager.gathering.GatheringSystem;
import com.example.startermod.villager.genetics.Genome;
import com.example.startermod.villager.goals.Goal;
import com.example.startermod.villager.goals.GoalPlanner;
import com.example.startermod.villager.goals.HabitTracker;
import com.example.startermod.villager.inventory.VillagerInventory;
import com.example.startermod.villager.knowledge.KnowledgeSystem;
import com.example.startermod.villager.learning.LearningEngine;
import com.example.startermod.villager.memory.Memory;
import com.example.startermod.villager.memory.MemoryBank;
import com.example.startermod.villager.memory.MemoryType;
import com.example.startermod.villager.military.MilitarySystem;
import com.example.startermod.villager.needs.NeedSystem;
import com.example.startermod.villager.needs.NeedType;
import com.example.startermod.villager.perception.PerceptionSystem;
import com.example.startermod.villager.perception.Stimulus;
import com.example.startermod.villager.perception.StimulusType;
import com.example.startermod.villager.personality.Personality;
import com.example.startermod.villager.personality.Trait;
import com.example.startermod.villager.psychology.PsychologySystem;
import com.example.startermod.villager.religion.ReligionSystem;
import com.example.startermod.villager.schedule.DailySchedule;
import com.example.startermod.villager.skills.SkillSystem;
import com.example.startermod.villager.skills.SkillType;
import com.example.startermod.villager.social.ReactionDivergence;
import com.example.startermod.villager.social.Relationship;
import com.example.startermod.villager.social.SocialNetwork;
import com.example.startermod.villager.society.SocietySystem;
import com.example.startermod.villager.village.Chronicle;
import com.example.startermod.villager.village.VillageManager;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1324;
import net.minecraft.class_1542;
import net.minecraft.class_1588;
import net.minecraft.class_1646;
import net.minecraft.class_1657;
import net.minecraft.class_1743;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2244;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2302;
import net.minecraft.class_2323;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_2392;
import net.minecraft.class_2394;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2902;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3486;
import net.minecraft.class_3489;
import net.minecraft.class_3532;
import net.minecraft.class_4050;
import net.minecraft.class_4174;
import net.minecraft.class_5134;
import net.minecraft.class_9334;

/**
 * The central AI brain for each villager.
 * Orchestrates all subsystems on a tick-based thinking cycle.
 */
public class VillagerBrain {

    // player being followed
    private UUID followingPlayer = null;

    // ─── core refs ───────────────────────────────────────────────────
    private final class_1646 villager;
    private final Personality personality;
    private Genome genome;

    // ─── systems ─────────────────────────────────────────────────────
    private final EmotionState emotionState;
    private final EmotionEngine emotionEngine;
    private final MemoryBank memoryBank;
    private final NeedSystem needSystem;
    private final SocialNetwork socialNetwork;
    private final PerceptionSystem perception;
    private final LearningEngine learningEngine;
    private final GoalPlanner goalPlanner;
    private final KnowledgeSystem knowledge;

    private final VillagerInventory inventory;
    private final SkillSystem skillSystem;
    private final BuildingSystem buildingSystem;
    private final CombatSystem combatSystem;
    private final GatheringSystem gatheringSystem;
    private final FamilySystem familySystem;
    private final MilitarySystem militarySystem;
    private final EconomySystem economySystem;
    private final PsychologySystem psychologySystem;
    private final VillagerSpeech speech;
    private final DailySchedule schedule;

    private int tickCounter = 0;
    private boolean initialized = false;
    private Goal currentGoal;
    private String currentState = "idle";
    private List<Stimulus> lastStimuli = Collections.emptyList();
    // Squared distance to the nearest threat on the previous pass, or -1 when there was none.
    private double lastThreatDist = -1;
    private final Random rng;
    private final HabitTracker habits = new HabitTracker();
    /** Tracks whether a player is staring at this villager and when it last had a thought. */
    private final AwarenessSystem awareness = new AwarenessSystem();
    // Closest-player distance, refreshed every 40 ticks (80 in performance mode).
    private int nearestPlayerCheck = 0;
    /**
     * MAX_VALUE stands for no player found.
     */
    private double nearestPlayerDist = Double.MAX_VALUE;

    /** Phases derived from the villager's UUID to stagger expensive bands. */
    private int perceptionPhase = 0;
    private int planPhase = 0;

    // ── The resident's name (may be unset). ──
    private String villagerName = null;

    // Grounding: the body must visibly match the stated intent. Stuck watchdog:
    // a goal that wants movement but produces no displacement counts up stuckTicks.
    private class_243 lastBodyPos;
    /** Consecutive ticks without movement. */
    private int stuckTicks;
    private boolean actuallyEngaged;

    private double baseMoveSpeed = -1;

    private static final double VILLAGER_BASE_SPEED = 0.5;

    private boolean wasInCombat;

    // ── panic ──────────────────────────────────────────────────────────────────
    /** Panic expiry in world time; while active the villager sprints. */
    private long panicUntil = Long.MIN_VALUE;

    /** Until this game time the last known threat position still drives fleeing. */
    private long threatenedUntil = Long.MIN_VALUE;

    // Position of the most recent attacker.
    private class_2338 lastThreatPos;

    // ── failure backoff ────────────────────────────────────────────────────────
    private long brainPausedUntil = Long.MIN_VALUE;
    private int exceptionStreak;
    private long lastExceptionTick = Long.MIN_VALUE;
    private static final long EXCEPTION_BASE_BACKOFF = 20L;
    private static final int EXCEPTION_BACKOFF_STEPS = 6;
    private static final long EXCEPTION_STREAK_RESET = 200L;

    /** Wariness expiry in world time; while active (and not panicking) the villager sneaks. */
    private long waryUntil = Long.MIN_VALUE;
    /**
     * Set by the idle, wander and confront paths when standing still is deliberate rather than a
     * stalled path.
     */
    private boolean intentionalStillness;
    private boolean wasAfraid = false;
    // ── Private leak: held-back feelings surfacing at night, alone at home ──
    /** True when a strong negative feeling has been held back. */
    private boolean leakArmed = false;
    /** At most one leak per sleep phase. */
    private boolean leakedToday = false;

    /** Villager age before which the nameplate colour ignores the composure mask. */
    private int leakHoldUntilAge = Integer.MIN_VALUE;
    private boolean leakDayInit = false;

    private boolean wasAsleepPhase = false;

    // ── emotional display ────────────────────────────────────────────────────
    /**
     * Smoothed {@link #composure()} used for the nameplate colour.
     * Negative means "not yet sampled".
     */
    private float displayMask = -1f;

    // ── weighing a goal change ───────────────────────────────────────────────
    // Weighing: when a re-plan switches between two close, narratable goals the
    // villager pauses and looks toward each option before settling.
    private long weighingUntil   = Long.MIN_VALUE;
    private long weighingHalf    = Long.MIN_VALUE;
    private long weighingThrottleUntil = Long.MIN_VALUE;
    // The goal pair being weighed.
    private Goal.Type weighingChosen = null;
    private Goal.Type weighingOther = null;
    // Look points for the first and second half of the weighing.
    private class_243 weighRefA = null;
    private class_243 weighRefB = null;
    // Intent narration deferred until the weighing settles.
    private boolean weighNarratePending = false;
    private static final float  WEIGH_EPSILON          = 0.02f;
    private static final long   WEIGH_THROTTLE         = 1200L;
    private static final double WEIGH_WATCH_RANGE      = 16.0;

    // Per-player short-window interaction counter for pestering escalation.
    // [0] = window start tick, [1] = count within window.
    private final Map<UUID, long[]> interactWindow = new HashMap<>();

    private static final long   PESTER_WINDOW = 200L;

    // Idle cycle: spend most time standing still, and now and then take a slow
    // stroll to a destination and stop there.
    private int idleCycle;          // completed idle walks
    private int wanderPauseTicks;   // pauses between wander steps

    // ── consoling ────────────────────────────────────────────────────────────
    // Griever console: remembers WHO they're consoling across ticks, and the
    // cooldowns that stop the pair handshaking forever / re-pairing instantly.
    private UUID consoleTarget = null;

    private int consoleEngagedTicks = 0;  // ticks spent beside the griever
    private int consolePursuitTicks = 0;  // total pursuit — the real give-up deadline
    private class_2338 consoleClaimPos = null; // the griever we reserved
    private long consoleRestUntil = Long.MIN_VALUE; // griever: refuse being consoled until

    private final Map<UUID, Long> consoleCooldownUntil = new HashMap<>();

    private static final int    CONSOLE_MIN_DWELL   = 200;
    private static final int    CONSOLE_MAX_ENGAGED = 400;
    private static final int    CONSOLE_MAX_PURSUIT = 600;
    private static final long   CONSOLE_COOLDOWN    = 2400L;
    private static final long   CONSOLE_REST        = 4800L;

    // ────────────────────────────────────────────────────────────────
    // Eating
    // ────────────────────────────────────────────────────────────────
    /** Ticks left while eating; held-item and gaze updates are skipped meanwhile. */
    private int eatingTicks;

    // ── Meal sync: bites and meal starts are offset per villager by a UUID
    // hash so villagers eating together don't act on the same tick.
    private int eatPhase = -1;

    /**
     * -1 means no meal-start delay is pending.
     */
    private int mealStartDelay = -1;

    // ────────────────────────────────────────────────────────────────
    // Goal chaining
    // ────────────────────────────────────────────────────────────────
    private Goal.Type chainGoalType;
    private String chainReason;

    private int regretCooldown;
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
    private class_2338 lastWaterExit;
    private class_2338 waterProgressMark;
    private int waterStuckTicks; // ticks in water without getting away from the last spot — signals a trap

    private int fireTicks; // consecutive ticks in fire or lava

    private int gazeTimer;
    private class_243 gazeTarget;

    // Transient gaze: point to look at and the ticks left to keep looking.
    private class_243 transientGazePoint;
    private int transientGazeTicks;

    private class_1297 socialLookTarget;
    private int socialLookTicks;

    // ── sleep arrangement ──────────────────────────────────────────────────────
    private class_2338 sleepBed;  // may be null
    private int sleepBedCheck;
    private boolean forceGroundSleep;

    // ────────────────────────────────────────────────────────────────
    // Idle-activity cycle
    // ────────────────────────────────────────────────────────────────
    private int idlePhaseTicks;     // counts down to the next phase change
    private boolean idleMoving;     // currently on a leisurely walk
    private class_243 idleAnchor;   // destination of the current idle walk
    private double idleStrollAngle; // heading for the drift anchor

    // ────────────────────────────────────────────────────────────────
    // Tick bands
    // ────────────────────────────────────────────────────────────────
    private static final int PERCEPTION_INTERVAL = 5;      // 0.25s
    private static final int PLANNING_INTERVAL = 20;       // 1s
    private static final int MEMORY_INTERVAL = 600;        // 30s
    private static final int SOCIAL_INTERVAL = 200;        // 10s
    private static final int FAMILY_INTERVAL = 40;         // 2s
    private static final int ITEM_SCAN_INTERVAL = 30;      // 1.5s
    private static final int ROLE_CHECK_INTERVAL = 2400;   // 2min
    private static final int PSYCHOLOGY_INTERVAL = 10;     // 0.5s
    private static final int MILITARY_INTERVAL = 5;        // 0.25s
    private static final int EMOTION_DECAY_INTERVAL = 100; // 5s

    /** Distance from the closest player past which a villager runs only cheap
     *  maintenance and skips perception, planning and pathfinding. */
    private static final double ACTIVE_DISTANCE = 48;

    private static final int EAT_TICKS = 50;
    private static final int CHEW_INTERVAL = 6;
    private static final int MAX_CONCURRENT_BUILDS = 2;
    private static final int MAX_AUDIBLE_EATERS = 3;
    private static final int MEAL_STAGGER_WINDOW = 50;
    private static final int WATER_TRAP_RESCUE = 200;
    private static final int WADE_TOLERANCE = 120;

    // ────────────────────────────────────────────────────────────────
    // Construction
    // ────────────────────────────────────────────────────────────────
    public VillagerBrain(class_1646 villager) {
        // Seeding from the UUID hash gives the same villager the same personality each time this
        // constructor runs.
        this(villager, Personality.randomize(new Random(villager.method_5667().hashCode())));
    }

    public VillagerBrain(class_1646 villager, Personality personality) {
        this.villager = villager;
        // The random source, speech and schedule take different parts of the UUID as seeds, so
        // each is fixed per villager.
        this.rng = new Random(villager.method_5667().getMostSignificantBits());
        // Deterministic scheduling phases from the UUID, so villagers don't all
        // perceive and plan on the same tick.
        this.perceptionPhase = Math.floorMod(villager.method_5667().hashCode(), PERCEPTION_INTERVAL);
        // The +7 shifts planning off the perception tick. A hash of 3 gives perception phase 3 and
        // plan phase 10. floorMod keeps the result in 0..19 even if hashCode + 7 overflows.
        this.planPhase       = Math.floorMod(villager.method_5667().hashCode() + 7, PLANNING_INTERVAL);
        this.personality = personality;
        this.emotionState = new EmotionState();
        this.emotionEngine = new EmotionEngine(emotionState, personality);
        this.memoryBank = new MemoryBank();
        this.needSystem = new NeedSystem(personality);
        this.socialNetwork = new SocialNetwork();
        this.perception = new PerceptionSystem(villager);
        this.learningEngine = new LearningEngine();
        this.goalPlanner = new GoalPlanner(personality);
        this.goalPlanner.setLearning(learningEngine, this::situationLabel);
        // Stranger trust is +0.05 for agreeableness above 0.6. It is -0.10 for agreeableness below
        // 0.3 together with neuroticism above 0.6, and 0 otherwise.
        float baseTrust = 0;
        if (personality.getAgreeableness() > 0.6f) baseTrust = 0.05f;
        else if (personality.getAgreeableness() < 0.3f && personality.getNeuroticism() > 0.6f) baseTrust = -0.10f;
        socialNetwork.setStrangerBaseTrust(baseTrust);

        this.inventory = new VillagerInventory(villager);
        this.skillSystem = new SkillSystem(personality);
        this.buildingSystem = new BuildingSystem(villager, inventory, skillSystem);
        this.combatSystem = new CombatSystem(villager, inventory, skillSystem, personality);
        this.gatheringSystem = new GatheringSystem(villager, inventory, skillSystem, memoryBank);
        this.familySystem = new FamilySystem(villager, personality, socialNetwork, emotionState);
        this.militarySystem = new MilitarySystem(villager, skillSystem, inventory);
        this.economySystem = new EconomySystem(villager, inventory, skillSystem);
        this.psychologySystem = new PsychologySystem(personality, emotionState);
        this.speech = new VillagerSpeech(villager.method_5667().getLeastSignificantBits());
        this.schedule = new DailySchedule(personality, villager.method_5667().hashCode());
        this.knowledge = new KnowledgeSystem();
    }

    // ────────────────────────────────────────────────────────────────
    // Per-tick driver
    // ────────────────────────────────────────────────────────────────

    /**
     * Called when {@link #tick()} threw. Backs the brain off exponentially so a
     * recurring failure can't re-fire every tick, and resets volatile state so an
     * orphaned task or goal can't loop.
     */
    public void onTickException() {
        // With no world the time falls back to 0, and the pause is measured from that.
        long now = villager.method_37908() != null ? villager.method_37908().method_8510() : 0;
        // Escalating exponential backoff: 20, 40, 80, … capped at 640 ticks.
        exceptionStreak = Math.min(exceptionStreak + 1, EXCEPTION_BACKOFF_STEPS);
        brainPausedUntil = now + (EXCEPTION_BASE_BACKOFF << (exceptionStreak - 1));
        lastExceptionTick = now;
        // Drop the half-done gathering task and the current goal, and let the
        // planner re-decide.
        try {
            if (gatheringSystem != null) gatheringSystem.stopTask();
            currentGoal = null;
            currentState = "idle";
            // Pathfinding may be in an unknown state; stop it.
            if (villager.method_5942() != null) villager.method_5942().method_6340();
        } catch (Throwable ignored) {
            // The recovery path itself must not throw.
        }
    }

    public void tick() {
        if (villager.method_37908().method_8608()) return;
        // Config kill switch.
        if (!SapienceConfig.get().enabled) return;
        if (!initialized) initialize();
        // The counter advances before the backoff and distance checks. It keeps counting while
        // paused or far away, so the interval bands stay tied to this counter and not to world
        // time.
        tickCounter++;

        // ── failure backoff ──────────────────────────────────────────────────
        // Hold the whole brain until the backoff window from a previous failure passes.
        long worldNow = villager.method_37908().method_8510();
        if (brainPausedUntil > worldNow) return;
        // A villager that has run clean for a good while has recovered — forget the
        // old strikes so a single future blip doesn't start from a deep step.
        if (exceptionStreak > 0 && worldNow - lastExceptionTick > EXCEPTION_STREAK_RESET) {
            exceptionStreak = 0;
        }

        // Resolve the closest-player distance every 40 ticks (80 in performance mode).
        if (--nearestPlayerCheck <= 0) {
            nearestPlayerCheck = SapienceConfig.get().performanceMode ? 80 : 40;
            double sim = SapienceConfig.get().simulationDistance;
            class_1657 near = villager.method_37908().method_18460(villager, sim);
            // MAX_VALUE means no player within simulation distance, which always sends the tick
            // down the cheap branch below.
            nearestPlayerDist = (near != null) ? villager.method_5739(near) : Double.MAX_VALUE;
        }
        // Force-active overrides the proximity decision.
        if (SapienceConfig.get().forceActive) nearestPlayerDist = 0;

        // Beyond simulation range: run only cheap maintenance. All position-dependent
        // work (perception, planning, combat, pathfinding) is skipped.
        if (nearestPlayerDist > SapienceConfig.get().simulationDistance) {
            // Speech, schedule and psychology do not advance in this branch.
            needSystem.tick();
            if (tickCounter % EMOTION_DECAY_INTERVAL == 0) emotionEngine.tick();
            if (tickCounter % MEMORY_INTERVAL == 0) { memoryBank.consolidate(); memoryBank.tick(); }
            if (tickCounter % SOCIAL_INTERVAL == 0) socialNetwork.tick(villager.method_37908().method_8510());
            return;
        }

        // Always-on cheap systems
        needSystem.tick();
        if (tickCounter % EMOTION_DECAY_INTERVAL == 0) emotionEngine.tick();
        speech.tick();
        schedule.update(villager.method_37908().method_8532());

        if (tickCounter % PSYCHOLOGY_INTERVAL == 0) {
            psychologySystem.tick();
        }

        // Within simulation range but not near any player: cheap maintenance plus
        // following a companion player; perception, planning and pathfinding below
        // are not reached.
        if (nearestPlayerDist > ACTIVE_DISTANCE) {
            if (tickCounter % FAMILY_INTERVAL == 0 && SapienceConfig.get().enableMarriage) familySystem.tick();
            if (tickCounter % MEMORY_INTERVAL == 0) { memoryBank.consolidate(); memoryBank.tick(); }
            if (tickCounter % SOCIAL_INTERVAL == 0) socialNetwork.tick(villager.method_37908().method_8510());
            if (followingPlayer != null && SapienceConfig.get().enableFollowing) {
                class_1657 fp = villager.method_37908().method_18470(followingPlayer);
                // Following stops when the player is gone, dead, in another world, or beyond
                // simulation distance.
                if (fp == null || !fp.method_5805() || fp.method_37908() != villager.method_37908()
                        || villager.method_5739(fp) > SapienceConfig.get().simulationDistance) {
                    followingPlayer = null;
                } else if (tickCounter % 5 == 0) {
                    // The move toward the player is reissued only every 5 ticks, at speed 1.4.
                    villager.method_5942().method_6335(fp, 1.4);
                }
            }
            return;
        }

        // Military (every 5 ticks)
        if (tickCounter % MILITARY_INTERVAL == 0) {
            militarySystem.tick();
        }

        // Perception + emotion triggers (every 5 ticks)
        if (tickCounter % PERCEPTION_INTERVAL == perceptionPhase) {
            lastStimuli = perception.perceive(socialNetwork);
            processStimuli(lastStimuli);
            spreadEmotions();
        }

        // Goal planning (every 20 ticks)
        if (tickCounter % PLANNING_INTERVAL == planPhase) plan();

        // Gene colours are pushed to the entity on the planning phase.
        if (SapienceConfig.get().enableGeneColors && tickCounter % PLANNING_INTERVAL == planPhase
                && villager instanceof ISmartVillager isv) {
            isv.setSapienceGenes(getGenome().packColor());
        }

        updateNaturalLook();

        executeCurrentGoal();

        if (eatingTicks > 0) {
            tickEating();
        }

        updateGrounding();

        // Survival reflexes
        avoidDrowning();
        avoidFire();
        rescueFromVoid();
        reactToPlayerReputation();

        // Door auto-open when navigating
        handleDoors();

        // Family checks
        if (tickCounter % FAMILY_INTERVAL == 0 && SapienceConfig.get().enableMarriage) familySystem.tick();

        // Item scanning (every 30 ticks)
        if (tickCounter % ITEM_SCAN_INTERVAL == perceptionPhase) scanForItems();

        // Speech
        if (SapienceConfig.get().enableSpeech) {
            speech.speak(villager, emotionState, currentGoal, needSystem,
                    personality, skillSystem, familySystem, actuallyEngaged, currentState);
        }

        // Long-tick systems
        if (tickCounter % MEMORY_INTERVAL == 0) { memoryBank.consolidate(); memoryBank.tick(); }
        if (tickCounter % SOCIAL_INTERVAL == 0) socialNetwork.tick(villager.method_37908().method_8510());
        if (tickCounter % 200 == 0) knowledge.decay();
        if (tickCounter % ROLE_CHECK_INTERVAL == 0) {
            VillageManager.VillageRole role = VillageManager.getInstance().determineOptimalRole(this);
            VillageManager.getInstance().assignRole(villager.method_5667(), role);
        }

        // Emotion life beats — every 100 ticks (5 s).
        if (tickCounter % 100 == 0) updateEmotionalLife();

        // Every ~5 min.
        if (tickCounter % 6000 == 0) missSomeone();

        // Body state every 10 ticks.
        if (tickCounter % 10 == 0) updateBodyState();
        // Nameplate every 20 ticks.
        if (tickCounter % 20 == 0) updateNameplate();
        if (tickCounter % 600 == 0) checkTraitShift();
        if (tickCounter % 600 == 0) checkBondMilestones();
        if (tickCounter % 20 == 0) checkRelief();
        if (tickCounter % 20 == 0) checkPrivateLeak();
        // Emotional labor — every 5 s, masked negative feeling adds stress.
        if (tickCounter % 100 == 0) checkEmotionalLabor();

        // Ambient food-sharing — every ~10 s.
        if (tickCounter % 200 == 0) tryShareFood();

        // Ambient social life, staggered per villager.
        if (tickCounter % 120 == perceptionPhase) ambientSocialTick();

        if (tickCounter % 10 == 0) updateAwareness();
    }

    /** The colour-and-name pair last pushed to the nameplate, so an unchanged label
     *  is not re-sent. */
    private String lastNameplateKey = null;

    /**
     * Recompute and apply the always-on floating nameplate, coloured by the
     * villager's publicly expressed mood. Guarded by the config so labels can be
     * disabled entirely; only a changed colour or name is re-applied.
     */
    private void updateNameplate() {
        if (!SapienceConfig.get().alwaysShowNames) return;
        if (villagerName == null || villagerName.isBlank()) {
            return;
        }

        // Ease the mask toward the current composure, unless a leaked feeling
        // is holding the display.
        if (villager.field_6012 >= leakHoldUntilAge) {
            float target = composure();
            // The first sample snaps straight to the target, and later calls ease toward it with
            // factor 0.35.
            displayMask = displayMask < 0f ? target
                    : class_3532.method_16439(0.35f, displayMask, target);
        }
        class_124 color = moodColor();
        String name = displayName();

        // The key holds both colour and name, so a change in either re-applies the label.
        String key = color.name() + "|" + name;
        if (key.equals(lastNameplateKey)) return;
        lastNameplateKey = key;
        villager.method_5665(class_2561.method_43470(name).method_27692(color));
        villager.method_5880(true);
    }

    /** Colour of the strongest emotion as expressed through the current mask. */
    private class_124 moodColor() {
        // During a leak hold the mask is 0, so felt intensities show unmasked. Before the first
        // sample the live composure is used.
        float  mask     = villager.field_6012 < leakHoldUntilAge ? 0f : displayMask < 0f ? composure() : displayMask;
        Emotion  dom    = null;
        float        domIntensity = 0f;
        for (Emotion e : Emotion.values()) {
            float v = EmotionState.expressedIntensity(e, emotionState.getIntensity(e), mask);
            // The strict > keeps the earlier emotion in enum order when two are tied.
            if (v > domIntensity) { domIntensity = v; dom = e; }
        }
        // Below 0.05 no emotion counts as dominant. moodColorFor also shows white for anything
        // under 0.45.
        return moodColorFor(domIntensity > 0.05f ? dom : null, domIntensity);
    }

    /** This villager's composure in [0,1] — how hard they're currently holding
     *  their face, scaled by how many players and villagers are nearby.
     *  {@link #composureFrom} is the pure form. */
    private float composure() {
        float playerPublicness = 0f;
        for (class_1657 p : perception.getNearbyPlayers(12.0)) {
            // Each player within 12 blocks adds 1 - d/12; a player 3 blocks away adds 0.75.
            playerPublicness += Math.max(0d, 1.0 - villager.method_5739(p) / 12.0);
        }
        int villagers = perception.getCachedNearbyVillagers().size();
        // Villagers add 0.125 each, counting at most 4 (0.5). One player at 6 blocks plus 2
        // villagers gives 0.5 + 0.25 = 0.75, and the total is capped at 1.
        float publicness = Math.min(1f, playerPublicness + Math.min(villagers, 4) * 0.125f);
        return composureFrom(psychologySystem.getWillpower(), personality.getConscientiousness(),
                psychologySystem.getPride(), publicness);
    }

    /**
     * Composure in [0,1] — pure. Willpower weighs most, conscientiousness and pride
     * add, and the result is scaled by {@code publicness}, so a villager alone shows
     * what they feel while a watched one holds their face.
     */
    public static float composureFrom(float willpower, float conscientiousness,
                                      float pride, float publicness) {
        // Pride below 0.5 lowers composure. Willpower, conscientiousness and pride all at 0.5 give
        // 0.15 + 0.225 + 0.15 + 0 = 0.525. All at 1 give 1.05, which clamps to 1.
        float w = Math.max(0f, Math.min(1f,
                0.15f + 0.45f * willpower + 0.30f * conscientiousness
                      + 0.30f * (pride - 0.5f)));
        // Publicness 0 always gives composure 0, whatever the traits.
        return w * Math.max(0f, Math.min(1f, publicness));
    }

    /**
     * Charge emotional labor — stress from holding a composed face over a felt
     * negative emotion (the worse of fear and sadness).
     */
    private void checkEmotionalLabor() {
        float feltNeg = Math.max(emotionState.getIntensity(Emotion.FEAR),
                                 emotionState.getIntensity(Emotion.SADNESS));
        float suppression = emotionalLaborCharge(feltNeg, composure());
        if (suppression > 0f) {
            psychologySystem.addStress(suppression);
        }
    }

    /**
     * Pure core of {@link #checkEmotionalLabor()} — the stress to add for
     * {@code feltNeg} held behind a {@code composure} mask. Zero when little
     * negative is felt or the mask is low.
     */
    public static float emotionalLaborCharge(float feltNeg, float composure) {
        // Both thresholds are strict, so feltNeg of exactly 0.35 or composure of exactly 0.30
        // charges nothing.
        if (feltNeg <= 0.35f || composure <= 0.30f) return 0f;
        // feltNeg 0.6 with composure 0.5 adds 0.006 stress. tick calls this every 100 ticks.
        return feltNeg * composure * 0.02f;
    }

    /**
     * Chat colour for a mood, used by the nameplate. White when there is no
     * dominant emotion or it is weaker than 0.45.
     */
    public static class_124 moodColorFor(Emotion dom, float intensity) {
        if (dom == null || intensity < 0.45f) return class_124.field_1068;
        return switch (dom) {
            case JOY          -> class_124.field_1060;
            case TRUST        -> class_124.field_1060;
            case ANGER        -> class_124.field_1061;
            case SADNESS      -> class_124.field_1080;
            case FEAR         -> class_124.field_1054;
            case DISGUST      -> class_124.field_1077;
            case SURPRISE     -> class_124.field_1075;
            case ANTICIPATION -> class_124.field_1065;
            default           -> class_124.field_1068;
        };
    }

    /**
     * Whether an apology clears a villager's grudge, pure. Only an agreeable
     * villager whose grudge is below 0.85 accepts it.
     */
    public static boolean apologyAccepted(float agreeableness, float grudge) {
        // Both bounds are strict: agreeableness of exactly 0.35, or a grudge of exactly 0.85,
        // refuses the apology.
        return agreeableness > 0.35f && grudge < 0.85f;
    }

    /**
     * Whether a villager is ready to follow, pure: disposition warm enough and
     * grudge low.
     */
    public static boolean eligibleToFollow(float disposition, float grudge) {
        // Both bounds are strict: disposition must exceed 0.55 and the grudge must be under 0.15.
        return disposition > 0.55f && grudge < 0.15f;
    }

    /**
     * Severity of a hit to this villager, pure. Scales with {@code amount} and is
     * sharpened by {@code betrayal}.
     */
    public static float hitTraumaSeverity(float amount, boolean betrayal) {
        // A 5-point hit gives 0.5, or 0.9 as a betrayal. Any hit of 10 or more is capped at 1.
        return Math.min(1f, (amount / 10f) * (betrayal ? 1.8f : 1f));
    }

    /**
     * The grudge a blow leaves behind, pure. Bigger hits leave more.
     */
    public static float blowGrudge(float amount) {
        // A 4-point hit leaves 0.5, and 8 or more leaves the full 1.
        return Math.min(1f, amount / 8f);
    }

    /**
     * The bond tier for a disposition, pure.
     *
     * @return {@code 2} for {@code >0.6}, {@code 1} for {@code >0.3}, else {@code 0}
     */
    public static int bondTier(float disposition) {
        // Boundaries are exclusive: 0.6 itself is tier 1 and 0.3 itself is tier 0.
        if (disposition > 0.6f) return 2;
        if (disposition > 0.3f) return 1;
        return 0;
    }


    /**
     * Reconcile the entity with the villager's physical state: move-speed
     * (needs/emotion/schedule/hp), sprint/sneak flags for panic and wariness,
     * work performance, and the item held to match what the body is doing.
     *
     * <p>Goals own the hand during combat; outside combat we set the hand to the
     * determined tool, or empty.
     */
    private void updateBodyState() {
        class_1324 attr = villager.method_5996(class_5134.field_23719);
        if (attr == null) return;
        // Captured once, on the first call, and capped at 0.5. The speed set below overwrites the attribute
        // every call, so reading it again would compound the multipliers; -1 marks it as not yet
        // captured.
        if (baseMoveSpeed < 0) baseMoveSpeed = Math.min(attr.method_6201(), VILLAGER_BASE_SPEED);

        boolean inCombatNow = combatSystem.isInCombat();
        // Edge detection: this runs only on the first call after combat ends, because wasInCombat
        // is updated right below.
        if (wasInCombat && !inCombatNow) {
            // Combat just ended: look ahead along the body's heading instead of at
            // the last target.
            double yr = Math.toRadians(villager.method_36454());
            // A point 4 blocks along the body's yaw. At yaw 0 the offset is (0, +4) in x/z; at yaw
            // 90 it is (-4, 0).
            villager.method_5988().method_20248(
                    villager.method_23317() - Math.sin(yr) * 4.0,
                    villager.method_23320(),
                    villager.method_23321() + Math.cos(yr) * 4.0);
        }
        wasInCombat = inCombatNow;

        // ── Speed: mood/body/clock ─────────────────────────────────────────
        float mult = 1.0f;
        Emotion dom = emotionState.getDominantEmotion();
        // Only a dominant emotion stronger than 0.3 changes speed; weaker ones leave mult at 1.
        if (dom != null && emotionState.getIntensity(dom) > 0.3f) {
            mult *= switch (dom) {
                case JOY -> 1.10f; case ANGER -> 1.05f;
                case SADNESS -> 0.85f; case FEAR -> 1.15f;
                default -> 1.0f;
            };
        }
        float sadMood = emotionState.getMood(Emotion.SADNESS);
        float joyMood = emotionState.getMood(Emotion.JOY);
        // Lingering moods scale the speed: full sadness mood gives 0.85, full joy mood gives 1.05,
        // and both together give 0.90.
        mult *= 1.0f - sadMood * 0.15f + joyMood * 0.05f;
        mult *= class_3532.method_16439(schedule.getActivityModifier(), 0.8f, 1.0f);
        float rest = needSystem.getSatisfaction(NeedType.REST);
        // Continuous at the threshold: rest 0 gives 0.7 and rest 0.5 gives 1.0.
        if (rest < 0.5f) mult *= 0.7f + rest * 0.6f;
        // Hurt: visibly sluggish — wounded animals move like wounded animals.
        float hp = villager.method_6032() / villager.method_6063();
        // Continuous at half health: hp 0 gives 0.55 and hp 0.5 gives 1.0.
        if (hp < 0.5f) mult *= 0.55f + hp * 0.9f;
        // Per-agent gait quirk (stable from UUID) + a slow wobble: no two
        // villagers walk in lockstep.
        mult *= 0.94f + 0.12f * (float) ((Math.sin((villager.method_5667().hashCode() & 0xFFFF) * 1.3
                + tickCounter * 0.03) + 1.0) * 0.5);

        long bodyNow = villager.method_37908().method_8510();
        boolean panicking = panicUntil > bodyNow;
        // The clamp comes after every multiplier, so stacked penalties never drop a calm villager
        // below 0.45x base or lift it above 1.4x.
        if (!combatSystem.isInCombat() && !panicking) {
            // Calm villagers get a wide speed range; in combat or panic the speed
            // stays close to the base.
            mult = Math.max(0.45f, Math.min(1.4f, mult));
        } else {
            mult = Math.max(0.8f, Math.min(1.1f, mult));
        }
        // Always computed from the cached base, never from the current attribute value.
        attr.method_6192(baseMoveSpeed * mult);

        // ── Posture: sprint while panicking, sneak while wary ──────────────
        // (left alone during combat)
        if (!combatSystem.isInCombat()) {
            // Both flags are written on every non-combat call, so they clear once the expiry
            // passes. Panic takes precedence, so a panicking villager never sneaks. The
            // Long.MIN_VALUE defaults leave both inactive.
            villager.method_5728(panicking);
            villager.method_5660(!panicking && waryUntil > bodyNow);
        }

        // Craft/gather speed reflects body state (exposed via the modifier hook).
        float perf = (0.7f + rest * 0.3f) * (hp < 0.3f ? 0.5f : 1.0f) * (1.0f - sadMood * 0.2f);
        gatheringSystem.setPerformanceModifier(perf);
        combatSystem.setPerformanceModifier(perf);

        updateHeldItemVisual();
    }

    /**
     * Put what they're actually doing in their hand: the first tool they own for
     * the current gathering task, their best weapon on patrol or guard duty, or
     * nothing. Only the displayed item is changed.
     */
    private void updateHeldItemVisual() {
        // Combat goals own the hand, and eating shows its own item; either way the hand is left as
        // it is.
        if (combatSystem.isInCombat() || eatingTicks > 0) return;

        class_1799 desired = class_1799.field_8037;
        if (gatheringSystem.isWorking()) {
            desired = switch (gatheringSystem.getCurrentTask()) {
                // The argument order is the preference order, and the first item the inventory
                // holds wins.
                case MINING -> firstHeld(class_1802.field_22024, class_1802.field_8377,
                        class_1802.field_8403, class_1802.field_8387, class_1802.field_8647);
                case WOODCUTTING -> firstHeld(class_1802.field_22025, class_1802.field_8556,
                        class_1802.field_8475, class_1802.field_8062, class_1802.field_8406);
                case FARMING -> firstHeld(class_1802.field_22026, class_1802.field_8527,
                        class_1802.field_8609, class_1802.field_8431, class_1802.field_8167);
                default -> class_1799.field_8037;
            };
        } else {
            // Posted guards carry their best weapon on patrol — a constant
            // "someone is watching this spot" read. Everything else works
            // empty-handed between tasks.
            MilitarySystem.Assignment asn = militarySystem.getAssignment();
            if (asn == MilitarySystem.Assignment.PATROL || asn == MilitarySystem.Assignment.GUARD_POST) {
                class_1799 weapon = inventory.getBestWeapon();
                // A new stack is built from the item type only, so the inventory's own stack is
                // never placed in the hand.
                if (!weapon.method_7960()) desired = new class_1799(weapon.method_7909());
            }
        }

        class_1799 current = villager.method_6118(class_1304.field_6173);
        // Only the item type is compared, so the hand is rewritten only when the type changes, not
        // on every call.
        if (desired.method_7960()) {
            // Nothing to show: clear the main hand.
            if (!current.method_7960()) villager.method_5673(class_1304.field_6173, class_1799.field_8037);
        } else if (current.method_7960() || current.method_7909() != desired.method_7909()) {
            villager.method_5673(class_1304.field_6173, desired);
        }
    }

    /**
     * Returns a new stack of the first owned item in argument order, or the empty stack if none
     * are owned.
     */
    private class_1799 firstHeld(class_1792... items) {
        for (class_1792 i : items) {
            if (inventory.hasItem(i)) return new class_1799(i);
        }
        return class_1799.field_8037;
    }

    /**
     * Idle-time aliveness: a small random-glance gaze, biased toward nearby
     * players and villagers or along the walking direction. Combat, eating,
     * sleeping and work own the head, so we only take over on free moments.
     */
    private void updateNaturalLook() {
        // Head priority: a sustained social look first, then a transient gaze point, then the
        // periodic random glance.
        if (combatSystem.isInCombat() || eatingTicks > 0 || villager.method_6113()) return;
        if (gatheringSystem.isWorking() || buildingSystem.isBuilding() || economySystem.isCrafting()) return;

        // Follow a live conversation partner or watcher while the sustained look lasts.
        if (socialLookTicks > 0 && socialLookTarget != null && socialLookTarget.method_5805()) {
            socialLookTicks--;
            villager.method_5988().method_6230(
                    socialLookTarget.method_23317(), socialLookTarget.method_23320(),
                    socialLookTarget.method_23321(), 18.0f, 18.0f);
            return;
        }
        // Cleared so that a dead target, or one whose time is up, is not picked up again later.
        socialLookTicks = 0; // target gone or time up

        if (transientGazeTicks > 0 && transientGazePoint != null) {
            transientGazeTicks--;
            villager.method_5988().method_6230(
                    transientGazePoint.field_1352, transientGazePoint.field_1351, transientGazePoint.field_1350,
                    28.0f, 28.0f);
            return;
        }

        // gazeTimer starts at 0, so the first free call picks a target at once.
        if (--gazeTimer <= 0) {
            float liveliness = 0.5f + personality.getCuriosity() * 0.3f + personality.getExtraversion() * 0.2f;
            // The base interval is 55 to 124 ticks, divided by liveliness and floored at 0.5 so it
            // at most doubles. With liveliness 1.0 it stays 55 to 124; with 0.5 it becomes 110 to
            // 248.
            gazeTimer = (int) ((55 + rng.nextInt(70)) / Math.max(0.5f, liveliness));
            gazeTarget = pickGazePoint();
        }
        if (gazeTarget != null) {
            villager.method_5988().method_6230(
                    gazeTarget.field_1352, gazeTarget.field_1351, gazeTarget.field_1350, 12.0f, 12.0f);
        }
    }

    /**
     * Keep the head locked onto {@code target} for {@code ticks} idle ticks.
     */
    public void lookAtSustained(class_1297 target, int ticks) {
        socialLookTarget = target;
        socialLookTicks = ticks;
    }

    private class_243 pickGazePoint() {
        List<class_1657> players = perception.getNearbyPlayers(12.0);
        if (!players.isEmpty() && rng.nextFloat() < 0.4f + personality.getCuriosity() * 0.2f) {
            return players.get(0).method_33571();
        }
        List<class_1646> near = perception.getCachedNearbyVillagers();
        if (!near.isEmpty() && rng.nextFloat() < 0.3f + personality.getSociability() * 0.3f) {
            class_1646 v = near.get(rng.nextInt(near.size()));
            // 40% of the time the glance goes to a point 6 blocks along that villager's facing
            // rather than at the villager itself.
            return rng.nextFloat() < 0.4f ? v.method_33571().method_1019(v.method_5828(1.0f).method_1021(6.0)) : v.method_33571();
        }
        class_243 vel = villager.method_18798();
        if (!villager.method_5942().method_6357() && vel.method_37268() > 0.0015) {
            return villager.method_33571().method_1019(vel.method_1029().method_1021(5.0));
        }
        // A day is 24000 ticks. Twilight here means 22500 to 600 (wrapping past midnight) or 11500
        // to 13200.
        long tod = villager.method_37908().method_8532() % 24000L;
        // Around dawn and dusk they sometimes glance up at the sky.
        boolean twilight = tod > 22500 || tod < 600 || (tod > 11500 && tod < 13200);
        if (twilight && rng.nextFloat() < 0.25f) {
            return villager.method_33571()
                    .method_1019(villager.method_5828(1.0f).method_1021(6.0))
                    .method_1031(0, 6, 0);
        }
        // Fallback: a slow sweep on a 5-block circle just below eye level, phased by UUID. One
        // full turn takes about 628 counter steps.
        double a = (villager.method_5667().hashCode() & 0xFFFF) * 0.0011 + tickCounter * 0.01;
        return villager.method_33571().method_1031(Math.cos(a) * 5, -0.4, Math.sin(a) * 5);
    }

    // ─── Helping and gossip ───────────────────────────────────────────────────

    /**
     * Sharing food is the village-scale helping verb: a warm, generous villager
     * with plenty of food feeds a hungry neighbour, gets closer, and both feel
     * better — JOY + TRUST bond, and the act satisfies their own purpose.
     */
    private void tryShareFood() {
        float generosity = personality.getAgreeableness()
                + emotionState.getMood(Emotion.JOY) * 0.2f;
        // The threshold is met by agreeableness 0.3 alone, or by lower agreeableness plus joy
        // mood.
        if (generosity < 0.3f) return;
        if (inventory.countFood() < 6) return; // keep own provisions first
        for (class_1646 v : perception.getNearbyVillagers(8.0)) {
            VillagerBrain other = SmartVillagerManager.getInstance().getBrain(v);
            if (other == null) continue;
            // Only neighbours with hunger satisfaction below 0.4 are considered.
            if (other.needSystem.getSatisfaction(NeedType.HUNGER) >= 0.4f) continue;
            // A serious grudge overrides generosity.
            if (psychologySystem.getGrudge(v.method_5667()) > 0.4f) continue;
            // Only one neighbour is handled per call. If it is farther than 4 blocks the villager
            // walks toward it, and the feeding happens on a later call once it is in range.
            if (villager.method_5739(v) > 4.0f) {
                villager.method_5942().method_6335(v, 0.6); // walk over; next tick feeds
                return;
            }
            class_1799 food = inventory.getBestFood();
            if (food.method_7960()) return;
            // Truncated: agreeableness 0 gives 1 item, 0.5 gives 2, and 1.0 gives 3.
            int give = 1 + (int) (personality.getAgreeableness() * 2);
            class_1799 gift = inventory.removeItem(food.method_7909(), give);
            // The removal can yield nothing; in that case no effects are applied.
            if (gift.method_7960()) return;
            other.inventory.addOrDrop(gift);
            other.needSystem.satisfy(NeedType.HUNGER, 0.2f);
            // The bond is asymmetric: the receiver's view of the giver rises more (0.4) than the
            // giver's view of the receiver (0.3).
            socialNetwork.getOrCreate(v.method_5667()).onGift(0.3f);
            other.socialNetwork.getOrCreate(villager.method_5667()).onGift(0.4f);
            needSystem.satisfy(NeedType.PURPOSE, 0.05f);
            emotionState.trigger(Emotion.JOY, 0.2f);
            other.emotionState.trigger(Emotion.TRUST, 0.3f);
            if (villager.method_37908() instanceof class_3218 sw) {
                sw.method_65096(class_2398.field_11201,
                        v.method_23317(), v.method_23318() + 2.0, v.method_23321(), 2, 0.4, 0.3, 0.4, 0.0);
            }
            return;
        }
    }

    /**
     * Ambient socializing with the closest villager within 4 blocks: warmth or
     * unease deepens the relationship and the emotions are mirrored; unless they
     * dislike each other or hold a grudge, they exchange rumors.
     */
    private void ambientSocialTick() {
        List<class_1646> near = perception.getCachedNearbyVillagers();
        if (near.isEmpty()) return;
        class_1646 other = near.get(0);
        double best = villager.method_5858(other);
        for (class_1646 v : near) {
            double d = villager.method_5858(v);
            if (d < best) { best = d; other = v; }
        }
        // The distance is squared, so 16 means 4 blocks.
        if (best > 16.0) return;

        Relationship mine = socialNetwork.getOrCreate(other.method_5667());
        VillagerBrain otherBrain = SmartVillagerManager.getInstance().getBrain(other);
        // Without a brain on the other side, only this villager's relationship and emotions
        // change.
        Relationship theirs = otherBrain != null
                ? otherBrain.socialNetwork.getOrCreate(villager.method_5667()) : null;

        // Contact reinforces the existing disposition: enemies stay hostile,
        // friends grow closer.
        float disp = mine.getOverallDisposition();
        if (disp > 0.3f) {
            mine.onPositiveInteraction(0.05f);
            if (theirs != null) theirs.onPositiveInteraction(0.04f);
            emotionState.trigger(Emotion.JOY, 0.08f);
            if (otherBrain != null) otherBrain.emotionState.trigger(Emotion.JOY, 0.06f);
            socialParticle(other, class_2398.field_11211); // happy villager
        } else if (disp < -0.25f) {
            mine.onNegativeInteraction(0.06f);
            if (theirs != null) theirs.onNegativeInteraction(0.05f);
            emotionState.trigger(Emotion.ANGER, 0.1f);
            if (otherBrain != null) otherBrain.emotionState.trigger(Emotion.ANGER, 0.08f);
            // Quick-tempered + antagonistic villagers strike a neighbour they
            // strongly dislike.
            boolean hotHeaded = personality.getAgreeableness() < 0.35f
                    && personality.getNeuroticism() > 0.6f;
            // Striking needs disposition below -0.5, which is stricter than the -0.25 hostile
            // band.
            if (hotHeaded && disp < -0.5f) {
                psychologySystem.addGrudge(other.method_5667(), 0.3f);
                villager.method_6104(class_1268.field_5808);
                other.method_6005(0.3f,
                        villager.method_23317() - other.method_23317(),
                        villager.method_23321() - other.method_23321());
                socialParticle(other, class_2398.field_11231); // angry villager
                if (otherBrain != null) {
                    otherBrain.psychologySystem.addGrudge(villager.method_5667(), 0.25f);
                    // Brave victims get angry and stare the aggressor down;
                    // fearful ones turn wary. BRAVERY decides which.
                    if (otherBrain.personality.getBravery() > 0.5f) {
                        otherBrain.emotionState.trigger(Emotion.ANGER, 0.2f);
                        otherBrain.lookAtSustained(villager, 40);
                    } else {
                        otherBrain.emotionState.trigger(Emotion.FEAR, 0.2f);
                        // The victim sneaks for 100 world ticks, applied through the victim's own
                        // updateBodyState.
                        otherBrain.waryUntil = villager.method_37908().method_8510() + 100L;
                    }
                }
            }
        } else {
            mine.onNeutralInteraction();
            if (theirs != null) theirs.onNeutralInteraction();
        }

        // Rumours pass only when neither dislike (-0.25 or lower) nor a grudge of 0.4 or more
        // stands in the way.
        if (otherBrain != null && disp > -0.25f && psychologySystem.getGrudge(other.method_5667()) < 0.4f) gossipWith(otherBrain);
    }

    /**
     * Rumors flow both ways: each side passes on one belief, and newly heard
     * beliefs shift the listener's opinion of the subject.
     */
    private void gossipWith(VillagerBrain other) {
        long now = villager.method_37908().method_8510();
        KnowledgeSystem.Belief mine = knowledge.pickGossipFor(other.knowledge, other.villager.method_5667());
        // Opinion changes only when hear() reports the belief as newly taken, so repeating a
        // rumour has no further effect.
        if (mine != null && other.knowledge.hear(mine.subject, mine.topic, mine.confidence, now)) {
            // Combined with the 0.3 in applyHeardReputation, hearsay moves opinion by 0.21 *
            // sentiment * confidence. For example, sentiment -1 at confidence 1 gives a negative
            // step of 0.21.
            other.applyHeardReputation(mine.subject, mine.topic, mine.confidence * 0.7f); // secondhand
        }
        KnowledgeSystem.Belief theirs = other.knowledge.pickGossipFor(knowledge, villager.method_5667());
        if (theirs != null && knowledge.hear(theirs.subject, theirs.topic, theirs.confidence, now)) {
            applyHeardReputation(theirs.subject, theirs.topic, theirs.confidence * 0.7f);
        }
    }

    private void applyHeardReputation(UUID subject, KnowledgeSystem.Topic topic, float conf) {
        Relationship rel = socialNetwork.getOrCreate(subject);
        float delta = topic.sentiment * conf;
        // Deltas within ±0.001 are ignored entirely.
        if (delta > 0.001f) {
            // Hearsay moves opinion only a fraction — gossip is not fact.
            rel.onPositiveInteraction(delta * 0.3f);
        } else if (delta < -0.001f) {
            rel.onNegativeInteraction(-delta * 0.3f);
        }
    }

    private void socialParticle(class_1646 other, class_2394 particle) {
        if (villager.method_37908() instanceof class_3218 sw) {
            sw.method_65096(particle, other.method_23317(),
                    other.method_23318() + 2.2, other.method_23321(),
                    1, 0.2, 0.2, 0.2, 0.0);
        }
    }

    /**
     * Two villagers in the same state near each other practice together — a small
     * social bonus and skill nudge.
     */
    private void applyCooperationBonus(SkillType skill) {
        for (class_1646 v : perception.getNearbyVillagers(8.0)) {
            VillagerBrain other = SmartVillagerManager.getInstance().getBrain(v);
            // One matching neighbour is enough, and the method returns after it, so the bonus does
            // not grow with the size of the crowd.
            if (other != null && currentState.equals(other.currentState)) {
                skillSystem.practice(skill);
                needSystem.satisfy(NeedType.SOCIAL, 0.004f);
                needSystem.satisfy(NeedType.PURPOSE, 0.003f);
                return;
            }
        }
    }

    // ─── Self-awareness layer ────────────────────────────────────────────────

    /**
     * Sample whether a player within 16 blocks is looking at this villager; if so,
     * look back, and react once the stare has lasted long enough. Then consider an
     * introspection thought.
     *
     * Hard no-op when {@code enableConsciousness == false}.
     */
    private void updateAwareness() {
        if (!SapienceConfig.get().enableConsciousness) return;
        // Only the first player found looking counts as the watcher.
        class_1657 watcher = null;
        for (class_1657 p : perception.getNearbyPlayers(16.0D)) {
            if (AwarenessSystem.isLookingAt(p, villager)) {
                watcher = p;
                break;
            }
        }
        awareness.update(watcher != null, watcher != null ? watcher.method_5667() : null, 10);

        if (watcher != null) {
            // Renewed for 15 ticks on every call while the player keeps looking, so the head
            // follows them throughout.
            lookAtSustained(watcher, 15);
            if (awareness.isBeingStaredAt()) reactToBeingWatched(watcher);
        }

        maybeIntrospect();
    }

    /**
     * Emotional + verbal reaction to being stared at: an emotion every 50 gaze
     * ticks, a spoken line every 80. Liked watchers bring JOY, curious villagers
     * feel ANTICIPATION, others SURPRISE; distrust or high anxiety brings FEAR.
     */
    private void reactToBeingWatched(class_1657 watcher) {
        Relationship rel = socialNetwork.get(watcher.method_5667());
        float disp = rel != null ? rel.getOverallDisposition() : 0.0f;
        int gaze = awareness.getGazeTicks();
        // This fires only on exact multiples, so a call must land on that gaze tick. Both checks
        // line up every 400 ticks. Fear takes priority over joy.
        if (gaze % 50 == 0) {
            if (disp < -0.2f || personality.getAnxietyProneness() > 0.6f) {
                emotionState.trigger(Emotion.FEAR, 0.06f);
            } else if (disp > 0.3f) {
                emotionState.trigger(Emotion.JOY, 0.05f);
            } else if (personality.getCuriosity() > 0.5f) {
                emotionState.trigger(Emotion.ANTICIPATION, 0.05f);
            } else {
                emotionState.trigger(Emotion.SURPRISE, 0.04f);
            }
        }
        if (gaze % 80 == 0) {
            String line = observationLine(watcher.method_5667(), disp);
            if (line != null) speech.say(villager, line, emotionState);
        }
    }

    /** Name of the dead whose witnessed death weighs most on this villager, or null. */
    private String strongestNamedDead() {
        Memory best = null;
        for (Memory m : memoryBank.recallByEmotion(Emotion.SADNESS)) {
            String desc = m.getDescription();
            // Only death memories whose description yields a name count, and only at intensity 0.5
            // or higher. The rest are ranked by intensity times strength.
            if (desc == null || !desc.startsWith("witnessed_death") || deadNameFromDesc(desc) == null) continue;
            if (m.getEmotionalIntensity() < 0.5f) continue;
            if (best == null
                    || m.getEmotionalIntensity() * m.getStrength() > best.getEmotionalIntensity() * best.getStrength()) {
                best = m;
            }
        }
        return best == null ? null : deadNameFromDesc(best.getDescription());
    }

    public String debugStrongestNamedDead() {
        return strongestNamedDead();
    }

    /**
     * Conservative introspection gate. Two throttles:
     *   1. {@link SapienceConfig#introspectionFrequency} is a
     *      multiplier (0 or less = silent, higher = more often).
     *   2. Personality scales the interval — low-Openness + low-Neuroticism villagers
     *      go quiet longer between thoughts.
     */
    private void maybeIntrospect() {
        float freq = (float) SapienceConfig.get().introspectionFrequency;
        if (freq <= 0.0f) return;
        // Base ~60 s at 1× frequency; openness/neuroticism shorten it.
        int gate = (int) (1200.0f / freq
                / (0.5f + personality.getOpenness() * 0.5f + personality.getNeuroticism() * 0.5f));
        if (awareness.getTicksSinceLastThought() < gate) return;
        // The mark comes before introspect(), so the gate restarts even when no thought is
        // produced.
        awareness.markThought();
        String thought = introspect();
        if (thought != null) speech.say(villager, thought, emotionState);
    }

    // === Inner life ===

    /**
     * Maybe voice a short inner thought, biased by current state and personality.
     * Returns null when nothing comes to mind.
     */
    private String introspect() {
        // The "I" fallback appears only in one idle line.
        String name = villagerName != null ? villagerName : "I";
        // Health as a fraction of maximum, so 0.4 means below 40%.
        float hp = villager.method_6032() / villager.method_6063();

        // The checks are a priority order: low health wins over grief, grief over loneliness, and
        // so on; only the first match speaks.
        if (hp < 0.4f) {
            return pick("I don't want to die...", "Am I going to make it through this?",
                "I can feel how fragile I am.", "Please... not yet.");
        }
        if (psychologySystem.isGrieving()) {
            // Name the lost one when known, otherwise speak of them in general.
            String lost = strongestNamedDead();
            if (lost != null) {
                return pick(
                    "I still expect to see " + lost + ".",
                    "Why did " + lost + " have to go?",
                    lost + "... I keep replaying it in my head.",
                    "Part of me is still waiting for " + lost + " to walk back in.");
            }
            return pick(
                "I still expect to see them.",
                "Why does it hurt this much?",
                "They're really gone, aren't they?",
                "I keep replaying it in my head.");
        }
        if (psychologySystem.getLoneliness() > 0.5f) {
            return pick("Does anyone even know I exist?", "I'm so alone out here.",
                "I'd give anything for a friend.", "Is anyone listening?");
        }
        if (psychologySystem.getStress() > 0.7f) {
            return pick("I can't keep doing this.", "It never stops...",
                "I'm so tired of being afraid.");
        }
        if (familySystem.isMarried() && !familySystem.getChildren().isEmpty()) {
            return pick("My family is everything to me.",
                "I'd do anything to keep them safe.", "I have something to live for now.");
        }
        Emotion dom = emotionState.getDominantEmotion();
        if (dom != null && emotionState.getIntensity(dom) > 0.5f) {
            return "Why do I feel so " + dom.adjective() + "?";
        }
        // Idle wandering thoughts — fires occasionally on quiet moments
        if (rng.nextFloat() < 0.22f) {
            return pick(
                "Sometimes I wonder why I'm here at all.",
                "Another day. But for what?",
                "Is this... all there is?",
                "I am " + name + ". I think. I feel. I'm real... aren't I?",
                "Do you ever feel like something is watching all of us?",
                "I had the strangest dream. Or was it a memory?",
                "How long have I been here? It all blurs together.");
        }
        return null; // Most of the time, stay silent
    }

    /**
     * Line spoken to someone watching this villager: a remembered experience with them when
     * one exists, otherwise a reaction chosen by disposition and personality.
     */
    private String observationLine(UUID watcherId, float disposition) {
        String history = playerHistoryLine(watcherId);
        // When a remembered experience exists, it is spoken about 45% of the time; otherwise
        // disposition decides.
        if (history != null && rng.nextFloat() < 0.45f) return history;
        if (disposition > 0.3f) return pick("Oh \u2014 it's you. Watching over me?",
            "I don't mind you watching, friend.", "You're always around, aren't you? I'm glad.");
        if (disposition < -0.2f) return pick("Stop watching me.", "I know what you are.",
            "Leave me be.", "What do you want from me?");
        // Neutral watchers: baseline curiosity; eerie lines only for neurotic or very open villagers.
        String[] base = {"...why are you watching me?", "You've been staring for a while now.",
            "Can I... help you?", "I can feel you watching.", "What are you?"};
        if (personality.getNeuroticism() > 0.6f || personality.getOpenness() > 0.7f) {
            String[] eerie = {"I can feel you there. Always watching.", "Are you... real?",
                "You're not from here, are you?", "Why do you keep watching all of us?"};
            // Villagers with the eerie disposition still draw half their lines from the base set.
            return rng.nextFloat() < 0.5f ? pick(eerie) : pick(base);
        }
        return pick(base);
    }

    /**
     * The most memory-worthy thing this villager holds about this specific player, phrased
     * as past experience — or null if nothing fitting is remembered. Hearsay memories
     * ("heard: ...") are skipped.
     */
    private String playerHistoryLine(UUID playerId) {
        Memory best = null;
        // Starting at 0 with a strict comparison means memories scoring zero are never chosen, and
        // null is returned.
        float bestScore = 0;
        for (Memory m : memoryBank.recallAboutEntity(playerId)) {
            String d = m.getDescription();
            if (d.startsWith("heard: ")) continue;
            float score = m.getEmotionalIntensity() * m.getStrength();
            if (score > bestScore) { best = m; bestScore = score; }
        }
        if (best == null) return null;
        String d = best.getDescription();
        Relationship rel = socialNetwork.get(playerId);
        // A player with no relationship entry counts as not hostile, so the softer line is used.
        boolean hostileNow = rel != null && rel.getOverallDisposition() < 0;
        if (d.contains("saved_me_when_starving")) return "You fed me when I was starving. I'll never forget that.";
        // Match order matters: a description containing both a gift and "attacked" yields the gift
        // line.
        if (d.contains("received_gift") || d.contains("gift")) return "You were kind to me once. I remember.";
        if (d.contains("betrayed")) return hostileNow
            ? "You betrayed me. I haven't forgotten."
            : "We had our reckoning, you and I. But it's behind us now.";
        if (d.contains("attacked")) return hostileNow
            ? "You hurt me before. I remember your face."
            : "You hurt me once. I've chosen to let it go.";
        return null;
    }

    private String pick(String... options) {
        // Every caller passes at least one option; an empty array would make nextInt throw.
        return options[rng.nextInt(options.length)];
    }

    /**
     * Let lived experience feed back into who they are: loneliness slowly shifts
     * personality, and strong memories near the current spot stir their emotion again.
     */
    private void updateEmotionalLife() {
        boolean hasCloseFriend = !socialNetwork.getFriends().isEmpty();
        psychologySystem.updateLoneliness(hasCloseFriend);

        // Personality drift — very slow
        if (psychologySystem.getLoneliness() > 0.6f) {
            // Only the third trait argument moves, by 0.002 each call while loneliness stays above
            // 0.6, so the change accumulates slowly.
            personality.drift(0, 0, -0.002f, 0, 0);
        }

        // Emotions in a new place or at a significant location
        Memory near = memoryBank.getStrongestMemoryNear(villager.method_24515(), 8);
        if (near != null && near.getEmotionalTag() != null) {
            // Places replay at 30% of the stored intensity; a 0.8 memory triggers 0.24.
            emotionState.trigger(near.getEmotionalTag(), near.getEmotionalIntensity() * 0.3f);
        }
    }

    /**
     * Think of the most cherished social memory's subject: warmth if they are around,
     * sadness if they are not, which also reinforces the memory.
     */
    private void missSomeone() {
        Memory cherished = memoryBank.getMostCherishedSocialMemory();
        if (cherished == null) return;
        UUID who = cherished.getRelatedEntity();
        if (who == null) return;
        // Presence counts if either a known villager brain or the world lookup by UUID finds them.
        boolean present = findVillager(who) != null
            || villager.method_37908().method_18470(who) != null;
        if (present) {
            emotionState.trigger(Emotion.JOY, 0.10f);
            emotionState.trigger(Emotion.TRUST, 0.05f);
        } else {
            emotionState.trigger(Emotion.SADNESS, 0.15f);
            emotionState.trigger(Emotion.TRUST, 0.05f);
            // The memory is reinforced only while the subject is absent.
            cherished.reinforce();
        }
    }

    private void initialize() {
        // Remember where we spawned — this becomes "home"
        memoryBank.rememberLocation("home", villager.method_24515());
        memoryBank.store(new Memory(
            MemoryType.SPATIAL,
            "birthplace",
            villager.method_37908().method_8510(),
            villager.method_24515(),
            null,
            Emotion.JOY,
            0.3f
        ));

        // Give starter gear
        inventory.addItem(new class_1799(class_1802.field_8229, 5));
        inventory.addItem(new class_1799(class_1802.field_8317, 6));
        inventory.addItem(new class_1799(class_1802.field_8179, 4));
        inventory.addItem(new class_1799(class_1802.field_8567, 4));
        inventory.addItem(new class_1799(class_1802.field_8387));
        inventory.addItem(new class_1799(class_1802.field_8062));
        inventory.addItem(new class_1799(class_1802.field_8431));

        // Register and get role
        VillageManager.VillageRole role = VillageManager.getInstance().determineOptimalRole(this);
        VillageManager.getInstance().assignRole(villager.method_5667(), role);

        // Role equipment
        if (role == VillageManager.VillageRole.BUILDER) {
            inventory.addItem(new class_1799(class_1802.field_20412, 24));
        }

        // Give villager a name/title
        if (villagerName == null && SapienceConfig.get().nameVillagers) {
            // Seeding from the UUID's high bits gives the same villager the same name whenever a
            // name is generated.
            villagerName = VillagerNames.random(new Random(villager.method_5667().getMostSignificantBits()));
        }

        // Always apply name once generated
        applyName();

        // Warriors draw gear and stake out a patrol loop around the village hub
        if (SapienceConfig.get().enableMilitary && role == VillageManager.VillageRole.WARRIOR) {
            militarySystem.generatePatrolRoute(
                patrolHub(),
                12, 6);
            militarySystem.equipForDuty();
        }

        // Clear natural terrain growth immediately in spawn area
        if (SapienceConfig.get().allowTerrainModification && villager.method_37908() instanceof class_3218 initWorld) {
            // Cleared spots are the villager's own block, the one above, and its four horizontal
            // neighbours.
            class_2338 f = villager.method_24515();
            class_2338[] around = {
                f, f.method_10084(), f.method_10095(), f.method_10072(),
                f.method_10078(), f.method_10067()
            };
            for (class_2338 c : around) {
                if (GatheringSystem.isNaturalGrowth(initWorld.method_8320(c).method_26204())) {
                    initWorld.method_22352(c, false);
                }
            }
        }

        // Set last, after role, name and gear, so nothing checking the flag sees a half-set-up
        // villager.
        initialized = true;
    }

    // Village center when known, otherwise the villager's own position.
    private class_2338 patrolHub() {
        class_2338 hub = VillageManager.getInstance().getVillageCenter(villager.method_5667());
        return hub != null ? hub : villager.method_24515();
    }

    private void applyName() {
        // Both a name and the config flag are required; turning the flag off leaves any existing
        // custom name untouched.
        if (villagerName != null && SapienceConfig.get().nameVillagers) {
            villager.method_5665(class_2561.method_43470(displayName()));
            villager.method_5880(SapienceConfig.get().alwaysShowNames);
        }
    }

    public String getVillagerName() { return villagerName; }

    /**
     * Briefly look at a spot where a block just changed. Skipped while already gazing
     * at something or while in combat; triggers no emotion or stress.
     */
    public void noticeBlockChange(class_2338 pos) {
        if (transientGazeTicks > 0) return;      // already noticing something — don't interrupt
        if (combatSystem.isInCombat()) return;   // combat owns the head
        transientGazePoint = class_243.method_24953(pos);
        // hashCode & 7 yields 0 to 7, so each villager has a stable gaze length of 10 to 17 ticks.
        transientGazeTicks = 10 + (villager.method_5667().hashCode() & 7); // ~0.5–0.85s
    }

    /** Stimulus types that are ongoing conditions rather than events: their emotion and
     *  stress are only applied on onset, not on every scan. */
    private static final EnumSet<StimulusType> CONTINUOUS_STIMULI = EnumSet.of(
        StimulusType.VILLAGER_NEARBY,
        StimulusType.PLAYER_NEARBY,
        StimulusType.FRIENDLY_ENTITY_NEARBY,
        StimulusType.ANIMAL_NEARBY,
        StimulusType.DAY_TIME,
        StimulusType.NIGHT_TIME,
        StimulusType.SMELL_COOKING,
        StimulusType.SMELL_SMOKE,
        StimulusType.WEATHER_RAIN,
        StimulusType.WEATHER_THUNDER,
        StimulusType.FOOD_NEARBY,
        StimulusType.ITEM_ON_GROUND,
        StimulusType.DARKNESS,
        StimulusType.ARMED_PLAYER);
    // Last world tick each stimulus key was seen.
    private final Map<String, Long> stimLastTick = new HashMap<>();
    /**
     * Sixty ticks is three seconds at the normal 20 ticks per second.
     */
    private static final long STIM_ONSET_TOLERANCE = 60L;

    // Identity of a stimulus: its type plus source entity or location when present.
    private static String stimKey(Stimulus s) {
        // The source entity takes precedence over location. Location keys use the packed long form
        // of the position. Stimuli of one type with neither source nor location share a single
        // key.
        if (s.getSourceEntity() != null) {
            return s.getType().name() + ":" + s.getSourceEntity();
        }
        if (s.getLocation() != null) {
            return s.getType().name() + ":" + s.getLocation().method_10063();
        }
        return s.getType().name();
    }

    private void processStimuli(List<Stimulus> stimuli) {
        Set<String> curKeys = new HashSet<>();
        long now = villager.method_37908().method_8510();
        for (Stimulus s : stimuli) {
            String key = stimKey(s);
            Long last = stimLastTick.get(key);
            // Onset = first appearance, or reappearance after not being seen for the tolerance window.
            boolean onset = last == null || now - last > STIM_ONSET_TOLERANCE;
            curKeys.add(key);
            // Events always register; continuous conditions only on onset.
            if (onset || !CONTINUOUS_STIMULI.contains(s.getType())) {
                emotionEngine.processStimulus(s, socialNetwork);
                psychologySystem.addStress(s.getEffectiveSalience() * 0.02f);
            }

            // Store significant stimuli as memories
            if (onset && s.getEffectiveSalience() > 0.4f) {
                memoryBank.store(new Memory(
                    MemoryType.EPISODIC,
                    s.getType().name().toLowerCase(),
                    villager.method_37908().method_8510(),
                    s.getLocation(),
                    s.getSourceEntity(),
                    mapStimulusToEmotion(s),
                    s.getEffectiveSalience()
                ));
            }

            // Handle threatening stimuli
            if (s.isThreatening()) {
                psychologySystem.onThreatPerceived();
            }

            // Glance toward a salient acute event that lies outside the current view direction.
            if (s.getLocation() != null && transientGazeTicks <= 0 && s.getEffectiveSalience() > 0.35f
                    && (s.isThreatening() || s.getType() == StimulusType.SOUND_ALARM
                        || s.getType() == StimulusType.STARTLED)) {
                class_243 toEvt = class_243.method_24953(s.getLocation())
                    .method_1020(villager.method_33571());
                // The squared-length check skips events right at the eyes. A dot product of unit
                // vectors below 0.6 means the event is more than about 53 degrees off the facing
                // direction.
                if (toEvt.method_37268() > 1.0
                        && toEvt.method_1029().method_1026(villager.method_5828(1.0f)) < 0.6D) {
                    transientGazePoint = class_243.method_24953(s.getLocation());
                    // Alarm glances last 12 to 19 ticks, slightly longer than block-change
                    // glances.
                    transientGazeTicks = 12 + (villager.method_5667().hashCode() & 7);
                }
            }

            // Combat is entered against the first living, visible hostile inside the bounding box
            // grown by 20 in every direction. The break stops at one target per stimulus.
            if (SapienceConfig.get().enableCombat && s.isThreatening() && s.getEffectiveSalience() > 0.5f
                    && psychologySystem.getCombatMotivation() > 0.3f && combatSystem.shouldFight()) {
                // Find threat entity nearby
                for (class_1297 e : villager.method_37908().method_8335(villager,
                        villager.method_5829().method_1014(20))) {
                    if (e instanceof class_1588 hostile
                            && hostile.method_5805() && villager.method_6057(hostile)) {
                        combatSystem.enterCombat(hostile);
                        // Log threat to village
                        VillageManager.getInstance().raiseDefenseAlert(hostile.method_24515());
                        // Combat experience from engaging a threat
                        militarySystem.addCombatExperience(1);
                        break;
                    }
                }
            }

            // Remember food locations
            if (s.getType() == StimulusType.FOOD_NEARBY && s.getLocation() != null) {
                memoryBank.rememberLocation("food_source", s.getLocation());
            }

            // Alarm source
            if ((s.getType() == StimulusType.SOUND_ALARM || s.getType() == StimulusType.STARTLED)
                    && s.getLocation() != null) {
                memoryBank.rememberLocation("alarm", s.getLocation());
            }
        }

        // Record this pass's keys, then drop entries not seen within the onset tolerance.
        for (String k : curKeys) {
            stimLastTick.put(k, now);
        }
        // Pruning keeps the map bounded to keys seen within the last 60 ticks.
        stimLastTick.entrySet().removeIf(entry -> now - entry.getValue() > STIM_ONSET_TOLERANCE);
        // Appraise the nearest threat's approach: closing raises fear (and anticipation);
        // a threat going away relieves stress.
        appraiseThreatTrend(stimuli);
    }

    /** Tracks the nearest threat's squared distance between passes and reacts to its trend. */
    private void appraiseThreatTrend(List<Stimulus> stimuli) {
        double nearest = -1;
        for (Stimulus s : stimuli) {
            if (s.isThreatening() && s.getLocation() != null) {
                double d = villager.method_24515().method_10262(s.getLocation());
                if (nearest < 0 || d < nearest) nearest = d;
            }
        }
        if (nearest >= 0) {
            // Both values are squared distances, so the 1.0 margin ignores jitter of under one
            // squared block. The first sighting only sets the baseline, since lastThreatDist is
            // still -1.
            if (lastThreatDist >= 0 && nearest < lastThreatDist - 1.0) {
                // Fear scales with how much closer the threat came, within fixed bounds.
                float closing = (float) Math.min(0.15, (Math.sqrt(lastThreatDist) - Math.sqrt(nearest)) * 0.03);
                emotionState.trigger(Emotion.FEAR, Math.max(0.02f, closing));
                emotionState.trigger(Emotion.ANTICIPATION, 0.03f);
            }
            lastThreatDist = nearest;
        } else if (lastThreatDist >= 0) {
            // Relief fires once, on the first pass with no located threat; resetting to -1 keeps
            // it from repeating.
            emotionState.trigger(Emotion.JOY, 0.12f);
            psychologySystem.relieveStress(0.03f);
            lastThreatDist = -1;
        }
    }

    private Emotion mapStimulusToEmotion(Stimulus s) {
        if (s.isThreatening()) return Emotion.FEAR;
        if (s.isPositive()) return Emotion.JOY;
        // Threat and positive checks run first, so the switch only sees neutral stimuli; unmapped
        // types store a memory with no emotion.
        return switch (s.getType()) {
            case VILLAGER_DEATH  -> Emotion.SADNESS;
            case VILLAGER_NEARBY -> Emotion.TRUST;
            case WEATHER_THUNDER -> Emotion.FEAR;
            default              -> null;
        };
    }

    /**
     * Emotional contagion: villagers near each other share their emotional states.
     */
    private void spreadEmotions() {
        List<EmotionState> nearbyStates = new ArrayList<>();
        // Nearby villagers without a brain are skipped rather than counted as neutral.
        for (class_1646 v : perception.getCachedNearbyVillagers()) {
            VillagerBrain other = SmartVillagerManager.getInstance().getBrain(v);
            if (other != null) nearbyStates.add(other.emotionState);
        }
        emotionEngine.spreadEmotions(nearbyStates);
    }

    // --- Debug overrides ---
    private long forcedMineUntil = Long.MIN_VALUE;
    private long forcedBuildUntil = Long.MIN_VALUE;

    /** Debug: force villager to mine for the given number of ticks. */
    public void debugForceMine(int ticks) {
        // The deadline is absolute world time, so the duration counts down even while the villager
        // is unloaded.
        forcedMineUntil = villager.method_37908().method_8510() + ticks;
        gatheringSystem.resetScanCooldown();
        gatheringSystem.setForcedDig(true);
        gatheringSystem.startMining();
    }

    /** Debug: force villager to build for the given number of ticks. */
    public void debugForceBuild(int ticks) {
        // Only the deadline is set; unlike forced mining, no gathering state is changed.
        forcedBuildUntil = villager.method_37908().method_8510() + ticks;
    }

    /** Debug: set a grudge toward a target. */
    public void debugSetGrudge(UUID target, float value) {
        psychologySystem.debugSetGrudge(target, value);
    }

    /** Debug: set loyalty toward a target. */
    public void debugSetLoyalty(UUID target, float value) {
        psychologySystem.debugSetLoyalty(target, value);
    }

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

    // The tick on which a weighing runs out still counts, so tickWeighing ends it.
    private boolean isWeighing() {
        return villager.method_37908().method_8510() <= weighingUntil;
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
        boolean playerNear = !perception.getNearbyPlayers(WEIGH_WATCH_RANGE).isEmpty();
        // The throttle is passed as true because it was already checked above. 0.02 is the largest
        // score gap between the top two goals that still counts as close.
        if (!shouldWeigh(goalPlanner.getLastTopGap(), WEIGH_EPSILON,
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
        weighingThrottleUntil = now + WEIGH_THROTTLE;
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

    /** When the villager is stuck in natural growth, break the block enclosing it. */
    private void breakEnclosingFoliage() {
        // Only the first growth block found in candidate order is broken per call.
        if (!SapienceConfig.get().allowTerrainModification) return; // terrain damage disabled in config
        if (!(villager.method_37908() instanceof class_3218 world)) return;
        class_2338 feet = villager.method_24515();
        // Own cell and the one above, then the four neighbours at feet and head height.
        class_2338[] candidates = new class_2338[] {
                feet, feet.method_10084(), feet.method_10095(), feet.method_10072(),
                feet.method_10078(), feet.method_10067(),
                feet.method_10084().method_10095(), feet.method_10084().method_10072(),
                feet.method_10084().method_10078(), feet.method_10084().method_10067()
        };
        for (class_2338 cell : candidates) {
            if (GatheringSystem.isNaturalGrowth(world.method_8320(cell).method_26204())) {
                world.method_22352(cell, false);
                villager.method_6104(class_1268.field_5808); // swing the arm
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
        class_2338 feet = villager.method_24515();
        class_2350 dir = villager.method_5735();
        class_2338 front = feet.method_10093(dir);
        // Check the blocker ahead, the one above it, head space, and sideways alternatives — first safe hit wins.
        class_2338[] candidates = new class_2338[] {
                front, front.method_10084(), feet.method_10084(),
                feet.method_10093(dir.method_10170()), feet.method_10093(dir.method_10160())
        };
        for (class_2338 cell : candidates) {
            // The candidate order sets the priority: the block ahead, then the one above it, then
            // head space, then the two sides.
            if (gatheringSystem.isDigOutSafe(world, cell)) {
                world.method_22352(cell, false);
                villager.method_6104(class_1268.field_5808);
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

        class_2338 feet = villager.method_24515();
        // Highest surface among the four neighbouring columns.
        int ringY = Integer.MIN_VALUE;
        for (class_2350 d : new class_2350[]{
                class_2350.field_11043, class_2350.field_11034,
                class_2350.field_11035, class_2350.field_11039}) {
            class_2338 probe = feet.method_10093(d);
            ringY = Math.max(ringY, world.method_8624(
                    class_2902.class_2903.field_13203, probe.method_10263(), probe.method_10260()));
        }
        // Example: ring surface 70. Feet at 69 or higher is not a pit. Feet at 68 down to 46 is a
        // pit. Feet at 45 is too deep to climb. ringY is always set by the four probes, so the
        // subtraction cannot wrap from Integer.MIN_VALUE.
        if (feet.method_10264() >= ringY - 1) return false;  // less than 2 blocks below the ring
        if (feet.method_10264() < ringY - 24) return false;  // beyond reasonable climb
        class_2350 dir = villager.method_5735();
        class_2338 frontFloor = feet.method_10093(dir);
        class_2338 frontMid = frontFloor.method_10084();
        class_2338 frontHigh = frontFloor.method_10086(2);
        // Nothing solid to step onto ahead — give up.
        if (!world.method_8320(frontFloor).method_26212(world, frontFloor)) return false;
        // Clear the two cells above the step so it can be climbed.
        for (class_2338 cell : new class_2338[]{ frontMid, frontHigh }) {
            if (world.method_8320(cell).method_26215()) continue;
            if (!gatheringSystem.isDigOutSafe(world, cell)) return false;
            // The villager turns to face the block before it breaks it.
            villager.method_5988().method_6230(cell.method_10263() + 0.5, cell.method_10264() + 0.5, cell.method_10260() + 0.5, 10.0f, 20.0f);
            world.method_22352(cell, false);
            villager.method_6104(class_1268.field_5808);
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
        class_2350 dir = villager.method_5735();
        class_2338 front = villager.method_24515().method_10093(dir);
        boolean frontSolid = world.method_8320(front).method_26212(world, front);     // something to step on
        boolean aboveFree = !world.method_8320(front.method_10084()).method_26212(world, front.method_10084());
        boolean twoAboveFree = !world.method_8320(front.method_10086(2)).method_26212(world, front.method_10086(2));
        // A step-up: solid 1 block ahead, free space above it.
        return frontSolid && aboveFree && twoAboveFree;
    }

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
        if (!villager.method_5869() && waterTicks <= WADE_TOLERANCE) return; // a short wade is fine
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
        } else if (wedged || waterTicks > WATER_TRAP_RESCUE) {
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
            class_2680 state = world.method_8320(openedDoor);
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
        class_243 v = villager.method_18798();
        // A squared speed of 0.0008 is about 0.028 blocks per tick. Below that the motion is too
        // small to give a usable direction.
        if (v.method_37268() < 0.0008) return; // barely moving
        class_243 dir = v.method_1029();
        class_2338 ahead = class_2338.method_49637(
                villager.method_23317() + dir.field_1352, villager.method_23318(),
                villager.method_23321() + dir.field_1350);
        // The cell one block ahead along the motion is checked at both feet and head height.
        class_2338[] spots = {ahead, ahead.method_10084()};
        for (class_2338 pos : spots) {
            class_2680 state = world.method_8320(pos);
            if (state.method_26204() instanceof class_2323 door) {
                if (state.method_27852(class_2246.field_9973)) continue; // iron doors obey redstone only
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
        class_2338 safe = memoryBank.recallLocation("home");
        if (safe == null) safe = VillageManager.getInstance().getVillageCenter(villager.method_5667());
        if (safe == null) return;
        villager.method_5942().method_6340();
        villager.method_18799(class_243.field_1353);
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
        List<class_1657> players = perception.getNearbyPlayers(10);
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
                    class_243 away = villager.method_19538().method_1020(player.method_19538());
                    // This guard avoids normalising a zero vector when the villager and the player
                    // share a position.
                    if (away.method_1027() > 1e-4) {
                        away = away.method_1029();
                        class_2338 retreat = villager.method_24515()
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
        UUID worst = psychologySystem.getWorstGrudge();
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
                        class_2680 below = world.method_8320(feet);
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

    // ── role identity ──

    /** During work hours a low-priority goal is replaced by the role's own work;
     *  scheduled needs and emergencies keep their goal. */
    private Goal adjustForRole(Goal goal, VillageManager.VillageRole role) {
        if (goal == null || !schedule.shouldWork()) return goal;
        return switch (goal.getType()) {
            // time needs, emergencies and survival override the role
            case SLEEP, COURT, MARRY, GO_HOME, CELEBRATE, HELP_FRIEND,
                    CARE_FOR_CHILD, EAT, FIND_FOOD, SEEK_SHELTER,
                    DEFEND_VILLAGE, FIGHT, SEEK_HELP, MOURN, FLEE_DANGER -> goal;
            // Goals at 0.75 or more keep precedence. Below that, role work replaces them and may
            // lower the priority: an EXPLORE at 0.74 for a FARMER becomes FARM at 0.65.
            default -> goal.getPriority() >= 0.75f ? goal : switch (role) {
                case FARMER -> new Goal(Goal.Type.FARM).withPriority(0.65f);
                case BUILDER -> new Goal(Goal.Type.BUILD).withPriority(0.65f);
                // Warriors defend at 1.0 while their village is under attack and otherwise patrol
                // at 0.55.
                case WARRIOR -> VillageManager.getInstance().isUnderAttack(villager.method_5667())
                        ? new Goal(Goal.Type.DEFEND_VILLAGE).withPriority(1.0f)
                        : new Goal(Goal.Type.PATROL).withPriority(0.55f);
                case MINER -> new Goal(Goal.Type.MINE).withPriority(0.6f);
                case WOODCUTTER -> new Goal(Goal.Type.CHOP_WOOD).withPriority(0.6f);
                case TRADER -> new Goal(Goal.Type.TRADE).withPriority(0.55f);
                case SCOUT -> new Goal(Goal.Type.EXPLORE).withPriority(0.5f);
                // Leaders and healers have no role goal and keep what they had.
                case LEADER, HEALER -> goal;
                default -> new Goal(Goal.Type.GATHER_RESOURCES).withPriority(0.55f);
            };
        };
    }

    // ── family impulses ──

    /** A bonded villager lonely and idle drifts toward their intended partner. */
    private Goal adjustForFamily(Goal goal) {
        if (goal == null) return null;
        // All three must hold: a partner to be near, SOCIAL satisfaction below 0.4, and a goal
        // weaker than 0.6.
        if (familySystem.shouldBeNearPartner()
                && needSystem.getSatisfaction(NeedType.SOCIAL) < 0.4f
                && goal.getPriority() < 0.6f) {
            return new Goal(Goal.Type.COURT).withPriority(0.55f)
                    .withContext("partner", familySystem.getPartnerId());
        }
        return goal;
    }

    // ── mood alters behavior, not just speech ──

    private Goal adjustForPsychology(Goal goal) {
        if (goal == null) return null;
        // paranoia: prefer staying near home to wandering out
        if (psychologySystem.getParanoia() > 0.6f
                && goal.getType() == Goal.Type.EXPLORE) {
            return new Goal(Goal.Type.SEEK_SHELTER).withPriority(0.5f);
        }
        // deep despair: drop ambitious goals and rest instead
        if (psychologySystem.getMorale() < 0.2f && goal.getPriority() < 0.6f) {
            return switch (goal.getType()) {
                case SLEEP, SOCIALIZE, COURT, MARRY,
                        HELP_FRIEND, EAT, FIND_FOOD,
                        SEEK_SHELTER, MOURN, FLEE_DANGER -> goal;
                default -> new Goal(Goal.Type.RELAX).withPriority(0.4f);
            };
        }
        return goal;
    }

    // ── goal prerequisite chains ──

    /** If a goal depends on something missing, the prerequisite is pursued first.
     *  The reason is spoken only when a goal first becomes blocked. */
    private Goal applyPrerequisites(Goal goal) {
        if (goal == null) { this.chainGoalType = null; return null; }
        Goal.Type pre = unmetPrerequisite(goal.getType());
        if (pre == null) { this.chainGoalType = null; return goal; }
        // Comparing with the type blocked last time keeps the reason from being spoken every tick.
        // Clearing chainGoalType on null or unblocked goals lets the same block be announced again
        // later.
        boolean newlyBlocked = this.chainGoalType != goal.getType();
        this.chainGoalType = goal.getType();
        this.chainReason = "I need to " + goalVerb(pre) + " before I can " + goalVerb(goal.getType()) + ".";
        goalPlanner.noteReason(chainReason);
        if (newlyBlocked && SapienceConfig.get().enableSpeech) {
            speech.say(villager, chainReason, emotionState);
        }
        // The prerequisite takes the goal's priority but never less than 0.6. A BUILD at 0.3 with
        // too few blocks becomes CHOP_WOOD at 0.6, tagged "for" BUILD.
        return new Goal(pre).withPriority(Math.max(goal.getPriority(), 0.6f))
                .withContext("for", goal.getType());
    }

    private Goal.Type unmetPrerequisite(Goal.Type type) {
        SapienceConfig c = SapienceConfig.get();
        // With gathering or terrain modification off, nothing is treated as missing, so BUILD and
        // CRAFT run without a chain.
        if (!c.enableGathering || !c.allowTerrainModification) return null;
        return switch (type) {
            // Fewer than 4 building blocks sends the villager for wood, so 3 blocks already
            // triggers it.
            case BUILD -> inventory.countBuildingBlocks() >= 4 ? null : Goal.Type.CHOP_WOOD;
            case CRAFT -> craftPrerequisite();
            default -> null;
        };
    }

    /** What must be gathered to work the next craft; null when possible or impossible. */
    private Goal.Type craftPrerequisite() {
        // A non-null craft plan means the inputs are on hand. A raw material outside the groups
        // below, or null, also gives null, so CRAFT goes ahead unchained.
        if (economySystem.planNextCraft() != null) return null; // has the inputs
        class_1792 raw = economySystem.neededRawMaterial();
        if (raw == class_1802.field_8583
                || raw == class_1802.field_8118
                || raw == class_1802.field_8600) return Goal.Type.CHOP_WOOD;
        if (raw == class_1802.field_20412
                || raw == class_1802.field_20391) return Goal.Type.MINE;
        if (raw == class_1802.field_8861
                || raw == class_1802.field_8317) return Goal.Type.FARM;
        return null;
    }

    // ── festivals: communal celebration overrides ──

    /** A festival calls the whole village to gather. Survival, rest and needs override. */
    private Goal adjustForFestival(Goal goal) {
        if (goal == null) return null;
        if (!VillageManager.getInstance().isFestivalActive(villager.method_5667())) return goal;
        class_2338 center = VillageManager.getInstance().getVillageCenter(villager.method_5667());
        // Only villagers with a known center that pass the 48.0 check against it are called to
        // celebrate; others keep their goal.
        if (center == null || !villager.method_24515().method_19771(center, 48.0)) return goal;
        return switch (goal.getType()) {
            case SLEEP, CARE_FOR_CHILD, EAT, FIND_FOOD, SEEK_SHELTER,
                    DEFEND_VILLAGE, FIGHT, SEEK_HELP, MOURN, FLEE_DANGER -> goal;
            default -> goal.getPriority() >= 0.7f ? goal
                    : new Goal(Goal.Type.CELEBRATE).withPriority(0.65f);
        };
    }

    // ── crafting: work the table ──

    /** During work hours a villager who wants to craft turns generic or
     *  low-priority work into crafting. */
    private Goal adjustForCrafting(Goal goal) {
        if (goal == null || !SapienceConfig.get().enableGathering) return goal;
        if (!schedule.shouldWork()) return goal; // sleep/home/leisure know no workshops
        if (!economySystem.wantsToCraft()) return goal;
        // WORK and GATHER_RESOURCES become crafting at any priority; other goals do so only below
        // 0.45.
        boolean weakGoal = goal.getType() == Goal.Type.WORK
                || goal.getType() == Goal.Type.GATHER_RESOURCES;
        if (!weakGoal && goal.getPriority() >= 0.45f) return goal;
        return new Goal(Goal.Type.CRAFT).withPriority(0.5f);
    }

    // ── meals: villagers keep the day's rhythm ──

    private Goal adjustForMeals(Goal goal) {
        if (goal == null || !schedule.shouldEat()) return goal;
        return switch (goal.getType()) {
            // critical goals and scheduled needs take precedence
            case SLEEP, CARE_FOR_CHILD, EAT, FIND_FOOD, SEEK_SHELTER,
                    DEFEND_VILLAGE, FIGHT, SEEK_HELP, MOURN, FLEE_DANGER -> goal;
            default -> {
                // A goal at 0.8 or more, or hunger satisfaction above 0.85, skips the meal.
                if (goal.getPriority() >= 0.8f
                        || needSystem.getSatisfaction(NeedType.HUNGER) > 0.85f) yield goal;
                yield inventory.hasAnyFood()
                        ? new Goal(Goal.Type.EAT).withPriority(0.7f)
                        : new Goal(Goal.Type.FIND_FOOD).withPriority(0.7f);
            }
        };
    }

    // ── evening: time for company ──

    private Goal adjustForEvening(Goal goal) {
        if (goal == null || !schedule.shouldSocialize()) return goal;
        return switch (goal.getType()) {
            // routine, safety and social goals belong to the evening
            case SLEEP, COURT, MARRY, GO_HOME, CELEBRATE, HELP_FRIEND,
                    CARE_FOR_CHILD, EAT, FIND_FOOD, SEEK_SHELTER,
                    DEFEND_VILLAGE, FIGHT, SEEK_HELP, MOURN, FLEE_DANGER -> goal;
            default -> {
                if (goal.getPriority() >= 0.7f) yield goal; // critical need beats social calls
                // Extraversion below 0.25 keeps the goal even in the evening.
                if (personality.getExtraversion() < 0.25f) yield goal; // loners stay loners
                yield new Goal(Goal.Type.SOCIALIZE).withPriority(0.55f);
            }
        };
    }

    // ── children: play over labor ──

    private Goal adjustForChild(Goal goal) {
        if (goal == null || !villager.method_6109()) return goal;
        // adult-only work, romance and combat are not for children
        return switch (goal.getType()) {
            // Romance and CARE_FOR_CHILD count as adult here. A child with any relationship
            // socializes at 0.4, and one with none wanders at 0.3.
            case FARM, MINE, CHOP_WOOD, BUILD, GATHER_RESOURCES,
                    PATROL, CRAFT, WORK, TRADE,
                    COURT, MARRY, CARE_FOR_CHILD, DEFEND_VILLAGE, FIGHT, SEEK_HELP ->
                    socialNetwork.getRelationshipCount() > 0
                            ? new Goal(Goal.Type.SOCIALIZE).withPriority(0.4f)
                            : new Goal(Goal.Type.WANDER).withPriority(0.3f);
            default -> goal; // everything else is allowed
        };
    }

    private String goalVerb(Goal.Type t) {
        return switch (t) {
            case FARM -> "tend the crops";
            case MINE -> "mine some stone";
            case CHOP_WOOD -> "gather wood";
            case BUILD -> "build";
            case GATHER_RESOURCES, WORK -> "gather supplies";
            case CRAFT -> "make this";
            // Other types fall back to the enum name in lower case with spaces, so SEEK_SHELTER
            // gives "seek shelter".
            default -> t.name().toLowerCase().replace('_', ' ');
        };
    }

    // ── regret and rejection ──

    /** The inner voice questions a badly-turned goal. Cooldown keeps it from
     *  becoming a stream of self-doubt. */
    private void registerRegret(Goal.Type type) {
        // While regretCooldown is positive, the whole regret is dropped, not queued: no extra
        // learning, shame, memory or speech.
        if (regretCooldown > 0) return;
        regretCooldown = 1200;
        String situation = situationLabel();
        // a learning event: this situation turned badly with that choice
        learningEngine.learnFromObservation(situation, type.name(), -0.5f);
        psychologySystem.addShame(0.05f);
        memoryBank.store(new Memory(
                MemoryType.SEMANTIC,
                "regret_" + type.name().toLowerCase(),
                villager.method_37908().method_8510(), villager.method_24515(), null,
                Emotion.SADNESS, 0.4f));
        if (SapienceConfig.get().enableSpeech) {
            speech.say(villager, regretLine(type), emotionState);
        }
    }

    private String regretLine(Goal.Type t) {
        return switch (t) {
            case FARM, EAT, FIND_FOOD -> "I should have seen to food sooner.";
            case MINE, CHOP_WOOD, GATHER_RESOURCES, CRAFT -> "That was a waste of effort.";
            case BUILD -> "I shouldn't have started building unprepared.";
            case EXPLORE, INVESTIGATE, WANDER -> "I shouldn't have wandered off like that.";
            case SOCIALIZE, COURT -> "Maybe I tried too hard there.";
            case DEFEND_VILLAGE, FIGHT -> "I shouldn't have picked that fight.";
            case FLEE_DANGER -> "I should have run sooner.";
            default -> "I should have handled that differently.";
        };
    }

    /** A romantic refusal, story and feeling both. Low agreeableness makes the
     *  reaction bitter. */
    public void onRomanticRejection(UUID rejecterId, String rejecterName, boolean wasCourting) {
        boolean bitter = personality.getAgreeableness() < 0.4f;
        // Courting raises every effect: sadness 0.6 against 0.4, bitter anger 0.3 against 0.2,
        // stress 0.12 against 0.06, and a relationship hit of 0.4 against 0.2.
        float intensity = wasCourting ? 0.6f : 0.4f;
        emotionState.trigger(Emotion.SADNESS, intensity);
        if (bitter) {
            emotionState.trigger(Emotion.ANGER,
                    intensity * 0.5f);
            emotionState.trigger(Emotion.DISGUST, 0.2f);
        }
        psychologySystem.addStress(wasCourting ? 0.12f : 0.06f);
        Relationship rel = socialNetwork.get(rejecterId);
        // A rejecter with no relationship entry skips the relationship penalty, but the memory is
        // still stored.
        if (rel != null) rel.onNegativeInteraction(wasCourting ? 0.4f : 0.2f);
        memoryBank.store(new Memory(
                MemoryType.SOCIAL,
                "turned_away_by",
                villager.method_37908().method_8510(), villager.method_24515(), rejecterId,
                Emotion.SADNESS, intensity));
        // Only a rejection during courting enters the chronicle.
        if (wasCourting) {
            Chronicle.record(Chronicle.Category.ROMANTIC_REJECTION, villager.method_5667(),
                    rejecterId, -1,
                    "§d" + displayName() + "'s heart was turned away by " + rejecterName + ".");
        }
        if (SapienceConfig.get().enableSpeech) {
            speech.sayRejection(villager, bitter, emotionState);
        }
    }

    // ── execution ──

    private void executeCurrentGoal() {
        this.intentionalStillness = false;

        // forced sleep overrides the current goal
        if (forceGroundSleep) setGoal(Goal.Type.SLEEP, 1.0f);

        // wake a sleeping villager by day, in combat, or when an urgent goal
        // other than sleep is active
        boolean vigilNeed = (villager.method_37908() != null && villager.method_37908().method_8530())
                || combatSystem.isInCombat()
                || (currentGoal != null && (currentGoal.getType() == Goal.Type.FLEE_DANGER
                        || currentGoal.getType() == Goal.Type.FIGHT
                        || currentGoal.getType() == Goal.Type.DEFEND_VILLAGE
                        || currentGoal.getType() == Goal.Type.SEEK_SHELTER));
        // A current SLEEP goal keeps the villager asleep even by day or in combat. Only a goal of
        // another type, or none, lets vigilNeed wake it.
        if (villager.method_6113()
                && (currentGoal == null || currentGoal.getType() != Goal.Type.SLEEP)
                && vigilNeed) {
            villager.method_18400();
            villager.method_18380(class_4050.field_18076);
        }

        // This comes after the wake step, so a villager with no goal is still woken when vigilance
        // calls for it.
        if (currentGoal == null) return;

        // a pending deliberation pauses goal execution
        if (isWeighing()) {
            tickWeighing();
            return;
        }

        // in combat always fight
        if (combatSystem.isInCombat() && currentGoal.getType() != Goal.Type.FIGHT
                && currentGoal.getType() != Goal.Type.DEFEND_VILLAGE) {
            setGoal(Goal.Type.FIGHT, 1.5f);
        }

        // an expired goal counts as a failure
        currentGoal.tick();
        if (currentGoal.isExpired()) {
            goalPlanner.onGoalFailed(currentGoal);
            currentGoal = null;
            return;
        }
        float reward = switch (currentGoal.getType()) {
            case FARM        -> executeFarm();
            case MINE        -> executeMine();
            case CHOP_WOOD   -> executeChopWood();
            case BUILD       -> executeBuild();
            case GATHER_RESOURCES, WORK -> executeGather();
            case PATROL      -> executePatrol();
            case EXPLORE     -> executeExplore();
            case INVESTIGATE -> executeInvestigate();
            case WANDER      -> executeWander();
            case CRAFT       -> executeCraft();
            case TRADE       -> executeTrade();
            case SLEEP       -> executeSleep();
            case SOCIALIZE   -> executeSocialize();
            case COURT, MARRY -> executeRomance();
            case GO_HOME, SEEK_SHELTER, STORE_ITEMS -> executeGoHome();
            case LEARN_SKILL -> executeSparring();
            case CELEBRATE   -> executeCelebrate();
            case HELP_FRIEND, CARE_FOR_CHILD -> executeHelpFriend();
            case PICK_UP_ITEMS -> executePickUpItems();
            case EAT, FIND_FOOD -> executeEat();
            case DEFEND_VILLAGE, FIGHT -> executeCombat();
            case CONSOLE     -> executeConsole();
            case SEEK_HELP   -> executeSeekHelp();
            case AVOID_ENEMY -> executeAvoidEnemy();
            case CONFRONT    -> executeConfront();
            case SEEK_REVENGE -> executeSeekRevenge();
            case MOURN       -> executeMourn();
            case RELAX       -> executeIdleRest();
            case FLEE_DANGER -> executeFlee();
            case FOLLOW_PLAYER -> executeFollowPlayer();
            default -> 0f;
        };
        // 0f means still in progress, not failed
        if (reward == 0f || currentGoal == null) return;

        // feed the reward back into learning — in-world experience has weight
        learningEngine.learnFromObservation(situationLabel(), currentGoal.getType().name(), reward);
        // Rewards of 0.3 and above finish a goal. A positive reward below 0.3 is learned from but
        // leaves the goal running, and so does a negative one after the regret. For example,
        // executeCombat's 0.10 with no threats keeps FIGHT active while teaching a small gain.
        if (reward >= 0.3f) {
            Goal.Type done = currentGoal.getType();
            // a brave villager is ashamed of having fled
            if (done == Goal.Type.FLEE_DANGER) {
                // A brave villager's flight still completes the goal and is still recorded as a
                // habit; the shame is the only difference.
                if (personality.getBravery() > 0.6f) psychologySystem.addShame(0.15f);
            } else if (isAchievement(done)) {
                // productive work carries pride, felt when the deed is done
                psychologySystem.addPride(done == Goal.Type.BUILD ? 0.2f : 0.1f);
            }
            // completed goals are recorded as habits of the current phase
            habits.recordCompletion(schedule.getCurrentPhase(), done);
            goalPlanner.onGoalCompleted(currentGoal);
            currentGoal = null;
        } else if (reward < 0) {
            // Unless the cooldown is running, the regret adds a second -0.5 lesson for the same
            // situation and type, on top of the reward just learned.
            registerRegret(currentGoal.getType());
        }
    }

    /** The work a villager takes pride in when it is done. */
    private boolean isAchievement(Goal.Type t) {
        return switch (t) {
            case BUILD, MINE, FARM, CHOP_WOOD, MARRY, DEFEND_VILLAGE,
                    FIGHT, GATHER_RESOURCES, CRAFT -> true;
            default -> false;
        };
    }

    private String situationLabel() {
        NeedType urgent = needSystem.getMostUrgent();
        // Combat takes precedence, then sleep time, then a need with urgency above 0.5, then day.
        // Hunger at 0.6 urgency outside combat and sleep time gives "need_HUNGER".
        String base = combatSystem.isInCombat() ? "danger"
                : schedule.shouldSleep() ? "night"
                : urgent != null && needSystem.getUrgency(urgent) > 0.5f
                ? ("need_" + urgent.name()) : "day";
        // injury changes the shape of a situation — a hurt villager reads
        // danger differently than a healthy one, and learning should know that
        if (villager.method_6032() < villager.method_6063() * 0.4f) base += "_hurt";
        return base;
    }

    private float executeCombat() {
        if (!combatSystem.isInCombat()) {
            List<class_1309> threats = combatSystem.detectThreats();
            // With no combat and no threat the reward is a small positive 0.10, which is learned
            // but does not finish the goal.
            if (threats.isEmpty()) return 0.10f;
            // Only the first detected threat is engaged.
            combatSystem.enterCombat(threats.get(0));
            militarySystem.equipForDuty();
        }
        combatSystem.tick();
        militarySystem.addCombatExperience(1);
        psychologySystem.addStress(0.005f);
        needSystem.satisfy(NeedType.SAFETY, 0.002f);
        // A fight that ended during this tick pays 0.30 and nudges personality; a fight still
        // running pays 0 and continues.
        if (!combatSystem.isInCombat()) {
            personality.drift(0, 0, 0, 0, -0.003f);
            return 0.30f;
        }
        return 0.0f;
    }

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
            if (SmartVillagerManager.getInstance().countBuilding() >= MAX_CONCURRENT_BUILDS) {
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
        // Already eating: wait out the meal. Above 0.85 hunger satisfaction, as in adjustForMeals,
        // no meal starts.
        if (eatingTicks > 0 || needSystem.getSatisfaction(NeedType.HUNGER) > 0.85f) return 0;
        if (inventory.hasAnyFood()) {
            // Meal-start stagger: a UUID-derived delay of up to 50 ticks keeps
            // villagers who get hungry together from starting their meals on
            // the same tick.
            if (mealStartDelay < 0) {
                // floorMod keeps the delay in 0..49 even for a negative hashCode; a hash of -7
                // gives 43. The delay is reset to -1 when the meal starts, so every meal
                // recomputes the same delay from the same UUID.
                mealStartDelay = Math.floorMod(villager.method_5667().hashCode(), MEAL_STAGGER_WINDOW);
            }
            // A very hungry villager (satisfaction at or below 0.1) starts at once.
            if (mealStartDelay > 0 && needSystem.getSatisfaction(NeedType.HUNGER) > 0.1f) {
                --mealStartDelay;
                villager.method_5942().method_6340();
                intentionalStillness = true;
                return 0;
            }
            mealStartDelay = -1;
            eatingTicks = EAT_TICKS;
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
            eatingTicks = EAT_TICKS; // start eating right away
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
                fc.comp_2491() * 0.14f / EAT_TICKS);
        // Chew particles and sound every 6 ticks, offset per villager so a
        // group doesn't chew in unison.
        if (eatPhase < 0) eatPhase = Math.floorMod(villager.method_5667().hashCode(), CHEW_INTERVAL);
        // eatingTicks counts down from 50 to 1, so each villager chews 8 times per meal. With
        // phase 0 the chews fall on ticks 48, 42, down to 6.
        if (((eatingTicks + eatPhase) % CHEW_INTERVAL == 0)
                && villager.method_37908() instanceof class_3218 sw) {
            villager.method_6104(class_1268.field_5808);
            sw.method_65096(new class_2392(class_2398.field_11218, new class_1799(food.method_7909())),
                    villager.method_23317(), villager.method_23320() - 0.15,
                    villager.method_23321(), 4, 0.1, 0.1, 0.1, 0.04);
            // Only the first three nearby eaters play the eating sound.
            if (eatersAheadOfMe() < MAX_AUDIBLE_EATERS) {
                sw.method_8396(null, villager.method_24515(),
                        class_3417.field_20614.comp_349(),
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
            if (b != null && b.isEating() && v.method_5667().compareTo(me) < 0 && ++ahead >= MAX_AUDIBLE_EATERS) break;
        }
        return ahead;
    }

    /**
     * Only a return of 0.5 ends sleep, and only when it is day, the schedule does not call for
     * sleep and rest satisfaction is above 0.9. Every other path returns 0.
     */
    private float executeSleep() {
        // Re-scan for a nearby bed every 100 ticks
        if (--sleepBedCheck <= 0) { this.sleepBedCheck = 100; this.sleepBed = this.findNearestBed(16); }
        // Without a bed, the remembered home position is used. It is only a place to walk to,
        // since reaching it does not count as in bed.
        class_2338 rest = this.sleepBed != null ? this.sleepBed : this.memoryBank.recallLocation("home");
        boolean nearby = rest != null && this.villager.method_24515().method_19771(rest, 24.0D);
        // Rest near enough for the 24 check but outside the 2 check means walk there and do no
        // recovery this tick.
        if (nearby && !this.villager.method_24515().method_19771(rest, 2.0D)) {
            this.villager.method_5942().method_6337(rest.method_10263() + 0.5D, rest.method_10264(), rest.method_10260() + 0.5D, 0.5D);
            return 0.0F;
        }
        this.villager.method_5942().method_6340();
        boolean inBed = this.sleepBed != null && this.villager.method_24515().method_19771(this.sleepBed, 2.0D);
        if (inBed && !this.villager.method_6113()) {
            // A failed bed sleep attempt is swallowed so one bad bed cannot abort the tick. The
            // needs below are still satisfied.
            try { this.villager.method_18403(this.sleepBed); } catch (Exception ignored) { }
        } else if (!inBed) {
            this.intentionalStillness = true;
            this.villager.method_5942().method_6340();
            this.villager.method_18799(class_243.field_1353);
            // Ground sleep starts only when forced and the spot passes groundSleepSafeHere.
            // Otherwise a villager left asleep away from a bed without being forced is woken.
            if (this.forceGroundSleep && !this.villager.method_6113() && this.groundSleepSafeHere()) {
                this.villager.method_18402(this.villager.method_24515());
                this.villager.method_18380(class_4050.field_18078);
            } else if (this.villager.method_6113() && !this.forceGroundSleep) {
                this.villager.method_18400();
                this.villager.method_18380(class_4050.field_18076);
            } else {
                this.villager.method_5988().method_20248(this.villager.method_23317(), this.villager.method_23320() - 1.0D, this.villager.method_23321());
            }
            // Uses field_6012 rather than tickCounter, so the particle shows once every 40 of that
            // counter.
            if (this.villager.method_37908() instanceof class_3218 sw && this.villager.field_6012 % 40 == 0) {
                sw.method_65096(class_2398.field_11204, this.villager.method_23317(),
                        this.villager.method_23320() + 0.3D, this.villager.method_23321(), 1, 0.05D, 0.05D, 0.05D, 0.0D);
            }
        }
        // Sleeping in a bed recovers faster than on the ground: rest 0.0010 against 0.0007,
        // comfort 0.0020 against 0.0010.
        this.needSystem.satisfy(NeedType.REST, inBed ? 0.0010F : 0.0007F);
        this.needSystem.satisfy(NeedType.COMFORT, inBed ? 0.0020F : 0.0010F);
        this.psychologySystem.relieveStress(0.003F);
        this.psychologySystem.receiveTherapy(0.010F);
        // Forced ground sleep never reports completion, and nothing in this class clears
        // forceGroundSleep.
        if (this.forceGroundSleep) return 0.0F;
        boolean night = (this.villager.method_37908() != null && !this.villager.method_37908().method_8530())
                || (this.schedule != null && this.schedule.shouldSleep());
        if (night) return 0.0F;
        if (this.needSystem.getSatisfaction(NeedType.REST) > 0.9F) {
            if (this.villager.method_6113()) { this.villager.method_18400(); this.villager.method_18380(class_4050.field_18076); }
            return 0.5F;
        }
        return 0.0F;
    }

    /**
     * Refuses ground sleep while either of the first two checks fails, or outside a server world.
     * The block below must also pass its own test.
     */
    private boolean groundSleepSafeHere() {
        if (!this.villager.method_24828() || this.villager.method_5799()) return false;
        if (this.villager.method_37908() instanceof class_3218 w) {
            class_2338 below = this.villager.method_24515().method_10074();
            return w.method_8320(below).method_26212(w, below);
        }
        return false;
    }

    public void debugForceGroundSleep() { this.forceGroundSleep = true; }

    /**
     * Scans (2*range+1)^2 columns over 9 heights. For range 16 that is 33*33*9 = 9801 block reads,
     * which is why executeSleep only calls this every 100 ticks. On equal distances, the first
     * position found is kept.
     */
    private class_2338 findNearestBed(int range) {
        class_2338 c = this.villager.method_24515();
        class_1937 world = this.villager.method_37908();
        class_2338 best = null;
        double bd = Double.MAX_VALUE;
        class_2338.class_2339 m = new class_2338.class_2339();
        for (int dx = -range; dx <= range; dx++)
            for (int dz = -range; dz <= range; dz++)
                for (int dy = -4; dy <= 4; dy++) {
                    // m is mutated on every iteration, so best is taken through method_10062
                    // rather than kept as m.
                    m.method_10103(c.method_10263() + dx, c.method_10264() + dy, c.method_10260() + dz);
                    if (world.method_8320(m).method_26204() instanceof class_2244) {
                        double d = m.method_10262(c);
                        if (d < bd) { bd = d; best = m.method_10062(); }
                    }
                }
        return best;
    }

    private float executeSocialize() {
        // During socializing hours, villagers first gather at the village centre before picking a
        // partner.
        if (this.schedule.shouldSocialize()) {
            class_2338 center = VillageManager.getInstance().getVillageCenter(this.villager.method_5667());
            if (center != null && !this.villager.method_24515().method_19771(center, 10.0D)) {
                this.villager.method_5942().method_6337(center.method_10263() + 0.5D, center.method_10264(), center.method_10260() + 0.5D, 0.5D);
                this.villager.method_5988().method_6230(center.method_10263() + 0.5D, center.method_10264() + 1, center.method_10260() + 0.5D, 20.0F, 20.0F);
                return 0.0F;
            }
        }
        List<class_1646> nearby = this.perception.getNearbyVillagers(16.0D);
        if (nearby.isEmpty()) return executeWander();
        class_1646 target = nearby.get(0);
        // Villagers with no relationship count as 0 affection. The strict comparison keeps the
        // earlier villager on ties.
        float bestAff = -2.0F;
        for (class_1646 v : nearby) {
            Relationship r = this.socialNetwork.get(v.method_5667());
            float aff = (r != null) ? r.getAffection() : 0.0F;
            if (aff > bestAff) { bestAff = aff; target = v; }
        }
        if (this.villager.method_5739(target) > 4.0F) {
            this.villager.method_5942().method_6335(target, 0.6D);
        } else {
            this.villager.method_5942().method_6340();
            this.intentionalStillness = true;
            this.villager.method_5988().method_6226(target, 30.0F, 30.0F);
            Relationship rel = this.socialNetwork.getOrCreate(target.method_5667());
            VillagerBrain targetBrain = SmartVillagerManager.getInstance().getBrain(target);
            // Refusal depends on the target's view of this villager, not this villager's view of
            // the target. Sadness builds every tick of refusal, while the relationship only sours
            // every 100 ticks.
            if (targetBrain != null && refusesToTalk(targetBrain)) {
                this.emotionState.trigger(Emotion.SADNESS, 0.05F);
                if (this.tickCounter % 100 == 0) rel.onNegativeInteraction(0.02F);
                return 0.0F;
            }
            this.needSystem.satisfy(NeedType.SOCIAL, 0.010F);
            if (this.tickCounter % 100 == 0) {
                rel.onNeutralInteraction();
                if (targetBrain != null) {
                    // Example: agreeableness 0.5 and 0.3 average to 0.4, above 0.35, so the
                    // relationship gains 0.02*0.4 = 0.008.
                    float compat = (this.personality.getAgreeableness() + targetBrain.personality.getAgreeableness()) / 2.0F;
                    if (compat > 0.35F) rel.onPositiveInteraction(0.02F * compat);
                }
            }
            if (targetBrain != null) {
                targetBrain.lookAtSustained(this.villager, 35);
                targetBrain.needSystem.satisfy(NeedType.SOCIAL, 0.004F);
            }
            this.skillSystem.practice(SkillType.SOCIAL);
            this.psychologySystem.relieveStress(0.003F);
            this.psychologySystem.receiveTherapy(0.005F);
            if (rel.getOverallDisposition() > 0.3F && this.tickCounter % 600 == 0) {
                this.emotionState.trigger(Emotion.JOY, 0.15F);
                rel.onPositiveInteraction(0.05F);
            }
            VillagerBrain listener = SmartVillagerManager.getInstance().getBrain(target);
            if (listener != null && this.tickCounter % 500 == 0) shareStory(listener);
            // The ruler id may be null. equals then returns false, so no loyalty is added.
            UUID ruler = SocietySystem.getInstance().getRulerId();
            if (target.method_5667().equals(ruler)) this.psychologySystem.addLoyalty(ruler, 0.01F);
        }
        // 0.4 is only returned once social satisfaction passes 0.8, so a villager with no partner
        // nearby keeps wandering.
        return (this.needSystem.getSatisfaction(NeedType.SOCIAL) > 0.8F) ? 0.4F : 0.0F;
    }

    /**
     * Either condition is enough: their disposition toward us below -0.2, or their grudge against
     * us above 0.4.
     */
    private boolean refusesToTalk(VillagerBrain target) {
        Relationship theirView = target.socialNetwork.get(this.villager.method_5667());
        return ((theirView != null && theirView.getOverallDisposition() < -0.2F)
                || target.psychologySystem.getGrudge(this.villager.method_5667()) > 0.4F);
    }

    private float executeTrade() {
        class_2338 market = VillageManager.getInstance().getVillageCenter(this.villager.method_5667());
        // Partners are only sought once within the 6 check of the village centre.
        if (market != null && !this.villager.method_24515().method_19771(market, 6.0D)) {
            this.villager.method_5942().method_6337(market.method_10263() + 0.5D, market.method_10264(),
                    market.method_10260() + 0.5D, 0.55D);
            return 0.0F;
        }
        // The nearest villager able to barter is chosen, not the nearest villager. Partners
        // without a brain are skipped.
        class_1646 bestV = null; VillagerBrain bestPartner = null; double bestSq = Double.MAX_VALUE;
        for (class_1646 v : this.perception.getCachedNearbyVillagers()) {
            VillagerBrain partner = SmartVillagerManager.getInstance().getBrain(v);
            if (partner == null || !canBarter(partner)) continue;
            double sq = this.villager.method_5858(v);
            if (sq < bestSq) { bestSq = sq; bestV = v; bestPartner = partner; }
        }
        if (bestV != null) {
            if (this.villager.method_5739(bestV) > 4.0F) {
                this.villager.method_5942().method_6335(bestV, 0.55D);
                return 0.0F;
            }
            this.villager.method_5988().method_6226(bestV, 20.0F, 20.0F);
            if (tryBarter(bestPartner)) {
                this.needSystem.satisfy(NeedType.PURPOSE, 0.05F);
                bestPartner.needSystem.satisfy(NeedType.PURPOSE, 0.03F);
                this.skillSystem.practice(SkillType.TRADING);
                this.socialNetwork.getOrCreate(bestV.method_5667()).onPositiveInteraction(0.10F);
                bestPartner.socialNetwork.getOrCreate(this.villager.method_5667()).onPositiveInteraction(0.10F);
                if (this.villager.method_37908() instanceof class_3218 sw) {
                    sw.method_65096(class_2398.field_11211, bestV.method_23317(), bestV.method_23318() + 2.0D,
                            bestV.method_23321(), 3, 0.3D, 0.3D, 0.3D, 0.0D);
                }
                return 0.30F;
            }
        }
        this.needSystem.satisfy(NeedType.SOCIAL, 0.004F);
        return (this.needSystem.getSatisfaction(NeedType.PURPOSE) > 0.7F) ? 0.2F : 0.0F;
    }

    private boolean canBarter(VillagerBrain partner) {
        class_1792 iGive = surplusItem(this.inventory, partner.inventory);
        class_1792 iGet = surplusItem(partner.inventory, this.inventory);
        return (iGive != null && iGet != null && iGive != iGet);
    }

    /**
     * Surplus items are recomputed rather than reused from canBarter. Each side gives half its
     * count, capped at 8: holding 10 gives 5, holding 20 gives 8. Both stacks are removed before
     * either is added.
     */
    private boolean tryBarter(VillagerBrain partner) {
        class_1792 iGive = surplusItem(this.inventory, partner.inventory);
        class_1792 iGet = surplusItem(partner.inventory, this.inventory);
        if (iGive == null || iGet == null || iGive == iGet) return false;
        int giveN = Math.min(8, this.inventory.countItem(iGive) / 2);
        int getN = Math.min(8, partner.inventory.countItem(iGet) / 2);
        if (giveN <= 0 || getN <= 0) return false;
        class_1799 out = this.inventory.removeItem(iGive, giveN);
        class_1799 in = partner.inventory.removeItem(iGet, getN);
        partner.inventory.addOrDrop(out);
        this.inventory.addOrDrop(in);
        return true;
    }

    // Item this inventory holds plenty of (8+) while the other holds little (under 4)
    private class_1792 surplusItem(VillagerInventory mine, VillagerInventory theirs) {
        // The score is our count minus theirs, e.g. 20 against 2 scores 18. Ties keep the first
        // stack seen. A count of exactly 8 qualifies, and so does a partner count of 3.
        class_1792 best = null; int bestScore = 0;
        for (class_1799 s : mine.getAllItems()) {
            class_1792 it = s.method_7909();
            int have = mine.countItem(it), theyHave = theirs.countItem(it);
            if (have >= 8 && theyHave < 4 && have - theyHave > bestScore) { bestScore = have - theyHave; best = it; }
        }
        return best;
    }

    private void shareStory(VillagerBrain listener) {
        Memory m = this.memoryBank.getMostNotableMemory();
        // Only memories with an emotional tag are retold.
        if (m == null || m.getEmotionalTag() == null) return;
        long now = this.villager.method_37908().method_8510();
        String heard = "heard: " + m.getDescription();
        // A second telling reinforces the matching heard memory instead of storing a duplicate.
        // That match is only searched through the related entity, so without one a repeat changes
        // nothing.
        if (listener.memoryBank.hasMemoryOf(heard)) {
            if (m.getRelatedEntity() != null)
                for (Memory existing : listener.memoryBank.recallAboutEntity(m.getRelatedEntity()))
                    if (existing.getDescription().equals(heard)) { existing.reinforce(); break; }
            return;
        }
        // The listener keeps half the intensity, e.g. 0.8 becomes 0.4. Retelling a heard memory
        // adds another "heard: " prefix.
        listener.memoryBank.store(new Memory(MemoryType.SEMANTIC, heard, now, m.getLocation(),
                m.getRelatedEntity(), m.getEmotionalTag(), m.getEmotionalIntensity() * 0.5F));
        Emotion tag = m.getEmotionalTag();
        boolean negative = (tag == Emotion.FEAR || tag == Emotion.ANGER || tag == Emotion.DISGUST);
        // Fear, anger or disgust about an entity sours the listener toward that entity, even with
        // no contact of their own.
        if (m.getRelatedEntity() != null && negative)
            listener.socialNetwork.getOrCreate(m.getRelatedEntity()).onNegativeInteraction(0.08F);
    }

    private float executeExplore() {
        this.needSystem.satisfy(NeedType.CURIOSITY, 0.003F);
        class_2338 self = this.villager.method_24515();
        class_2338 alarm = this.memoryBank.recallLocation("alarm");
        class_2338 home = this.memoryBank.recallLocation("home");
        class_243 dir;
        // Head away from a nearby alarm, else away from home, else along a drifting heading
        if (alarm != null && !alarm.equals(self) && alarm.method_19771(self, 30.0D)) {
            dir = class_243.method_24953(self).method_1020(
                    class_243.method_24953(alarm)).method_1029();
        } else if (home != null && !home.method_19771(self, 2.0D)) {
            dir = class_243.method_24953(self).method_1020(
                    class_243.method_24953(home)).method_1029();
        } else {
            dir = heading();
        }
        // Example: curiosity 0.6 gives 15 + 15 = 30 blocks. The target keeps the villager's own
        // height.
        int range = 15 + (int) (this.personality.getCuriosity() * 25.0F);
        class_2338 target = self.method_10069((int) (dir.field_1352 * range), 0,
                (int) (dir.field_1350 * range));
        this.villager.method_5942().method_6337(target.method_10263(), target.method_10264(),
                target.method_10260(), 0.5D);
        this.memoryBank.store(new Memory(MemoryType.SPATIAL, "explored",
                this.villager.method_37908().method_8510(), self, null, Emotion.ANTICIPATION, 0.15F));
        return (this.needSystem.getSatisfaction(NeedType.CURIOSITY) > 0.7F) ? 0.2F : 0.0F;
    }

    private class_243 heading() {
        // The low 16 bits of the UUID hash spread villagers over different headings. Adding 0.02
        // per tick turns the heading a full circle about every 314 ticks.
        double a = (this.villager.method_5667().hashCode() & 0xFFFF) * 0.7D + (this.tickCounter * 0.02D);
        return new class_243(Math.cos(a), 0.0D, Math.sin(a));
    }

    private float executeInvestigate() {
        class_2338 target = this.memoryBank.recallLocation("alarm");
        if (target == null) return executeExplore();
        this.needSystem.satisfy(NeedType.CURIOSITY, 0.004F);
        boolean fighter = (VillageManager.getInstance().getRole(this.villager.method_5667())
                == VillageManager.VillageRole.WARRIOR) || this.combatSystem.shouldFight();
        // Fighters stop farther out (6 against 3) and approach faster (1.6 against 0.55).
        if (this.villager.method_24515().method_19771(target, fighter ? 6.0D : 3.0D)) {
            if (fighter && SapienceConfig.get().enableCombat && !this.combatSystem.isInCombat()) {
                class_1309 foe = findThreatNear(target, 14.0D);
                if (foe != null) {
                    // Only players get a vendetta. Hostile mobs are fought without one.
                    if (foe instanceof class_1657) this.combatSystem.setVendettaTarget(foe.method_5667(), false);
                    this.combatSystem.enterCombat(foe);
                    this.militarySystem.equipForDuty();
                    this.emotionState.trigger(Emotion.ANGER, 0.25F);
                    return 0.3F;
                }
            }
            // The alarm is forgotten only on the non-combat path. After entering combat it stays,
            // so investigation resumes at the same spot.
            this.memoryBank.forgetLocation("alarm");
            boolean threatPresent = this.lastStimuli.stream().anyMatch(Stimulus::isThreatening);
            if (threatPresent) {
                this.emotionState.trigger(Emotion.FEAR, 0.3F);
            } else {
                this.emotionState.trigger(Emotion.JOY, 0.1F);
                this.needSystem.satisfy(NeedType.CURIOSITY, 0.1F);
            }
            return 0.3F;
        }
        this.villager.method_5942().method_6337(target.method_10263() + 0.5D, target.method_10264(),
                target.method_10260() + 0.5D, fighter ? 1.6D : 0.55D);
        return 0.0F;
    }

    private class_1309 findHostileNear(class_2338 pos, double radius) {
        class_238 box = new class_238(pos).method_1014(radius);
        class_1309 best = null;
        double bestD = Double.MAX_VALUE;
        for (class_1297 e : this.villager.method_37908().method_8335(this.villager, box)) {
            if (e instanceof class_1588 h && h.method_5805()) {
                double d = h.method_5858(this.villager);
                if (d < bestD) { bestD = d; best = h; }
            }
        }
        return best;
    }

    /**
     * Any living hostile takes priority over players, even a player nearer to the villager.
     * Players are only considered when enableCombatVsPlayers is set.
     */
    private class_1309 findThreatNear(class_2338 pos, double radius) {
        class_1309 hostile = findHostileNear(pos, radius);
        if (hostile != null) return hostile;
        if (!SapienceConfig.get().enableCombatVsPlayers) return null;
        class_238 box = new class_238(pos).method_1014(radius);
        class_1657 best = null;
        double bestD = Double.MAX_VALUE;
        for (class_1297 e : this.villager.method_37908().method_8335(this.villager, box)) {
            if (e instanceof class_1657 p && p.method_5805()
                    && !p.method_7325() && !p.method_31549().field_7477
                    && isPlayerThreat(p.method_5667())) {
                double d = p.method_5858(this.villager);
                if (d < bestD) { bestD = d; best = p; }
            }
        }
        return best;
    }

    private boolean isPlayerThreat(UUID playerId) {
        if (this.psychologySystem.getGrudge(playerId) > 0.4F) return true;
        if (this.knowledge.knows(playerId, KnowledgeSystem.Topic.HARMED_VILLAGER)) return true;

        // The reputation cutoff is inclusive: exactly -0.30 counts as a threat.
        return VillageManager.getInstance().getReputation(playerId) <= -0.30F;
    }

    /**
     * Stress rises and social satisfaction drains on every call, even when no burial site exists
     * and the villager just stands still.
     */
    private float executeMourn() {
        class_2338 grave = VillageManager.getInstance().getNearestBurialSite(this.villager.method_24515());
        if (grave != null && !this.villager.method_24515().method_19771(grave, 3.0D)) {
            this.villager.method_5942().method_6337(grave.method_10263() + 0.5D, grave.method_10264(),
                    grave.method_10260() + 0.5D, 0.45D);
            return 0.0F;
        }
        this.villager.method_5942().method_6340();
        this.intentionalStillness = true;
        if (grave != null) {
            this.villager.method_5988().method_20248(grave.method_10263() + 0.5D, grave.method_10264() + 1,
                    grave.method_10260() + 0.5D);
            // Sadness every 60 ticks. Speech every 120 ticks, and only if a named dead villager is
            // found.
            if (this.tickCounter % 60 == 0) this.emotionState.trigger(Emotion.SADNESS, 0.1F);
            if (this.tickCounter % 120 == 0) {
                String lost = strongestNamedDead();
                if (lost != null)
                    speech.say(this.villager,
                        this.pick(lost + "... I haven't forgotten you.", "Rest easy, " + lost + ".", "I still come to see you, " + lost + "."),
                        this.emotionState, true);
            }
        }
        this.needSystem.satisfy(NeedType.SOCIAL, -0.001F);
        this.psychologySystem.addStress(0.002F);
        return 0.0F;
    }

    private float executeCelebrate() {
        this.intentionalStillness = true;
        this.needSystem.satisfy(NeedType.SOCIAL, 0.005F);
        this.psychologySystem.relieveStress(0.01F);
        if (VillageManager.getInstance().isFestivalActive(this.villager.method_5667())) {
            class_2338 center = VillageManager.getInstance().getVillageCenter(this.villager.method_5667());
            if (center != null && !this.villager.method_24515().method_19771(center, 6.0D))
                this.villager.method_5942().method_6337(center.method_10263() + 0.5D, center.method_10264(),
                        center.method_10260() + 0.5D, 0.5D);
            this.emotionState.trigger(Emotion.JOY, 0.02F);
        }
        if (VillageManager.getInstance().isFestivalActive(this.villager.method_5667())) {
            float exuberance = this.personality.getExtraversion() * this.emotionState.getIntensity(Emotion.JOY);
            // floorMod keeps the phase in 0..39 for negative hash codes. This staggers hops by up
            // to 39 ticks within the shared 80-tick cycle.
            int phase = Math.floorMod(this.villager.method_5667().hashCode(), 40);
            // Exuberant villagers hop now and then, staggered per villager
            if (exuberance > 0.5F && (this.tickCounter + phase) % 80 == 0 && this.villager.method_24828()) {
                this.villager.method_18800(this.villager.method_18798().field_1352, 0.42D,
                        this.villager.method_18798().field_1350);
            }
        }
        return 0.0F;
    }

    private float executeWander() {
        needSystem.satisfy(NeedType.CURIOSITY, 0.001f);
        psychologySystem.relieveStress(0.002f); // exploring is its own reward

        // Low-level wander behaviour — pick a drift direction locally.
        if (villager.method_5942().method_6357()) {
            // The pause counts down only while no path is active, so a walk in progress is never
            // cut short.
            if (wanderPauseTicks > 0) {
                wanderPauseTicks--;
                intentionalStillness = true;   // pausing to look around
                return 0f;
            }
            // The first term gives each villager its own fixed heading offset, since the hash
            // masked to 0..65535 is multiplied by 0.7. The second term turns the heading 0.02 rad
            // per unit of tickCounter.
            double angle = (villager.method_5667().hashCode() & 0xFFFF) * 0.7 + tickCounter * 0.02;
            class_243 anchor = driftAnchorAt(angle);
            villager.method_5942().method_6337(anchor.field_1352, anchor.field_1351, anchor.field_1350, 0.4D);
            // floorMod keeps a negative hash in range, so the pause is 40..159 ticks.
            wanderPauseTicks = 40 + Math.floorMod(villager.method_5667().hashCode() + tickCounter, 120); // 2–8s
        }
        return 0f;
    }

    private float executeIdleRest() {
        psychologySystem.relieveStress(0.002f); // standing still alone calms us
        needSystem.satisfy(NeedType.CURIOSITY, 0.0005f);
        idlePhaseTicks--;

        if (idleMoving) {
            // End the walk when we arrive at the anchor, when the path has
            // finished after the first second, or when it times out.
            boolean arrived = idleAnchor != null && villager.method_19538().method_1025(idleAnchor) < 2.25; // <1.5 blocks
            // idlePhaseTicks was set to 120 when the walk began, so 120 minus it is ticks walked.
            // Requiring more than 20 stops a path that hasn't started yet from counting as
            // finished.
            boolean pathDone = ((120 - idlePhaseTicks) > 20) && villager.method_5942().method_6357();
            // The countdown also ends the walk, so an unreachable anchor costs at most 120 ticks.
            if (arrived || pathDone || idlePhaseTicks <= 0) {
                villager.method_5942().method_6340();
                idleMoving = false;
                idleCycle++;
                // The multiply may overflow, but floorMod still yields 0..299, so the pause is
                // 100..399 ticks.
                idlePhaseTicks = 100 + Math.floorMod(villager.method_5667().hashCode() * 31 + idleCycle, 300); // 5–20s still
                // hash & 3 is 0..3, so every 3rd to 6th completed walk, fixed per villager, gets a
                // long rest instead of the short pause.
                if (idleCycle % (3 + (villager.method_5667().hashCode() & 3)) == 0) {
                    // 600..1199 ticks.
                    idlePhaseTicks = 600 + Math.floorMod(villager.method_5667().hashCode() + idleCycle * 7, 600); // 30–60s rest
                }
            }
            return 0f;
        }

        // Stationary idle: stop walking.
        intentionalStillness = true;   // resting breathes / looks around
        // A stop is only issued when a path is still running.
        if (!villager.method_5942().method_6357()) villager.method_5942().method_6340();
        if (idlePhaseTicks <= 0) {
            // Time to stroll somewhere, then pause when we get there.
            idleStrollAngle = (villager.method_5667().hashCode() & 0xFFFF) * 0.7 + tickCounter * 0.02;
            idleAnchor = driftAnchorAt(idleStrollAngle);
            villager.method_5942().method_6337(idleAnchor.field_1352, idleAnchor.field_1351, idleAnchor.field_1350, 0.4D);
            idleMoving = true;
            idlePhaseTicks = 120; // max 6s walk if they can't reach the anchor
        }
        return 0f;
    }


    /**
     * Preferences are tried in order. Sociable villagers (>0.55) head for the first cached
     * neighbour, or else the village centre. Anxious ones (>0.55) head home. Loners (<0.4) with at
     * least 3 neighbours move out from the crowd. Everyone else picks a point on a circle at the
     * given angle. A villager can match several traits, and the first one that yields a point
     * wins.
     */
    private class_243 driftAnchorAt(double angle) {
        class_2338 self = villager.method_24515();
        if (personality.getSociability() > 0.55f) {
            List<class_1646> near = perception.getCachedNearbyVillagers();  // reuse the cached scan
            // Depends on the order of the cached scan and does not pick the closest neighbour.
            if (!near.isEmpty()) return near.get(0).method_19538();
            class_2338 center = VillageManager.getInstance().getVillageCenter(villager.method_5667());
            if (center != null) return class_243.method_24953(center);
        }
        if (personality.getAnxietyProneness() > 0.55f) {
            class_2338 home = memoryBank.recallLocation("home");
            if (home != null) return class_243.method_24953(home);
        }
        if (personality.getSociability() < 0.4f) {
            List<class_1646> near = perception.getCachedNearbyVillagers();
            if (near.size() >= 3) {
                double cx = 0, cz = 0;
                for (class_1646 v : near) { cx += v.method_23317(); cz += v.method_23321(); }
                // Centroid of neighbour X/Z, e.g. neighbours at x = 0, 2, 4 give cx = 2.
                cx /= near.size(); cz /= near.size();
                // 5..8 blocks past the villager, fixed per villager.
                double out = 5 + Math.floorMod(villager.method_5667().hashCode(), 4);
                class_243 here = class_243.method_24953(self);
                class_243 quiet = awayFromCentroid(here, cx, cz, out);
                // This is a reference comparison. It works only because awayFromCentroid returns
                // the same instance when the villager is at the centroid, so that case falls
                // through to the circle.
                if (quiet != here) return quiet;
            }
        }
        // Radius 4..8 blocks, fixed per villager. Y stays at the villager's own block.
        double range = 4 + Math.floorMod(villager.method_5667().hashCode(), 5);
        return class_243.method_24953(self).method_1031(Math.cos(angle) * range, 0.0, Math.sin(angle) * range);
    }

    /** Pure: a point {@code range} blocks away from the centroid, directly from the
     *  centroid through {@code self} (horizontal; Y preserved). Returns {@code self}
     *  unchanged when self is (near) the centroid. */
    public static class_243 awayFromCentroid(class_243 self, double centroidX, double centroidZ, double range) {
        // Example: self (3, 64, 4), centroid (0, 0), range 10. Then len = 5 and the result is (9,
        // 64, 12).
        double dx = self.field_1352 - centroidX;
        double dz = self.field_1350 - centroidZ;
        double len = Math.sqrt(dx * dx + dz * dz);
        // Guards the division below when the direction is undefined.
        if (len < 0.001) return self;
        return new class_243(self.field_1352 + (dx / len) * range,
                         self.field_1351,
                         self.field_1350 + (dz / len) * range);
    }

    private class_243 driftAnchor() {
        class_2338 self = villager.method_24515();
        if (personality.getSociability() > 0.55f) {
            List<class_1646> near = perception.getCachedNearbyVillagers();
            if (!near.isEmpty()) return near.get(0).method_19538();
            class_2338 center = VillageManager.getInstance().getVillageCenter(villager.method_5667());
            if (center != null) return class_243.method_24953(center);
        }
        if (personality.getAnxietyProneness() > 0.55f) {
            class_2338 home = memoryBank.recallLocation("home");
            if (home != null) return class_243.method_24953(home);
        }
        class_243 dir = heading();
        // 8 blocks along heading(), at the villager's own height.
        return class_243.method_24953(self).method_1031(dir.field_1352 * 8.0, 0.0, dir.field_1350 * 8.0);
    }

    private float executeGather() {
        // Both flags must be on, because gathering can change terrain.
        if (!SapienceConfig.get().enableGathering || !SapienceConfig.get().allowTerrainModification) {
            return executeSocialize(); // gathering disabled
        }
        // Fishers fish when a fishing spot is in range.
        if (!gatheringSystem.isWorking()
                && skillSystem.getBestSkill() == SkillType.FISHING
                && gatheringSystem.hasFishingSpot(14)) {
            gatheringSystem.startFishing();
            // Ticked straight away so isWorking shows whether fishing actually began. If it did
            // not, the later options are tried in the same call.
            gatheringSystem.tick();
            if (gatheringSystem.isWorking()) {
                needSystem.satisfy(NeedType.PURPOSE, 0.003f);
                return 0f;
            }
        }
        // Husbandry: tend a nearby herd when hungry for meat or when holding feed.
        boolean hungryForMeat = needSystem.getUrgency(NeedType.HUNGER) > 0.4f;
        if (!gatheringSystem.isWorking() && gatheringSystem.hasHerd(12.0)
                && (hungryForMeat || gatheringSystem.hasFeed())) {
            gatheringSystem.startHerding(hungryForMeat);
            gatheringSystem.tick();
            if (gatheringSystem.isWorking()) {
                needSystem.satisfy(NeedType.PURPOSE, 0.003f);
                return 0f;
            }
        }
        boolean choseWood = false;
        if (!gatheringSystem.isWorking()) {
            // Woodcutting is chosen when the first item's count is no greater than the second's,
            // so a tie goes to wood.
            if (inventory.countItem(class_1802.field_8583) <= inventory.countItem(class_1802.field_20412)) {
                gatheringSystem.startWoodcutting();
                choseWood = true;
            }
            else gatheringSystem.startMining();
        }
        // Run the first step now so the trip starts right away.
        gatheringSystem.tick();
        // Purpose is granted for the attempt even if it finds nothing.
        needSystem.satisfy(NeedType.PURPOSE, 0.003f);
        // A wood trip that found nothing falls straight through to mining for miners.
        if (choseWood && !gatheringSystem.isWorking()
                && skillSystem.getBestSkill() == SkillType.MINING) {
            // The scan cooldown is reset before the mining start, so the wood scan just done
            // doesn't hold it back.
            gatheringSystem.resetScanCooldown();
            gatheringSystem.startMining();
            gatheringSystem.tick();
        }
        // Any task still running, including the mining fallback, keeps the goal going.
        if (gatheringSystem.isWorking()) return 0f;
        // Nothing within reach: remember that this goal got stuck so something
        // else can be tried instead.
        if (currentGoal != null && isStuckSuppressible(currentGoal.getType()))
            recentStuckGoals.put(currentGoal.getType(), villager.method_37908().method_8510());
        // A villager with a village socializes; one without wanders.
        return VillageManager.getInstance().hasVillage(villager.method_5667())
                ? executeSocialize() : executeWander();
    }

    // ----------------------------------------------------------- //
    //  Psychology execution — grudges, vendetta, military duty
    // ----------------------------------------------------------- //

    /** Goal from the worst grudge: CONFRONT for resentment, SEEK_REVENGE (or CONFRONT) for deeper grudges. */
    private Goal grudgeGoal() {
        // Grudge goals are not raised during a fight, so the fight is not switched to a grudge
        // goal.
        if (combatSystem.isInCombat()) return null;
        UUID t = psychologySystem.getWorstGrudge();
        // Reachability is checked before the vendetta cooldown.
        if (t == null || !grudgeTargetReachable(t)) return null;  // dormant grudges must not starve the Brain
        long now = villager.method_37908().method_8510();
        if (!psychologySystem.canPursueVendetta(t, now)) return null;
        float grudge = psychologySystem.getGrudge(t);
        PsychologySystem.GrudgeTier tier = psychologySystem.tierOf(grudge);
        boolean pacifist =
                psychologySystem.getIdeology() == PsychologySystem.Ideology.PACIFIST;
        if (tier == PsychologySystem.GrudgeTier.VENDETTA || tier == PsychologySystem.GrudgeTier.ENEMY) {
            // Deep grudges: fight when able; otherwise confront
            // (pacifist, timid, unmotivated or combat disabled).
            boolean canFight = SapienceConfig.get().enableCombat && !pacifist
                    && personality.getBravery() > 0.45f
                    && psychologySystem.getCombatMotivation() > 0.3f;
            if (canFight)
                return new Goal(Goal.Type.SEEK_REVENGE).withPriority(0.8f + grudge * 0.2f).withContext("target", t);
            return new Goal(Goal.Type.CONFRONT).withPriority(0.6f).withContext("target", t);
        }
        if (tier == PsychologySystem.GrudgeTier.RESENT)
            return new Goal(Goal.Type.CONFRONT).withPriority(0.5f + grudge * 0.3f).withContext("target", t);
        return null;
    }

    /** True when the grudge target is a known villager or a player within 16 blocks. */
    private boolean grudgeTargetReachable(UUID t) {
        if (findVillager(t) != null) return true;
        for (class_1657 p : perception.getNearbyPlayers(16.0)) {
            if (p.method_5667().equals(t)) return true;
        }
        return false;
    }

    /** Resolve a grudge target: a known villager, or a player within 32 blocks. */
    private class_1309 findGrudgeEntity(UUID id) {
        class_1646 v = findVillager(id);
        if (v != null) return v;
        for (class_1657 p : perception.getNearbyPlayers(32.0)) {
            if (p.method_5667().equals(id)) return p;
        }
        return null;
    }

    /** CONFRONT: move to the target, then speak, shove and record the attempt. */
    private float executeConfront() {
        UUID t = currentGoal.getContextValue("target");
        class_1309 e = t != null ? findGrudgeEntity(t) : null;
        if (e == null || !e.method_5805()) return 0.3f;   // can't act on a grudge right now
        double d = villager.method_5739(e);
        if (d > 2.5) {   // approach the target
            // Re-pathing when the path is done, or every 5th tick, follows a moving target without
            // re-pathing every tick.
            if (villager.method_5942().method_6357() || tickCounter % 5 == 0)
                villager.method_5942().method_6335(e, 0.9);
            villager.method_5988().method_6226(e, 30, 30);
            return 0f;
        }
        villager.method_5942().method_6340();
        intentionalStillness = true;   // holding position to confront
        lookAtSustained(e, 20);
        // The act fires exactly once, on tick 40 of the goal. The goal then holds until tick 80
        // before reporting done.
        if (currentGoal.getTicksActive() == 40) {
            if (SapienceConfig.get().enableSpeech)
                speech.say(villager, confrontLine(t), emotionState);
            emotionState.trigger(Emotion.ANGER, 0.2f);
            // Swing and push the target away.
            villager.method_6104(class_1268.field_5808);
            // The knockback is given the vector from the target toward this villager, which pushes
            // the target away from it.
            e.method_6005(0.15F, villager.method_23317() - e.method_23317(),
                    villager.method_23321() - e.method_23321());
            if (e instanceof class_1646 ve)
                socialParticle(ve, class_2398.field_11231);   // ANGRY_VILLAGER
            // The confrontation counts as an attempt, so the cooldown starts now.
            psychologySystem.recordVendettaAttempt(t, villager.method_37908().method_8510());
            Diagnostics.get()
                    .event("CONFRONT", villager, "confronted a grudge");
            broadcastDrama("§e⚠ §f" + selfName() + " §7confronts §f" + dramaLabel(e)
                    + " §7over an old grievance.", villager.method_23317(), villager.method_23318(),
                    villager.method_23321(), class_2398.field_11231);
        }
        return currentGoal.getTicksActive() > 80 ? 0.3f : 0f;
    }

    /** SEEK_REVENGE: pursue and attack the grudge target; the CombatSystem runs
     *  the fight, the brain commits and stands down when the target is beaten,
     *  lost or gone. */
    private float executeSeekRevenge() {
        UUID t = currentGoal.getContextValue("target");
        if (t == null) return 0.1f;
        long now = villager.method_37908().method_8510();
        // Only ENEMY-tier grudges are fought without stopping at low health.
        boolean lethal = psychologySystem.tierFor(t) == PsychologySystem.GrudgeTier.ENEMY;
        // Every exit below records a vendetta attempt, so the cooldown in canPursueVendetta
        // restarts whatever the outcome.
        class_1309 e = findGrudgeEntity(t);
        if (e == null || !e.method_5805()) {           // quarry gone/unreachable
            psychologySystem.catharticRelease(t);      // CATHARSIS
            psychologySystem.recordVendettaAttempt(t, now);
            return 0.4f;
        }
        // Example: a target with max health 20 is released below 4.
        if (!lethal && e.method_6032() < e.method_6063() * 0.2f) {   // beaten to <20% → walks off
            combatSystem.exitCombat();
            psychologySystem.addShame(0.3f);
            psychologySystem.catharticRelease(t);      // CATHARSIS
            psychologySystem.recordVendettaAttempt(t, now);
            return 0.3f;
        }
        double d = villager.method_5739(e);
        if (d > 30.0) {                                // lost the trail
            psychologySystem.recordVendettaAttempt(t, now);
            return 0.3f;
        }
        if (d <= 2.5) {
            // When fighting players is off, a close player is confronted instead of attacked.
            if (e instanceof class_1657 && !SapienceConfig.get().enableCombatVsPlayers) return executeConfront();
            if (!combatSystem.isInCombat()) {
                combatSystem.setVendettaTarget(t, lethal);
                combatSystem.enterCombat(e);
                militarySystem.equipForDuty();
                Diagnostics.get()
                        .event("REVENGE", villager, "took revenge");
                broadcastDrama("§4⚔ §f" + selfName() + " §7comes for §f" + dramaLabel(e)
                        + "§7 — the one who wronged them.", e.method_23317(), e.method_23318(),
                        e.method_23321(), class_2398.field_11231);
            }
            // This runs on every close tick, not just when combat starts.
            psychologySystem.catharticRelease(t);      // CATHARSIS even while fighting
            psychologySystem.recordVendettaAttempt(t, now);
            return 0.2f;
        }
        if (villager.method_5942().method_6357() || tickCounter % 5 == 0)
            villager.method_5942().method_6335(e, 1.15);   // vengeance is fast
        villager.method_5988().method_6226(e, 30, 30);
        if (currentGoal.getTicksActive() == 20 && SapienceConfig.get().enableSpeech)
            speech.say(villager, vengeanceLine(t), emotionState);
        return 0f;
    }

    private String confrontLine(UUID t) {
        // floorMod keeps a negative hash valid as an index. The same target always gets the same
        // line.
        String[] lines = {"You hurt me. I haven't forgotten.", "I trusted you. Why?", "Stay away from me."};
        return lines[Math.floorMod(t.hashCode(), lines.length)];
    }

    private String vengeanceLine(UUID t) {
        String[] lines = {"You'll answer for what you did.", "This ends now.", "I warned you."};
        // The +1 shifts the index, so this list's choice is not tied to the same position as
        // confrontLine.
        return lines[Math.floorMod(t.hashCode() + 1, lines.length)];
    }

    /**
     * MILITARY DUTY — called when {@code ally} is struck by {@code attacker}.
     * Engages when combat is allowed, the villager is bonded to the ally (or the
     * attacker is a hostile mob), holds no grudge against the ally and is not
     * too timid. Returns a short reason string when it refuses, "ok" on success.
     */
    public String calledToDefend(class_1646 ally, class_1309 attacker) {
        // The order of the checks decides which refusal reason is reported. Argument problems come
        // first, then config, then busy state, then relationship, then temperament.
        if (ally == null || attacker == null || !attacker.method_5805()
                || attacker == this.villager) return "no_attacker";
        if (!SapienceConfig.get().enableCombat) return "combat_off";
        if (combatSystem.isInCombat()) return "in_combat";
        if (attacker instanceof class_1657 && !SapienceConfig.get().enableCombatVsPlayers) return "player_off";

        class_1646 self = this.villager;
        UUID allyId = ally.method_5667();
        Relationship rel = socialNetwork.get(allyId);
        float loyalty = psychologySystem.getLoyalty(allyId);
        // Bonded means the relationship says it would defend, or loyalty is over 0.5.
        boolean bonded = (rel != null && rel.wouldDefend()) || loyalty > 0.5f;
        // Hostile mobs are answered even without a bond.
        boolean mobThreat = attacker instanceof class_1588;
        if (!bonded && !mobThreat) return "not_bonded";
        // The grudge checked is against the ally, and it applies even when a mob is the attacker.
        if (psychologySystem.getGrudge(allyId) > 0.30f) return "grudge";
        // Timid villagers stay out unless deeply bonded or the combat system says fight.
        boolean deeplyBonded = loyalty > 0.6f || (rel != null && rel.getOverallDisposition() > 0.6f);
        if (personality.getBravery() < 0.2f && !combatSystem.shouldFight() && !deeplyBonded)
            return "timid";

        // Commit: fight whoever struck our ally; villager and player attackers
        // become a non-lethal vendetta target.
        if (attacker instanceof class_1646 || attacker instanceof class_1657)
            combatSystem.setVendettaTarget(attacker.method_5667(), false);
        combatSystem.enterCombat(attacker);
        militarySystem.equipForDuty();
        emotionState.trigger(Emotion.ANGER, 0.3f);
        // Any attacker, mob or not, gains a 0.2 grudge.
        psychologySystem.addGrudge(attacker.method_5667(), 0.2f);
        Diagnostics.get()
                .event("DEFEND", self, "rushed to an ally's defence");
        return "ok";
    }

    /** Witnessing a mob attack: fear and a glance at the attacker; villagers with
     *  bravery below 0.5 flee at once. */
    public void witnessMobAttack(class_1309 attacker) {
        // A villager already fighting ignores attacks it witnesses.
        if (attacker == null || !attacker.method_5805() || combatSystem.isInCombat()) return;
        long now = villager.method_37908().method_8510();
        emotionState.trigger(Emotion.FEAR, 0.4f);
        villager.method_5988().method_6226(attacker, 60, 60);   // a witness, not the target
        if (personality.getBravery() < 0.5f) {
            // Flee away from this attacker's position.
            lastThreatPos = attacker.method_24515();
            // 60 ticks under threat and 20 ticks of panic, which is 3 s and 1 s at 20 ticks per
            // second.
            threatenedUntil = now + 60L;
            panicUntil = now + 20L;
            gatheringSystem.stopTask();
            // This replaces the current goal directly rather than proposing one.
            currentGoal = new Goal(Goal.Type.FLEE_DANGER).withPriority(1.3f);
        }
    }

    // ----------------------------------------------------------- //
    //  Social execution — avoidance + reconciliation
    // ----------------------------------------------------------- //

    /**
     * AVOID_ENEMY (enemy OR grudge): give ground. When the worst enemy, or
     * failing that the worst grudge, is within 12 blocks, path 12 blocks
     * directly away from it.
     */
    private float executeAvoidEnemy() {
        UUID enemy = socialNetwork.getWorstEnemy();
        // A grudge is avoided too when there is no enemy.
        UUID grudge = psychologySystem.getWorstGrudge();
        // An enemy takes precedence. A grudge target is avoided only when there is no enemy, and
        // only villagers can be found here.
        UUID avoidId = enemy != null ? enemy : grudge;
        if (avoidId == null) return 0.2f;
        class_1646 target = findVillager(avoidId);
        if (target == null) return 0.2f;
        if (villager.method_5739(target) < 12.0F) {
            // Away from the target; if standing on it, use the facing direction.
            class_243 ad = villager.method_19538().method_1020(target.method_19538());
            // Vectors with a squared length of 1e-4 or less, meaning under 0.01 blocks apart, fall
            // back to the yaw direction, since normalizing them would be unreliable.
            class_243 away = ad.method_1027() > 1.0E-4 ? ad.method_1029()
                                                   : new class_243(-Math.sin(Math.toRadians(villager.method_36454())),
                                                               0, Math.cos(Math.toRadians(villager.method_36454())));
            // The int cast truncates toward zero. Example: away (0.6, 0.8) gives an offset of (7,
            // 9), not (7.2, 9.6).
            class_2338 flee = villager.method_24515().method_10069(
                    (int)(away.field_1352 * 12), 0, (int)(away.field_1350 * 12));
            villager.method_5942().method_6337(flee.method_10263(), flee.method_10264(), flee.method_10260(), 0.8D);
            return 0f;
        }
        return 0.3f;
    }

    /**
     * HELP_FRIEND: move to a friend and spend time with them; a close visit
     * improves our relationship with them.
     */
    private float executeHelpFriend() {
        // The goal's own target takes precedence over the best friend.
        UUID friendId = currentGoal != null
                ? currentGoal.getContextValue("target") : null;
        if (friendId == null) friendId = socialNetwork.getBestFriend();
        if (friendId == null) return executeSocialize();

        // Unforgiven grudge: no kind words.
        if (psychologySystem.getGrudge(friendId) > 0.4f) {
            if (SapienceConfig.get().enableSpeech)
                speech.say(villager, "I won't help you. Not after what you did.", emotionState);
            return 0.2f;
        }
        class_1646 friend = findVillager(friendId);
        if (friend == null) return 0.1f;

        // Beyond 3 blocks the villager only walks. Need and relationship gains accrue only within
        // 3 blocks.
        if (villager.method_5739(friend) > 3.0F) {
            villager.method_5942().method_6335(friend, 0.7D);  // path to them
        } else {
            villager.method_5942().method_6340();
            villager.method_5988().method_6226(friend, 30, 30);
            needSystem.satisfy(NeedType.SOCIAL, 0.008f);
            socialNetwork.getOrCreate(friendId).onPositiveInteraction(0.05f);
        }
        // The goal finishes once social satisfaction passes 0.8.
        return needSystem.getSatisfaction(NeedType.SOCIAL) > 0.8f ? 0.3f : 0f;
    }

    // ----------------------------------------------------------- //
    //  Survival helpers
    // ----------------------------------------------------------- //

    /**
     * True when hunger is critical, no food is held, no food source is
     * remembered, and a willing villager with food is nearby.
     */
    private boolean shouldSeekHelp() {
        // The cheap checks run first, and the nearby scan in findHelper only runs when the others
        // pass.
        if (!needSystem.isCritical(NeedType.HUNGER)) return false;
        if (inventory.hasAnyFood())                  return false;
        if (memoryBank.recallLocation("food_source") != null) return false;
        return findHelper() != null;
    }

    /** Friendliest nearby villager holding a meaningful stack of food, or null. */
    private class_1646 findHelper() {
        class_1646 best = null;
        float bestScore = 0.0f;
        for (class_1646 v : perception.getNearbyVillagers(16.0)) {
            VillagerBrain other = SmartVillagerManager.getInstance().getBrain(v);
            // Brainless villagers and those holding fewer than 4 food are skipped.
            if (other == null || other.inventory.countFood() < 4) continue;
            Relationship rel = socialNetwork.get(v.method_5667());
            float disp = rel != null ? rel.getOverallDisposition() : 0.0f;
            if (disp < -0.1f) continue;   // they have no reason to help us
            // With no relationship the score is 1.0, so strangers qualify. A strict greater-than
            // keeps the first of equal scores.
            float score = 1.0f + disp;    // any food is help; friendlier = better
            if (score > bestScore) {
                bestScore = score;
                best = v;
            }
        }
        return best;
    }

    // Players who have already been sent the first-hit chat hint.
    private static final Set<UUID> HIT_HINTED =
        ConcurrentHashMap.newKeySet();

    // Per-player hit count; the tutorial grace covers the first three strikes.
    private final Map<UUID, Integer> playerStrikes = new HashMap<>();
    private long lastRallyTick = -100000L;

    private float executeSeekHelp() {
        class_1646 helper = findHelper();
        if (helper == null) return 0.1f;
        // Returns 0.0 while still approaching, 0.5 after a gift, 0.2 after a refusal or empty
        // hand, and 0.1 when there is no helper or no brain.
        if (villager.method_5739(helper) > 3.0f) {
            villager.method_5942().method_6335(helper, 0.7);
            if (SapienceConfig.get().enableSpeech)
                speech.say(villager, "Please... can you spare some food?", emotionState);
            return 0.0f;
        }
        villager.method_5988().method_6226(helper, 30, 30);
        VillagerBrain other = SmartVillagerManager.getInstance().getBrain(helper);
        if (other == null) return 0.1f;
        // The helper must have at least 4 food to be willing, but gives only 2. This way it never
        // hands over its last food.
        boolean willing = other.personality.getAgreeableness() >= 0.25f && other.inventory.countFood() >= 4;
        if (willing) {
            class_1799 food = other.inventory.getBestFood();
            if (!food.method_7960()) {
                class_1799 gift = other.inventory.removeItem(food.method_7909(), 2);
                if (!gift.method_7960()) {
                    inventory.addOrDrop(gift);
                    needSystem.satisfy(NeedType.HUNGER, 0.30f);
                    socialNetwork.getOrCreate(helper.method_5667()).onGift(0.5f);
                    other.socialNetwork.getOrCreate(villager.method_5667()).onPositiveInteraction(0.2f);
                    psychologySystem.addLoyalty(helper.method_5667(), 0.3f);
                    emotionState.trigger(Emotion.TRUST, 0.4f);
                    emotionState.trigger(Emotion.JOY, 0.2f);
                    other.needSystem.satisfy(NeedType.PURPOSE, 0.05f);
                    other.emotionState.trigger(Emotion.JOY, 0.15f);
                    memoryBank.store(new Memory(MemoryType.SOCIAL, "helped_when_starving",
                        villager.method_37908().method_8510(), villager.method_24515(),
                        helper.method_5667(), Emotion.TRUST, 0.9f));
                    if (villager.method_37908() instanceof class_3218 sw) {
                        sw.method_65096(class_2398.field_11201,
                            villager.method_23317(), villager.method_23318() + 2.0, villager.method_23321(), 3, 0.4, 0.3, 0.4, 0.0);
                    }
                    return 0.5f;
                }
            }
        }
        emotionState.trigger(Emotion.SADNESS, 0.1f);
        return 0.2f;
    }

    /**
     * The griever console, with memory and stickiness. Once you've chosen
     * someone to console, you STAY with them — not re-scan and flip-flop every
     * tick — until they recover, you can't reach them, or you've done your time.
     * The per-griever cooldown stops a pair handshaking forever.
     */
    private boolean shouldConsole() {
        if (consoleTarget != null) {
            class_1646 g = findVillager(consoleTarget);
            VillagerBrain gb = g != null ? SmartVillagerManager.getInstance().getBrain(g) : null;
            if (gb == null) {
                clearConsole();                          // can't find / left the world
            } else if (stuckTicks > 40) {
                clearConsole();                          // can't reach them — stop burning ticks
            } else if (consolePursuitTicks >= CONSOLE_MAX_PURSUIT) {
                clearConsole();                          // pursued too long — give up
            } else if (consoleEngagedTicks >= CONSOLE_MAX_ENGAGED) {
                clearConsole();                          // hard cap on time spent beside them
            } else if (consoleEngagedTicks >= CONSOLE_MIN_DWELL && !grieverIsDistressed(gb)) {
                clearConsole();                          // mid-effort: they recovered — stop
            } else {
                if (g != null) refreshConsoleClaim(g);
                return true;                             // stick with them
            }
        }
        // Only villagers whose agreeableness plus sociability is above 0.6 seek a new griever. An
        // existing target is still kept above this line regardless of personality.
        if (personality.getAgreeableness() + personality.getSociability() <= 0.6f) return false;
        UUID found = findGriever();
        // findGriever has already claimed the griever's position. The counters restart so the new
        // target gets the full pursuit and engagement budget.
        if (found != null) { consoleTarget = found; consoleEngagedTicks = 0; consolePursuitTicks = 0; return true; }
        return false;
    }

    private static boolean grieverIsDistressed(VillagerBrain g) {
        return g.psychologySystem.isGrieving()
            || g.emotionState.getIntensity(Emotion.SADNESS) > 0.5f
            || g.emotionState.getIntensity(Emotion.FEAR) > 0.5f;
    }

    /** The griever you'd console most — a good friend first, in the deepest
     *  grief — that you're socially at ease with and not on cooldown for. */
    private UUID findGriever() {
        long now = villager.method_37908().method_8510();
        var claims = TaskClaimRegistry.get();
        // Expired cooldowns are pruned before the scan so they stop blocking candidates and the
        // map does not keep growing.
        consoleCooldownUntil.values().removeIf(t -> t <= now); // prune expired
        UUID best = null;
        float bestScore = -1f;
        for (class_1646 v : perception.getNearbyVillagers(16)) {
            UUID id = v.method_5667();
            if (id.equals(villager.method_5667()) || consoleCooldownUntil.containsKey(id)) continue;
            VillagerBrain gb = SmartVillagerManager.getInstance().getBrain(v);
            if (gb == null || !grieverIsDistressed(gb)) continue;
            if (now < gb.consoleRestUntil) continue; // they were consoled recently — give them space
            Relationship rel = socialNetwork.get(id);
            float disp = rel != null ? rel.getOverallDisposition() : 0f;
            boolean kin = rel != null && (rel.getType() == Relationship.Type.FAMILY
                || rel.getType() == Relationship.Type.ROMANTIC_PARTNER);
            // Below 0.35 disposition only family or a romantic partner qualifies. The 0.1 floor in
            // consoleScore therefore only matters for kin.
            if (disp < 0.35f && !kin) continue;          // too little bond
            if (refusesToTalk(gb)) continue;
            // An already-consoled griever repels anyone else.
            if (claims.isClaimedByOther(v.method_24515(), villager.method_5667(), now)) continue;
            float score = consoleScore(disp, grieverDistressDepth(gb));
            // Ties go to the lower UUID so the choice is stable.
            if (score > bestScore || score == bestScore && (best == null || id.compareTo(best) < 0)) { bestScore = score; best = id; }
        }
        if (best != null) {
            // Reserve them WHILE choosing: without the claim, two troubled
            // villagers both pick the same open friend.
            var bv = findVillager(best);
            // The claim lasts 200 ticks. If tryClaim fails, nothing is returned, so a lost race
            // never leaves this villager pursuing someone else's griever.
            if (bv != null && claims.tryClaim(bv.method_24515(), villager.method_5667(), now, 200)) {
                consoleClaimPos = bv.method_24515();    // wins the race, or gets none
            } else {
                best = null;                             // someone took them between scan and claim
            }
        }
        return best;
    }

    /** How deep a griever's distress runs — the worst of grief stage and either
     *  emotion. */
    private static float grieverDistressDepth(VillagerBrain g) {
        return consoleDistressDepth(griefStageWeight(g.psychologySystem.getGriefStage()),
            g.emotionState.getIntensity(Emotion.SADNESS), g.emotionState.getIntensity(Emotion.FEAR));
    }

    /** Grief stages numerically — a later stage reads more acutely as suffering,
     *  so the weight tracks the stage, not just "is grieving". */
    public static float griefStageWeight(PsychologySystem.GriefStage stage) {
        return switch (stage) {
            case DEPRESSION -> 1.0f;
            case BARGAINING -> 0.7f;
            case ANGER      -> 0.6f;
            case DENIAL     -> 0.4f;
            // Any stage not listed, including one for a villager who is not grieving, weighs 0.
            default         -> 0f;
        };
    }

    /** How much a griever's distress commands attention: grief stage,
     *  sadness and fear, taken at their worst. */
    public static float consoleDistressDepth(float stageWeight, float sadness, float fear) {
        // Example: stage weight 0.6, sadness 0.3 and fear 0.8 give 0.8, the single worst signal.
        return Math.max(stageWeight, Math.max(sadness, fear));
    }

    /** Score a candidate griever for consoling: affinity-weighted distress.
     *  Affinity is floored so even a slight acquaintance registers over
     *  nothing. */
    public static float consoleScore(float disp, float distressDepth) {
        // Example: disposition 0.6 and depth 0.8 score 0.48. Kin with disposition -0.2 and depth
        // 1.0 score 0.1 * 1.0 = 0.1.
        return Math.max(0.1f, disp) * distressDepth;
    }

    /** Keep the claim on the console target's current position, releasing the
     *  old one when they have moved. */
    private void refreshConsoleClaim(class_1646 griever) {
        // The claim follows the griever as they move: the old position is released and the new one
        // is claimed for 200 ticks, so others keep off while they walk.
        class_2338 pos = griever.method_24515();
        if (consoleClaimPos != null && !consoleClaimPos.equals(pos)) {
            TaskClaimRegistry.get().release(consoleClaimPos, villager.method_5667());
        }
        TaskClaimRegistry.get().tryClaim(pos, villager.method_5667(), villager.method_37908().method_8510(), 200);
        consoleClaimPos = pos;
    }

    /**
     * This is safe to call with no session active; it then only resets the counters.
     */
    private void clearConsole() {
        if (consoleTarget != null) {
            long now = villager.method_37908().method_8510();
            // The cooldown is set before consoleTarget is cleared, because clearing the target
            // first would lose the UUID. This villager skips the same griever for 2400 ticks.
            consoleCooldownUntil.put(consoleTarget, now + CONSOLE_COOLDOWN); // no instant re-console
            // Actually consoled this griever (not a pre-contact abort) — they
            // rest from further consoling for a while.
            if (consoleEngagedTicks > 0) {
                VillagerBrain gb = findBrain(consoleTarget);
                if (gb != null) gb.consoleRestUntil = now + CONSOLE_REST;
            }
        }
        // The claim is released even when there is no target, because findGriever can claim a
        // position without setting consoleTarget.
        if (consoleClaimPos != null) {
            TaskClaimRegistry.get().release(consoleClaimPos, villager.method_5667());
            consoleClaimPos = null;
        }
        consoleTarget = null;
        consoleEngagedTicks = 0;
        consolePursuitTicks = 0;
    }

    private VillagerBrain findBrain(UUID id) {
        var v = findVillager(id);
        return v != null ? SmartVillagerManager.getInstance().getBrain(v) : null;
    }

    /** Sit with your griever: walk to them, then stop, face them and hold
     *  quiet company while the shared time eases them and lifts you. */
    private float executeConsole() {
        // A target in the goal context wins over the one remembered by shouldConsole.
        UUID id = currentGoal != null ? currentGoal.getContextValue("target") : null;
        if (id == null) id = consoleTarget;
        if (id == null) return 0.1f;
        class_1646 griever = findVillager(id);
        if (griever == null) { clearConsole(); return 0.1f; }
        VillagerBrain gb = SmartVillagerManager.getInstance().getBrain(griever);
        if (gb == null) { clearConsole(); return 0.1f; }
        // This counts walking ticks too, so shouldConsole's 600-tick limit ends a chase that never
        // reaches the griever, even though consoleEngagedTicks stays at 0.
        consolePursuitTicks++;               // real elapsed — walking counts too
        refreshConsoleClaim(griever);        // stay mine across terrain

        if (villager.method_5739(griever) > 3.0f) {
            villager.method_5942().method_6335(griever, 0.6); // close the gap first
            villager.method_5988().method_6226(griever, 30, 30);
            return 0.0f;                               // still closing
        }
        // This sets intentionalStillness so the stop counts as deliberate company rather than
        // being stuck.
        villager.method_5942().method_6340();        // a conscious stop, not confusion
        intentionalStillness = true;
        villager.method_5988().method_6226(griever, 30, 30);
        gb.lookAtSustained(villager, 35);            // keep them facing us
        consoleEngagedTicks++;
        // Comfort fires on engaged ticks 1, 101, 201 and 301. The 400-tick cap in shouldConsole
        // ends the session before a fifth beat.
        if (consoleEngagedTicks % 100 == 1) {        // a companionable trickle
            applyConsoleComfort(gb, id);
        }
        // Both branches return 0.0, so progress never reports completion; shouldConsole alone
        // decides when the session ends.
        return 0.0f; // still engaged — hold until the session ends
    }

    /** One small beat of shared company: ease the griever a touch and lift
     *  yourself. */
    private void applyConsoleComfort(VillagerBrain gb, UUID grieverId) {
        // Companionship eases distress; quality scales with agreeableness.
        float quality = 0.3f + personality.getAgreeableness() * 0.4f; // 0.3..0.7 — always a real help
        gb.psychologySystem.receiveTherapy(quality);
        gb.emotionState.trigger(Emotion.TRUST, 0.05f);
        gb.emotionState.trigger(Emotion.JOY, 0.04f);
        needSystem.satisfy(NeedType.SOCIAL, 0.02f);
        needSystem.satisfy(NeedType.PURPOSE, 0.02f); // you're doing something that matters
        emotionState.trigger(Emotion.TRUST, 0.02f); // the warmth of being needed
        // Shared company deepens the bond both ways, scaled by how well you
        // get along, with a floor.
        float compat = Math.max(0.2f, (personality.getAgreeableness() + gb.personality.getAgreeableness()) / 2f);
        socialNetwork.getOrCreate(grieverId).onPositiveInteraction(0.03f * compat);
        gb.socialNetwork.getOrCreate(villager.method_5667()).onPositiveInteraction(0.03f * compat);
    }

    // Debug hooks that drive the console logic directly.

    public void debugRefreshPerception() { perception.invalidateNearbyCache(); }

    /**
     * This calls the real findGriever, so it claims the chosen griever's position and sets
     * consoleClaimPos but leaves consoleTarget unset.
     */
    public UUID debugFindGriever() { return findGriever(); }

    public void debugConsoleBeat(UUID grieverId) {
        var g = findVillager(grieverId);
        if (g == null) return;
        VillagerBrain gb = SmartVillagerManager.getInstance().getBrain(g);
        if (gb != null) applyConsoleComfort(gb, grieverId);
    }

    /**
     * Nearest dropped item within range, optionally restricted to
     * edible items (food component present).
     */
    private class_1542 nearestDroppedItem(double range, boolean foodOnly) {
        class_1542 best = null;
        double bd = Double.MAX_VALUE;
        UUID self = villager.method_5667();
        long now = villager.method_37908().method_8510();
        var claims = TaskClaimRegistry.get();
        for (class_1297 e : villager.method_37908().method_8335(villager,
                villager.method_5829().method_1014(range))) {
            if (e instanceof class_1542 ie && ie.method_5805()) {
                if (foodOnly && !ie.method_6983().method_57826(class_9334.field_50075)) continue;
                // Items another villager has claimed are skipped, so only unclaimed or
                // self-claimed piles are candidates.
                if (claims.isClaimedByOther(ie.method_24515(), self, now)) continue;
                // Squared distance is enough for finding the nearest item and avoids a square
                // root.
                double d = villager.method_5858(ie);
                if (d < bd) { bd = d; best = ie; }
            }
        }
        // Reserve the pile so nearby villagers don't all converge on it.
        if (best != null) claims.tryClaim(best.method_24515(), self, now, 60);
        return best;
    }

    private void scanForItems() {
        // A full inventory skips the scan entirely.
        if (inventory.isFull()) return;
        class_238 box = villager.method_5829().method_1014(1.25); // near item pickup range
        for (class_1297 e : villager.method_37908().method_8335(villager, box)) {
            if (e instanceof class_1542 ie && ie.method_5805()) {
                // A copy is added, and the item entity is removed only when addItem accepts it, so
                // a rejected stack stays on the ground.
                if (inventory.addItem(ie.method_6983().method_7972())) {
                    ie.method_31472();
                    needSystem.satisfy(NeedType.PURPOSE, 0.02f);
                }
            }
        }
    }

    public void onDamaged(class_1282 source, float amount) {
        // Damage with no attacker entity is logged as an environmental hazard.
        if (source != null && source.method_5529() == null && amount >= 1.0f) {
            Diagnostics.get().hazard(
                villager, source.method_5525(), amount);
        }

        // Pain is a stimulus: fear/anger the instant before anything else decides
        // fight-or-flight.
        Stimulus hurt =
            new Stimulus(
                StimulusType.HURT,
                villager.method_24515(),
                source.method_5529() != null ? source.method_5529().method_5667() : null,
                Math.min(1f, amount / 10f),
                villager.method_37908().method_8510());
        emotionEngine.processStimulus(hurt, socialNetwork);
        if (source != null && source.method_5529() != null) {
            villager.method_5988().method_6226(source.method_5529(), 90, 90); // snap to the threat
            villager.method_6104(class_1268.field_5808);
            // An attacker wielding an axe disables a raised shield.
            if (villager.method_6039() && source.method_5529() instanceof class_1309 axer
                    && axer.method_6047().method_7909() instanceof class_1743) {
                combatSystem.disableShield();
            }
        }
        // Classify the hit first: who did it decides how deep the cut goes.
        boolean betrayal = false;
        if (source.method_5529() != null) {
            Relationship preRel = socialNetwork.get(source.method_5529().method_5667());
            betrayal = preRel != null && preRel.getOverallDisposition() > 0.3f;
        }

        // Trauma and stress; a betrayal cuts deeper.
        float traumaSeverity = hitTraumaSeverity(amount, betrayal);
        psychologySystem.addTrauma(betrayal ? "betrayed" : "attacked", villager.method_37908().method_8510(), traumaSeverity);
        psychologySystem.addStress(amount / 10f);

        // Personality drift when the hit leaves them near death.
        if (villager.method_6032() - amount < villager.method_6063() * 0.25f) {
            personality.drift(0f, 0f, 0f, 0f, 0.02f); // life nearly ended → more wary
        }

        // Grudge, a memory, and a change of heart.
        if (source.method_5529() != null) {
            UUID attackerId = source.method_5529().method_5667();
            Relationship rel = socialNetwork.getOrCreate(attackerId);
            // A true backstab — struck by someone you trusted. Checked BEFORE
            // onHurt() cuts affection.
            boolean wasTrusted = rel.getOverallDisposition() > 0.3f;

            if (wasTrusted) { // your trusted friend hit you
                rel.onBetrayal();
                // A trusted attacker gets this 0.6 grudge on top of the blowGrudge amount added
                // below.
                psychologySystem.addGrudge(attackerId, 0.6f);
                emotionState.trigger(Emotion.SADNESS, 0.5f);
                personality.drift(0f, 0f, 0f, -0.01f, 0.005f);
                memoryBank.store(new Memory(MemoryType.SOCIAL, "betrayed_by",
                    villager.method_37908().method_8510(), villager.method_24515(),
                    attackerId, Emotion.ANGER, 0.95f));
            } else {
                memoryBank.store(new Memory(MemoryType.SOCIAL, "attacked_by",
                    villager.method_37908().method_8510(), villager.method_24515(),
                    attackerId, Emotion.FEAR, 0.9f));
            }

            rel.onHurt(Math.min(1f, amount / 10f)); // cut affection

            psychologySystem.addGrudge(attackerId, blowGrudge(amount));

            // Tutorial grace: a player's first three strikes cap the grudge at a
            // poke and aren't remembered as harm to a villager.
            if (source.method_5529() instanceof class_1657) {
                long now = villager.method_37908().method_8510();
                // Bounded so the map can't grow without limit; clearing resets the grace.
                if (playerStrikes.size() > 16) playerStrikes.clear();
                // merge() returns the updated count: 1 on a player's first hit on this villager, 2
                // on the second, and so on. Grace applies while it is 3 or less and tutorial mode
                // is on.
                int strike = playerStrikes.merge(attackerId, 1, Integer::sum);
                boolean grace = SapienceConfig.get().tutorialMode && strike <= 3;
                knowledge.witness(attackerId, KnowledgeSystem.Topic.DANGEROUS, now); // teaches either way
                if (!grace) knowledge.witness(attackerId, KnowledgeSystem.Topic.HARMED_VILLAGER, now);
                else psychologySystem.capGrudge(attackerId, 0.3f);

                // One chat hint per player, sent only to the attacker.
                if (HIT_HINTED.add(attackerId) && villager.method_37908() instanceof class_3218 sw) {
                    String line = grace
                        ? "\u00A7e[Sapience] \u00A7f" + selfName()
                            + " \u00A77flinches and backs away \u2014 keep hurting them and they'll hold a real grudge."
                        : "\u00A7c[Sapience] \u00A7f" + selfName() + " \u00A77won't forget this.";
                    for (class_3222 pl : sw.method_18456()) {
                        if (pl.method_5667().equals(attackerId)) {
                            pl.method_7353(class_2561.method_43470(line), false);
                        }
                    }
                }
                if (SapienceConfig.get().showInteractionAnalysis && source.method_5529() instanceof class_3222 asp) {
                    asp.method_7353(class_2561.method_43470(hitBreakdownLine(amount, betrayal)), false);
                }
                if (followingPlayer != null && attackerId.equals(followingPlayer)) {
                    // The cast holds because this block only runs when the attacker is a player.
                    stopFollowing((class_1657) source.method_5529(), "you struck them");
                }
            }

            // Fight back when allowed and motivated enough; otherwise flinch and flee.
            if (source.method_5529() instanceof class_1309 living) {
                boolean attackerIsPlayer = source.method_5529() instanceof class_1657;
                boolean mayFight = SapienceConfig.get().enableCombat
                    && (!attackerIsPlayer || SapienceConfig.get().enableCombatVsPlayers);
                boolean fought = false;
                // Fighting needs combat enabled, player combat enabled for player attackers, and
                // combat motivation above 0.3. Otherwise the villager flees.
                if (mayFight && psychologySystem.getCombatMotivation() > 0.3f) {
                    combatSystem.enterCombat(living);
                    militarySystem.equipForDuty();
                    fought = true;
                }
                if (!fought) {
                    // Remember where the threat was, flinch briefly, and flee.
                    long hitNow = villager.method_37908().method_8510();
                    lastThreatPos = living.method_24515();
                    // The threatened window lasts 100 ticks and the panic reflex 20 ticks, both
                    // counted from the hit. Gathering stops so the flee goal at priority 1.4 is
                    // not contested.
                    threatenedUntil = hitNow + 100L;
                    panicUntil = hitNow + 20L;
                    gatheringSystem.stopTask();
                    // A villager already in a fight leaves it, so the flight is not turned back into FIGHT.
                    combatSystem.exitCombat();
                    emotionState.trigger(Emotion.FEAR, 0.6f);
                    currentGoal = new Goal(Goal.Type.FLEE_DANGER).withPriority(1.4f);
                }
            }
            // Rally: a struck villager calls nearby villagers to its defence,
            // at most once every 40 ticks.
            if (source.method_5529() instanceof class_1309 atk
                    && villager.method_37908().method_8510() - lastRallyTick >= 40L) {
                // lastRallyTick starts far in the past, so the first hit always rallies. Later
                // rallies wait at least 40 ticks.
                lastRallyTick = villager.method_37908().method_8510();
                int alliesInRange = 0;
                int defenders = 0;
                String firstDefender = null;
                Map<String, Integer> reasons = new HashMap<>();
                List<VillagerBrain> witnesses = new ArrayList<>();
                for (class_1297 e : villager.method_37908().method_8335(villager,
                        villager.method_5829().method_1014(16))) {
                    if (e instanceof class_1646 ally) {
                        VillagerBrain d = SmartVillagerManager.getInstance().getBrain(ally);
                        if (d == null) continue;
                        alliesInRange++;
                        // Every ally with a brain is a witness, whether or not it defends.
                        witnesses.add(d);
                        String why = d.calledToDefend(villager, atk);
                        // Counts are kept for each answer from calledToDefend. Only "ok" counts as
                        // a defender.
                        reasons.merge(why, 1, Integer::sum);
                        if ("ok".equals(why)) {
                            defenders++;
                            if (firstDefender == null) firstDefender = d.selfName();
                        } else if (atk instanceof class_1588) {
                            // Declined to defend, but still saw a hostile mob attack.
                            d.witnessMobAttack(atk);
                        }
                    }
                }
                // Every rally is logged, even one with no defenders.
                Diagnostics.get()
                    .rally(villager, alliesInRange, defenders, reasons);
                if (defenders > 0) {
                    String victim = selfName();
                    // The message names the first defender when there is exactly one, and gives
                    // the count otherwise.
                    String msg = defenders == 1
                        ? "\u00A7c\u2694 \u00A7f" + firstDefender + " \u00A77rushes to defend \u00A7f" + victim + "\u00A77!"
                        : "\u00A7c\u2694 \u00A7f" + victim + "\u00A77's friends (" + defenders + ") rush to their defence!";
                    broadcastDrama(msg, villager.method_23317(), villager.method_23318(), villager.method_23321(),
                        class_2398.field_11231);
                }
                // A player or villager striking a villager makes the witnesses react.
                if (atk instanceof class_1657
                        || atk instanceof class_1646) {
                    // Witnesses only react when the attacker is a player or a villager; mob
                    // attacks go through witnessMobAttack instead.
                    ReactionDivergence.resolve(
                        villager, ReactionDivergence.Catalyst.STRUCK, witnesses);
                }
            }
        }
    }

    // One contextual hint per player per session.
    private static final Set<UUID> FIRST_CONTACT_HINTED = ConcurrentHashMap.newKeySet();
    private static final Set<UUID> GIFT_HINTED = ConcurrentHashMap.newKeySet();
    /**
     * The large negative start makes the first apology or gift pass its cooldown even at tick 0,
     * since now minus -100000 is far above 1200 or 6000.
     */
    private long lastApologyTick = -100000L;
    private long followStartTick = 0L;
    private long lastFollowRemarkTick = -100000L;
    private long lastGiftToPlayerTick = -100000L;
    private static final int GIFT_MEMORY = 8;
    private static final long GIFT_FADE_TICKS = 24000L;

    /**
     * Clears only the static one-shot hint sets. Per-villager windows, strikes and cooldowns are
     * kept.
     */
    public static void resetSession() {
        FIRST_CONTACT_HINTED.clear();
        GIFT_HINTED.clear();
        HIT_HINTED.clear();
    }

    // ── Player interaction ───────────────────────────────────────────────────

    public void onPlayerInteract(class_1657 player) {
        // Pestering: rapid repeated right-clicks. Early ones get a terse answer;
        // past a threshold the villager talks back — or walks away, weighing
        // their agreeableness.
        long pnow = villager.method_37908().method_8510();
        // clean up stale entries first
        if (interactWindow.size() > 32) {
            // Stale windows are only pruned once more than 32 players are tracked. Below that, old
            // entries stay and are reset lazily on the next click from that player.
            interactWindow.values().removeIf(w -> pnow - w[0] > PESTER_WINDOW);
        }
        long[] pw = interactWindow.computeIfAbsent(player.method_5667(), k -> new long[]{pnow, 0});
        // The window starts at the first click and is not extended by later clicks. Clicks at
        // ticks 0, 150 and 250 count as 1, 2, then 1 again.
        if (pnow - pw[0] > PESTER_WINDOW) { pw[0] = pnow; pw[1] = 0; }
        pw[1]++;
        // From the second click in a window on, the villager only answers tersely. The
        // relationship, need, skill and memory updates below are skipped, so spamming earns
        // nothing.
        if (pw[1] >= 2L) {
            onPlayerPester(player, pw[1]);
            return;
        }

        Relationship rel = socialNetwork.getOrCreate(player.method_5667());
        rel.onNeutralInteraction();
        needSystem.satisfy(NeedType.SOCIAL, 0.1f);
        skillSystem.practice(SkillType.SOCIAL);

        // Stop pathing and turn to face the player
        villager.method_5942().method_6340();
        lookAtSustained(player, 70); // ~3.5 seconds

        String greeting = speech.generateGreeting(rel, personality);
        if (villager.method_37908() instanceof class_3218 sw) {
            SpeechBubbles.show(sw, villager, greeting, 110);
            // Surface the villager's interior life in the action bar.
            SocietySystem.SocialClass sc = SocietySystem.getInstance().getSocialClass(villager.method_5667());
            String title = sc.title;
            if (sc == SocietySystem.SocialClass.RULER)
                title = "§6" + title;
            // When there is no dominant emotion, the action bar reads "calm".
            String emo = emotionState.getDominantEmotion() != null
                    ? emotionState.getDominantEmotion().adjective() : "calm";
            String info = String.format("§7[%s] §8feeling %s §7· toward you: %s", title, emo,
                    dispositionWord(rel, player.method_5667()));
            // Messages go only to the server player whose id matches. Nothing is sent if that
            // player is not in this world's player list.
            for (class_3222 p : sw.method_18456()) {
                if (p.method_5667().equals(player.method_5667())) {
                    p.method_7353(class_2561.method_43470(info), true);
                    // Set.add is true only the first time, so each player sees this hint once
                    // until resetSession.
                    if (FIRST_CONTACT_HINTED.add(player.method_5667())) {
                        p.method_7353(class_2561.method_43470(
                                "§e[Sapience] §7No shop here — these villagers have minds. "
                                + "Type §f/villager §7to read this one, or §fsneak + gift §7to befriend it."), false);
                    }
                    // gift hint: only when they actually have food in hand
                    if (player.method_6047().method_57826(class_9334.field_50075)
                            && GIFT_HINTED.add(player.method_5667())) {
                        p.method_7353(class_2561.method_43470(
                                "§e[Sapience] §7Hold the food and §fsneak + right-click §7to give it as a gift."), false);
                    }
                }
            }
            speech.showEmotionParticles(sw, villager, emotionState);
        }

        // Stored even when the world is not a server world.
        memoryBank.store(new Memory(MemoryType.SOCIAL, "player_interaction",
                villager.method_37908().method_8510(),
                villager.method_24515(), player.method_5667(), Emotion.TRUST, 0.3f));
    }

    /** Repeated clicks: terse answers with family and history hints, then a polite or curt brush-off. */
    private void onPlayerPester(class_1657 player, long n) {
        if (!(villager.method_37908() instanceof class_3218 sw)) return;
        lookAtSustained(player, 25);
        // Click 2 adds the family summary and click 3 the history highlight. From click 4 the
        // villager brushes the player off.
        if (n <= 3) {
            String[] terse = {"Yes?", "Still here.", "Hm?"};
            SpeechBubbles.show(sw, villager,
                    terse[Math.floorMod(villager.method_5667().hashCode() + n, terse.length)], 50);
            if (n == 2) sendActionBar(player, familySummary());
            else if (n == 3) sendActionBar(player, historyHighlight());
            return;
        }
        // Below 0.4 agreeableness the villager is curt, steps away and takes a small relationship
        // hit on every further click in the window.
        if (personality.getAgreeableness() >= 0.4f) {
            SpeechBubbles.show(sw, villager, "Was there something you needed?", 55);
        } else {
            SpeechBubbles.show(sw, villager, "Enough. Leave me be.", 55);
            sw.method_65096(class_2398.field_11231, villager.method_23317(), villager.method_23318() + 2.2,
                    villager.method_23321(), 3, 0.3, 0.3, 0.3, 0.0);
            // step away from the player
            class_243 away = villager.method_19538().method_1020(player.method_19538());
            // Skips the step-away when the two positions nearly coincide, so no direction is taken
            // from a near-zero offset.
            if (away.method_1027() > 0.01) {
                away = away.method_1029().method_1021(4.0);
                villager.method_5942().method_6337(villager.method_23317() + away.field_1352,
                        villager.method_23318(), villager.method_23321() + away.field_1350, 0.6);
            }
            socialNetwork.getOrCreate(player.method_5667()).onNegativeInteraction(0.01f);
        }
    }

    private String familySummary() {
        String pa = familyName(familySystem.getParentA());
        String pb = familyName(familySystem.getParentB());
        // If the partner is not loaded or unnamed, the name is null and the fallback is a
        // bare "married".
        String partner = familyName(familySystem.getPartnerId());
        int kids = familySystem.getChildren().size();
        List<String> parts = new ArrayList<>();
        // A parent is mentioned only if at least one name resolves. With one name, that parent
        // alone is listed.
        if (pa != null && pb != null) parts.add("child of " + pa + " and " + pb);
        else if (pa != null || pb != null) parts.add("child of " + (pa != null ? pa : pb));
        if (partner != null) parts.add("married to " + partner);
        else if (familySystem.getPartnerId() != null) parts.add("married");
        if (kids > 0) parts.add(kids == 1 ? "1 child" : kids + " children");
        String tone = bloodlineTone();
        // The bloodline tone always leads. Example: "§7Ana · red-toned · child of Bo and Cy · 2
        // children."
        if (tone != null) parts.add(0, tone);
        if (parts.isEmpty()) return "§7" + selfName() + " has no kin you can see here.";
        return "§7" + selfName() + " · " + String.join(" · ", parts) + ".";
    }

    /** Describes the inherited colouring and constitution, or null when gene colours are off. */
    private String bloodlineTone() {
        if (!SapienceConfig.get().enableGeneColors) return null;
        Genome g = getGenome();
        float w = g.warmth();
        String base = g.hueName() + "-toned";
        // Warmth between 0.34 and 0.66 adds no clause. Only "hardy" and "frail" vigor names add a
        // frame clause.
        if (w > 0.66f) base = base + ", runs warm and lively";
        else if (w < 0.34f) base = base + ", runs cool and steady";
        String vn = g.vigorName();
        if (vn.equals("hardy")) base = base + "; hardy of frame";
        else if (vn.equals("frail")) base = base + "; frail of frame";
        return base;
    }

    /** Custom name of a loaded villager with that id, else null. */
    private String familyName(UUID id) {
        if (id != null && villager.method_37908() instanceof class_3218 sw) {
            class_1297 e = sw.method_14190(id);
            return e instanceof class_1646 && e.method_5797() != null ? e.method_5797().getString() : null;
        }
        return null;
    }

    /** The most emotionally charged of the villager's recent chronicle entries. */
    private String historyHighlight() {
        List<Chronicle.ChronicleEntry> story = Chronicle.forVillager(villager.method_5667(), 8);
        if (story.isEmpty()) return "§7" + selfName() + " has lived a quiet life so far.";
        // The seed is the last entry, and >= lets later entries win ties. The result is the last
        // entry with the largest absolute valence.
        Chronicle.ChronicleEntry best = story.get(story.size() - 1);
        for (Chronicle.ChronicleEntry e : story) {
            if (Math.abs(e.valence()) >= Math.abs(best.valence())) best = e;
        }
        return "§7" + best.render();
    }

    // ── Apology / forgiveness ────────────────────────────────────────────────

    /**
     * Accept or refuse an apology. Without a grievance this is an ordinary
     * interaction; apologies are heard at most once a minute. Acceptance eases
     * the grudge (twice for agreeable villagers), refusal stirs anger.
     */
    public void onPlayerApology(class_1657 player) {
        UUID id = player.method_5667();
        Relationship rel = socialNetwork.getOrCreate(id);
        float grudge = psychologySystem.getGrudge(id);
        // Same grievance test as in onSneakInteract; keep the 0.12 threshold in step with it.
        boolean hasGrievance = grudge > 0.12f || rel.wasBetrayed();
        if (!hasGrievance) {
            // Falls through to a normal interaction, which also counts toward the pester window.
            onPlayerInteract(player);
            return;
        }
        long now = villager.method_37908().method_8510();
        // 1200 ticks is one minute at 20 ticks per second.
        if (now - lastApologyTick < 1200L) {
            sendActionBar(player, "§7" + selfName() + " isn't ready to hear it yet.");
            return;
        }
        // Stamped before the outcome is known, so a refused apology also uses up the minute.
        lastApologyTick = now;
        villager.method_5942().method_6340();
        lookAtSustained(player, 40);
        float agree = personality.getAgreeableness();
        boolean accepts = apologyAccepted(agree, grudge);
        if (accepts) {
            psychologySystem.catharticRelease(id);
            // Agreeable villagers get a second release for the same apology.
            if (agree > 0.6f) psychologySystem.catharticRelease(id);
            rel.onPositiveInteraction(0.1f);
            emotionState.trigger(Emotion.TRUST, 0.15f);
            if (SapienceConfig.get().enableSpeech)
                speech.say(villager, "...alright. Let's put it behind us.", emotionState);
            if (villager.method_37908() instanceof class_3218 sw) {
                sw.method_65096(class_2398.field_11201, villager.method_23317(), villager.method_23318() + 2.2,
                        villager.method_23321(), 5, 0.3, 0.2, 0.3, 0.0);
            }
            sendActionBar(player, "§a" + selfName() + " accepts your apology.");
        } else {
            emotionState.trigger(Emotion.ANGER, 0.1f);
            if (SapienceConfig.get().enableSpeech)
                speech.say(villager, "Words are cheap. I haven't forgotten.", emotionState);
            sendActionBar(player, "§c" + selfName() + " refuses your apology.");
        }
        // The breakdown is only sent to server-side players.
        if (SapienceConfig.get().showInteractionAnalysis && player instanceof class_3222 sp) {
            sp.method_7353(class_2561.method_43470(apologyBreakdownLine(agree, grudge, accepts)), false);
        }
    }

    private void sendActionBar(class_1657 player, String msg) {
        if (villager.method_37908() instanceof class_3218 sw) {
            for (class_3222 p : sw.method_18456()) {
                if (p.method_5667().equals(player.method_5667()))
                    p.method_7353(class_2561.method_43470(msg), true);
            }
        }
    }

    // ── Player following (sneak-interact) ─────────────────────────────────────

    public boolean isFollowing() {
        return followingPlayer != null;
    }

    /**
     * Sneak-interact: part ways, start walking with a trusted player, hear an
     * apology when there is a grievance, or fall back to a plain interaction.
     */
    public void onSneakInteract(class_1657 player) {
        UUID id = player.method_5667();

        // already walking with you → part ways on a sneak-click
        if (isFollowing() && id.equals(followingPlayer)) {
            stopFollowing(player, "you parted ways");
            return;
        }

        Relationship rel = socialNetwork.getOrCreate(id);
        float disp = rel.getOverallDisposition();
        float grudge = psychologySystem.getGrudge(id);

        // 1. Come along, unless there's a reason not to
        if (!isFollowing() && SapienceConfig.get().enableFollowing && eligibleToFollow(disp, grudge)) {
            String no = reasonToDecline();
            if (no == null) startFollowing(player);
            else {
                villager.method_5942().method_6340();
                lookAtSustained(player, 30);
                if (SapienceConfig.get().enableSpeech) speech.say(villager, no, emotionState);
                sendActionBar(player, "§7" + selfName() + " won't come along right now.");
            }
            return;
        }

        // 2. Otherwise hear an apology when there is a grievance
        if (grudge > 0.12f || rel.wasBetrayed()) {
            onPlayerApology(player);
            return;
        }

        // 3. Plain interaction, with a hint when trust is too low to follow
        onPlayerInteract(player);
        // This hint can also appear while the villager is walking with someone else, as long as
        // disposition is 0.55 or below.
        if (SapienceConfig.get().enableFollowing && disp <= 0.55f) {
            sendActionBar(player, "§7" + selfName() + " doesn't trust you enough to come along. §8(earn it — gifts, kindness, time)");
        }
    }

    private String reasonToDecline() {
        // The first matching reason wins: night, then threats, then tiredness.
        if (isDark() && personality.getBravery() < 0.55f)
            return "It's too late to go wandering — ask me come morning.";
        if (!combatSystem.detectThreats().isEmpty() && personality.getBravery() < 0.5f)
            return "It's not safe to leave just now.";
        if (needSystem.getSatisfaction(NeedType.REST) < 0.3f)
            return "I'm worn out — another time.";
        return null;
    }

    /** Too dark for a timid villager to be out walking: time of day 12200 to 23000, exclusive. */
    private boolean isDark() {
        long tod = villager.method_37908().method_8532() % 24000;
        return tod > 12200 && tod < 23000;
    }

    private void startFollowing(class_1657 p) {
        followingPlayer = p.method_5667();
        followStartTick = villager.method_37908().method_8510();
        // The first walking remark comes no sooner than 500 ticks after setting out.
        lastFollowRemarkTick = followStartTick;
        villager.method_5942().method_6340(); // stop any current path
        emotionState.trigger(Emotion.JOY, 0.15f);
        // High extraversion takes precedence over low bravery.
        String yes = personality.getExtraversion() > 0.6f
                ? "Of course — lead the way!"
                : personality.getBravery() < 0.4f
                        ? "...alright. Not too far, and not for too long."
                        : "I'll walk with you a while.";
        if (SapienceConfig.get().enableSpeech) speech.say(villager, yes, emotionState);
        sendActionBar(p, "§a" + selfName() + " agrees to come along for a while. §7(sneak + empty hand to part ways)");
    }

    private void stopFollowing(class_1657 p, String reason) {
        // Captured before clearing, so the gift and message only happen when a walk actually ends.
        // Navigation is stopped either way, and p may be null.
        boolean was = followingPlayer != null;
        followingPlayer = null;
        villager.method_5942().method_6340();
        if (currentGoal != null && currentGoal.getType() == Goal.Type.FOLLOW_PLAYER) currentGoal = null;
        if (p != null && was) {
            offerPartingGift(p);
            sendActionBar(p, "§7" + selfName() + " parts ways. §8(" + reason + ")");
        }
    }

    /** Per-tick escort step. Returns 0.3 when following ends, 0 while it goes on. */
    private float executeFollowPlayer() {
        class_1657 p = followingPlayer != null
                ? villager.method_37908().method_18470(followingPlayer) : null;
        // When the player is gone, dead, spectating or in another world, only the field is
        // cleared. Navigation, goal and gift are left as they are.
        if (p == null || !p.method_5805() || p.method_7325()
                || p.method_37908() != villager.method_37908()) {
            followingPlayer = null;
            return 0.3f;
        }

        long now = villager.method_37908().method_8510();
        double dist = villager.method_5739(p);

        // lost each other: give up gracefully
        if (dist > 40.0) {
            stopFollowing(p, "lost you in the distance");
            return 0.3f;
        }

        // night: only brave souls wander, and a long trust (loyalty) softens it
        boolean dark = isDark();
        // Loyalty of 0.7 or more keeps even a timid villager out after dark.
        if (dark && personality.getBravery() < 0.55f
                && psychologySystem.getLoyalty(p.method_5667()) < 0.7f) {
            sayFollow("It's getting dark — I should head home.");
            stopFollowing(p, "nightfall");
            return 0.3f;
        }

        // too far from home for their courage
        class_2338 home = memoryBank.recallLocation("home");
        if (home != null) {
            // Bravery 0.5 and sociability 0.5 give 60 + 40 + 20 = 120 blocks, compared squared
            // (14400). With no remembered home there is no limit.
            double comfort = 60 + personality.getBravery() * 80
                    + personality.getSociability() * 40;
            if (home.method_10262(villager.method_24515()) > comfort * comfort) {
                sayFollow("I've wandered far enough from home — take care.");
                stopFollowing(p, "too far from home");
                return 0.3f;
            }
        }

        // done adventuring: sociability and loyalty stretch their patience
        long patience = 1800L
                + (long) (personality.getSociability() * 4800.0f)
                + (long) (psychologySystem.getLoyalty(p.method_5667()) * 3600.0f);
        if (now - followStartTick > patience) {
            sayFollow("I've enjoyed this, but I've my own day to get back to.");
            stopFollowing(p, "had their fill");
            return 0.3f;
        }

        // walk alongside at a natural pace (pace scales with how far they lag)
        if (dist > 3.2) {
            // Distance 15 gives 1.45; if the player is also sprinting, 1.65 is capped to 1.6.
            double speed = dist > 12 ? 1.45 : dist > 6 ? 1.05 : 0.75;
            if (p.method_5624() && dist > 5) speed = Math.min(1.6, speed + 0.2);
            // Outside the first check, the beside-point is re-sent only every fifth tick.
            if (villager.method_5942().method_6357() || now % 5 == 0) {
                class_243 beside = besidePoint(p);
                villager.method_5942().method_6337(beside.field_1352, beside.field_1351,
                        beside.field_1350, speed);
            }
        } else {
            villager.method_5942().method_6340();
            villager.method_5988().method_6226(p, 30f, 30f);
        }

        if (now - lastFollowRemarkTick > 500 && SapienceConfig.get().enableSpeech) {
            lastFollowRemarkTick = now;
            speech.say(villager, followRemark(dark), emotionState);
        }

        needSystem.satisfy(NeedType.SOCIAL, 0.004f);
        return 0f;
    }

    /** A beside-point a pace off your shoulder (stable left/right by identity). */
    private class_243 besidePoint(class_1657 p) {
        double yaw = Math.toRadians(p.method_36454());
        double sx = -Math.sin(yaw), sz = Math.cos(yaw);
        // Hash parity fixes the sign, so a given villager always takes the same side of the
        // player. The offset is 2.3 blocks along (-sin, cos) of the player's yaw.
        double sign = (villager.method_5667().hashCode() & 1) == 0 ? 1 : -1;
        return p.method_19538().method_1031(sx * 2.3 * sign, 0, sz * 2.3 * sign);
    }

    private void sayFollow(String line) {
        if (SapienceConfig.get().enableSpeech) speech.say(villager, line, emotionState);
    }

    private String followRemark(boolean dark) {
        String[] lines = dark
                ? new String[]{"We shouldn't stay out too long.", "Getting dark out here."}
                : new String[]{"Where are we headed?", "Good to stretch my legs.",
                        "Nice enough day for it.", "Lead on, then."};
        // followStartTick does not change during a walk, so the index depends only on identity and
        // when the walk began. floorMod keeps it non-negative.
        return lines[Math.floorMod(villager.method_5667().hashCode()
                + (int) (followStartTick / 500), lines.length)];
    }

    /** Leaving a friend with something small: a spare bite, else a block. */
    private void offerPartingGift(class_1657 p) {
        long now = villager.method_37908().method_8510();
        // The cooldown is stamped only when something is actually given, further down.
        if (now - lastGiftToPlayerTick < 6000) return; // no gift spam
        if (!(villager.method_37908() instanceof class_3218 sw)) return;

        class_1799 give = class_1799.field_8037;
        if (inventory.countFood() > 6) {
            class_1799 food = inventory.getBestFood();
            if (!food.method_7960())
                give = inventory.removeItem(food.method_7909(), Math.min(4, inventory.countFood() - 6));
        }
        // Blocks are offered only when no food was given and more than 48 are held; 8 are given.
        if (give.method_7960() && inventory.countBuildingBlocks() > 48) {
            class_1799 block = inventory.getAnyBuildingBlock();
            if (!block.method_7960()) give = inventory.removeItem(block.method_7909(), 8);
        }
        if (give.method_7960()) return; // nothing spare

        lastGiftToPlayerTick = now;
        villager.method_6104(class_1268.field_5808);
        class_1542 drop = new class_1542(sw, villager.method_23317(),
                villager.method_23318() + 0.5, villager.method_23321(), give);
        drop.method_6982(10);
        sw.method_8649(drop);

        if (SapienceConfig.get().enableSpeech)
            speech.say(villager, "Here — something for the road.", emotionState);
        // Reports the count of the stack actually removed, which is the count dropped.
        sendActionBar(p, "§a" + selfName() + " leaves you " + give.method_7947() + "× " + give.method_7964().getString() + ".");
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    /** Plain-language, colour-coded standing toward a player. */
    private String dispositionWord(Relationship rel, UUID playerId) {
        // grudge first
        float grudge = psychologySystem.getGrudge(playerId);
        // The grudge checks come before the null relationship check, so a grudge shows even
        // without a relationship.
        if (grudge > 0.6f) return "§4out for revenge";
        if (grudge > 0.25f) return "§cholds a grudge";
        if (rel == null) return "§7indifferent";
        if (rel.wasBetrayed()) return "§cwary — you broke their trust";
        float d = rel.getOverallDisposition();
        if (d > 0.6f) return "§adevoted";
        if (d > 0.3f) return "§afriendly";
        if (d > 0.1f) return "§ewarming up";
        // Only reached when disposition is 0.1 or below. A barely known villager with negative
        // disposition reads "a stranger", not wary or hostile.
        if (rel.getFamiliarity() < 0.1f) return "§7a stranger";
        if (d > -0.1f) return "§7neutral";
        if (d > -0.35f) return "§6wary";
        return "§chostile";
    }

    /** Hands a message to the drama director and marks the spot with a particle column. */
    private void broadcastDrama(String message, double x, double y, double z, class_2394 marker) {
        if (villager.method_37908() instanceof class_3218 sw) {
            DramaDirector.submit(sw, message, x, y, z, 34.0);
            sw.method_65096(marker, x, y + 2.3, z, 14, 0.1, 0.9, 0.1, 0.03);
        }
    }

    /**
     * A villager voices a reaction line to an in-game event, if speech is enabled.
     */
    public void voiceReaction(String line) {
        // With speech disabled, the reaction is dropped entirely.
        if (!SapienceConfig.get().enableSpeech) return;
        speech.say(villager, line, emotionState);
    }

    // ── Dominant-trait tracking ──
    /** Last dominant Trait seen — so a shift is announced exactly once when it flips. */
    private boolean traitShiftInit = false;
    private Trait lastDominantTrait;

    /**
     * Watch the dominant personality Trait. The first call only records it; when it
     * later changes, record it once: a PERSONALITY_SHIFT chronicle line plus a broadcast.
     */
    private void checkTraitShift() {
        List<Trait> traits = Trait.of(personality);
        Trait cur = traits.isEmpty() ? null : traits.get(0);
        // The first call only records a baseline, so a villager's starting trait is never
        // announced as a shift. The comparison is by identity, and null to null counts as
        // unchanged.
        if (!traitShiftInit) { lastDominantTrait = cur; traitShiftInit = true; return; }
        if (cur == lastDominantTrait) return;
        Trait old = lastDominantTrait;
        lastDominantTrait = cur;
        announceTraitShift(old, cur);
    }

    private void announceTraitShift(Trait old, Trait now) {
        String name = (villagerName != null && !villagerName.isBlank()) ? villagerName : "A villager";
        String chronicle; String drama;
        if (old != null && now != null) {
            chronicle = name + " is not who they once were — the " + old.label.toLowerCase()
                     + " soul has grown " + now.label.toLowerCase() + ".";
            drama = "§7" + name + " is changed by their days — once §f" + old.label + "§7, now §f" + now.label + "§7.";
        } else if (old != null) {
            chronicle = "Time has worn the " + old.label.toLowerCase() + " edge off " + name + ".";
            drama = "§7" + name + " has mellowed — no longer so §f" + old.label + "§7.";
        } else {
            // Here old is null, and a shift is only announced when the two differ, so now is
            // non-null.
            chronicle = name + " has grown " + now.label.toLowerCase() + " over the years.";
            drama = "§7" + name + " has grown §f" + now.label + "§7.";
        }
        Chronicle.record(
            Chronicle.Category.PERSONALITY_SHIFT,
            villager.method_5667(), null, 0, chronicle);
        broadcastDrama(drama, villager.method_23317(), villager.method_23318(), villager.method_23321(),
            class_2398.field_11215);
    }

    // ── Bond milestones ──
    /** Last bond tier seen per player UUID, so a milestone fires only when the tier
     *  RISES. Bounded to 16 entries; absent = first seen. */
    private final Map<UUID, Integer> lastBondTier = new HashMap<>();
    /** NBT schema version. */
    private static final int NBT_SCHEMA_VERSION = 1;

    /**
     * Watch the bond tier toward each player within 34 blocks and announce when it rises
     * to tier 1 or above. A standing grudge holds the tier at 0.
     */
    private void checkBondMilestones() {
        // Only runs on a server world; anywhere else the check returns at once.
        if (!(villager.method_37908() instanceof class_3218 sw)) return;
        for (class_3222 p : sw.method_18456()) {
            // 1156 is 34 squared, so this compares squared distance.
            if (p.method_5858(villager) > 1156.0) continue;       // >34 blocks
            UUID pid = p.method_5667();
            Relationship rel = socialNetwork.get(pid);
            if (rel == null) continue;                             // no bond yet
            // A standing grudge holds the tier at 0, so the bond must re-climb.
            int tier = psychologySystem.getGrudge(pid) >= 0.25f
                ? 0 : bondTier(rel.getOverallDisposition());
            Integer prev = lastBondTier.get(pid);
            if (prev == null) {
                // Once 16 players are tracked, new players never get a baseline and so never
                // trigger a milestone. Nothing here removes entries.
                if (lastBondTier.size() < 16) lastBondTier.put(pid, tier);   // bounded: 16 players
                continue;                                                    // first look
            }
            // A falling tier is stored too, so a bond that drops (for example, held at 0 by a
            // grudge) and climbs back is announced again.
            if (tier > prev && tier >= 1) announceBondMilestone(p, tier);
            lastBondTier.put(pid, tier);
        }
    }

    private void announceBondMilestone(class_1657 player, int tier) {
        String who = displayName();
        String drama = tier >= 2
            ? "§a" + who + " has become devoted to you — they'd stand by you now."
            : "§a" + who + " has warmed to you — a friend now.";
        String chronicle = tier >= 2 ? who + " became devoted to you." : who + " came to count you a friend.";
        broadcastDrama(drama, villager.method_23317(), villager.method_23318(), villager.method_23321(),
            class_2398.field_11201);
        // Record the milestone in the chronicle.
        Chronicle.record(
            Chronicle.Category.BOND,
            villager.method_5667(), player.method_5667(), 1, chronicle);
    }

    /** Ease the residue of a scare when fear subsides. */
    private void checkRelief() {
        float fear = emotionState.getIntensity(Emotion.FEAR);
        // Hysteresis: fear above 0.5 marks the scare, and relief fires only once fear falls below
        // 0.2. Between the two, wasAfraid stays set.
        if (fear > 0.5f) { wasAfraid = true; return; }
        if (wasAfraid && fear < 0.2f) {
            wasAfraid = false;
            emotionState.trigger(Emotion.JOY, 0.1f);   // relief ≈ soft joy
            if (villager.method_37908() instanceof class_3218 sw)
                sw.method_65096(class_2398.field_11204, villager.method_23317(),
                    villager.method_23318() + villager.method_17682(), villager.method_23321(), 2, 0.1D, 0.1D, 0.1D, 0.01D);
        }
    }

    /** At daybreak, a poor night's rest brings sadness and stress. */
    private void checkSleepQuality() {
        if (needSystem == null) return;
        // A rest satisfaction below 0.45 at daybreak counts as a poor night.
        if (needSystem.getSatisfaction(NeedType.REST) < 0.45f) {
            emotionState.trigger(Emotion.SADNESS, 0.18f);
            psychologySystem.addStress(0.1f);
        }
    }

    /**
     * Private leak: a strong fear or sadness held back by day surfaces during the sleep
     * phase, alone at home, at most once per sleep phase.
     */
    private void checkPrivateLeak() {
        boolean sleepPhase = schedule != null && schedule.shouldSleep();
        // The first call seeds the previous phase from the current one, so the first tick can
        // never look like a daybreak transition.
        if (!leakDayInit) { wasAsleepPhase = sleepPhase; leakDayInit = true; }
        // Daybreak is the sleep-to-awake edge. It clears leakArmed as well, so a feeling must
        // re-arm every day, and sleep quality is judged once per daybreak. With no schedule the
        // phase is always awake, so there is no daybreak and no leak.
        if (wasAsleepPhase && !sleepPhase) { leakedToday = false; leakArmed = false; checkSleepQuality(); }  // daybreak reset
        wasAsleepPhase = sleepPhase;

        float feltNeg = Math.max(emotionState.getIntensity(Emotion.FEAR),
                                 emotionState.getIntensity(Emotion.SADNESS));
        // Arm the leak when a strong feeling is held back with enough composure.
        float composure = composure();
        // Once armed, the leak stays armed even if the feeling fades, until the next daybreak.
        if (!leakArmed && leakArmable(feltNeg, composure)) leakArmed = true;

        if (leakReady(leakArmed, leakedToday, sleepPhase, isAloneAtHome())) firePrivateLeak();
    }

    /** A leak arms when a strong negative feeling is felt and composure is high enough
     *  to hold it back. */
    public static boolean leakArmable(float feltNeg, float composure) {
        return feltNeg > 0.5f && composure > 0.4f;
    }

    /** Leak only once armed, not yet this sleep phase, during the sleep phase and alone at home. */
    public static boolean leakReady(boolean armed, boolean leakedToday,
                                     boolean night, boolean aloneAtHome) {
        return armed && !leakedToday && night && aloneAtHome;
    }

    private boolean isAloneAtHome() {
        class_2338 home = memoryBank.recallLocation("home");
        // A home must be remembered and within 4.0 of the villager's block position; otherwise the
        // villager is never alone at home.
        if (home == null || !villager.method_24515().method_19771(home, 4.0)) return false;
        for (class_1646 v : perception.getCachedNearbyVillagers())
            if (villager.method_5858(v) < 36.0) return false;        // another villager within 6 blocks
        return perception.getNearbyPlayers(6.0).isEmpty();           // and no player near
    }

    /** Emit the leak: a particle tell (grief or fear) and a private line spoken with priority. */
    private void firePrivateLeak() {
        // This is set before any line is chosen, so a leak with no line still uses up the sleep
        // phase.
        leakedToday = true;
        // Ties go to sadness.
        boolean sadder = emotionState.getIntensity(Emotion.SADNESS) >= emotionState.getIntensity(Emotion.FEAR);
        // 60 ticks is about 3 s at 20 ticks per second.
        leakHoldUntilAge = villager.field_6012 + 60;   // ~3 s
        if (villager.method_37908() instanceof class_3218 sw) {
            // A visible tell above the head: one particle for grief, another for fear.
            class_2394 tell = sadder
                ? class_2398.field_18306
                : class_2398.field_11202;
            sw.method_65096(tell, villager.method_23317(),
                villager.method_23318() + villager.method_17682(), villager.method_23321(), 2, 0.1D, 0.1D, 0.1D, 0D);
        }
        String line = sadder ? sadLeakLine() : fearLeakLine();
        // If neither cause has a line, nothing is spoken, but the particle tell still shows.
        if (line == null) line = sadder ? fearLeakLine() : sadLeakLine();   // fallback to the other
        if (line != null && SapienceConfig.get().enableSpeech)
            speech.say(villager, line, emotionState, true);
    }

    /** Grief: names the strongest remembered dead, or null if there is none. */
    private String sadLeakLine() {
        String lost = strongestNamedDead();
        if (lost == null) return null;
        return pick(
            "I miss " + lost + ".",
            "It's so quiet now, without " + lost + ".",
            lost + "... I still can't believe it.",
            "I don't have to be strong tonight. I miss you, " + lost + ".");
    }

    /** Fear by its cause: the severest trauma picks the line, or null if there is none. */
    private String fearLeakLine() {
        String cause = worstFearCause();
        if (cause == null) return null;
        // Any trauma cause other than the two named ones uses the generic fear lines.
        return switch (cause) {
            case "betrayed"        -> pick("I trusted them. I still can't stop seeing it.",
                                            "How do you trust anyone again, after that?");
            case "witnessed_death" -> pick("I keep seeing it happen, over and over.",
                                            "It could have been me. It still could.");
            default                -> pick("I'm still shaking from it.", "I don't feel safe, even here.",
                                            "Every shadow looks like them now.");
        };
    }

    private String worstFearCause() {
        return severestTraumaCause(psychologySystem.getTraumas(), 0.3f);
    }

    /** The cause of the severest trauma at or above {@code minSeverity}, or null. */
    public static String severestTraumaCause(List<PsychologySystem.Trauma> traumas, float minSeverity) {
        PsychologySystem.Trauma worst = null;
        for (PsychologySystem.Trauma t : traumas) {
            // The threshold is inclusive. The comparison is strict, so the first trauma of equal
            // severity wins. An empty list yields null.
            if (t.getEffectiveSeverity() >= minSeverity
                && (worst == null || t.getEffectiveSeverity() > worst.getEffectiveSeverity())) worst = t;
        }
        return worst == null ? null : worst.cause;
    }

    // ═══════════════════════════════════════════════════════════════
    //  DEV HARNESS
    // ═══════════════════════════════════════════════════════════════
    public String debugForcePrivateLeak() {
        // Bypass arming (dev force): seed a leakable state.
        leakArmed = true; leakedToday = false;
        boolean sadder = emotionState.getIntensity(Emotion.SADNESS) >= emotionState.getIntensity(Emotion.FEAR);
        String line = sadder ? sadLeakLine() : fearLeakLine();
        if (line == null) line = sadder ? fearLeakLine() : sadLeakLine();
        // This skips the arming, sleep-phase and alone-at-home checks. The returned line is chosen
        // separately from the one firePrivateLeak speaks, and it is returned even when speech is
        // disabled.
        firePrivateLeak();   // the real leak path
        return line != null ? line : "SILENT";
    }

    /** The villager's name, followed by their Trait epithet if they have one;
     *  "A villager" when unnamed. */
    public String displayName() {
        if (villagerName == null || villagerName.isBlank()) {
            return "A villager";
        }
        String ep = Trait.epithetOf(personality);
        return ep == null ? villagerName : villagerName + " " + ep;
    }

    /** Internal shorthand — delegates to {@link #displayName()}. */
    private String selfName() { return displayName(); }

    /** A label for a third party: a named villager's display name, else the player's
     *  profile name, else the entity's custom name, else "someone". */
    private static String dramaLabel(class_1309 e) {
        if (e instanceof class_1646 ve) {
            VillagerBrain b = SmartVillagerManager.getInstance().getBrain(ve);
            // An unnamed villager falls through to the custom-name check below.
            if (b != null && b.villagerName != null && !b.villagerName.isBlank()) return b.displayName();
        }
        if (e instanceof class_1657 p) return p.method_7334().getName();
        if (e.method_5797() != null) return e.method_5797().getString();
        return "someone";
    }

    // ─── Extract the deceased's name from a death description — "died:Name" → "Name".
    public static String deadNameFromDesc(String desc) {
        if (desc == null) return null;
        int i = desc.indexOf(':');
        // Splits at the first colon: "died:A:B" gives "A:B", while "died:" or text without a colon
        // gives null.
        return (i >= 0 && i + 1 < desc.length()) ? desc.substring(i + 1) : null;
    }

    // ─── GIFT GIVING ─────────────────────────────────────────────────────────
    /** Per-player recent gifts as {category ordinal, tick}, capped per player and in player count. */
    private final Map<UUID, ArrayDeque<long[]>> recentGifts
        = new HashMap<>();

    /** A player gives the villager a gift. The value scales with the stack size,
     *  agreeableness, dire hunger and the category's taste, and is reduced by recent
     *  gifts of the same category within one in-game day. */
    public void onReceiveGift(class_1657 player, class_1799 stack) {
        Relationship rel = socialNetwork.getOrCreate(player.method_5667());
        // Only stacks carrying the food component count as food. Only food can make the gift
        // desperate, and only below 0.3 hunger satisfaction.
        boolean isFood = stack.method_57826(class_9334.field_50075);
        boolean desperate = isFood && needSystem.getSatisfaction(NeedType.HUNGER) < 0.3f;

        GiftCategory giftCat = categorizeGift(stack);
        // MISC is excluded, so a MISC favorite never counts as loved.
        boolean lovedGift = giftCat != GiftCategory.MISC && giftCat == favoriteGift();
        // Timid villagers dislike weapons.
        boolean dislikedGift = giftCat == GiftCategory.WEAPON && personality.getBravery() < 0.3f;

        // Example: 64 food items, agreeableness 0.5, hunger below 0.3, not loved: 0.6 base × 1.0 ×
        // 2.5 × 1.15 = 1.725. The value can exceed 1. The stimulus and gift memory clamp it with
        // Math.min, but onGift and addLoyalty get the raw value.
        float value = giftValue(stack.method_7947(), personality.getAgreeableness(), desperate,
            giftCat, lovedGift, dislikedGift);

        // Repeat-gift saturation over the last in-game day (24000 ticks).
        long giftTick = villager.method_37908().method_8510();
        var recent = recentGifts.computeIfAbsent(player.method_5667(), k -> new ArrayDeque<>());
        // Only gifts from the last 24000 ticks count. They are counted before the current gift is
        // appended, so the first gift of a kind gets n=0 (×1.0), the second within the day ×0.5
        // and the third ×0.33.
        recent.removeIf(g -> giftTick - g[1] > GIFT_FADE_TICKS);
        int recentSameKind = 0;
        for (long[] g : recent) if (g[0] == giftCat.ordinal()) recentSameKind++;
        value *= giftSaturationMultiplier(recentSameKind);
        // The deque is trimmed to 8 entries after this, so a later count is at most 8 and the
        // multiplier never drops below 1/9.
        recent.addLast(new long[]{giftCat.ordinal(), giftTick});
        while (recent.size() > GIFT_MEMORY) recent.removeFirst();
        // Pruning runs only once more than 32 players are tracked. It drops deques that are empty
        // or whose newest gift is over a day old, so the map can stay above 32 while many givers
        // are recent. The isEmpty test runs first, so peekLast is never called on an empty deque.
        if (recentGifts.size() > 32) recentGifts.values().removeIf(d -> d.isEmpty() || giftTick - d.peekLast()[1] > GIFT_FADE_TICKS);

        // A loved gift brings delight.
        if (lovedGift) emotionState.trigger(Emotion.JOY, 0.55f);

        rel.onGift(value);
        inventory.addOrDrop(stack.method_7972());

        // Loyalty: gifting reinforces the bond
        psychologySystem.addLoyalty(player.method_5667(), value * 0.3f);

        // A gift softens a standing grudge; a gift in dire need, twice.
        if (psychologySystem.getGrudge(player.method_5667()) > 0.01f) {
            psychologySystem.catharticRelease(player.method_5667());
            if (desperate) psychologySystem.catharticRelease(player.method_5667());
        }

        // Knowledge: gifts tell you something about the giver
        long giftNow = villager.method_37908().method_8510();
        knowledge.witness(player.method_5667(), KnowledgeSystem.Topic.IS_KIND, giftNow);
        if (desperate) knowledge.witness(player.method_5667(), KnowledgeSystem.Topic.HELPED_VILLAGER, giftNow);

        // Personality: a small drift from the kindness
        personality.drift(0f, 0f, 0f, 0.002f, 0f);

        // Emotional impact via stimulus system — a disliked gift skips it.
        if (!dislikedGift) emotionEngine.processStimulus(new Stimulus(
            StimulusType.PLAYER_GIFT, villager.method_24515(),
            player.method_5667(), Math.min(1f, value), villager.method_37908().method_8510()), socialNetwork);

        // A rescue from starvation is remembered strongly.
        if (desperate) {
            memoryBank.store(new Memory(
                MemoryType.SOCIAL, "saved_me_when_starving",
                villager.method_37908().method_8510(), villager.method_24515(),
                player.method_5667(), Emotion.TRUST, 0.95f));
            psychologySystem.addLoyalty(player.method_5667(), 0.4f);
            emotionState.trigger(Emotion.TRUST, 0.6f);
            emotionState.trigger(Emotion.JOY, 0.5f);
        } else {
            // Warm memory of the gift
            memoryBank.store(new Memory(
                MemoryType.SOCIAL, "received_gift",
                villager.method_37908().method_8510(), villager.method_24515(),
                player.method_5667(), Emotion.JOY,
                Math.min(1f, value)));
        }
        // A disliked gift is still accepted, with a flinch of fear.
        if (dislikedGift)
            emotionState.trigger(Emotion.FEAR, 0.35f);
        // Hold the giver's gaze.
        lookAtSustained(player, 80);
        if (villager.method_37908() instanceof class_3218 sw) {
            villager.method_5988().method_6226(player, 30.0f, 30.0f);
            if (!dislikedGift)   // a disliked gift earns no particles
                sw.method_65096(class_2398.field_11201, villager.method_23317(),
                    villager.method_23318() + villager.method_17682(), villager.method_23321(), desperate || lovedGift ? 6 : 3, 0.3D, 0.3D, 0.3D, 0D);
            if (player instanceof class_3222 sp) {
                String who = displayName();
                String item = stack.method_7964().getString();
                String msg = desperate
                    ? "§a" + who + " is grateful for the " + item + " — you may have saved their life."
                    : (lovedGift ? "§a" + who + " lights up at the " + item + " — it's just their kind of thing!"
                    : (dislikedGift ? "§7" + who + " reluctantly accepts the " + item + "."
                    : "§a" + who + " appreciates the " + item + "."));
                // The overlay message is chosen in priority order: desperate, then loved, then
                // disliked, then plain.
                sp.method_7353(class_2561.method_43470(msg), true);
                // Opt-in breakdown of the gift math.
                if (SapienceConfig.get().showInteractionAnalysis)
                    sp.method_7353(class_2561.method_43470(
                        giftBreakdownLine(stack.method_7947(), personality.getAgreeableness(),
                            desperate, giftCat, lovedGift, dislikedGift, recentSameKind)), false);
            }
            // Nearby villagers react to the witnessed gift.
            ReactionDivergence
                .witness(sw, villager, ReactionDivergence.Catalyst.GIFTED, 10.0);
        }
    }

    /** Coarse categorization of gifts, for tastes and favorites. */
    public enum GiftCategory { FLOWER, TOOL, WEAPON, BOOK, SHINY, FOOD, MISC }

    /**
     * Gift value before saturation: base × appreciation × dire-need (2.5) × taste.
     */
    public static float giftValue(int count, float agreeableness, boolean desperate,
                                  GiftCategory cat, boolean loved, boolean disliked) {
        // Base runs from about 0.305 for 1 item to 0.6 for 64; larger counts go past 0.6.
        // Appreciation runs from 0.7 at agreeableness 0 to 1.3 at 1. If loved and disliked are
        // both true, taste uses loved (1.8), but onReceiveGift still skips the stimulus and
        // particles for a disliked gift.
        return giftBase(count) * giftAppreciation(agreeableness)
            * (desperate ? 2.5f : 1.0f) * giftTaste(cat, loved, disliked);
    }

    /** Base value: 0.3, plus up to 0.3 more for a full stack of 64. */
    private static float giftBase(int count) { return 0.30f + (count / 64f) * 0.30f; }

    /** How much the villager cares: warm ≈ 1.3 … bitter ≈ 0.7. */
    private static float giftAppreciation(float agreeableness) { return 0.7f + agreeableness * 0.6f; }

    /** Taste: loved 1.8, disliked 0.5, flowers and food 1.15, misc 0.9, otherwise 1.0. */
    private static float giftTaste(GiftCategory cat, boolean loved, boolean disliked) {
        return loved ? 1.8f : disliked ? 0.5f
            : (cat == GiftCategory.FLOWER || cat == GiftCategory.FOOD) ? 1.15f
            : cat == GiftCategory.MISC ? 0.9f : 1.0f;
    }

    /** The spam brake: with n recent same-category gifts the value is scaled by 1/(1+n). */
    public static float giftSaturationMultiplier(int recentSameKind) {
        // The clamp keeps negative counts from raising the multiplier above 1 or dividing by zero
        // at -1.
        return 1.0f / (1.0f + Math.max(0, recentSameKind));
    }

    /**
     * Opt-in breakdown line: every term the gift math used, including the saturation
     * multiplier.
     */
    public static String giftBreakdownLine(int count, float agreeableness, boolean desperate,
                                           GiftCategory cat, boolean loved, boolean disliked,
                                           int recentSameKind) {
        float base = giftBase(count);
        float appreciation = giftAppreciation(agreeableness);
        float taste = giftTaste(cat, loved, disliked);
        float sat = giftSaturationMultiplier(recentSameKind);
        // This must stay the same formula as giftValue × giftSaturationMultiplier, or the shown
        // breakdown will not match the value actually applied.
        float finalValue = base * appreciation * (desperate ? 2.5f : 1.0f) * taste * sat;

        StringBuilder sb = new StringBuilder("§8(worth ");
        sb.append(fmt(base)).append(" base");
        sb.append(" ×").append(fmt(appreciation)).append(" warmth");
        if (desperate) sb.append(" ×").append(fmt(2.5f)).append(" dire-need");
        // A taste of exactly 1.0 is left out. MISC at 0.9 is labeled "plain".
        if (taste != 1.0f) sb.append(" ×").append(fmt(taste)).append(' ')
            .append(loved ? "loved" : disliked ? "disliked" : taste > 1.0f ? "liked" : "plain");
        if (recentSameKind > 0) sb.append(" ×").append(fmt(sat)).append(" repeat");
        sb.append(" = ").append(fmt(finalValue)).append(')');
        return sb.toString();
    }

    private static String fmt(float v) { return String.format(Locale.ROOT, "%.2f", v); }

    // ═══════════════════════ HIT ACCOUNTING ═════════════════════

    /**
     * Opt-in breakdown of a hit's trauma severity: the base (amount / 10), the betrayal
     * multiplier, and whether the result was capped at 1.0.
     */
    public static String hitBreakdownLine(float amount, boolean betrayal) {
        float base = amount / 10f;
        float severity = hitTraumaSeverity(amount, betrayal);
        StringBuilder sb = new StringBuilder("§8(wound ");
        sb.append(fmt(base)).append(" base");
        if (betrayal) sb.append(" ×").append(fmt(1.8f)).append(" betrayal");
        sb.append(" = ").append(fmt(severity));
        // "capped" is added only when base × multiplier went past 1, so a severity of exactly 1.0
        // that was never clipped is not labeled. Example: amount 8 with betrayal is 0.8 × 1.8 =
        // 1.44 before capping.
        if (severity >= 1f && base * (betrayal ? 1.8f : 1f) > 1f) sb.append(" capped");
        sb.append(')');
        return sb.toString();
    }

    /**
     * Opt-in breakdown of a forgiveness decision: warmth must clear 0.35 and the
     * standing grudge must stay under 0.85.
     */
    public static String apologyBreakdownLine(float agreeableness, float grudge, boolean accepts) {
        if (accepts) return "§8(forgiven: warmth " + fmt(agreeableness) + " clears 0.35, grudge "
            + fmt(grudge) + " under the 0.85 limit)";
        // If both conditions fail, the warmth reason is shown. Warmth of exactly 0.35 is refused,
        // because it must clear 0.35.
        if (agreeableness <= 0.35f)
            return "§8(refused: warmth " + fmt(agreeableness) + " is below the 0.35 needed to forgive)";
        return "§8(refused: grudge " + fmt(grudge) + " is past the 0.85 point of no return)";
    }

    // ─── Persistence ──────────────────────────────────────────────────────────

    /**
     * Serialize the full persistent subsystem state, including
     * consoleRestUntil.
     */
    public class_2487 toNbt() {
        class_2487 nbt = new class_2487();
        nbt.method_10569("schemaVersion", NBT_SCHEMA_VERSION);
        nbt.method_10566("personality", personality.toNbt());
        // This goes through getGenome rather than the field, so a genome that was never set is
        // derived now and saved, and a reload reads back the same one.
        nbt.method_10566("genome", getGenome().toNbt());
        nbt.method_10566("emotions", emotionState.toNbt());
        nbt.method_10566("memory", memoryBank.toNbt());
        nbt.method_10566("social", socialNetwork.toNbt());
        nbt.method_10566("learning", learningEngine.toNbt());
        nbt.method_10566("needs", needSystem.toNbt());
        nbt.method_10566("skills", skillSystem.toNbt());
        nbt.method_10566("inventory", inventory.toNbt());
        nbt.method_10566("family", familySystem.toNbt());
        nbt.method_10566("psychology", psychologySystem.toNbt());
        nbt.method_10566("habits", habits.toNbt());
        nbt.method_10566("knowledge", knowledge.toNbt());
        nbt.method_10566("military", militarySystem.toNbt());
        nbt.method_10566("combat", combatSystem.toNbt());
        nbt.method_10566("building", buildingSystem.saveToNbt());
        // The name is omitted when null, and fromNbt then leaves villagerName null.
        if (villagerName != null) {
            nbt.method_10582("name", villagerName);
        }
        nbt.method_10556("initialized", initialized);
        nbt.method_10556("leakedToday", leakedToday);
        nbt.method_10556("leakArmed", leakArmed);
        nbt.method_10544("consoleRestUntil", consoleRestUntil);
        return nbt;
    }

    /**
     * Restore a brain saved with {@link #toNbt()}. A missing optional subtag
     * leaves that subsystem at defaults.
     */
    public static VillagerBrain fromNbt(class_1646 villager, class_2487 nbt) {
        // Version negotiation: read yesterday's saves, warn on tomorrow's.
        int schema = nbt.method_10545("schemaVersion") ? nbt.method_10550("schemaVersion") : 0;
        // A save without schemaVersion reads as 0 and loads silently. A newer schema only logs a
        // warning, and loading still continues.
        if (schema > NBT_SCHEMA_VERSION) {
            StarterMod.LOGGER.warn("Sapience: villager brain saved by a NEWER version (schema {} > {}); "
                    + "loading what we can — update the mod to avoid losing state.",
                schema, NBT_SCHEMA_VERSION);
        }
        Personality persona = Personality.fromNbt(nbt.method_10562("personality"));
        VillagerBrain brain = new VillagerBrain(villager, persona);
        // Isolation: ONE corrupt subsystem must not take the whole save down with it.
        loadGuarded("emotions", () -> brain.emotionState.loadFromNbt(nbt.method_10562("emotions")));
        loadGuarded("memory", () -> brain.memoryBank.loadFromNbt(nbt.method_10562("memory")));
        loadGuarded("social", () -> brain.socialNetwork.loadFromNbt(nbt.method_10562("social")));
        loadGuarded("learning", () -> brain.learningEngine.loadFromNbt(nbt.method_10562("learning")));
        loadGuarded("needs", () -> brain.needSystem.loadFromNbt(nbt.method_10562("needs")));
        loadGuarded("skills", () -> brain.skillSystem.loadFromNbt(nbt.method_10562("skills")));
        loadGuarded("inventory", () -> brain.inventory.loadFromNbt(nbt.method_10562("inventory")));
        loadGuarded("family", () -> brain.familySystem.loadFromNbt(nbt.method_10562("family")));
        // Optional tags — absent on older saves, each independently defaulted.
        if (nbt.method_10545("genome")) {
            // If this load fails, genome stays null and getGenome falls back to the UUID-seeded
            // genome.
            loadGuarded("genome", () -> brain.genome = Genome.fromNbt(nbt.method_10562("genome")));
        }
        if (nbt.method_10545("psychology")) {
            loadGuarded("psychology", () -> brain.psychologySystem.loadFromNbt(nbt.method_10562("psychology")));
        }
        if (nbt.method_10545("habits")) {
            loadGuarded("habits", () -> brain.habits.loadFromNbt(nbt.method_10562("habits")));
        }
        if (nbt.method_10545("knowledge")) {
            loadGuarded("knowledge", () -> brain.knowledge.loadFromNbt(nbt.method_10562("knowledge")));
        }
        if (nbt.method_10545("military")) {
            loadGuarded("military", () -> brain.militarySystem.loadFromNbt(nbt.method_10562("military")));
        }
        if (nbt.method_10545("combat")) {
            loadGuarded("combat", () -> brain.combatSystem.loadFromNbt(nbt.method_10562("combat")));
        }
        if (nbt.method_10545("building")) {
            loadGuarded("building", () -> brain.buildingSystem.loadFromNbt(nbt.method_10562("building")));
        }
        if (nbt.method_10545("consoleRestUntil")) {
            // When the tag is absent, the field keeps its Long.MIN_VALUE initializer.
            brain.consoleRestUntil = nbt.method_10537("consoleRestUntil");
        }
        if (nbt.method_10545("name")) {
            brain.villagerName = nbt.method_10558("name");
        }
        // These three flags are read without a presence check, unlike the optional tags above.
        brain.initialized = nbt.method_10577("initialized");
        brain.leakedToday = nbt.method_10577("leakedToday");
        brain.leakArmed = nbt.method_10577("leakArmed");
        // This runs last so it sees the villagerName restored above.
        brain.applyName();
        return brain;
    }

    /** Runs one subsystem load, reporting any failure instead of propagating it. */
    private static void loadGuarded(String part, Runnable load) {
        try {
            load.run();
        } catch (Throwable t) {
            Diagnostics.get().exception("VillagerBrain.fromNbt:" + part, t);
        }
    }

    // ─── Gift categorization + reactions ──────────────────────────────────────

    /**
     * The first match wins, so order matters. An item that is both in the weapon tag and carries
     * the food component is classified as WEAPON, not FOOD.
     */
    private static GiftCategory categorizeGift(class_1799 stack) {
        if (stack.method_31574(class_1802.field_8880)
                || stack.method_31574(class_1802.field_8491)
                || stack.method_31574(class_1802.field_17499)
                || stack.method_31574(class_1802.field_17500)
                || stack.method_31574(class_1802.field_17501)
                || stack.method_31574(class_1802.field_17512)
                || stack.method_31574(class_1802.field_17513)
                || stack.method_31574(class_1802.field_17514)
                || stack.method_31574(class_1802.field_17502)
                || stack.method_31574(class_1802.field_17509)
                || stack.method_31574(class_1802.field_17510)
                || stack.method_31574(class_1802.field_17511)
                || stack.method_31574(class_1802.field_17525)
                || stack.method_31574(class_1802.field_17526)
                || stack.method_31574(class_1802.field_17527)
                || stack.method_31574(class_1802.field_17529)) return GiftCategory.FLOWER;
        if (stack.method_31573(class_3489.field_42611) || stack.method_31574(class_1802.field_8102) || stack.method_31574(class_1802.field_8399)) return GiftCategory.WEAPON;
        if (stack.method_31573(class_3489.field_42612) || stack.method_31573(class_3489.field_42614) || stack.method_31573(class_3489.field_42613) || stack.method_31573(class_3489.field_42615)) return GiftCategory.TOOL;
        if (stack.method_31574(class_1802.field_8529) || stack.method_31574(class_1802.field_8674) || stack.method_31574(class_1802.field_8360) || stack.method_31574(class_1802.field_8598)) return GiftCategory.BOOK;
        if (stack.method_31574(class_1802.field_8477) || stack.method_31574(class_1802.field_8687) || stack.method_31574(class_1802.field_8695) || stack.method_31574(class_1802.field_27063)) return GiftCategory.SHINY;
        if (stack.method_57826(class_9334.field_50075)) return GiftCategory.FOOD;
        return GiftCategory.MISC;
    }

    /**
     * The first threshold passed wins. Bravery 0.7 with curiosity 0.9 gives WEAPON. The FLOWER
     * check uses a lower 0.6 bar on either trait, and FOOD is the fallback.
     */
    private GiftCategory favoriteGift() {
        if (personality.getBravery() > 0.66f) return GiftCategory.WEAPON;
        if (personality.getWorkEthic() > 0.66f) return GiftCategory.TOOL;
        if (personality.getCuriosity() > 0.66f) return GiftCategory.BOOK;
        if (personality.getCreativity() > 0.66f) return GiftCategory.SHINY;
        if (personality.getAgreeableness() > 0.6f || personality.getSociability() > 0.6f) return GiftCategory.FLOWER;
        return GiftCategory.FOOD;
    }

    /** An ally's call went out: pre-arm fear + anticipation toward the threat. */
    public void receiveAlert(class_2338 threatPos) {
        // With combat disabled the alert is ignored entirely: no emotions and no remembered
        // location.
        if (!SapienceConfig.get().enableCombat) return;
        emotionState.trigger(Emotion.FEAR, 0.2f);
        emotionState.trigger(Emotion.ANTICIPATION, 0.2f);
        // A null position still triggers both emotions. Only the memory is skipped.
        if (threatPos != null) memoryBank.rememberLocation("alarm", threatPos);
    }

    /** A nearby villager died. React with grief or — if the relationship was cold or
     * resentful — satisfaction. */
    public void onNearbyVillagerDeath(class_1646 deceased) {
        // The one-argument form always allows a voiced reaction.
        onNearbyVillagerDeath(deceased, true);
    }

    /** Single death-reaction implementation; allowVoice=false keeps the reaction silent. */
    public void onNearbyVillagerDeath(class_1646 deceased, boolean allowVoice) {
        Relationship rel = socialNetwork.get(deceased.method_5667());
        // A villager with no relationship entry counts as neutral (0).
        float disp = rel != null ? rel.getOverallDisposition() : 0.0f;
        float grudge = psychologySystem.getGrudge(deceased.method_5667());
        long now = villager.method_37908().method_8510();
        // Knowledge, partner loss and the funeral are handled before the branch, so they happen on
        // both the grief and the satisfaction paths.
        knowledge.witness(deceased.method_5667(), KnowledgeSystem.Topic.DIED, now);
        if (deceased.method_5667().equals(familySystem.getPartnerId())) {
            familySystem.onPartnerDeath();
        }
        if (ReligionSystem.getInstance().getDevotion(villager.method_5667()) > 0.3f
                && villager.method_37908() instanceof class_3218 sw) {
            ReligionSystem.getInstance().startFuneral(sw, deceased.method_5667());
        }
        // The negated comparisons choose grief when grudge <= 0.25 and disp >= -0.2. A NaN in
        // either value also falls into grief.
        if (!(grudge > 0.25f) && !(disp < -0.2f)) {
            // Grief, scaled by how close they were.
            float closeness = Math.max(0.0f, disp);
            float impact = 0.2f + closeness * 0.8f;
            emotionEngine.processStimulus(new Stimulus(StimulusType.VILLAGER_DEATH, deceased.method_24515(),
                    deceased.method_5667(), impact, now), socialNetwork);
            psychologySystem.addTrauma("witnessed_death", now, impact);
            // Grief starts only above closeness 0.3. Speaking needs more than 0.35, and allowVoice
            // must also be set.
            if (closeness > 0.3f) {
                psychologySystem.beginGrief(closeness);
            }
            memoryBank.store(new Memory(MemoryType.EPISODIC, "witnessed_death:" + dramaLabel(deceased), now,
                    deceased.method_24515(), deceased.method_5667(), Emotion.SADNESS, impact));
            if (allowVoice && closeness > 0.35f) {
                speech.sayDeathReaction(villager, true, emotionState);
            }
            return;
        }
        // Cold or resentful relationship: satisfaction.
        emotionState.trigger(Emotion.JOY, 0.12f + Math.min(0.25f, grudge * 0.3f));
        psychologySystem.catharticRelease(deceased.method_5667());
        if (allowVoice) {
            speech.sayDeathReaction(villager, false, emotionState);
        }
    }

    /**
     * A WITNESSED catalyst — a bystander reacting to someone else being struck
     * or gifted in their sight. Returns the impression delta for the caller;
     * nothing is stored.
     */
    public float reactToWitnessedCatalyst(class_1646 subject, ReactionDivergence.Catalyst catalyst) {
        UUID sid = subject.method_5667();
        // Witnessing something done to oneself yields 0 and triggers no emotion.
        if (sid.equals(villager.method_5667())) {
            return 0.0f;
        }
        Relationship rel = socialNetwork.get(sid);
        float disp = rel != null ? rel.getOverallDisposition() : 0.0f;
        float grudge = psychologySystem.getGrudge(sid);
        // Cared and cold can both be true, for example disp 0.5 with grudge 0.4. The cared branch
        // is checked first and wins.
        boolean cared = disp > 0.3f;
        boolean cold = grudge > 0.25f || disp < -0.2f;
        switch (catalyst) {
            case STRUCK:
                if (cared) {
                    emotionState.trigger(Emotion.ANGER, 0.12f + 0.15f * disp);
                    emotionState.trigger(Emotion.FEAR, 0.08f);
                    // The returned delta is the disposition itself. With disp 0.6, anger is 0.12 +
                    // 0.15 * 0.6 = 0.21 and the return value is 0.6.
                    return disp;
                }
                if (cold) {
                    // With grudge 0.5, joy is 0.06 + min(0.12, 0.1) = 0.16 and the return value is
                    // -(0.3 + 0.5) = -0.8.
                    emotionState.trigger(Emotion.JOY, 0.06f + Math.min(0.12f, grudge * 0.2f));
                    return -(0.3f + grudge);
                }
                break;
            case GIFTED:
                if (cared) {
                    emotionState.trigger(Emotion.JOY, 0.06f + 0.12f * disp);
                    return disp;
                }
                if (cold) {
                    emotionState.trigger(Emotion.ANGER, 0.05f);
                    emotionState.trigger(Emotion.SADNESS, 0.04f);
                    // With grudge 0.4 the return value is -(0.2 + 0.4) = -0.6.
                    return -(0.2f + grudge);
                }
                break;
            default:
                break;
        }
        // A neutral onlooker, or any other catalyst, gets 0 and no emotion.
        return 0.0f;
    }

    private class_1646 findVillager(UUID id) {
        for (class_1297 e : villager.method_37908()
                .method_8335(villager, villager.method_5829().method_1014(32.0))) {
            if (e instanceof class_1646 v && v.method_5667().equals(id)) {
                return v;
            }
        }
        return null;
    }

    // ─── Getters ──────────────────────────────────────────────────────────────

    public KnowledgeSystem getKnowledge() {
        return knowledge;
    }

    public Personality getPersonality() {
        return personality;
    }

    public Genome getGenome() {
        // The genome is derived lazily from the UUID hash, so the same villager always gets the
        // same genome even without a saved tag. setGenome replaces it.
        if (genome == null) genome = Genome.fromSeed(new Random(villager.method_5667().hashCode()));
        return genome;
    }
    /**
     * The value is not checked for null. A null genome is rebuilt from the UUID seed on the next
     * getGenome call.
     */
    public void setGenome(Genome g) { this.genome = g; }
    public EmotionState getEmotionState() {
        return emotionState;
    }

    public MemoryBank getMemoryBank() {
        return memoryBank;
    }

    public NeedSystem getNeedSystem() {
        return needSystem;
    }

    public SocialNetwork getSocialNetwork() {
        return socialNetwork;
    }

    public LearningEngine getLearningEngine() {
        return learningEngine;
    }

    public VillagerInventory getInventory() {
        return inventory;
    }

    public SkillSystem getSkillSystem() {
        return skillSystem;
    }

    public BuildingSystem getBuildingSystem() {
        return buildingSystem;
    }

    public CombatSystem getCombatSystem() {
        return combatSystem;
    }

    public GatheringSystem getGatheringSystem() {
        return gatheringSystem;
    }

    public FamilySystem getFamilySystem() {
        return familySystem;
    }

    public MilitarySystem getMilitarySystem() {
        return militarySystem;
    }

    public EconomySystem getEconomySystem() {
        return economySystem;
    }

    public PsychologySystem getPsychologySystem() {
        return psychologySystem;
    }

    public Goal getCurrentGoal() {
        return currentGoal;
    }

    public String getCurrentState() {
        return currentState;
    }

    /** Expose GoalPlanner's reasoning log. */
    public List<String> getReasoning() {
        return goalPlanner.getReasoning();
    }

    /** Last round's per-goal score lines. */
    public List<String> getLastGoalScores() {
        return goalPlanner.getLastScores();
    }

    public class_1646 getVillager() {
        return villager;
    }

    /** Debug probe — the mood-to-color mapping is private. */
    public class_124 debugNameplateColor() {
        return moodColor();
    }
}
