/*
 * Chooses a line for a villager to say and shows it as a floating speech bubble, with an emotion
 * particle burst and a pitched voice sound. speak() is the periodic path: it rolls a chance scaled
 * by personality and emotion, requires a nearby player, builds a line through generateUtterance
 * (specificity rules first, then fallback tiers), then applies an anti-echo check before showing
 * the line and starting a random cooldown. The say() family is the event path for intents, death
 * reactions and rejections, and it passes through the same listener, echo and cooldown gates. Each
 * instance keeps its own cooldowns, last line and seeded Random, while the echo history is one
 * static map shared by all instances. tick() must run every server tick, because no cooldown
 * decreases anywhere else.
 */
package com.example.startermod.villager.communication;

import com.example.startermod.config.SapienceConfig;
import com.example.startermod.villager.emotion.Emotion;
import com.example.startermod.villager.emotion.EmotionState;
import com.example.startermod.villager.family.FamilySystem;
import com.example.startermod.villager.goals.Goal;
import com.example.startermod.villager.needs.NeedSystem;
import com.example.startermod.villager.needs.NeedType;
import com.example.startermod.villager.personality.Personality;
import com.example.startermod.villager.skills.SkillSystem;
import com.example.startermod.villager.skills.SkillType;
import com.example.startermod.villager.social.Relationship;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.class_1646;
import net.minecraft.class_2394;
import net.minecraft.class_2398;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

/**
 * Makes villagers speak based on their current state.
 * Lines are shown as floating speech bubbles, with emotion particles and a voice sound.
 */
public class VillagerSpeech {

    // ── Cooldowns ──
    private static final int SPEECH_COOLDOWN_MIN = 80;    // 4 seconds minimum
    /**
     * The upper bound is exclusive: MIN + nextInt(MAX - MIN) produces a cooldown from 80 to 299
     * ticks.
     */
    private static final int SPEECH_COOLDOWN_MAX = 300;   // 15 seconds max
    /**
     * Only an important say() sets this; the same call also raises the idle cooldown to at least
     * SPEECH_COOLDOWN_MIN.
     */
    private static final int IMPORTANT_COOLDOWN = 30;     // 1.5 seconds for urgent

    /**
     * Decremented in tick(). While it is positive, speak() returns at once and non-important say()
     * calls refuse.
     */
    private int cooldownTicks = 0;
    /**
     * The only cooldown that important say() calls check, so they can speak through an active idle
     * cooldown.
     */
    private int importantCooldownTicks = 0;
    /**
     * Per-instance memory of the exact last line spoken. lineIsFresh rejects it no matter how much
     * time has passed, so one villager never says the same line twice in a row.
     */
    private String lastUtterance = "";

    // ── Anti-echo: one voice, not twenty ──
    // Recent utterances shared by all villagers, keyed by exact text → game tick last said.
    // An identical line stays silent for ECHO_WINDOW ticks after anyone spoke it.
    private static final long ECHO_WINDOW = 300L; // 15 s
    /**
     * Static, so one villager's line silences the same text for every other instance.
     * ConcurrentHashMap lets instances read and write it without extra locking.
     */
    private static final Map<String, Long> RECENT_LINES = new ConcurrentHashMap<>();

    /**
     * Drives every line pick, chance roll and cooldown length. The same seed with the same
     * sequence of calls and inputs replays the same speech.
     */
    private final Random random;

    /** Default constructor: seeds with 0; use new VillagerSpeech(seed) for another sequence. */
    public VillagerSpeech() { this(0L); }

    /**
     * Different seeds give villagers different choices and timing for identical inputs.
     */
    public VillagerSpeech(long seed) {
        this.random = new Random(seed);
    }

    /**
     * Empties only the shared echo history; each instance's cooldowns and lastUtterance stay as
     * they are.
     */
    public static void clear() {
        RECENT_LINES.clear();
    }

    /** True if this exact line has NOT been spoken in the recent window — and isn't our own last line. */
    private boolean lineIsFresh(String text, long gameTicks) {
        // Checked before the shared map, so a villager's own last line stays blocked even after
        // the echo window has expired.
        if (text.equals(lastUtterance)) return false; // own-repeat guard
        Long last = RECENT_LINES.get(text);
        // Example: a line said at tick 1000 is still blocked at tick 1299 (difference 299), and
        // becomes fresh again at tick 1300 (difference 300, which is not less than ECHO_WINDOW).
        return last == null || (gameTicks - last) >= ECHO_WINDOW;
    }

    /** Record an utterance and shed expired entries once the map grows large, so it stays bounded. */
    private void markLine(String text, long gameTicks) {
        // Updated only after a line has actually been shown, so a line refused by a gate is
        // neither remembered nor echo-blocked.
        lastUtterance = text;
        // Overwrites any older tick for the same text, so the window restarts from the latest time
        // the line was spoken.
        RECENT_LINES.put(text, gameTicks);
        // Pruning runs only once the map holds more than 256 entries. If every entry is still
        // inside the window, nothing is removed and the map stays above 256.
        if (RECENT_LINES.size() > 256) {
            // Uses a strict greater-than, so an entry exactly ECHO_WINDOW old survives the prune
            // even though lineIsFresh already treats it as fresh.
            RECENT_LINES.entrySet().removeIf(e -> (gameTicks - e.getValue()) > ECHO_WINDOW);
        }
    }

    // ── Speech pools by emotion ──
    private static final Map<Emotion.CompoundEmotion, String[]> COMPOUND_PHRASES = new EnumMap<>(Emotion.CompoundEmotion.class);
    static {
        // Read only by the compound tier of generateUtterance. A compound emotion with no pool
        // here makes that tier produce nothing, and selection moves on to the dominant-emotion
        // tier.
        COMPOUND_PHRASES.put(Emotion.CompoundEmotion.LOVE, new String[]{
            "My heart is so full...",
            "I think I'm in love.",
            "*sighs dreamily*",
            "They mean everything to me.",
        });
        COMPOUND_PHRASES.put(Emotion.CompoundEmotion.SUBMISSION, new String[]{
            "Whatever you think is best.",
            "I'll follow your lead.",
            "I trust you to decide.",
        });
        COMPOUND_PHRASES.put(Emotion.CompoundEmotion.AWE, new String[]{
            "I can hardly believe my eyes...",
            "This is beyond anything I've seen!",
            "*stares in wonder*",
        });
        COMPOUND_PHRASES.put(Emotion.CompoundEmotion.DISAPPROVAL, new String[]{
            "This isn't right...",
            "I don't approve of this at all.",
            "Something feels deeply wrong.",
        });
        COMPOUND_PHRASES.put(Emotion.CompoundEmotion.REMORSE, new String[]{
            "What have I done...",
            "I regret this so much.",
            "I wish I could take it back.",
        });
        COMPOUND_PHRASES.put(Emotion.CompoundEmotion.CONTEMPT, new String[]{
            "You're beneath my notice.",
            "Pathetic.",
            "*sneers* Is that all?",
        });
        COMPOUND_PHRASES.put(Emotion.CompoundEmotion.AGGRESSIVENESS, new String[]{
            "Don't push me!",
            "I'm ready for a fight!",
            "Say that again, I dare you.",
        });
        COMPOUND_PHRASES.put(Emotion.CompoundEmotion.OPTIMISM, new String[]{
            "Tomorrow will be even better!",
            "Good things are coming, I can feel it!",
            "The future is bright!",
        });
    }

