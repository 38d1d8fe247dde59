package com.example.startermod.villager.brain;
import com.example.startermod.config.SapienceConfig;
import com.example.startermod.villager.combat.CombatSystem;
import com.example.startermod.villager.communication.DramaDirector;
import com.example.startermod.villager.communication.SpeechBubbles;
import com.example.startermod.villager.communication.VillagerSpeech;
import com.example.startermod.villager.emotion.Emotion;
import com.example.startermod.villager.emotion.EmotionState;
import com.example.startermod.villager.family.FamilySystem;
import com.example.startermod.villager.genetics.Genome;
import com.example.startermod.villager.goals.Goal;
import com.example.startermod.villager.inventory.VillagerInventory;
import com.example.startermod.villager.memory.Memory;
import com.example.startermod.villager.memory.MemoryBank;
import com.example.startermod.villager.memory.MemoryType;
import com.example.startermod.villager.needs.NeedSystem;
import com.example.startermod.villager.needs.NeedType;
import com.example.startermod.villager.personality.Personality;
import com.example.startermod.villager.psychology.PsychologySystem;
import com.example.startermod.villager.skills.SkillSystem;
import com.example.startermod.villager.skills.SkillType;
import com.example.startermod.villager.social.Relationship;
import com.example.startermod.villager.social.SocialNetwork;
import com.example.startermod.villager.society.SocietySystem;
import com.example.startermod.villager.village.Chronicle;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1542;
import net.minecraft.class_1646;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2394;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_9334;

/**
 * Per-villager state behind player-facing behaviour: greetings, pestering, apologies, walking with
 * a player and parting gifts. The hint sets are static, so each hint is shown once per player
 * across all villagers, not once per villager.
 */
public class VillagerBrain {

    private final class_1646 villager;
    private final Personality personality;
    private final EmotionState emotionState;
    private final MemoryBank memoryBank;
    private final NeedSystem needSystem;
    private final SocialNetwork socialNetwork;
    private final VillagerInventory inventory;
    private final SkillSystem skillSystem;
    private final CombatSystem combatSystem;
    private final FamilySystem familySystem;
    private final PsychologySystem psychologySystem;
    private final VillagerSpeech speech;
    private Goal currentGoal;

    // Per-player short-window interaction counter for pestering escalation.
    // [0] = window start tick, [1] = count within window.
    private final Map<UUID, long[]> interactWindow = new HashMap<>();
    // One contextual hint per player per session.
    private static final Set<UUID> FIRST_CONTACT_HINTED = ConcurrentHashMap.newKeySet();
    private static final Set<UUID> GIFT_HINTED = ConcurrentHashMap.newKeySet();
    private static final Set<UUID> HIT_HINTED = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Integer> playerStrikes = new HashMap<>();
    /**
     * The large negative start makes the first apology or gift pass its cooldown even at tick 0,
     * since now minus -100000 is far above 1200 or 6000.
     */
    private long lastApologyTick = -100000L;
    private long lastRallyTick = -100000L;
    private UUID followingPlayer = null;
    private long followStartTick = 0L;
    private long lastFollowRemarkTick = -100000L;
    private long lastGiftToPlayerTick = -100000L;
    private final Map<UUID, ArrayDeque<long[]>> recentGifts = new HashMap<>();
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
            interactWindow.values().removeIf(w -> pnow - w[0] > 200L);
        }
        long[] pw = interactWindow.computeIfAbsent(player.method_5667(), k -> new long[]{pnow, 0});
        // The window starts at the first click and is not extended by later clicks. Clicks at
        // ticks 0, 150 and 250 count as 1, 2, then 1 again.
        if (pnow - pw[0] > 200L) { pw[0] = pnow; pw[1] = 0; }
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
        // If the partner is not loaded or unnamed, the name is null and line 193 falls back to a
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
        // The dark window, ticks 12200 to 23000 exclusive, matches executeFollowPlayer. The first
        // matching reason wins: night, then threats, then tiredness.
        long tod = villager.method_37908().method_8532() % 24000;
        boolean dark = tod > 12200 && tod < 23000;
        if (dark && personality.getBravery() < 0.55f)
            return "It's too late to go wandering — ask me come morning.";
        if (!combatSystem.detectThreats().isEmpty() && personality.getBravery() < 0.5f)
            return "It's not safe to leave just now.";
        if (needSystem.getSatisfaction(NeedType.REST) < 0.3f)
            return "I'm worn out — another time.";
        return null;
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
        long tod = now % 24000;
        boolean dark = tod > 12200 && tod < 23000;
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
        // The cooldown is stamped only when something is actually given, at line 493.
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

}
