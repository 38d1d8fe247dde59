package com.example.startermod.villager.social;

import net.minecraft.class_2487;

/**
 * How one villager stands toward one other being (villager or player): affection and trust in
 * [-1, 1], familiarity in [0, 1], and whether they were ever betrayed by them. The kind of
 * relationship follows from these unless a family bond has been set.
 */
public class Relationship {

    /** Kinds of relationship. FAMILY and ROMANTIC_PARTNER are bonds set by the family system; the rest follow from feeling. */
    public enum Type { STRANGER, ACQUAINTANCE, FRIEND, CLOSE_FRIEND, RIVAL, ENEMY, FAMILY, ROMANTIC_PARTNER }

    private float affection;
    private float trust;
    private final float baseTrust;
    private float familiarity;
    private boolean betrayed;
    private Type bond;
    /** Set on creation and by any interaction; SocialNetwork.tick turns it into lastContact. */
    boolean touched = true;
    long lastContact;

    Relationship(float baseTrust) {
        this.baseTrust = baseTrust;
        this.trust = baseTrust;
    }

    /** Overall feeling in [-1, 1]: affection weighs 60%, trust 40%. */
    public float getOverallDisposition() {
        return 0.6f * affection + 0.4f * trust;
    }

    public float getAffection() { return affection; }

    public float getFamiliarity() { return familiarity; }

    public void onPositiveInteraction(float amount) {
        affection = clamp(affection + amount);
        trust = clamp(trust + amount * 0.5f);
        meet(amount * 0.5f + 0.01f);
    }

    /** {@code amount} is a positive magnitude. */
    public void onNegativeInteraction(float amount) {
        affection = clamp(affection - amount);
        trust = clamp(trust - amount * 0.5f);
        meet(0.01f);
    }

    /** Plain contact: mostly familiarity, and a little warmth from it. */
    public void onNeutralInteraction() {
        affection = clamp(affection + 0.005f);
        meet(0.03f);
    }

    /** A gift of the given value (1 = a good gift; may be more). */
    public void onGift(float value) {
        affection = clamp(affection + 0.2f * value);
        trust = clamp(trust + 0.1f * value);
        meet(0.05f);
    }

    /** Being hurt by them, severity in [0, 1]. */
    public void onHurt(float severity) {
        affection = clamp(affection - 0.5f * severity);
        trust = clamp(trust - 0.4f * severity);
        meet(0.02f);
    }

    /** Struck by someone trusted: trust collapses to -0.5 or below, affection sours, and it is never forgotten. */
    public void onBetrayal() {
        betrayed = true;
        trust = clamp(Math.min(trust - 0.6f, -0.5f));
        affection = clamp(affection - 0.3f);
    }

    public boolean wasBetrayed() { return betrayed; }

    /** A bond strong enough to fight for: family or partner not turned hostile, or a close unbetrayed friend. */
    public boolean wouldDefend() {
        float d = getOverallDisposition();
        return bond != null ? d > 0f : d > 0.5f && !betrayed;
    }

    public Type getType() {
        if (bond != null) return bond;
        float d = getOverallDisposition();
        if (d <= -0.5f) return Type.ENEMY;
        if (d <= -0.2f) return Type.RIVAL;
        if (familiarity < 0.1f) return Type.STRANGER;
        if (d >= 0.6f) return Type.CLOSE_FRIEND;
        if (d >= 0.3f) return Type.FRIEND;
        return Type.ACQUAINTANCE;
    }

    /**
     * Sets a family bond (FAMILY or ROMANTIC_PARTNER), which then is the type whatever the
     * feelings, and which does not fade. Any other type, or null, clears the bond.
     */
    public void setType(Type type) {
        bond = type == Type.FAMILY || type == Type.ROMANTIC_PARTNER ? type : null;
    }

    private void meet(float amount) {
        familiarity = Math.min(1f, familiarity + amount);
        touched = true;
    }

    /** One fading step (every 200 ticks) after a day apart; family bonds do not fade. */
    void fade() {
        if (bond != null) return;
        affection *= 0.999f;
        trust = baseTrust + (trust - baseTrust) * 0.999f;
        familiarity *= 0.9995f;
    }

    /** Nothing left worth keeping. */
    boolean isForgotten() {
        return bond == null && !betrayed && familiarity < 0.02f && Math.abs(affection) < 0.02f;
    }

    private static float clamp(float v) {
        return Math.max(-1f, Math.min(1f, v));
    }

    class_2487 toNbt() {
        class_2487 nbt = new class_2487();
        nbt.method_10548("affection", affection);
        nbt.method_10548("trust", trust);
        nbt.method_10548("familiarity", familiarity);
        nbt.method_10556("betrayed", betrayed);
        if (bond != null) nbt.method_10582("bond", bond.name());
        nbt.method_10544("lastContact", lastContact);
        return nbt;
    }

    void loadFromNbt(class_2487 nbt) {
        affection = nbt.method_10583("affection");
        trust = nbt.method_10583("trust");
        familiarity = nbt.method_10583("familiarity");
        betrayed = nbt.method_10577("betrayed");
        bond = nbt.method_10545("bond") ? Type.valueOf(nbt.method_10558("bond")) : null;
        lastContact = nbt.method_10537("lastContact");
    }
}