    /**
     * Used when the dominant emotion's intensity is above 0.5. An emotion with no entry here falls
     * through to the activity tier.
     */
    private static final Map<Emotion, String[]> EMOTION_PHRASES = new EnumMap<>(Emotion.class);
    static {
        // Joy
        EMOTION_PHRASES.put(Emotion.JOY, new String[]{
            "What a wonderful day!",
            "Life is beautiful!",
            "I feel so alive today!",
            "*hums a cheerful tune*",
            "Everything is going well!",
            "I love this village!",
            "Today feels special somehow.",
            "*whistles happily*",
            "The sun is shining, and so am I!",
            "I couldn't be happier!",
            "Days like these make it all worth it.",
            "I feel so grateful.",
        });
        // Sadness
        EMOTION_PHRASES.put(Emotion.SADNESS, new String[]{
            "*sighs deeply*",
            "I miss the way things were...",
            "Why does it hurt so much?",
            "If only things were different...",
            "*stares at the ground*",
            "Some days are harder than others.",
            "I feel so empty inside.",
            "*wipes a tear away*",
            "The world feels grey today.",
            "I just need some time alone.",
            "It's hard to keep going sometimes.",
            "I remember happier times...",
        });
        // Fear — with danger-awareness
        EMOTION_PHRASES.put(Emotion.FEAR, new String[]{
            "Did you hear that?!",
            "I don't feel safe...",
            "We should get inside!",
            "Something's not right...",
            "*trembles*",
            "Is anyone else scared?",
            "I have a terrible feeling about this.",
            "Please, let's be careful.",
            "Every shadow seems dangerous.",
            "My heart is pounding...",
            "I can't stop looking over my shoulder.",
            "Stay close, please!",
        });
        // Anger — with resolve
        EMOTION_PHRASES.put(Emotion.ANGER, new String[]{
            "This is unacceptable!",
            "I've had enough!",
            "Someone needs to answer for this!",
            "*clenches fists*",
            "How dare they!",
            "I won't stand for this!",
            "My blood is boiling!",
            "This injustice cannot continue!",
            "I swear, one more thing...",
            "Why does nobody listen?!",
            "I'm going to do something about this!",
            "Enough is ENOUGH!",
        });
        // TRUST has fewer lines than the four primary emotions above, so its lines come back more
        // often under the echo and own-repeat guards.
        EMOTION_PHRASES.put(Emotion.TRUST, new String[]{
            "I believe in us.",
            "We're stronger together.",
            "I have faith in our village.",
            "Together we can overcome anything.",
            "I feel safe here.",
        });
        EMOTION_PHRASES.put(Emotion.SURPRISE, new String[]{
            "Oh!",
            "Well, I never!",
            "How unexpected!",
            "What in the world?!",
            "I did NOT see that coming!",
            "You're full of surprises!",
            "My goodness!",
            "That caught me off guard!",
            "Wait, what just happened?",
            "I can't believe my eyes!",
        });
        EMOTION_PHRASES.put(Emotion.DISGUST, new String[]{
            "How revolting.",
            "I can't stand this.",
            "Ugh...",
            "That's terrible.",
            "Keep that away from me.",
            "This is beneath us.",
            "Absolutely disgusting.",
            "I refuse to accept this.",
            "Have some standards!",
            "No, just... no.",
        });
        EMOTION_PHRASES.put(Emotion.ANTICIPATION, new String[]{
            "Something is about to change, I can feel it.",
            "I wonder what tomorrow brings.",
            "I'm ready for whatever comes next.",
            "The future is full of possibility.",
            "I have a good feeling about this.",
            "Let's see what happens!",
            "Change is in the air.",
            "I can barely contain my excitement!",
            "Big things are coming, I know it.",
            "Today feels like the start of something new.",
        });
    }

