package com.example.startermod.villager.brain;

import com.example.startermod.config.SapienceConfig;
import com.example.startermod.villager.communication.VillagerSpeech;
import com.example.startermod.villager.emotion.Emotion;
import com.example.startermod.villager.emotion.EmotionEngine;
import com.example.startermod.villager.emotion.EmotionState;
import com.example.startermod.villager.inventory.VillagerInventory;
import com.example.startermod.villager.knowledge.KnowledgeSystem;
import com.example.startermod.villager.memory.MemoryBank;
import com.example.startermod.villager.needs.NeedSystem;
import com.example.startermod.villager.needs.NeedType;
import com.example.startermod.villager.perception.PerceptionSystem;
import com.example.startermod.villager.perception.Stimulus;
import com.example.startermod.villager.perception.StimulusType;
import com.example.startermod.villager.personality.Personality;
import com.example.startermod.villager.psychology.PsychologySystem;
import com.example.startermod.villager.schedule.DailySchedule;
import com.example.startermod.villager.social.Relationship;
import com.example.startermod.villager.social.SocialNetwork;

import net.minecraft.class_1646;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_3222;

/**
 * The cognitive core of a villager.
 *
 * This brain governs:
 *   • Personality & emotions
 *   • Memory
 *   • Needs
 *   • Social relationships
 *   • Knowledge of the world
 *   • Physical inventory (items, gifts)
 *   • Psychology (traumas, stress, grudges, loyalty)
 *   • Speech
 *   • Daily schedule
 */
public class VillagerBrain {

    // ── The resident's name (may be unset). ──
    private String villagerName = null;

    private final class_1646 villager;

    // ── Sapience systems ──
    private final Personality       personality;
    private final EmotionState      emotionState;
    private final EmotionEngine     emotionEngine;
    private final MemoryBank        memoryBank;
    private final NeedSystem        needSystem;
    private final SocialNetwork     socialNetwork;
    private final PerceptionSystem  perception;
    private final KnowledgeSystem   knowledge;
    private final VillagerInventory inventory;
    private final PsychologySystem  psychologySystem;
    private final VillagerSpeech    speech;
    private final DailySchedule     schedule;
    private boolean wasAfraid = false;

    // ── Private leak: held-back feelings surfacing at night, alone at home ──
    /** True when a strong negative feeling has been held back. */
    private boolean leakArmed = false;
    /** At most one leak per sleep phase. */
    private boolean leakedToday = false;
    /** Entity age until which the leak window is held open. */
    private int leakHoldUntilAge = Integer.MIN_VALUE;
    private boolean leakDayInit = false;
    private boolean wasAsleepPhase = false;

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
    private com.example.startermod.villager.personality.Trait lastDominantTrait;

    /**
     * Watch the dominant personality Trait. The first call only records it; when it
     * later changes, record it once: a PERSONALITY_SHIFT chronicle line plus a broadcast.
     */
    private void checkTraitShift() {
        java.util.List<com.example.startermod.villager.personality.Trait> traits =
            com.example.startermod.villager.personality.Trait.of(personality);
        com.example.startermod.villager.personality.Trait cur = traits.isEmpty() ? null : traits.get(0);
        // The first call only records a baseline, so a villager's starting trait is never
        // announced as a shift. The comparison is by identity, and null to null counts as
        // unchanged.
        if (!traitShiftInit) { lastDominantTrait = cur; traitShiftInit = true; return; }
        if (cur == lastDominantTrait) return;
        com.example.startermod.villager.personality.Trait old = lastDominantTrait;
        lastDominantTrait = cur;
        announceTraitShift(old, cur);
    }

    private void announceTraitShift(com.example.startermod.villager.personality.Trait old,
                                    com.example.startermod.villager.personality.Trait now) {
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
        com.example.startermod.villager.village.Chronicle.record(
            com.example.startermod.villager.village.Chronicle.Category.PERSONALITY_SHIFT,
            villager.method_5667(), null, 0, chronicle);
        broadcastDrama(drama, villager.method_23317(), villager.method_23318(), villager.method_23321(),
            net.minecraft.class_2398.field_11215);
    }

