/*
 * Chooses a villager's next goal by giving every Goal.Type a utility score and keeping the
 * highest. Callers supply the learning engine and situation, the planning context and, optionally,
 * gene warmth and work feasibility; planNextGoal then stores the round's needs, emotions, memory
 * and social network in fields, ranks every goal scoring above zero, and scores the winner again
 * to collect readable reasons. Finished and abandoned goals feed the learning engine, whose
 * learned values shift later scores, and a short rolling log keeps the reasons and outcomes.
 */
package com.example.startermod.villager.goals;

import com.example.startermod.villager.emotion.Emotion;
import com.example.startermod.villager.emotion.EmotionState;
import com.example.startermod.villager.learning.LearningEngine;
import com.example.startermod.villager.memory.Memory;
import com.example.startermod.villager.memory.MemoryBank;
import com.example.startermod.villager.needs.NeedSystem;
import com.example.startermod.villager.needs.NeedType;
import com.example.startermod.villager.perception.Stimulus;
import com.example.startermod.villager.personality.Personality;
import com.example.startermod.villager.schedule.DailySchedule;
import com.example.startermod.villager.social.SocialNetwork;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Utility planner: scores every goal type from the villager's needs, feelings,
 * perceived threats, remembered danger, relationships, the time of day and its
 * schedule, habits, temperament and what it has learned in situations like this
 * one, and picks the best. Goals that need a target the brain supplies (courting,
 * consoling, revenge, following a player, ...) score 0 here.
 */
public class GoalPlanner {

    /**
     * log drops the oldest line when the 17th arrives, so getReasoning returns at most 16.
     */
    private static final int MAX_REASONING = 16;

    private final Personality personality;
    private LearningEngine learning;
    /**
     * planNextGoal and both outcome callbacks dereference learning and situation, so setLearning
     * must be called before any of them.
     */
    private Supplier<String> situation;

    /**
     * Every score call dereferences schedule and habits, so setPlanningContext must precede
     * planNextGoal.
     */
    private DailySchedule schedule;
    private HabitTracker habits;
    private long timeOfDay;
    private float areaDanger;
    private boolean villageUnderAttack;
    private float geneWarmth = 0.5f;
    /**
     * Until setWorkFeasibility is called all work counts as feasible, and warmth stays neutral
     * until setGeneWarmth.
     */
    private boolean farmWork = true, mineable = true, treeNearby = true;

    private Goal currentGoal;
    private Goal.Type lastSecondType;
    private float lastTopGap;
    private final List<String> reasoning = new ArrayList<>();
    /**
     * Replaced by a new list each plan rather than cleared, and returned as is by getLastScores,
     * so a list a caller holds keeps its own round.
     */
    private List<String> lastScores = new ArrayList<>();

    // Inputs of the round being planned.
    private NeedSystem needs;
    private EmotionState emotions;
    private MemoryBank memory;
    private SocialNetwork social;
    private boolean night;
    private float threat;
    private String situationLabel;

    public GoalPlanner(Personality personality) {
        this.personality = personality;
    }

    public void setLearning(LearningEngine learning, Supplier<String> situation) {
        this.learning = learning;
        this.situation = situation;
    }

    public void setPlanningContext(DailySchedule schedule, HabitTracker habits, long timeOfDay,
                                   float areaDanger, boolean villageUnderAttack) {
        this.schedule = schedule;
        this.habits = habits;
        this.timeOfDay = timeOfDay;
        // Clamped because several scores scale by areaDanger; EXPLORE's factor 1 - 0.6 * danger
        // would turn negative above about 1.67.
        this.areaDanger = Math.max(0f, Math.min(1f, areaDanger));
        this.villageUnderAttack = villageUnderAttack;
    }

    /** 0 cool and steady .. 1 warm and lively; 0.5 is neutral. */
    public void setGeneWarmth(float warmth) { this.geneWarmth = warmth; }

    /** Whether farm work, stone to mine and a tree to fell are at hand. */
    public void setWorkFeasibility(boolean farmWork, boolean mineable, boolean treeNearby) {
        this.farmWork = farmWork;
        this.mineable = mineable;
        this.treeNearby = treeNearby;
    }