    // ── Activity-specific speech ──
    private static final Map<Goal.Type, String[]> ACTIVITY_PHRASES = new EnumMap<>(Goal.Type.class);
    static {
        // The keys of this map define isNarratable and sayIntent. A goal without an entry, such as
        // CRAFT, is not narratable even though GOAL_NOUN has a noun for it.
        ACTIVITY_PHRASES.put(Goal.Type.FARM, new String[]{
            "Time to tend the crops!",
            "These plants won't water themselves.",
            "The harvest is looking good this season.",
            "Farming is honest work.",
            "I love the smell of fresh soil.",
            "Let's see how the wheat is doing.",
            "A good farmer knows patience.",
            "Mother nature provides.",
            "These carrots are coming along nicely!",
            "Back to the fields!",
        });
        ACTIVITY_PHRASES.put(Goal.Type.MINE, new String[]{
            "There's ore down here, I can feel it!",
            "Mining away!",
            "Watch out for caves!",
            "I think I see iron!",
            "A good pickaxe makes all the difference.",
            "Into the depths we go!",
            "Coal first, then we go deeper.",
            "Mind the ceiling.",
            "Every stone tells a story.",
            "Strike the earth!",
        });
        ACTIVITY_PHRASES.put(Goal.Type.CHOP_WOOD, new String[]{
            "These trees won't chop themselves!",
            "Good wood builds good homes.",
            "The sound of chopping is music to my ears.",
            "We need lumber for building.",
            "Oak or birch? I prefer oak.",
            "Careful around the saplings!",
        });
        ACTIVITY_PHRASES.put(Goal.Type.BUILD, new String[]{
            "Building is an art!",
            "One block at a time.",
            "This is going to be a fine structure.",
            "The village grows!",
            "I can see the blueprint in my mind.",
            "Careful measurements, steady hands.",
            "We're making something beautiful here.",
            "A roof over every head!",
            "The foundation is the most important part.",
            "Stand back, I'm building!",
        });
        ACTIVITY_PHRASES.put(Goal.Type.FIGHT, new String[]{
            "For the village!",
            "Stand your ground!",
            "I won't let them hurt anyone!",
            "Come at me, monster!",
            "Defend the walls!",
            "No creature threatens MY home!",
            "Together we fight!",
            "This is what I trained for!",
            "Stay behind me!",
            "You picked the wrong village!",
        });
        ACTIVITY_PHRASES.put(Goal.Type.COURT, new String[]{
            "*blushes*",
            "I wonder if they notice me...",
            "My heart races whenever they're near.",
            "Should I say something?",
            "I picked these flowers... for no reason at all.",
            "They have the most beautiful eyes.",
            "*nervously fixes hair*",
            "Act natural, act natural...",
            "I think I'm in love...",
            "Every moment together is precious.",
        });
        ACTIVITY_PHRASES.put(Goal.Type.EAT, new String[]{
            "I'm so hungry!",
            "Time for a meal!",
            "My stomach won't stop growling.",
            "Food first, everything else second.",
            "A well-fed villager is a happy villager.",
            "Let's see what we have to eat.",
            "I could eat a whole cow right now.",
        });
        ACTIVITY_PHRASES.put(Goal.Type.SLEEP, new String[]{
            "*yawns widely*",
            "I can barely keep my eyes open...",
            "Time for bed.",
            "Sleep is a blessing.",
            "Good night, world.",
            "Tomorrow is another day.",
            "I need my rest.",
            "The bed is calling my name.",
            "Just... five... more... *snores*",
        });
        ACTIVITY_PHRASES.put(Goal.Type.EXPLORE, new String[]{
            "I wonder what's over that hill?",
            "Adventure calls!",
            "The world is so vast and mysterious.",
            "I've never been this way before!",
            "Every path leads somewhere interesting.",
            "Let's discover something new!",
            "The unknown doesn't scare me... much.",
            "Explorers make the best stories!",
        });
        ACTIVITY_PHRASES.put(Goal.Type.SOCIALIZE, new String[]{
            "Have you heard the latest?",
            "It's been too quiet around here.",
            "Let's catch up!",
            "I love a good conversation.",
            "Company makes everything better.",
            "Tell me, how have you been?",
            "Nothing like good friends.",
            "We should do this more often!",
        });
        ACTIVITY_PHRASES.put(Goal.Type.TRADE, new String[]{
            "I have a great deal for you!",
            "Fair trade benefits everyone.",
            "Supply and demand, my friend.",
            "Let's negotiate!",
            "I've got quality goods!",
            "A fair price for fair work.",
            "Business is business.",
            "I think we can work something out.",
        });
        ACTIVITY_PHRASES.put(Goal.Type.GATHER_RESOURCES, new String[]{
            "We need more supplies.",
            "Resources won't gather themselves!",
            "A little of this, a little of that.",
            "Stockpiling for the future.",
            "You can never have too much material.",
            "Every bit counts!",
        });
        // Written in capitals, unlike the other activity pools. These lines reach a player through
        // sayIntent or the activity tier.
        ACTIVITY_PHRASES.put(Goal.Type.FLEE_DANGER, new String[]{
            "RUN! RUN!",
            "GET TO SAFETY!",
            "HELP! SOMEONE HELP!",
            "MONSTERS!",
            "EVERYONE INSIDE, NOW!",
            "WE HAVE TO GO!",
            "DON'T LOOK BACK!",
        });
        // Also the grieving pool for sayDeathReaction, so a death reaction and the MOURN activity
        // draw from the same lines.
        ACTIVITY_PHRASES.put(Goal.Type.MOURN, new String[]{
            "They were taken too soon...",
            "I'll never forget them.",
            "Rest in peace, dear friend.",
            "*weeps quietly*",
            "The village feels emptier now.",
            "Why do the good ones leave first?",
            "I wish I could have said goodbye.",
            "Their memory lives on in us all.",
        });
        ACTIVITY_PHRASES.put(Goal.Type.DEFEND_VILLAGE, new String[]{
            "To arms!",
            "The village must be protected!",
            "I'll guard this entrance!",
            "Nothing gets past me!",
            "Stay alert, everyone!",
            "Patrol the perimeter!",
            "Our village, our rules!",
            "We will not fall!",
        });
    }

    // ── Greeting pools ──
    private static final String[] GREETINGS_FRIEND = {
        "My dear friend! So good to see you!",
        "Welcome back! I've missed you!",
        "Ah, my favorite visitor!",
        "You always brighten my day!",
        "I was just thinking about you!",
        "Friend! Come, come!",
        "The village is better with you here!",
        "What a wonderful surprise!",
    };

    /**
     * Used both for strangers (no relationship, or familiarity below 0.1) and for disposition
     * between -0.2 and 0.4.
     */
    private static final String[] GREETINGS_NEUTRAL = {
        "Hello there.",
        "Greetings, traveler.",
        "Hmm? Can I help you?",
        "Welcome to our village.",
        "Good day.",
        "What brings you here?",
        "Hello.",
        "Nice to meet you.",
    };

    /**
     * Chosen when overall disposition is below -0.2 and familiarity is at least 0.1.
     */
    private static final String[] GREETINGS_HOSTILE = {
        "You again? Stay away from me.",
        "I haven't forgotten what you did.",
        "Don't come any closer.",
        "You're not welcome here.",
        "I have nothing to say to you.",
        "Leave. Now.",
        "The village would be better without you.",
        "I don't trust you one bit.",
    };

    /**
     * Takes precedence over disposition: a ROMANTIC_PARTNER gets these lines even when their
     * disposition is negative.
     */
    private static final String[] GREETINGS_ROMANTIC = {
        "My love! You came to see me!",
        "There you are! I was looking everywhere!",
        "Darling! My heart sings!",
        "*blushes and waves*",
        "Every moment apart felt like an eternity.",
        "You look wonderful today, as always.",
    };

    // ── Personality-based idle chatter ──
    private static final String[] INTROVERT_IDLE = {
        "I prefer my own company.",
        "Peace and quiet... perfect.",
        "Sometimes silence says more than words.",
        "I'll be in my corner if you need me.",
        "*reading quietly*",
        "The best conversations are with yourself.",
    };

    /**
     * Chosen when extraversion is above 0.7. This check comes first in generatePersonalityChat, so
     * it wins over the openness and neuroticism pools.
     */
    private static final String[] EXTROVERT_IDLE = {
        "Hey! HEY! Come talk to me!",
        "Is anyone around? HELLO?",
        "I need PEOPLE!",
        "Party at my house tonight!",
        "The more the merrier!",
        "Let's get everyone together!",
    };

