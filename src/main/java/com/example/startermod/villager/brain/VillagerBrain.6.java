package com.example.startermod.villager.brain;

import com.example.startermod.config.SapienceConfig;
import com.example.startermod.villager.combat.CombatSystem;
import com.example.startermod.villager.communication.VillagerSpeech;
import com.example.startermod.villager.economy.EconomySystem;
import com.example.startermod.villager.emotion.Emotion;
import com.example.startermod.villager.emotion.EmotionState;
import com.example.startermod.villager.family.FamilySystem;
import com.example.startermod.villager.goals.Goal;
import com.example.startermod.villager.goals.GoalPlanner;
import com.example.startermod.villager.goals.HabitTracker;
import com.example.startermod.villager.inventory.VillagerInventory;
import com.example.startermod.villager.learning.LearningEngine;
import com.example.startermod.villager.memory.Memory;
import com.example.startermod.villager.memory.MemoryBank;
import com.example.startermod.villager.memory.MemoryType;
import com.example.startermod.villager.military.MilitarySystem;
import com.example.startermod.villager.needs.NeedSystem;
import com.example.startermod.villager.needs.NeedType;
import com.example.startermod.villager.personality.Personality;
import com.example.startermod.villager.psychology.PsychologySystem;
import com.example.startermod.villager.schedule.DailySchedule;
import com.example.startermod.villager.social.Relationship;
import com.example.startermod.villager.social.SocialNetwork;
import com.example.startermod.villager.village.Chronicle;
import com.example.startermod.villager.village.VillageManager;
import java.util.List;
import java.util.UUID;
import net.minecraft.class_1309;
import net.minecraft.class_1646;
import net.minecraft.class_1792;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_4050;

/**
 * Holds one villager's subsystems and current goal. Each adjustFor method takes a proposed goal
 * and returns it or a replacement, passing null through.
 */
public class VillagerBrain {

    private final class_1646 villager;
    private final Personality personality;
    private final EmotionState emotionState;
    private final MemoryBank memoryBank;
    private final NeedSystem needSystem;
    private final SocialNetwork socialNetwork;
    private final LearningEngine learningEngine;
    private final GoalPlanner goalPlanner;
    private final VillagerInventory inventory;
    private final CombatSystem combatSystem;
    private final FamilySystem familySystem;
    private final MilitarySystem militarySystem;
    private final EconomySystem economySystem;
    private final PsychologySystem psychologySystem;
    private final VillagerSpeech speech;
    private final DailySchedule schedule;

    private Goal currentGoal;

    private final HabitTracker habits = new HabitTracker();
    private boolean intentionalStillness;
    private Goal.Type chainGoalType;
    private String chainReason;
    private int regretCooldown;
    private boolean forceGroundSleep;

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
        // Only rewards above 0.3 finish a goal. A positive reward up to 0.3 is learned from but
        // leaves the goal running, and so does a negative one after the regret. For example,
        // executeCombat's 0.10 with no threats keeps FIGHT active while teaching a small gain.
        if (reward > 0.3f) {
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
}
