package com.example.startermod.villager.brain;

import com.example.startermod.villager.awareness.AwarenessSystem;
import com.example.startermod.villager.building.BuildingSystem;
import com.example.startermod.villager.combat.CombatSystem;
import com.example.startermod.villager.communication.VillagerSpeech;
import com.example.startermod.villager.economy.EconomySystem;
import com.example.startermod.villager.emotion.Emotion;
import com.example.startermod.villager.emotion.EmotionState;
import com.example.startermod.villager.gathering.GatheringSystem;
import com.example.startermod.villager.inventory.VillagerInventory;
import com.example.startermod.villager.knowledge.KnowledgeSystem;
import com.example.startermod.villager.memory.Memory;
import com.example.startermod.villager.memory.MemoryBank;
import com.example.startermod.villager.military.MilitarySystem;
import com.example.startermod.villager.needs.NeedSystem;
import com.example.startermod.villager.needs.NeedType;
import com.example.startermod.villager.perception.PerceptionSystem;
import com.example.startermod.villager.personality.Personality;
import com.example.startermod.villager.psychology.PsychologySystem;
import com.example.startermod.villager.schedule.DailySchedule;
import com.example.startermod.villager.skills.SkillSystem;
import com.example.startermod.villager.skills.SkillType;
import com.example.startermod.villager.social.Relationship;
import com.example.startermod.villager.social.SocialNetwork;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1646;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2394;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3532;

public class VillagerBrain {
    private final class_1646 villager;
    private final Personality personality;
    private final EmotionState emotionState;
    private final MemoryBank memoryBank;
    private final NeedSystem needSystem;
    private final SocialNetwork socialNetwork;
    private final PerceptionSystem perception;
    private final KnowledgeSystem knowledge;
    private final VillagerInventory inventory;
    private final SkillSystem skillSystem;
    private final BuildingSystem buildingSystem;
    private final CombatSystem combatSystem;
    private final GatheringSystem gatheringSystem;
    private final MilitarySystem militarySystem;
    private final EconomySystem economySystem;
    private final PsychologySystem psychologySystem;
    private final VillagerSpeech speech;
    private final DailySchedule schedule;

    private int tickCounter = 0;
    private String currentState = "idle";
    private final Random rng;
    /** Tracks whether a player is staring at this villager and when it last had a thought. */
    private final AwarenessSystem awareness = new AwarenessSystem();

    private double baseMoveSpeed = -1.0;
    private boolean wasInCombat;
    /** Panic expiry in world time; while active the villager sprints. */
    private long panicUntil = Long.MIN_VALUE;
    /** Wariness expiry in world time; while active (and not panicking) the villager sneaks. */
    private long waryUntil = Long.MIN_VALUE;
    /** Ticks left while eating; held-item and gaze updates are skipped meanwhile. */
    private int eatingTicks;
    private int gazeTimer;
    private class_243 gazeTarget;
    private class_243 transientGazePoint;
    private int transientGazeTicks;
    private class_1297 socialLookTarget;
    private int socialLookTicks;


    /**
     * Reconcile the entity with the villager's physical state: move-speed
     * (needs/emotion/schedule/hp), sprint/sneak flags for panic and wariness,
     * work performance, and the item held to match what the body is doing.
     *
     * <p>Goals own the hand during combat; outside combat we set the hand to the
     * determined tool, or empty.
     */
    private void updateBodyState() {
        net.minecraft.class_1324 attr = villager.method_5996(net.minecraft.class_5134.field_23719);
        if (attr == null) return;
        // Captured once, on the first call, and capped at 0.5. Line 143 overwrites the attribute
        // every call, so reading it again would compound the multipliers; -1 marks it as not yet
        // captured.
        if (baseMoveSpeed < 0) baseMoveSpeed = Math.min(attr.method_6201(), 0.5);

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
                case MINING -> firstHeld(net.minecraft.class_1802.field_22024, net.minecraft.class_1802.field_8377,
                        net.minecraft.class_1802.field_8403, net.minecraft.class_1802.field_8387, net.minecraft.class_1802.field_8647);
                case WOODCUTTING -> firstHeld(net.minecraft.class_1802.field_22025, net.minecraft.class_1802.field_8556,
                        net.minecraft.class_1802.field_8475, net.minecraft.class_1802.field_8062, net.minecraft.class_1802.field_8406);
                case FARMING -> firstHeld(net.minecraft.class_1802.field_22026, net.minecraft.class_1802.field_8527,
                        net.minecraft.class_1802.field_8609, net.minecraft.class_1802.field_8431, net.minecraft.class_1802.field_8167);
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
                + emotionState.getMood(com.example.startermod.villager.emotion.Emotion.JOY) * 0.2f;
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
        if (!com.example.startermod.config.SapienceConfig.get().enableConsciousness) return;
        // Only the first player found looking counts as the watcher.
        class_1657 watcher = null;
        for (class_1657 p : perception.getNearbyPlayers(16.0D)) {
            if (com.example.startermod.villager.awareness.AwarenessSystem.isLookingAt(p, villager)) {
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
     *   1. {@link com.example.startermod.config.SapienceConfig#introspectionFrequency} is a
     *      multiplier (0 or less = silent, higher = more often).
     *   2. Personality scales the interval — low-Openness + low-Neuroticism villagers
     *      go quiet longer between thoughts.
     */
    private void maybeIntrospect() {
        float freq = (float) com.example.startermod.config.SapienceConfig.get().introspectionFrequency;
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

}
