/*
 * Tracks one villager's courtship, marriage and children, moving a step each time tick is called.
 * Singles pick a fond, unattached, unrelated neighbour and court them if the feeling is returned;
 * courting and engaged pairs advance only while standing close, and married pairs spawn babies.
 * Each pair's progress lives in both villagers' FamilySystem instances, reached through
 * SmartVillagerManager brains, and every transition writes both sides so they stay in step. A
 * newborn's parents pass through a static map from the spawning parent to the baby's own instance.
 */
package com.example.startermod.villager.family;

import com.example.startermod.config.SapienceConfig;
import com.example.startermod.villager.brain.SmartVillagerManager;
import com.example.startermod.villager.brain.VillagerBrain;
import com.example.startermod.villager.emotion.Emotion;
import com.example.startermod.villager.emotion.EmotionState;
import com.example.startermod.villager.personality.Personality;
import com.example.startermod.villager.social.Relationship;
import com.example.startermod.villager.social.SocialNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1646;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_3218;

/**
 * Courtship, engagement, marriage and children. A single villager fond of another single one
 * courts them; if they are not fond enough back, the suitor is turned away. Time spent together
 * turns courtship into engagement and, a while later, marriage. Married couples have children
 * now and then.
 */
public class FamilySystem {
    public enum MarriageState { SINGLE, COURTING, ENGAGED, MARRIED, WIDOWED }

    private static final double SEEK_RANGE = 16.0;
    private static final double PARTNER_RANGE = 32.0;
    private static final double TOGETHER = 6.0;
    /** Disposition at which a villager courts another, and at which the other says yes. */
    private static final float ATTRACTION = 0.4f;
    /**
     * A courted villager whose disposition toward the suitor is 0.3 accepts, though at that level
     * it would never court the suitor itself.
     */
    private static final float ACCEPTANCE = 0.25f;
    /** After a refusal, ticks before courting anyone again. */
    private static final long REJECTION_PAUSE = 6000L;
    /** World ticks from engagement to wedding. */
    private static final long ENGAGEMENT_TICKS = 2400L;
    /** A widow may court again after three days. */
    private static final long MOURNING_TICKS = 72000L;
    /** A day between children, counted from the wedding too. */
    private static final long CHILD_PAUSE = 24000L;
    /**
     * tryHaveChild checks only this villager's own list against this cap, though both partners'
     * lists receive every baby together.
     */
    private static final int MAX_CHILDREN = 3;
    /** Parents of babies not yet given a brain, by the baby's UUID. */
    private static final Map<UUID, UUID[]> NEWBORN_PARENTS = new ConcurrentHashMap<>();

    private final class_1646 villager;
    private final Personality personality;
    private final SocialNetwork social;
    private final EmotionState emotions;

    /**
     * bond, tendCourtship, breakUp and tryHaveChild write these fields on both partners at once;
     * changing one side alone lets the pair disagree.
     */
    private MarriageState state = MarriageState.SINGLE;
    private UUID partnerId;
    private UUID parentA;
    private UUID parentB;
    private final List<UUID> children = new ArrayList<>();
    /** Courtship progress in [0, 1]; engagement comes at 1. */
    private float courtship;
    private long engagedAt;
    /**
     * Long.MIN_VALUE lets the first seekPartner call pass the pause check; toNbt does not save
     * this field, so a freshly loaded instance has no rejection pause.
     */
    private long nextCourtTick = Long.MIN_VALUE;
    private long nextChildTick;
    private long widowedAt;

    public FamilySystem(class_1646 villager, Personality personality, SocialNetwork social, EmotionState emotions) {
        this.villager = villager;
        this.personality = personality;
        this.social = social;
        this.emotions = emotions;
        // Takes back the entry tryHaveChild stored under this UUID, so a baby's parents are set
        // and marked FAMILY once; villagers without an entry keep null parents.
        UUID[] parents = NEWBORN_PARENTS.remove(villager.method_5667());
        if (parents != null) {
            parentA = parents[0];
            parentB = parents[1];
            social.getOrCreate(parentA).setType(Relationship.Type.FAMILY);
            social.getOrCreate(parentB).setType(Relationship.Type.FAMILY);
        }
    }