    /**
     * Reached only when extraversion is between 0.3 and 0.7 inclusive and openness is above 0.7.
     */
    private static final String[] HIGH_OPENNESS_IDLE = {
        "I had the strangest dream last night...",
        "What if we tried something completely different?",
        "There's a whole world out there to explore!",
        "I love learning new things!",
        "Creativity is the spice of life!",
        "Let's think outside the box!",
    };

    /**
     * Reached only when none of the extraversion or openness checks before it applies.
     */
    private static final String[] HIGH_NEUROTICISM_IDLE = {
        "I just have this feeling something bad will happen...",
        "Did I leave the furnace on?",
        "What if the crops fail?",
        "I worry too much, I know...",
        "Are the walls thick enough?",
        "I can't shake this anxiety...",
    };

    /**
     * The non-grieving branch of sayDeathReaction.
     */
    private static final String[] COLD_DEATH = {
        "I won't pretend to grieve.",
        "They got what was coming to them.",
        "The village won't miss them. Nor will I.",
        "*stays silent, unmoved*",
        "Some debts get settled in the end.",
        "I feel nothing for them.",
    };

    // ── Rejection lines ──
    private static final String[] HEARTBREAK = {
        "I thought they cared for me...",
        "So that's how it is, then.",
        "*looks away, crestfallen*",
        "I had hoped for more than this.",
        "Maybe I was a fool to dream.",
        "My heart's heavier than it was this morning.",
    };
    /**
     * Picked when sayRejection is called with bitter true; HEARTBREAK is used otherwise.
     */
    private static final String[] BITTER_REJECTION = {
        "Their loss, not mine.",
        "Fine. I never needed them anyway.",
        "*scoffs* I'm better off without them.",
        "Let them find someone else, then.",
        "I won't waste another thought on them.",
    };

    // =========================================================================
    // Specificity-ordered speech rules.
    // Non-increasing specificity order is enforced at class-init.
    // =========================================================================

    /** Snapshot of the inputs the rules read, so the rule layer never sees live systems. */
    static final class SpeechQuery {
        /**
         * Null when no emotion is dominant. Rules compare it with ==, so null simply fails those
         * rules.
         */
        Emotion dominant;
        /**
         * Set to 0 when there is no dominant emotion, so any intensity threshold fails.
         */
        float dominantIntensity;
        /**
         * Null when there is no current goal. fill then rejects %goal% and goalMatchesSkill
         * returns false.
         */
        Goal.Type goalType;
        /**
         * Passed in by the caller rather than derived from the goal, so a villager can have a goal
         * without being engaged in it.
         */
        boolean engaged;
        NeedType urgentNeed;
        /**
         * Taken from getUrgency01, while the fallback need tier reads getUrgency. Rule thresholds
         * and tier thresholds therefore apply to different accessors.
         */
        float urgentUrgency01;
        SkillType bestSkill;
        /**
         * Set to 0 when there is no best skill, which makes fill reject %tier%.
         */
        float bestSkillLevel;
        /**
         * Null when the villager has no FamilySystem, so the married rule cannot match.
         */
        FamilySystem.MarriageState marriage;
        boolean hasChildren;
        float neuroticism;
    }

    /**
     * Lines may contain the %goal%, %skill% and %tier% slots that fill resolves. emitChance is a
     * separate roll made after the predicate has matched.
     */
    private record SpeechRule(int specificity, float emitChance,
                              Predicate<SpeechQuery> when, String[] lines) { }

    /**
     * Only six goal types have a noun. A %goal% line for any other goal fails to fill; for
     * example, a joyful married villager whose goal is SLEEP skips the married rule and moves on
     * to the next one.
     */
    private static final Map<Goal.Type, String> GOAL_NOUN = new EnumMap<>(Goal.Type.class);
    static {
        GOAL_NOUN.put(Goal.Type.BUILD, "building");
        GOAL_NOUN.put(Goal.Type.FARM, "field work");
        GOAL_NOUN.put(Goal.Type.MINE, "mining");
        GOAL_NOUN.put(Goal.Type.CHOP_WOOD, "woodcutting");
        GOAL_NOUN.put(Goal.Type.GATHER_RESOURCES, "gathering");
        GOAL_NOUN.put(Goal.Type.CRAFT, "crafting");
    }

    // Priority = specificity (enforced non-increasing at class-init). A rule
    // fires only when its predicate holds AND its own emitChance rolls — so a
    // failed roll drops to the next rule rather than going silent; the seeded
    // Random keeps the whole chain replayable.
    //   spec 100: urgent hunger
    //   spec  90: joy while building
    //   spec  80: mastery of the skill matching the current work
    //   spec  70: social need while working
    //   spec  60: married without children, joyful
    //   spec  50: idle, high neuroticism and fear
    private static final List<SpeechRule> RULES = List.of(
        // Physically urgent: a villager mid-starvation drops the work line.
        new SpeechRule(100, 0.7f,
            q -> q.urgentNeed == NeedType.HUNGER && q.urgentUrgency01 > 0.85f,
            new String[]{
                "I can't keep working, I have to eat.",
                "My hands are shaking from hunger...",
            }),
        // Joy while engaged in building.
        new SpeechRule(90, 0.6f,
            q -> q.goalType == Goal.Type.BUILD && q.engaged
                && q.dominant == Emotion.JOY && q.dominantIntensity > 0.5f,
            new String[]{
                "There's real satisfaction in this %goal%.",
                "This %goal% is good, honest work.",
            }),
        // Mastery pride tied to what they are actually doing.
        new SpeechRule(80, 0.6f,
            q -> q.engaged && q.bestSkillLevel > 0.8f && goalMatchesSkill(q.goalType, q.bestSkill),
            new String[]{"A %tier% %skill% never tires of this."}),
        // Social need while working.
        new SpeechRule(70, 0.6f,
            q -> q.engaged && q.urgentNeed == NeedType.SOCIAL && q.urgentUrgency01 > 0.4f,
            new String[]{
                "Working alone again... wish someone would stop by.",
                "Quiet work — I miss the company.",
            }),
        new SpeechRule(60, 0.5f,
            q -> q.marriage == FamilySystem.MarriageState.MARRIED && !q.hasChildren
                && q.dominant == Emotion.JOY,
            new String[]{"Even a hard day's %goal% feels light, married as I am."}),
        new SpeechRule(50, 0.5f,
            q -> !q.engaged && q.neuroticism > 0.7f && q.dominant == Emotion.FEAR,
            new String[]{
                "I should be doing something... why can't I settle?",
                "My thoughts won't sit still today.",
            })
    );

