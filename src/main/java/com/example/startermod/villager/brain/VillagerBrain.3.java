package com.example.startermod.villager.brain;

import com.example.startermod.villager.VillagerNames;
import com.example.startermod.villager.combat.CombatSystem;
import com.example.startermod.villager.emotion.Emotion;
import com.example.startermod.villager.emotion.EmotionEngine;
import com.example.startermod.villager.emotion.EmotionState;
import com.example.startermod.villager.family.FamilySystem;
import com.example.startermod.villager.gathering.GatheringSystem;
import com.example.startermod.villager.inventory.VillagerInventory;
import com.example.startermod.villager.memory.Memory;
import com.example.startermod.villager.memory.MemoryBank;
import com.example.startermod.villager.memory.MemoryType;
import com.example.startermod.villager.military.MilitarySystem;
import com.example.startermod.villager.perception.PerceptionSystem;
import com.example.startermod.villager.perception.Stimulus;
import com.example.startermod.villager.perception.StimulusType;
import com.example.startermod.villager.personality.Personality;
import com.example.startermod.villager.psychology.PsychologySystem;
import com.example.startermod.villager.social.Relationship;
import com.example.startermod.villager.social.SocialNetwork;
import com.example.startermod.villager.village.VillageManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import net.minecraft.class_1646;
import net.minecraft.class_2338;
import net.minecraft.class_243;

public class VillagerBrain {

    // === Components ===
    private final class_1646 villager;
    private final Personality personality;
    private final EmotionState emotionState;
    private final EmotionEngine emotionEngine;
    private final MemoryBank memoryBank;
    private final SocialNetwork socialNetwork;
    private final PerceptionSystem perception;
    private final VillagerInventory inventory;
    private final CombatSystem combatSystem;
    private final GatheringSystem gatheringSystem;
    private final FamilySystem familySystem;
    private final MilitarySystem militarySystem;
    private final PsychologySystem psychologySystem;
    // === State ===
    private boolean initialized = false;
    // Squared distance to the nearest threat on the previous pass, or -1 when there was none.
    private double lastThreatDist = -1;
    // === Inner life ===
    private final Random rng;
    private String villagerName;
    // Transient gaze: point to look at and the ticks left to keep looking.
    private class_243 transientGazePoint;
    private int transientGazeTicks;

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
        inventory.addItem(new net.minecraft.class_1799(net.minecraft.class_1802.field_8229, 5));
        inventory.addItem(new net.minecraft.class_1799(net.minecraft.class_1802.field_8317, 6));
        inventory.addItem(new net.minecraft.class_1799(net.minecraft.class_1802.field_8179, 4));
        inventory.addItem(new net.minecraft.class_1799(net.minecraft.class_1802.field_8567, 4));
        inventory.addItem(new net.minecraft.class_1799(net.minecraft.class_1802.field_8387));
        inventory.addItem(new net.minecraft.class_1799(net.minecraft.class_1802.field_8062));
        inventory.addItem(new net.minecraft.class_1799(net.minecraft.class_1802.field_8431));

        // Register and get role
        VillageManager.VillageRole role = VillageManager.getInstance().determineOptimalRole(this);
        VillageManager.getInstance().assignRole(villager.method_5667(), role);

        // Role equipment
        if (role == VillageManager.VillageRole.BUILDER) {
            inventory.addItem(new net.minecraft.class_1799(net.minecraft.class_1802.field_20412, 24));
        }

        // Give villager a name/title
        if (villagerName == null && com.example.startermod.config.SapienceConfig.get().nameVillagers) {
            // Seeding from the UUID's high bits gives the same villager the same name whenever a
            // name is generated.
            villagerName = VillagerNames.random(new java.util.Random(villager.method_5667().getMostSignificantBits()));
        }

        // Always apply name once generated
        applyName();