    // ── Bond milestones ──
    /** Last bond tier seen per player UUID, so a milestone fires only when the tier
     *  RISES. Bounded to 16 entries; absent = first seen. */
    private final java.util.Map<java.util.UUID, Integer> lastBondTier = new java.util.HashMap<>();
    /** NBT schema version. */
    private static final int NBT_SCHEMA_VERSION = 1;

    /**
     * Watch the bond tier toward each player within 34 blocks and announce when it rises
     * to tier 1 or above. A standing grudge holds the tier at 0.
     */
    private void checkBondMilestones() {
        // Only runs on a server world; anywhere else the check returns at once.
        if (!(villager.method_37908() instanceof net.minecraft.class_3218 sw)) return;
        for (net.minecraft.class_3222 p : sw.method_18456()) {
            // 1156 is 34 squared, so this compares squared distance.
            if (p.method_5858(villager) > 1156.0) continue;       // >34 blocks
            java.util.UUID pid = p.method_5667();
            com.example.startermod.villager.social.Relationship rel = socialNetwork.get(pid);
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

    private void announceBondMilestone(net.minecraft.class_1657 player, int tier) {
        String who = displayName();
        String drama = tier >= 2
            ? "§a" + who + " has become devoted to you — they'd stand by you now."
            : "§a" + who + " has warmed to you — a friend now.";
        String chronicle = tier >= 2 ? who + " became devoted to you." : who + " came to count you a friend.";
        broadcastDrama(drama, villager.method_23317(), villager.method_23318(), villager.method_23321(),
            net.minecraft.class_2398.field_11201);
        // Record the milestone in the chronicle.
        com.example.startermod.villager.village.Chronicle.record(
            com.example.startermod.villager.village.Chronicle.Category.BOND,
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
            if (villager.method_37908() instanceof net.minecraft.class_3218 sw)
                sw.method_65096(net.minecraft.class_2398.field_11204, villager.method_23317(),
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
        net.minecraft.class_2338 home = memoryBank.recallLocation("home");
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
        if (villager.method_37908() instanceof net.minecraft.class_3218 sw) {
            // A visible tell above the head: one particle for grief, another for fear.
            net.minecraft.class_2394 tell = sadder
                ? net.minecraft.class_2398.field_18306
                : net.minecraft.class_2398.field_11202;
            sw.method_65096(tell, villager.method_23317(),
                villager.method_23318() + villager.method_17682(), villager.method_23321(), 2, 0.1D, 0.1D, 0.1D, 0D);
        }
        String line = sadder ? sadLeakLine() : fearLeakLine();
        // If neither cause has a line, nothing is spoken, but the particle tell still shows.
        if (line == null) line = sadder ? fearLeakLine() : sadLeakLine();   // fallback to the other
        if (line != null && com.example.startermod.config.SapienceConfig.get().enableSpeech)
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
    public static String severestTraumaCause(java.util.List<PsychologySystem.Trauma> traumas, float minSeverity) {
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
        String ep = com.example.startermod.villager.personality.Trait.epithetOf(personality);
        return ep == null ? villagerName : villagerName + " " + ep;
    }

    /** Internal shorthand — delegates to {@link #displayName()}. */
    private String selfName() { return displayName(); }

    /** A label for a third party: a named villager's display name, else the player's
     *  profile name, else the entity's custom name, else "someone". */
    private static String dramaLabel(net.minecraft.class_1309 e) {
        if (e instanceof class_1646 ve) {
            VillagerBrain b = SmartVillagerManager.getInstance().getBrain(ve);
            // An unnamed villager falls through to the custom-name check below.
            if (b != null && b.villagerName != null && !b.villagerName.isBlank()) return b.displayName();
        }
        if (e instanceof net.minecraft.class_1657 p) return p.method_7334().getName();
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
    private final java.util.Map<java.util.UUID, java.util.ArrayDeque<long[]>> recentGifts
        = new java.util.HashMap<>();

    /** A player gives the villager a gift. The value scales with the stack size,
     *  agreeableness, dire hunger and the category's taste, and is reduced by recent
     *  gifts of the same category within one in-game day. */
    public void onReceiveGift(class_1657 player, class_1799 stack) {
        Relationship rel = socialNetwork.getOrCreate(player.method_5667());
        // Only stacks carrying the food component count as food. Only food can make the gift
        // desperate, and only below 0.3 hunger satisfaction.
        boolean isFood = stack.method_57826(net.minecraft.class_9334.field_50075);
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
        var recent = recentGifts.computeIfAbsent(player.method_5667(), k -> new java.util.ArrayDeque<>());
        // Only gifts from the last 24000 ticks count. They are counted before the current gift is
        // appended, so the first gift of a kind gets n=0 (×1.0), the second within the day ×0.5
        // and the third ×0.33.
        recent.removeIf(g -> giftTick - g[1] > 24_000L);
        int recentSameKind = 0;
        for (long[] g : recent) if (g[0] == giftCat.ordinal()) recentSameKind++;
        value *= giftSaturationMultiplier(recentSameKind);
        // The deque is trimmed to 8 entries after this, so a later count is at most 8 and the
        // multiplier never drops below 1/9.
        recent.addLast(new long[]{giftCat.ordinal(), giftTick});
        while (recent.size() > 8) recent.removeFirst();
        // Pruning runs only once more than 32 players are tracked. It drops deques that are empty
        // or whose newest gift is over a day old, so the map can stay above 32 while many givers
        // are recent. The isEmpty test runs first, so peekLast is never called on an empty deque.
        if (recentGifts.size() > 32) recentGifts.values().removeIf(d -> d.isEmpty() || giftTick - d.peekLast()[1] > 24_000L);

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
            memoryBank.store(new com.example.startermod.villager.memory.Memory(
                com.example.startermod.villager.memory.MemoryType.SOCIAL, "saved_me_when_starving",
                villager.method_37908().method_8510(), villager.method_24515(),
                player.method_5667(), com.example.startermod.villager.emotion.Emotion.TRUST, 0.95f));
            psychologySystem.addLoyalty(player.method_5667(), 0.4f);
            emotionState.trigger(com.example.startermod.villager.emotion.Emotion.TRUST, 0.6f);
            emotionState.trigger(com.example.startermod.villager.emotion.Emotion.JOY, 0.5f);
        } else {
            // Warm memory of the gift
            memoryBank.store(new com.example.startermod.villager.memory.Memory(
                com.example.startermod.villager.memory.MemoryType.SOCIAL, "received_gift",
                villager.method_37908().method_8510(), villager.method_24515(),
                player.method_5667(), com.example.startermod.villager.emotion.Emotion.JOY,
                Math.min(1f, value)));
        }
        // A disliked gift is still accepted, with a flinch of fear.
        if (dislikedGift)
            emotionState.trigger(com.example.startermod.villager.emotion.Emotion.FEAR, 0.35f);
        // Hold the giver's gaze.
        lookAtSustained(player, 80);
        if (villager.method_37908() instanceof net.minecraft.class_3218 sw) {
            villager.method_5988().method_6226(player, 30.0f, 30.0f);
            if (!dislikedGift)   // a disliked gift earns no particles
                sw.method_65096(net.minecraft.class_2398.field_11201, villager.method_23317(),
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
                sp.method_7353(net.minecraft.class_2561.method_43470(msg), true);
                // Opt-in breakdown of the gift math.
                if (com.example.startermod.config.SapienceConfig.get().showInteractionAnalysis)
                    sp.method_7353(net.minecraft.class_2561.method_43470(
                        giftBreakdownLine(stack.method_7947(), personality.getAgreeableness(),
                            desperate, giftCat, lovedGift, dislikedGift, recentSameKind)), false);
            }
            // Nearby villagers react to the witnessed gift.
            com.example.startermod.villager.social.ReactionDivergence
                .witness(sw, villager, com.example.startermod.villager.social.ReactionDivergence.Catalyst.GIFTED, 10.0);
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

    private static String fmt(float v) { return String.format(java.util.Locale.ROOT, "%.2f", v); }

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

}