    static {
        // Rules must be authored in non-increasing specificity; fail at
        // class-init, never at runtime in someone's world.
        for (int i = 1; i < RULES.size(); i++) {
            // Equal specificities are allowed; only an increase from one rule to the next fails.
            // The exception comes from a static initializer, so the class fails to load at all.
            if (RULES.get(i).specificity() > RULES.get(i - 1).specificity()) {
                throw new IllegalStateException("VillagerSpeech.RULES must be authored in non-increasing specificity");
            }
        }
    }

    /**
     * Null-safe: a missing goal or skill never matches. COMBAT, TRADING and COOKING have no goal
     * here, so the mastery rule cannot fire for them.
     */
    private static boolean goalMatchesSkill(Goal.Type g, SkillType s) {
        if (g == null || s == null) return false;
        return switch (g) {
            case FARM -> s == SkillType.FARMING;
            case MINE -> s == SkillType.MINING;
            case CHOP_WOOD -> s == SkillType.WOODCUTTING;
            case BUILD -> s == SkillType.BUILDING;
            case CRAFT -> s == SkillType.CRAFTING;
            default -> false;
        };
    }

    /** Called every server tick to manage cooldowns. */
    public void tick() {
        // Stops at zero, so a counter never goes negative, however long a villager goes without
        // speaking.
        if (cooldownTicks > 0) cooldownTicks--;
        if (importantCooldownTicks > 0) importantCooldownTicks--;
    }

    /** Pure cooldown gate (unit-testable). speak()'s idle path gates on cooldownTicks;
     *  the important path gates on importantCooldownTicks only. */
    static boolean speechBlocked(boolean important, int idleCooldown, int importantCooldown) {
        // Example: an important call with an idle cooldown of 120 and an important cooldown of 0
        // is allowed; the same call made as non-important is blocked.
        return important ? importantCooldown > 0 : idleCooldown > 0;
    }

    /** True iff this goal has authored activity lines. */
    public static boolean isNarratable(Goal.Type type) {
        // A pure map lookup; it does not look at whether the pool has any lines.
        return ACTIVITY_PHRASES.containsKey(type);
    }

    /** Speak a line aloud (speech bubble, particles, voice) through the one gated funnel. */
    public boolean say(class_1646 villager, String text, EmotionState emotions) {
        // Defaults to non-important, so the line is gated by the idle cooldown and then sets a
        // full random idle cooldown.
        return say(villager, text, emotions, false);
    }

    /** Speak a line aloud (speech bubble, particles, voice).
     *  Subject to the speaker's own cooldown, the shared anti-echo window and
     *  the presence of a nearby player; silent when speech is off in the settings. */
    public boolean say(class_1646 villager, String text, EmotionState emotions, boolean important) {
        // Checked on every call, so turning the setting off takes effect at once.
        if (!SapienceConfig.get().enableSpeech) return false;
        // Runs before the text check and the world check, which are cheap and have no side effects
        // either.
        if (speechBlocked(important, cooldownTicks, importantCooldownTicks)) return false;
        if (text == null || text.isEmpty()) return false;
        // Speech happens only when the entity's world is a class_3218, since the bubble, particle
        // and sound calls below all take that type.
        if (!(villager.method_37908() instanceof class_3218 serverWorld)) return false;
        // Anti-echo: an identical line spoken by anyone within the
        // last ECHO_WINDOW ticks is silent.
        long now = serverWorld.method_8510();
        // Checked before the player scan, so a repeated line costs no search for players.
        if (!lineIsFresh(text, now)) return false;
        // Every gate up to here returns false with no side effects, so a refused call leaves
        // cooldowns and echo history unchanged.
        if (!hasNearbyListener(serverWorld, villager)) return false;

        broadcastSpeech(serverWorld, villager, text);
        showEmotionParticles(serverWorld, villager, emotions);
        playVoice(serverWorld, villager, emotions);
        // Recorded only after the line has been shown, so the echo window counts from real
        // utterances.
        markLine(text, now);
        // Important voices use a short floor; mundane say() callers cool down
        // like idle speech so a packed village after a death can't flood.
        if (important) {
            // Example: with an idle cooldown of 10 left, an important line sets the important
            // cooldown to 30 and raises the idle cooldown to 80. A larger idle cooldown, such as
            // 200, is kept as it is.
            importantCooldownTicks = IMPORTANT_COOLDOWN;
            cooldownTicks = Math.max(cooldownTicks, SPEECH_COOLDOWN_MIN);
        } else {
            // Gives the same 80 to 299 tick range as speak(), so chained non-important calls space
            // out like idle chatter.
            cooldownTicks = SPEECH_COOLDOWN_MIN + random.nextInt(SPEECH_COOLDOWN_MAX - SPEECH_COOLDOWN_MIN);
        }
        return true;
    }

    /** Speak an activity-flavored line for the goal. */
    public boolean sayIntent(class_1646 villager, Goal.Type goalType, EmotionState emotions) {
        String[] phrases = ACTIVITY_PHRASES.get(goalType);
        // A goal with no pool yields false without touching the Random, so the random sequence is
        // not consumed.
        if (phrases == null || phrases.length == 0) return false;
        // The goal line goes through say() as non-important and still has to pass every gate; a
        // false return can mean that a gate refused it.
        return say(villager, phrases[random.nextInt(phrases.length)], emotions);
    }

    /** What a villager says when someone nearby dies:
     *  a mourning line when grieving, otherwise a cold one. */
    public boolean sayDeathReaction(class_1646 villager, boolean grieving, EmotionState emotions) {
        // The MOURN lookup is null-checked because the pool comes from a map; COLD_DEATH is always
        // present.
        String[] pool = grieving ? ACTIVITY_PHRASES.get(Goal.Type.MOURN) : COLD_DEATH;
        if (pool == null || pool.length == 0) return false;
        // Sent as important, so a death reaction can speak through an idle cooldown, though it
        // still faces the echo window.
        return say(villager, pool[random.nextInt(pool.length)], emotions, true);
    }

    /** A lover rejected them: bitter lines if bitter, otherwise heartbreak. */
    public boolean sayRejection(class_1646 villager, boolean bitter, EmotionState emotions) {
        String[] pool = bitter ? BITTER_REJECTION : HEARTBREAK;
        // Both rejection pools are fixed, non-empty arrays, so this needs no null or empty check.
        return say(villager, pool[random.nextInt(pool.length)], emotions);
    }