    /** Scores every goal type and returns the best as a goal with its score as priority; null if none scores. */
    public Goal planNextGoal(NeedSystem needs, EmotionState emotions, List<Stimulus> stimuli,
                             MemoryBank memory, SocialNetwork social, boolean isNight) {
        this.needs = needs;
        this.emotions = emotions;
        this.memory = memory;
        this.social = social;
        this.night = isNight;
        this.situationLabel = situation.get();
        threat = 0f;
        // The strongest salience among threatening stimuli; with none it stays 0, which switches
        // FLEE_DANGER and FIGHT off.
        for (Stimulus s : stimuli) if (s.isThreatening()) threat = Math.max(threat, s.getEffectiveSalience());

        Map<Goal.Type, Float> scores = new EnumMap<>(Goal.Type.class);
        for (Goal.Type t : Goal.Type.values()) {
            float s = score(t, null);
            // Goals scoring exactly 0, including every early return of 0, are left out of the
            // ranking and of lastScores.
            if (s > 0f) scores.put(t, s);
        }
        List<Map.Entry<Goal.Type, Float>> ranked = new ArrayList<>(scores.entrySet());
        // EnumMap iteration plus a stable sort keep enum order among equal scores, so a tie goes
        // to the earlier type.
        ranked.sort((a, b) -> Float.compare(b.getValue(), a.getValue()));
        lastScores = new ArrayList<>();
        for (Map.Entry<Goal.Type, Float> e : ranked) lastScores.add(e.getKey().name() + " " + fmt(e.getValue()));

        // When nothing scores, the previous goal and summary are cleared too, and no reasoning
        // line is logged.
        if (ranked.isEmpty()) {
            currentGoal = null;
            lastSecondType = null;
            lastTopGap = 0f;
            return null;
        }
        Goal.Type top = ranked.get(0).getKey();
        float topScore = ranked.get(0).getValue();
        lastSecondType = ranked.size() > 1 ? ranked.get(1).getKey() : null;
        // With a single scored goal the gap is the winner's whole score, as if the runner-up
        // scored 0.
        lastTopGap = ranked.size() > 1 ? topScore - ranked.get(1).getValue() : topScore;

        List<String> why = new ArrayList<>();
        // This second pass runs on the same round inputs and serves only to gather reasons for the
        // log.
        score(top, why);
        log("Chose " + name(top) + " (" + fmt(topScore) + ")"
                + (lastSecondType != null ? " over " + name(lastSecondType) + " by " + fmt(lastTopGap) : "")
                + (why.isEmpty() ? "" : ": " + String.join(", ", why)));
        currentGoal = new Goal(top).withPriority(topScore);
        return currentGoal;
    }

