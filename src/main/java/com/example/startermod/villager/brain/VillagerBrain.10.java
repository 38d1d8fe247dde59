package com.example.startermod.villager.brain;
import com.example.startermod.config.SapienceConfig;
import com.example.startermod.villager.combat.CombatSystem;
import com.example.startermod.villager.communication.VillagerSpeech;
import com.example.startermod.villager.coordination.TaskClaimRegistry;
import com.example.startermod.villager.diagnostics.Diagnostics;
import com.example.startermod.villager.emotion.Emotion;
import com.example.startermod.villager.emotion.EmotionEngine;
import com.example.startermod.villager.emotion.EmotionState;
import com.example.startermod.villager.gathering.GatheringSystem;
import com.example.startermod.villager.goals.Goal;
import com.example.startermod.villager.inventory.VillagerInventory;
import com.example.startermod.villager.knowledge.KnowledgeSystem;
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
import com.example.startermod.villager.psychology.PsychologySystem;
import com.example.startermod.villager.social.ReactionDivergence;
import com.example.startermod.villager.social.Relationship;
import com.example.startermod.villager.social.SocialNetwork;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.class_1268;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1542;
import net.minecraft.class_1588;
import net.minecraft.class_1646;
import net.minecraft.class_1657;
import net.minecraft.class_1743;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2398;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_9334;

/**
 * The brain of a villager. Ties together its cognitive systems:
 * emotions, memories, needs, relationships, perception, knowledge,
 * inventory, combat, gathering and psychology.
 */
public class VillagerBrain {

    private final class_1646 villager;
    private final Personality personality;
    private final EmotionState emotionState;
    private final EmotionEngine emotionEngine;
    private final MemoryBank memoryBank;
    private final NeedSystem needSystem;
    private final SocialNetwork socialNetwork;
    private final PerceptionSystem perception;
    private final KnowledgeSystem knowledge;
    private final VillagerInventory inventory;
    private final CombatSystem combatSystem;
    private final GatheringSystem gatheringSystem;
    private final MilitarySystem militarySystem;
    private final PsychologySystem psychologySystem;
    private final VillagerSpeech speech;

    private Goal currentGoal;
    private int stuckTicks;
    // Absolute end tick of the flee/freeze reflex after a hit.
    private long panicUntil = Long.MIN_VALUE;
    // Absolute end tick of the "threatened" window that follows a hit.
    private long threatenedUntil = Long.MIN_VALUE;
    // Position of the most recent attacker.
    private class_2338 lastThreatPos;
    // Set when the villager holds still on purpose (e.g. while consoling).
    private boolean intentionalStillness;

    // Griever console: remembers WHO they're consoling across ticks, and the
    // cooldowns that stop the pair handshaking forever / re-pairing instantly.
    private UUID consoleTarget = null;
    private int consoleEngagedTicks = 0;  // ticks spent beside the griever
    private int consolePursuitTicks = 0;  // total pursuit — the real give-up deadline
    private class_2338 consoleClaimPos = null; // the griever we reserved
    private long consoleRestUntil = Long.MIN_VALUE; // griever: refuse being consoled until
    private final Map<UUID, Long> consoleCooldownUntil = new HashMap<>();

    // Players who have already been sent the first-hit chat hint.
    private static final Set<UUID> HIT_HINTED =
        ConcurrentHashMap.newKeySet();

    // Per-player hit count; the tutorial grace covers the first three strikes.
    private final Map<UUID, Integer> playerStrikes = new HashMap<>();
    private long lastRallyTick = -100000L;
    private UUID followingPlayer = null; // player they're currently escorting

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
            } else if (consolePursuitTicks >= 600) {
                clearConsole();                          // pursued too long — give up
            } else if (consoleEngagedTicks >= 400) {
                clearConsole();                          // hard cap on time spent beside them
            } else if (consoleEngagedTicks >= 200 && !grieverIsDistressed(gb)) {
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
        class_2338 now = griever.method_24515();
        if (consoleClaimPos != null && !consoleClaimPos.equals(now)) {
            TaskClaimRegistry.get().release(consoleClaimPos, villager.method_5667());
        }
        TaskClaimRegistry.get().tryClaim(now, villager.method_5667(), villager.method_37908().method_8510(), 200);
        consoleClaimPos = now;
    }

    /**
     * This is safe to call with no session active; it then only resets the counters.
     */
    private void clearConsole() {
        if (consoleTarget != null) {
            long now = villager.method_37908().method_8510();
            // The cooldown is set before consoleTarget is cleared, because clearing the target
            // first would lose the UUID. This villager skips the same griever for 2400 ticks.
            consoleCooldownUntil.put(consoleTarget, now + 2400L); // no instant re-console
            // Actually consoled this griever (not a pre-contact abort) — they
            // rest from further consoling for a while.
            if (consoleEngagedTicks > 0) {
                VillagerBrain gb = findBrain(consoleTarget);
                if (gb != null) gb.consoleRestUntil = now + 4800L;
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
        UUID id = currentGoal != null ? (UUID) currentGoal.getContextValue("target") : null;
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
                if (HIT_HINTED.add(attackerId) && villager.method_37908() instanceof class_3218 sw3) {
                    String line = grace
                        ? "\u00A7e[Sapience] \u00A7f" + selfName()
                            + " \u00A77flinches and backs away \u2014 keep hurting them and they'll hold a real grudge."
                        : "\u00A7c[Sapience] \u00A7f" + selfName() + " \u00A77won't forget this.";
                    for (class_3222 pl : sw3.method_18456()) {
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

}