    /**
     * Main speech update — called from Villager decision tick.
     */
    public void speak(class_1646 villager, EmotionState emotions, Goal currentGoal,
                      NeedSystem needs, Personality personality,
                      SkillSystem skills, FamilySystem family, boolean engaged,
                      String groundedState) {
        // speak() reads only the idle cooldown. An important say() therefore holds back idle
        // speech for at least 80 ticks afterwards.
        if (cooldownTicks > 0) return;

        // Returns before any random roll, so being outside a server world does not advance the
        // seeded sequence.
        if (!(villager.method_37908() instanceof class_3218 serverWorld)) return;

        // Dynamic speech rate: emotionally intense villagers speak more.
        // speechFrequency is a config multiplier.
        float speechChance = (0.0018f + personality.getExtraversion() * 0.006f)
                * (float) SapienceConfig.get().speechFrequency;
        // Worked example with extraversion 0.5 and speechFrequency 1.0: 0.0018 + 0.003 = 0.0048
        // per call. Intensity above 0.5 raises it to 0.012, and being distressed as well raises it
        // to 0.036, so the two multipliers stack to a factor of 7.5.
        if (emotions.getOverallIntensity() > 0.5f) speechChance *= 2.5f;
        if (emotions.isDistressed()) speechChance *= 3.0f;

        // nextFloat is in [0, 1), so a chance of 1 or more always passes and a chance of 0 or less
        // never does.
        if (random.nextFloat() > speechChance) return;

        // If nobody is close enough to read it, stay silent.
        if (!hasNearbyListener(serverWorld, villager)) return;

        // Generate what to say
        String utterance = generateUtterance(emotions, currentGoal, needs,
                personality, skills, family, engaged, groundedState);
        if (utterance == null) return;

        // Anti-echo: a line any villager spoke in the last ECHO_WINDOW ticks
        // is unsaid — no retry for a different line, just stay quiet.
        long now = serverWorld.method_8510();
        // Unlike the rule engine, a stale line is not swapped for another one; the villager stays
        // quiet and no cooldown starts, so it may try again on its next call.
        if (!lineIsFresh(utterance, now)) return;

        // Floating speech bubble
        broadcastSpeech(serverWorld, villager, utterance);

        // Particle burst + matching vocal tone
        showEmotionParticles(serverWorld, villager, emotions);
        playVoice(serverWorld, villager, emotions);
        // Records the line before the cooldown is set, matching the order used in say().
        markLine(utterance, now);

        // Only idle speech sets this full random cooldown; importantCooldownTicks is left
        // unchanged.
        cooldownTicks = SPEECH_COOLDOWN_MIN +
                random.nextInt(SPEECH_COOLDOWN_MAX - SPEECH_COOLDOWN_MIN);
    }

    // =========================================================================
    //  Rule engine
    // =========================================================================

    /** Builds the rule read model from the live systems. */
    private SpeechQuery buildQuery(EmotionState emotions, Goal currentGoal, NeedSystem needs,
                                   Personality personality, SkillSystem skills,
                                   FamilySystem family, boolean engaged) {
        // A fresh snapshot on every call, so rules never see values that change while they are
        // being evaluated.
        SpeechQuery q = new SpeechQuery();
        q.dominant = emotions.getDominantEmotion();
        // Intensity is read only when an emotion is dominant, which avoids calling getIntensity
        // with null.
        q.dominantIntensity = q.dominant != null ? emotions.getIntensity(q.dominant) : 0f;
        q.goalType = currentGoal != null ? currentGoal.getType() : null;
        q.engaged = engaged;
        // needs, skills and personality are used without null checks, so callers must pass
        // non-null systems; only family and currentGoal may be null.
        q.urgentNeed = needs.getMostUrgent();
        q.urgentUrgency01 = q.urgentNeed != null ? needs.getUrgency01(q.urgentNeed) : 0f;
        q.bestSkill = skills.getBestSkill();
        // A villager with no skill gets level 0, which fails both the mastery rule (> 0.8) and the
        // %tier% fill.
        q.bestSkillLevel = q.bestSkill != null ? skills.getLevel(q.bestSkill) : 0f;
        q.marriage = family != null ? family.getMarriageState() : null;
        // With no family, hasChildren is false, but marriage is null, so the
        // married-without-children rule still does not match.
        q.hasChildren = family != null && !family.getChildren().isEmpty();
        q.neuroticism = personality.getNeuroticism();
        return q;
    }

    /** Exposed for tests: rules are tried in specificity order; a matching rule
     *  emits only if its line fills and its {@code emitChance} rolls, otherwise
     *  the next rule is tried. Null if no rule emits. */
    String evaluateRules(SpeechQuery q) {
        // Example: if urgent hunger at 0.9 and joyful building both match, the hunger line wins
        // with probability 0.7. The building line then has 0.3 × 0.6 = 0.18, and about 0.12 is
        // left for lower rules or the fallback tiers.
        for (SpeechRule rule : RULES) {
            if (!rule.when().test(q)) continue;
            // A line is picked, and the Random advanced, even when the emit roll below fails, so
            // the roll itself shapes every later choice.
            String line = fill(rule.lines()[random.nextInt(rule.lines().length)], q);
            if (line == null) continue; // a rule whose slot is empty can't speak; another can.
            // The roll is made only after the line has filled, so a rule that cannot fill never
            // uses up an emit roll.
            if (random.nextFloat() < rule.emitChance()) return line;
        }
        return null;
    }

    /** Placeholder fill — a missing slot yields null (a line must never ship
     *  with a hole in it), and the engine then tries lower-specificity rules. */
    private String fill(String template, SpeechQuery q) {
        // Slots are resolved one after another, and any slot that cannot be filled returns null
        // right away, so no partly filled line escapes.
        String out = template;
        if (out.contains("%goal%")) {
            String noun = q.goalType != null ? GOAL_NOUN.get(q.goalType) : null;
            // Example: the goal GATHER_RESOURCES turns "This %goal% is good, honest work." into
            // "This gathering is good, honest work."; a goal with no noun gives null.
            if (noun == null || noun.isBlank()) return null;
            out = out.replace("%goal%", noun);
        }
        if (out.contains("%skill%")) {
            if (q.bestSkill == null) return null;
            // Uses the skill's own display name, so the wording depends on
            // SkillType.getDisplayName.
            out = out.replace("%skill%", q.bestSkill.getDisplayName());
        }
        if (out.contains("%tier%")) {
            // A level of 0 or below means no real skill, so the line is dropped instead of calling
            // the villager "skilled".
            if (q.bestSkillLevel <= 0f) return null;
            String tier = q.bestSkillLevel > 0.8f ? "master"
                    : q.bestSkillLevel > 0.6f ? "expert" : "skilled";
            out = out.replace("%tier%", tier);
        }
        return out;
    }