    /** The goal's score this round; when {@code why} is given, the weightier reasons are added to it. */
    private float score(Goal.Type t, List<String> why) {
        float s = 0f;
        NeedType need = t.getAssociatedNeed();
        if (need != null) {
            // Need-driven goals start at a share of their base priority: urgency 0 still gives 15%
            // of it, urgency 0.5 gives 65%.
            s += note(why, "need for " + need.name().toLowerCase(Locale.ROOT),
                    t.getBasePriority() * (0.15f + needs.getUrgency(need)));
        }
        float bravery = personality.getBravery();
        float fear = emotions.getIntensity(Emotion.FEAR), anger = emotions.getIntensity(Emotion.ANGER);
        float sadness = emotions.getIntensity(Emotion.SADNESS), joy = emotions.getIntensity(Emotion.JOY);
        float curiosity = personality.getCuriosity();
        switch (t) {
            case FLEE_DANGER -> {
                if (threat <= 0f) return 0f;
                // Bravery splits a threat between fleeing and fighting: at bravery 0.2 flee weighs
                // threat by 1.2 times base priority and fight by 0.6; at bravery 1 these become
                // 0.4 and 1.4.
                s += note(why, "a threat, and I'm no fighter", t.getBasePriority() * threat * (1.4f - bravery));
                s += note(why, "fear", fear * 0.3f);
            }
            case FIGHT -> {
                if (threat <= 0f) return 0f;
                s += note(why, "a threat to stand up to", t.getBasePriority() * threat * (0.4f + bravery));
                s += note(why, "anger", anger * 0.3f);
            }
            case DEFEND_VILLAGE -> {
                if (!villageUnderAttack) return 0f;
                s += note(why, "the village is under attack", 0.4f + 0.5f * bravery);
            }
            case SEEK_SHELTER -> {
                s += note(why, "danger remembered here", areaDanger * 0.4f * (1f - bravery));
                s += note(why, "fear", fear * 0.2f);
                if (villageUnderAttack && bravery < 0.4f) s += note(why, "the village is under attack", 0.4f);
            }
            case PATROL -> s += note(why, "danger remembered here", areaDanger * 0.3f * bravery);
            case AVOID_ENEMY -> {
                if (social.getWorstEnemy() == null) return 0f;
                s += note(why, "an enemy about", 0.2f * (1f - bravery) + fear * 0.2f);
            }
            case FARM, MINE, CHOP_WOOD, BUILD, GATHER_RESOURCES, WORK, CRAFT, TRADE -> {
                if (schedule.shouldWork()) s += note(why, "work hours", 0.1f + 0.2f * personality.getWorkEthic());
                if (!feasible(t)) {
                    // Infeasible work keeps 30% of its need and schedule score; the -0.1 given to
                    // note only appears as a reason and is not added.
                    s *= 0.3f;
                    note(why, "nothing to work here", -0.1f);
                }
            }
            case EAT, FIND_FOOD -> {
                // As the brain's meal rhythm does, a full stomach (above 0.85) skips the meal.
                if (schedule.shouldEat() && needs.getSatisfaction(NeedType.HUNGER) <= 0.85f) {
                    s += note(why, "meal time", t == Goal.Type.EAT ? 0.2f : 0.15f);
                }
            }
            case SOCIALIZE -> {
                s += note(why, "outgoing", personality.getExtraversion() * 0.15f);
                if (schedule.shouldSocialize()) s += note(why, "evening company", 0.1f + 0.2f * personality.getExtraversion());
                s += note(why, "feelings to share", (joy + sadness) * 0.1f);
                if (!social.getFriends().isEmpty()) s += note(why, "friends to see", 0.05f);
            }
            case HELP_FRIEND -> {
                if (social.getBestFriend() == null) return 0f;
                s += note(why, "a friend to help", personality.getAgreeableness() * 0.15f
                        + emotions.getIntensity(Emotion.TRUST) * 0.1f);
            }
            case MOURN -> {
                if (sadness < 0.3f || !remembersDeath()) return 0f;
                s += note(why, "grief", t.getBasePriority() * (0.5f + sadness));
            }
            case CELEBRATE -> {
                if (joy < 0.6f) return 0f;
                s += note(why, "joy", t.getBasePriority() * joy * (0.5f + personality.getExtraversion()));
            }
            case EXPLORE -> {
                s += note(why, "curious", curiosity * 0.15f + emotions.getIntensity(Emotion.ANTICIPATION) * 0.1f);
                // Damps only the curiosity term; warmth, habit and experience are added later
                // undamped. At areaDanger 0.5 the term keeps 70%.
                s *= 1f - areaDanger * 0.6f;
            }
            case INVESTIGATE -> {
                if (memory.recallLocation("alarm") == null) return 0f;
                s += note(why, "an alarm to look into", curiosity * 0.1f + emotions.getIntensity(Emotion.SURPRISE) * 0.2f
                        + bravery * 0.1f);
            }
            case LEARN_SKILL -> s += note(why, "eager to learn", personality.getOpenness() * 0.1f);
            case GO_HOME -> {
                // floorMod keeps the time in [0, 24000) even when negative; the dusk bonus covers
                // 11000 through 12999.
                int tod = (int) Math.floorMod(timeOfDay, 24000L);
                if (tod >= 11000 && tod < 13000) s += note(why, "dusk", 0.15f);
            }
            // Both notes are added, so a cheerful hard worker gets almost nothing here.
            case RELAX -> s += note(why, "heavy heart", sadness * 0.15f)
                    + note(why, "easygoing", (1f - personality.getWorkEthic()) * 0.05f);
            case WANDER -> s += 0.05f;
            // These need a target the brain supplies, or are raised by the brain itself.
            case PICK_UP_ITEMS, COURT, MARRY, CARE_FOR_CHILD, CONSOLE, FOLLOW_PLAYER, SEEK_HELP,
                    CONFRONT, SEEK_REVENGE -> { return 0f; }
            default -> { }
        }

        // These adjustments follow the goal's own terms and precede warmth, habit and experience,
        // so those last three are never halved or cut to 30%.
        if (t == Goal.Type.SLEEP) {
            if (night) s += note(why, "bedtime", 0.45f);
            else s *= 0.5f;
        } else if (night && outdoors(t)) {
            // As with infeasible work, the -0.1 is a logged reason only; outdoor work that is also
            // infeasible ends at 0.3 × 0.3 = 0.09 of its own terms.
            s *= 0.3f;
            note(why, "it's night", -0.1f);
        } else if (night && t == Goal.Type.GO_HOME) {
            s += note(why, "night", 0.2f);
        }

        // For warmth in [0, 1] lively lies in [-0.5, 0.5], so the term stays within ±0.1; at
        // warmth 0.8 SOCIALIZE gains 0.06 and GO_HOME loses 0.06.
        float lively = geneWarmth - 0.5f;
        switch (t) {
            case SOCIALIZE, EXPLORE, CELEBRATE, WANDER -> s += note(why, "warm blood", lively * 0.2f);
            case RELAX, GO_HOME -> s += note(why, "cool blood", -lively * 0.2f);
            default -> { }
        }
        s += note(why, "habit", habits.getHabitStrength(schedule.getCurrentPhase(), t) * 0.15f);
        // Looked up under the situation label read at the start of this round.
        s += note(why, "experience", learning.getLearnedValue(situationLabel, t.name()) * 0.4f);
        // A negative total, such as a warm-blooded villager's RELAX with nothing else behind it,
        // becomes 0 and drops out of the ranking.
        return Math.max(0f, s);
    }