        // Warriors draw gear and stake out a patrol loop around the village hub
        if (com.example.startermod.config.SapienceConfig.get().enableMilitary && role == VillageManager.VillageRole.WARRIOR) {
            militarySystem.generatePatrolRoute(
                patrolHub(),
                12, 6);
            militarySystem.equipForDuty();
        }

        // Clear natural terrain growth immediately in spawn area
        if (com.example.startermod.config.SapienceConfig.get().allowTerrainModification && villager.method_37908() instanceof net.minecraft.class_3218 initWorld) {
            // Cleared spots are the villager's own block, the one above, and its four horizontal
            // neighbours.
            net.minecraft.class_2338 f = villager.method_24515();
            net.minecraft.class_2338[] around = {
                f, f.method_10084(), f.method_10095(), f.method_10072(),
                f.method_10078(), f.method_10067()
            };
            for (net.minecraft.class_2338 c : around) {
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
        if (villagerName != null && com.example.startermod.config.SapienceConfig.get().nameVillagers) {
            villager.method_5665(net.minecraft.class_2561.method_43470(displayName()));
            villager.method_5880(com.example.startermod.config.SapienceConfig.get().alwaysShowNames);
        }
    }

    public String getVillagerName() { return villagerName; }

    /**
     * Briefly look at a spot where a block just changed. Skipped while already gazing
     * at something or while in combat; triggers no emotion or stress.
     */
    public void noticeBlockChange(net.minecraft.class_2338 pos) {
        if (transientGazeTicks > 0) return;      // already noticing something — don't interrupt
        if (combatSystem.isInCombat()) return;   // combat owns the head
        transientGazePoint = net.minecraft.class_243.method_24953(pos);
        // hashCode & 7 yields 0 to 7, so each villager has a stable gaze length of 10 to 17 ticks.
        transientGazeTicks = 10 + (villager.method_5667().hashCode() & 7); // ~0.5–0.85s
    }

    /** Stimulus types that are ongoing conditions rather than events: their emotion and
     *  stress are only applied on onset, not on every scan. */
    private static final java.util.EnumSet<StimulusType> CONTINUOUS_STIMULI = java.util.EnumSet.of(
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
        java.util.Set<String> curKeys = new java.util.HashSet<>();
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
                net.minecraft.class_243 toEvt = net.minecraft.class_243.method_24953(s.getLocation())
                    .method_1020(villager.method_33571());
                // The squared-length check skips events right at the eyes. A dot product of unit
                // vectors below 0.6 means the event is more than about 53 degrees off the facing
                // direction.
                if (toEvt.method_37268() > 1.0
                        && toEvt.method_1029().method_1026(villager.method_5828(1.0f)) < 0.6D) {
                    transientGazePoint = net.minecraft.class_243.method_24953(s.getLocation());
                    // Alarm glances last 12 to 19 ticks, slightly longer than block-change
                    // glances.
                    transientGazeTicks = 12 + (villager.method_5667().hashCode() & 7);
                }
            }

            // Combat is entered against the first living, visible hostile inside the bounding box
            // grown by 20 in every direction. The break stops at one target per stimulus.
            if (com.example.startermod.config.SapienceConfig.get().enableCombat && s.isThreatening() && s.getEffectiveSalience() > 0.5f
                    && psychologySystem.getCombatMotivation() > 0.3f && combatSystem.shouldFight()) {
                // Find threat entity nearby
                for (net.minecraft.class_1297 e : villager.method_37908().method_8335(villager,
                        villager.method_5829().method_1014(20))) {
                    if (e instanceof net.minecraft.class_1588 hostile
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
        for (net.minecraft.class_1646 v : perception.getCachedNearbyVillagers()) {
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
    public void debugAddGrudge(UUID target, float value) {
        psychologySystem.debugSetGrudge(target, value);
    }

    /** Debug: set loyalty toward a target. */
    public void debugAddLoyalty(UUID target, float value) {
        psychologySystem.debugSetLoyalty(target, value);
    }

}