    public MarriageState getMarriageState() { return state; }

    public UUID getPartnerId() { return partnerId; }

    public UUID getParentA() { return parentA; }

    public UUID getParentB() { return parentB; }

    public List<UUID> getChildren() { return children; }

    public boolean isMarried() { return state == MarriageState.MARRIED; }

    private boolean bonded() {
        return state == MarriageState.COURTING || state == MarriageState.ENGAGED || state == MarriageState.MARRIED;
    }

    /** Bonded, with the partner about. */
    public boolean shouldBeNearPartner() {
        // A courting villager whose partner findPartner cannot locate gets false even though the
        // bond itself remains.
        return bonded() && partnerId != null && findPartner() != null;
    }

    private long now() {
        return villager.method_37908().method_8510();
    }

    private class_1646 findPartner() {
        for (class_1297 e : villager.method_37908().method_8335(villager, villager.method_5829().method_1014(PARTNER_RANGE))) {
            if (e instanceof class_1646 v && v.method_5805() && v.method_5667().equals(partnerId)) return v;
        }
        return null;
    }

    /**
     * May return null; callers either check for it or reuse a villager already found to have a
     * brain.
     */
    private static VillagerBrain brainOf(class_1646 v) {
        return SmartVillagerManager.getInstance().getBrain(v);
    }

    /** Runs every 40 ticks: seek a partner, court, wed, have children. */
    public void tick() {
        long now = now();
        // The mourning check comes before the switch, so the tick that ends mourning already goes
        // on to seekPartner; widowed at 100000, a villager is single from its first tick at or
        // after 172000.
        if (state == MarriageState.WIDOWED && now - widowedAt >= MOURNING_TICKS) state = MarriageState.SINGLE;
        switch (state) {
            case SINGLE -> seekPartner(now);
            case COURTING, ENGAGED -> tendCourtship(now);
            case MARRIED -> tryHaveChild();
            default -> { }
        }
    }

    private boolean isKin(FamilySystem other, UUID otherId) {
        // && binds tighter than ||, so the last clause reads: this villager has parentA and it
        // equals either parent of the other, a sibling test that compares only this villager's
        // parentA.
        return otherId.equals(parentA) || otherId.equals(parentB) || children.contains(otherId)
                || parentA != null && (parentA.equals(other.parentA) || parentA.equals(other.parentB));
    }

    /** Courts the single adult it is fondest of, if fond enough; a refusal reaches its own brain. */
    private void seekPartner(long now) {
        // Nothing happens during a rejection pause, or when method_6109 holds for this villager,
        // the same test that rules out candidates.
        if (now < nextCourtTick || villager.method_6109()) return;
        class_1646 best = null;
        // Starting at -2 lets the first eligible candidate win unless its affection is -2 or
        // lower; later ties keep the earlier one.
        float bestAff = -2f;
        for (class_1297 e : villager.method_37908().method_8335(villager, villager.method_5829().method_1014(SEEK_RANGE))) {
            if (!(e instanceof class_1646 v) || !v.method_5805() || v.method_6109()) continue;
            Relationship r = social.get(v.method_5667());
            VillagerBrain b = brainOf(v);
            // Disposition decides who is eligible, but among eligible candidates affection alone
            // picks the winner.
            if (r == null || r.getOverallDisposition() < ATTRACTION || b == null) continue;
            FamilySystem f = b.getFamilySystem();
            // Only SINGLE candidates qualify, so a widow still mourning cannot be courted.
            if (f.state != MarriageState.SINGLE || isKin(f, v.method_5667())) continue;
            if (r.getAffection() > bestAff) { bestAff = r.getAffection(); best = v; }
        }
        if (best == null) return;
        VillagerBrain theirs = brainOf(best);
        FamilySystem other = theirs.getFamilySystem();
        Relationship back = theirs.getSocialNetwork().get(villager.method_5667());
        // The answer is the candidate's opinion of this villager; a missing relationship counts as
        // a refusal. A refusal at tick 10000 blocks courting until tick 16000.
        if (back == null || back.getOverallDisposition() < ACCEPTANCE) {
            nextCourtTick = now + REJECTION_PAUSE;
            VillagerBrain mine = brainOf(villager);
            if (mine != null) mine.onRomanticRejection(best.method_5667(), theirs.displayName(), false);
            return;
        }
        bond(this, best.method_5667(), other, villager.method_5667());
        emotions.trigger(Emotion.JOY, 0.3f);
        other.emotions.trigger(Emotion.JOY, 0.3f);
    }