    /**
     * Tries rules first, then seven tiers in fixed order. Each tier either returns a line or falls
     * through, and most tiers use their own chance roll. The last tier always returns something,
     * so this method never returns null.
     */
    private String generateUtterance(EmotionState emotions, Goal currentGoal,
                                     NeedSystem needs, Personality personality,
                                     SkillSystem skills, FamilySystem family,
                                     boolean engaged, String groundedState) {

        // Rules first, in specificity order.
        String ruled = evaluateRules(buildQuery(emotions, currentGoal, needs,
                personality, skills, family, engaged));
        // A rule line skips the fallback tiers entirely, including the compound-emotion tier.
        if (ruled != null) return ruled;

        // Priority 1: Compound emotion phrases
        Emotion.CompoundEmotion compound = emotions.getCompoundEmotion();
        // The 50% roll is made before the pool is looked up. A compound emotion without a pool
        // still costs the roll and then falls through.
        if (compound != null && random.nextFloat() < 0.50f) {
            String[] phrases = COMPOUND_PHRASES.get(compound);
            if (phrases != null) return phrases[random.nextInt(phrases.length)];
        }

        // Priority 2: Dominant emotion phrases
        Emotion dominant = emotions.getDominantEmotion();
        // Intensity must be above 0.5 before the 70% roll is even made, so quiet emotions never
        // reach the emotion pools.
        if (dominant != null && emotions.getIntensity(dominant) > 0.5f) {
            String[] phrases = EMOTION_PHRASES.get(dominant);
            if (phrases != null && random.nextFloat() < 0.70f) {
                return phrases[random.nextInt(phrases.length)];
            }
        }

        // Priority 3: Activity-based (only when actually engaged in the goal)
        if (engaged && currentGoal != null && random.nextFloat() < 0.6f) {
            // Requires engaged, so a villager that has a goal but is not working on it skips
            // activity lines.
            String[] phrases = ACTIVITY_PHRASES.get(currentGoal.getType());
            if (phrases != null) return phrases[random.nextInt(phrases.length)];
        }

        // Priority 4: Need-based
        NeedType urgent = needs.getMostUrgent();
        // No chance roll here: once any need is above 0.6 and the earlier tiers fail, the need
        // line is certain, and the skill, family and personality tiers are never reached.
        if (urgent != null && needs.getUrgency(urgent) > 0.6f) {
            return generateNeedSpeech(urgent);
        }

        // Priority 5: Skill pride (rare)
        if (random.nextFloat() < 0.12f) {
            // Chosen only after a 12% roll; levels of 0.5 or below then fall through, even though
            // the roll was used.
            SkillType best = skills.getBestSkill();
            if (skills.getLevel(best) > 0.5f) {
                // Uses the same tier thresholds as fill, so the best skill gives the same title on
                // both paths.
                return generateSkillPride(best, skills.getLevel(best));
            }
        }

        // Priority 6: Family topics
        if (family != null && random.nextFloat() < 0.18f) {
            // No marriage filter here: a single villager with a FamilySystem still gets the
            // default wishful lines.
            return generateFamilySpeech(family);
        }

        // Priority 7: Personality-driven chitchat
        return generatePersonalityChat(personality);
    }

    /**
     * A switch expression without a default must cover every constant, so each NeedType value has
     * its own pool here.
     */
    private String generateNeedSpeech(NeedType need) {
        return switch (need) {
            case HUNGER -> pick("I'm starving!", "Need food... now.", "My stomach is eating itself.",
                    "When was the last time I ate?", "Food... please...");
            case REST -> pick("I can't... keep... eyes... open...", "I desperately need sleep.",
                    "Running on empty here.", "Is it bedtime yet?");
            case SAFETY -> pick("This place isn't safe.", "We need better defenses.",
                    "I keep looking over my shoulder.", "Someone help, I'm scared.");
            case SOCIAL -> pick("It's so lonely...", "Does anyone want to talk?",
                    "I miss having friends around.", "Hello? Anyone out there?");
            case PURPOSE -> pick("I need something meaningful to do.", "What's my purpose?",
                    "I feel so useless right now.", "Give me a task, anything!");
            case COMFORT -> pick("I wish I had a warm bed.", "This place is uncomfortable.",
                    "Home sweet home... if only I had one.", "I need shelter.");
            case CURIOSITY -> pick("There MUST be more to discover!", "I'm bored out of my mind.",
                    "The same routine every day...", "I need an adventure!");
        };
    }

    private String generateSkillPride(SkillType skill, float level) {
        // Callers reach this only above level 0.5, so "skilled" covers levels from just above 0.5
        // up to 0.6.
        String title = level > 0.8f ? "master" : level > 0.6f ? "expert" : "skilled";
        return switch (skill) {
            case FARMING -> "I'm quite the " + title + " farmer, if I do say so myself!";
            case MINING -> "These mines hold no secrets from a " + title + " miner like me!";
            case COMBAT -> "I've become a " + title + " warrior through many battles.";
            case BUILDING -> "As a " + title + " builder, I take pride in every structure.";
            case WOODCUTTING -> "Nobody chops wood like this " + title + " lumberjack!";
            case TRADING -> "As a " + title + " trader, I always get the best deals.";
            case COOKING -> "My cooking has reached " + title + " level! Taste for yourself!";
            // Skills without their own sentence, such as CRAFTING, get this generic line with no
            // title.
            default -> "I've been practicing hard and it shows!";
        };
    }

    private String generateFamilySpeech(FamilySystem family) {
        // Any marriage state other than the three listed, including the single state, gets the
        // hopeful default lines.
        return switch (family.getMarriageState()) {
            case COURTING -> pick("I think I'm falling in love...", "They're so wonderful.",
                    "*daydreams about someone special*", "My heart belongs to another.");
            case ENGAGED -> pick("We're getting married!", "I can't wait for the wedding!",
                    "I'm the happiest villager alive!", "Have you heard? I'm engaged!");
            // The married pool splits on children, mirroring the hasChildren check the rule engine
            // makes for the married rule.
            case MARRIED -> family.getChildren().isEmpty()
                    ? pick("Married life is wonderful.", "I love coming home to my partner.",
                            "We're thinking about starting a family.", "My spouse is my everything.")
                    : pick("The children are growing so fast!", "Being a parent is exhausting but worth it.",
                            "I'd do anything for my family.", "My kids make me so proud!",
                            "Family is everything.", "Home is where my family is.");
            default -> pick("Maybe someday I'll find someone special.",
                    "Love will find me when the time is right.",
                    "I see couples and wonder...");
        };
    }