    private boolean feasible(Goal.Type t) {
        return switch (t) {
            case FARM -> farmWork;
            case MINE -> mineable;
            case CHOP_WOOD -> treeNearby;
            default -> true;
        };
    }

    private static boolean outdoors(Goal.Type t) {
        return switch (t) {
            case FARM, MINE, CHOP_WOOD, BUILD, GATHER_RESOURCES, WORK, TRADE, PATROL, EXPLORE, WANDER,
                    LEARN_SKILL -> true;
            default -> false;
        };
    }

    private boolean remembersDeath() {
        for (Memory m : memory.recallByEmotion(Emotion.SADNESS)) {
            String d = m.getDescription();
            // Only SADNESS memories whose description starts with witnessed_death count; without
            // one, MOURN stays off however sad the villager is.
            if (d != null && d.startsWith("witnessed_death")) return true;
        }
        return false;
    }

    private static float note(List<String> why, String reason, float value) {
        // Values under 0.05 in size stay out of the reasons but are still returned and counted in
        // the score.
        if (why != null && Math.abs(value) >= 0.05f) why.add(reason + " " + (value > 0 ? "+" : "") + fmt(value));
        return value;
    }

    public Goal getCurrentGoal() { return currentGoal; }

    /** Runner-up type of the last plan, or null. */
    public Goal.Type getLastSecondType() { return lastSecondType; }

    /** Score gap between the last plan's top two goals. */
    public float getLastTopGap() { return lastTopGap; }

    /** A finished goal teaches that it pays in situations like this. */
    public void onGoalCompleted(Goal goal) {
        // The situation is read again here, so the lesson is filed under the situation at
        // completion, which can differ from the one in which the goal was chosen.
        learning.learnFromObservation(situation.get(), goal.getType().name(), 0.3f);
        log("Finished " + name(goal.getType()) + ".");
    }

    /** A goal given up or run out teaches the opposite. */
    public void onGoalFailed(Goal goal) {
        learning.learnFromObservation(situation.get(), goal.getType().name(), -0.3f);
        log("Gave up on " + name(goal.getType()) + ".");
    }

    /** Records a reason from outside the scoring, such as a prerequisite; repeats are not logged twice. */
    public void noteReason(String reason) {
        // Only back-to-back repeats are suppressed; the same reason after another line is logged
        // again.
        if (reasoning.isEmpty() || !reasoning.get(reasoning.size() - 1).equals(reason)) log(reason);
    }

    /** The latest reasoning lines, oldest first. */
    public List<String> getReasoning() { return new ArrayList<>(reasoning); }

    /** Last round's per-goal score lines, best first. */
    public List<String> getLastScores() { return lastScores; }

    private void log(String line) {
        reasoning.add(line);
        if (reasoning.size() > MAX_REASONING) reasoning.remove(0);
    }

    private static String name(Goal.Type t) {
        return t.name().toLowerCase(Locale.ROOT).replace('_', ' ');
    }

    private static String fmt(float v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }
}