    private static void bond(FamilySystem a, UUID bId, FamilySystem b, UUID aId) {
        a.state = b.state = MarriageState.COURTING;
        a.partnerId = bId;
        b.partnerId = aId;
        a.courtship = b.courtship = 0;
        a.social.getOrCreate(bId).setType(Relationship.Type.ROMANTIC_PARTNER);
        b.social.getOrCreate(aId).setType(Relationship.Type.ROMANTIC_PARTNER);
    }

    /** Time together deepens courtship into engagement, and engagement into marriage; a cooled partner breaks it off. */
    private void tendCourtship(long now) {
        // With no partner found or no brain for it, the step is skipped and the bond left as it
        // is.
        class_1646 partner = findPartner();
        VillagerBrain theirs = partner == null ? null : brainOf(partner);
        if (theirs == null) return;
        FamilySystem other = theirs.getFamilySystem();
        Relationship back = theirs.getSocialNetwork().get(villager.method_5667());
        // Only the partner's feeling is consulted; once it drops below zero the bond ends on both
        // sides.
        if (back == null || back.getOverallDisposition() < 0f) {
            breakUp(other);
            VillagerBrain mine = brainOf(villager);
            if (mine != null) mine.onRomanticRejection(partner.method_5667(), theirs.displayName(), true);
            return;
        }
        // Beyond TOGETHER nothing advances this call; an engagement already due waits for the next
        // call at which the pair is close.
        if (villager.method_5739(partner) > TOGETHER) return;
        social.getOrCreate(partnerId).onPositiveInteraction(0.01f);
        if (state == MarriageState.COURTING) {
            // Each partner builds its own courtship and whichever reaches 1 first engages both.
            // With agreeableness 0.5 a step adds 0.03, so 34 close calls are needed (33 give
            // 0.99).
            courtship += 0.02f + 0.02f * personality.getAgreeableness();
            if (courtship >= 1f) {
                state = other.state = MarriageState.ENGAGED;
                engagedAt = other.engagedAt = now;
                emotions.trigger(Emotion.JOY, 0.5f);
                other.emotions.trigger(Emotion.JOY, 0.5f);
            }
        } else if (now - engagedAt >= ENGAGEMENT_TICKS) {
            state = other.state = MarriageState.MARRIED;
            nextChildTick = other.nextChildTick = now + CHILD_PAUSE;
            emotions.trigger(Emotion.JOY, 0.6f);
            other.emotions.trigger(Emotion.JOY, 0.6f);
        }
    }

    private void breakUp(FamilySystem other) {
        // setType(null) clears the romantic type on both relationships without removing them.
        social.getOrCreate(partnerId).setType(null);
        other.social.getOrCreate(villager.method_5667()).setType(null);
        state = other.state = MarriageState.SINGLE;
        partnerId = other.partnerId = null;
        courtship = other.courtship = 0;
        // Only this villager gets the rejection pause; the other side's nextCourtTick is left
        // unchanged.
        nextCourtTick = now() + REJECTION_PAUSE;
    }

