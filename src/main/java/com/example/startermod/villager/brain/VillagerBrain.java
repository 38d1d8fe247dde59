package com.example.startermod.villager.brain;

import com.example.startermod.config.SapienceConfig;
import com.example.startermod.villager.awareness.AwarenessSystem;
import com.example.startermod.villager.building.BuildingSystem;
import com.example.startermod.villager.combat.CombatSystem;
import com.example.startermod.villager.communication.VillagerSpeech;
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
import com.example.startermod.villager.memory.MemoryBank;
import com.example.startermod.villager.military.MilitarySystem;
import com.example.startermod.villager.needs.NeedSystem;
import com.example.startermod.villager.perception.PerceptionSystem;
import com.example.startermod.villager.perception.Stimulus;
import com.example.startermod.villager.personality.Personality;
import com.example.startermod.villager.psychology.PsychologySystem;
import com.example.startermod.villager.schedule.DailySchedule;
import com.example.startermod.villager.skills.SkillSystem;
import com.example.startermod.villager.social.SocialNetwork;
import com.example.startermod.villager.village.VillageManager;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_1297;
import net.minecraft.class_1646;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3532;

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
    private double lastThreatDist = -1;
    private final Random rng;
    private final HabitTracker habits = new HabitTracker();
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

    private String villagerName;

    private class_243 lastBodyPos;
    private int stuckTicks;
    private boolean actuallyEngaged;

    private double baseMoveSpeed = -1;

    private static final double VILLAGER_BASE_SPEED = 0.5;

    private boolean wasInCombat;

    // ── panic ──────────────────────────────────────────────────────────────────
    private long panicUntil = Long.MIN_VALUE;

    private long threatenedUntil = Long.MIN_VALUE;

    private class_2338 lastThreatPos;

    // ── failure backoff ────────────────────────────────────────────────────────
    private long brainPausedUntil = Long.MIN_VALUE;
    private int exceptionStreak;
    private long lastExceptionTick = Long.MIN_VALUE;
    private static final long EXCEPTION_BASE_BACKOFF = 20L;
    private static final int EXCEPTION_BACKOFF_STEPS = 6;
    private static final long EXCEPTION_STREAK_RESET = 200L;

    private long waryUntil = Long.MIN_VALUE;
    private boolean intentionalStillness;
    private boolean wasAfraid = false;
    private boolean leakArmed = false;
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
    private long weighingUntil   = Long.MIN_VALUE;
    private long weighingHalf    = Long.MIN_VALUE;
    private long weighingThrottleUntil = Long.MIN_VALUE;
    private Goal.Type weighingChosen = null;
    private Goal.Type weighingOther = null;
    private class_243 weighRefA = null;
    private class_243 weighRefB = null;
    private boolean weighNarratePending = false;
    private static final float  WEIGH_EPSILON          = 0.02f;
    private static final long   WEIGH_THROTTLE         = 1200L;
    private static final double WEIGH_WATCH_RANGE      = 16.0;

    private final Map<UUID, long[]> interactWindow = new HashMap<>();

    private static final long   PESTER_WINDOW = 200L;

    private int idleCycle;
    private int wanderPauseTicks;

    // ── consoling ────────────────────────────────────────────────────────────
    private UUID consoleTarget = null;

    private int consoleEngagedTicks = 0;
    private int consolePursuitTicks = 0;
    private class_2338 consoleClaimPos = null;
    private long consoleRestUntil = Long.MIN_VALUE;

    private final Map<UUID, Long> consoleCooldownUntil = new HashMap<>();

    private static final int    CONSOLE_MIN_DWELL   = 200;
    private static final int    CONSOLE_MAX_ENGAGED = 400;
    private static final int    CONSOLE_MAX_PURSUIT = 600;
    private static final long   CONSOLE_COOLDOWN    = 2400L;
    private static final long   CONSOLE_REST        = 4800L;

    // ────────────────────────────────────────────────────────────────
    // Eating
    // ────────────────────────────────────────────────────────────────
    private int eatingTicks;

    private int eatPhase = -1;

    private int mealStartDelay = -1;

    // ────────────────────────────────────────────────────────────────
    // Goal chaining
    // ────────────────────────────────────────────────────────────────
    private Goal.Type chainGoalType;
    private String chainReason;

    private int regretCooldown;
    private int waterTicks;
    private int waterEscapeGrace;
    private int waterLoopCount;
    private class_2338 lastWaterExit;
    private class_2338 waterProgressMark;
    private int waterStuckTicks;

    private int fireTicks;

    private int gazeTimer;
    private class_243 gazeTarget;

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
    private int idlePhaseTicks;
    private boolean idleMoving;
    private class_243 idleAnchor;
    private double idleStrollAngle;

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
            // These literals match EMOTION_DECAY_INTERVAL, MEMORY_INTERVAL and SOCIAL_INTERVAL.
            // Speech, schedule and psychology do not advance in this branch.
            needSystem.tick();
            if (tickCounter % 100 == 0) emotionEngine.tick();
            if (tickCounter % 600 == 0) { memoryBank.consolidate(); memoryBank.tick(); }
            if (tickCounter % 200 == 0) socialNetwork.tick(villager.method_37908().method_8510());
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
}