    private String generatePersonalityChat(Personality p) {
        // Checks run in a fixed order, so a villager with extraversion 0.8 and neuroticism 0.9
        // gets extrovert lines, never the anxious ones.
        if (p.getExtraversion() > 0.7f)
            return pick(EXTROVERT_IDLE);
        else if (p.getExtraversion() < 0.3f)
            return pick(INTROVERT_IDLE);
        else if (p.getOpenness() > 0.7f)
            return pick(HIGH_OPENNESS_IDLE);
        else if (p.getNeuroticism() > 0.7f)
            return pick(HIGH_NEUROTICISM_IDLE);
        else
            return pick("...", "Hmm.", "Nice weather.", "Another day in the village.",
                    "I wonder what's for dinner.", "Life goes on.", "Things could be worse.",
                    "Things could be better, too.");
    }

    public String generateGreeting(Relationship relationship, Personality personality) {
        // A low-familiarity check comes before the romance check, so a partner with familiarity
        // below 0.1 is greeted like a stranger.
        if (relationship == null || relationship.getFamiliarity() < 0.1f)
            return pick(GREETINGS_NEUTRAL);
        if (relationship.getType() == Relationship.Type.ROMANTIC_PARTNER)
            return pick(GREETINGS_ROMANTIC);
        // Example: a disposition of 0.5 gives a friendly greeting, -0.3 a hostile one, and 0.1 a
        // neutral one.
        if (relationship.getOverallDisposition() > 0.4f)
            return pick(GREETINGS_FRIEND);
        if (relationship.getOverallDisposition() < -0.2f)
            return pick(GREETINGS_HOSTILE);
        return pick(GREETINGS_NEUTRAL);
    }

    private void broadcastSpeech(class_3218 world, class_1646 villager, String text) {
        // Three ticks per character on a 45-tick base, clamped to 60–170. Examples: "Oh!" gives
        // 54, raised to 60; 20 characters give 105; 42 characters give 171, capped at 170.
        int duration = Math.max(60, Math.min(170, 45 + text.length() * 3));
        SpeechBubbles.show(world, villager, text, duration);
    }

    /** A villager may only "speak" where a player is within the configured speech radius. */
    private boolean hasNearbyListener(class_3218 world, class_1646 villager) {
        // The radius is read from config on each call, so a config change applies to the very next
        // check.
        double radius = SapienceConfig.get().speechRadius;
        for (class_3222 player : world.method_18456()) {
            // Returns at the first player found strictly inside the radius; an empty player list
            // means no listener.
            if (player.method_5739(villager) < radius) return true;
        }
        return false;
    }

    public void showEmotionParticles(class_3218 world, class_1646 villager, EmotionState emotions) {
        Emotion dominant = emotions.getDominantEmotion();
        // The particle threshold of 0.55 is higher than the voice threshold of 0.45, so a villager
        // at intensity 0.5 gets a shifted voice but no particles.
        if (dominant == null || emotions.getIntensity(dominant) < 0.55f) return;

        double x = villager.method_23317();
        double y = villager.method_23318() + villager.method_17682() + 0.3;
        double z = villager.method_23321();

        // Emotions not listed, such as FEAR, SURPRISE or ANTICIPATION, yield null and produce no
        // particles.
        class_2394 particle = switch (dominant) {
            case JOY -> class_2398.field_11211;      // Happy villager
            case TRUST -> class_2398.field_11201;    // Heart
            case ANGER -> class_2398.field_11231;    // Angry villager
            case SADNESS -> class_2398.field_18306;  // Falling water
            case DISGUST -> class_2398.field_11231;  // Angry villager
            default -> { yield null; }
        };

        if (particle == null) return;
        // Above 0.8 the burst doubles from one particle to two.
        int count = emotions.getIntensity(dominant) > 0.8f ? 2 : 1;
        world.method_65096(particle, x, y, z, count, 0.2, 0.2, 0.2, 0.0);
    }

    /**
     * Options must not be empty, since nextInt requires a positive bound.
     */
    private String pick(String... options) {
        return options[random.nextInt(options.length)];
    }

    /** Vocal color by emotion: the sound and a pitch shift (higher when JOY/TRUST/ANTICIPATION/SURPRISE,
     *  lower under ANGER/DISGUST/SADNESS/FEAR), plus a stable per-villager timbre. */
    public void playVoice(class_3218 world, class_1646 villager, EmotionState emotions) {
        Emotion dominant = emotions.getDominantEmotion();
        // With no dominant emotion, intensity is 0, so the default sound and a zero shift are
        // used.
        float intensity = dominant != null ? emotions.getIntensity(dominant) : 0f;
        // Anchor sound first; the emotion then shifts the pitch.
        class_3414 sound = class_3417.field_15175;
        float shift = 0f;
        // Below 0.45 intensity the emotion has no effect, and only the per-villager timbre changes
        // the pitch.
        if (dominant != null && intensity > 0.45f) {
            switch (dominant) {
                case JOY, TRUST, ANTICIPATION -> {
                    sound = class_3417.field_14815;
                    shift = 0.22f * intensity;
                }
                case ANGER, DISGUST -> {
                    sound = class_3417.field_15008;
                    shift = -0.20f * intensity;
                }
                case SADNESS, FEAR -> {
                    sound = class_3417.field_15008;
                    shift = -0.28f * intensity;
                }
                case SURPRISE -> {
                    sound = class_3417.field_14815;
                    shift = 0.30f * intensity;
                }
                default -> { }
            }
        }
        // Stable per-villager timbre from the UUID hash, in [-0.1, 0.1].
        float timbre = ((villager.method_5667().hashCode() & 0xff) / 255.0f - 0.5f) * 0.2f;
        // Example: JOY at intensity 1.0 with timbre +0.1 gives 1.0 + 0.22 + 0.1 = 1.32. The clamp
        // keeps any result inside 0.6–1.6.
        float pitch = Math.max(0.6f, Math.min(1.6f, 1.0f + shift + timbre));
        // Played at a fixed volume of 0.9 from the villager's position; only the sound and pitch
        // change with emotion.
        world.method_43128(null, villager.method_23317(), villager.method_23318(), villager.method_23321(), sound, class_3419.field_15254, 0.9f, pitch);
    }
}