    /** A married couple side by side has a baby, at most one a day and three in all. */
    public boolean tryHaveChild() {
        if (state != MarriageState.MARRIED || !SapienceConfig.get().enableChildren
                || !(villager.method_37908() instanceof class_3218 world)) return false;
        long now = world.method_8510();
        if (now < nextChildTick || children.size() >= MAX_CHILDREN) return false;
        class_1646 partner = findPartner();
        VillagerBrain theirs = partner == null ? null : brainOf(partner);
        // The couple must be within 3.0 by the same distance test, tighter than TOGETHER.
        if (theirs == null || villager.method_5739(partner) > 3.0) return false;
        FamilySystem other = theirs.getFamilySystem();
        // Both partners' timers must have run out, so whichever ticks first can make the baby.
        if (now < other.nextChildTick) return false;

        class_1646 baby = new class_1646(class_1299.field_6077, world);
        baby.method_5614(-24000);
        baby.method_5859((villager.method_23317() + partner.method_23317()) / 2, villager.method_23318(),
                (villager.method_23321() + partner.method_23321()) / 2);
        UUID id = baby.method_5667();
        // Stored before the baby is added to the world; the baby's FamilySystem constructor
        // removes the entry and records both parents.
        NEWBORN_PARENTS.put(id, new UUID[] {villager.method_5667(), partnerId});
        world.method_8649(baby);
        // Both families get the same UUID and the same new timer, so the partner's own tick cannot
        // add a second baby within the pause.
        for (FamilySystem f : List.of(this, other)) {
            f.children.add(id);
            f.nextChildTick = now + CHILD_PAUSE;
            f.social.getOrCreate(id).setType(Relationship.Type.FAMILY);
            f.emotions.trigger(Emotion.JOY, 0.6f);
        }
        return true;
    }

    /** The partner died: a spouse is widowed, a suitor single again. */
    public void onPartnerDeath() {
        // A suitor becomes SINGLE at once with no mourning; widowedAt is set either way but read
        // only while WIDOWED.
        state = state == MarriageState.MARRIED ? MarriageState.WIDOWED : MarriageState.SINGLE;
        widowedAt = now();
        partnerId = null;
        courtship = 0;
        emotions.trigger(Emotion.SADNESS, 0.6f);
    }

    public class_2487 toNbt() {
        class_2487 nbt = new class_2487();
        nbt.method_10582("state", state.name());
        if (partnerId != null) nbt.method_25927("partner", partnerId);
        if (parentA != null) nbt.method_25927("parentA", parentA);
        if (parentB != null) nbt.method_25927("parentB", parentB);
        class_2499 kids = new class_2499();
        for (UUID c : children) {
            class_2487 k = new class_2487();
            k.method_25927("id", c);
            kids.add(k);
        }
        nbt.method_10566("children", kids);
        nbt.method_10548("courtship", courtship);
        nbt.method_10544("engagedAt", engagedAt);
        nbt.method_10544("nextChild", nextChildTick);
        nbt.method_10544("widowedAt", widowedAt);
        return nbt;
    }

    /** Accepts an empty compound (a single villager with no kin). */
    public void loadFromNbt(class_2487 nbt) {
        state = MarriageState.SINGLE;
        // A missing or unrecognised state name leaves SINGLE.
        for (MarriageState s : MarriageState.values()) if (s.name().equals(nbt.method_10558("state"))) state = s;
        partnerId = nbt.method_10545("partner") ? nbt.method_25926("partner") : null;
        // Absent parent keys keep the current values, unlike partner, which is reset to null, so
        // parents set by the constructor survive an empty compound.
        if (nbt.method_10545("parentA")) parentA = nbt.method_25926("parentA");
        if (nbt.method_10545("parentB")) parentB = nbt.method_25926("parentB");
        children.clear();
        // Reads the list of compound entries that toNbt writes; entries without an id are skipped.
        class_2499 kids = nbt.method_10554("children", 10);
        for (int i = 0; i < kids.size(); i++) {
            class_2487 k = kids.method_10534(i);
            if (k.method_10545("id")) children.add(k.method_25926("id"));
        }
        courtship = nbt.method_10583("courtship");
        engagedAt = nbt.method_10537("engagedAt");
        nextChildTick = nbt.method_10537("nextChild");
        widowedAt = nbt.method_10537("widowedAt");
    }
}
