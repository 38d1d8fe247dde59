package com.example.startermod.villager.psychology;

import com.example.startermod.villager.emotion.Emotion;
import com.example.startermod.villager.emotion.EmotionState;
import com.example.startermod.villager.personality.Personality;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_2487;
import net.minecraft.class_2499;

/**
 * The villager's inner weather: stress and burnout, willpower, pride, paranoia,
 * loneliness, grudges and loyalty toward others, grief that runs through its
 * stages, and traumas that fade with time. All values are in [0, 1].
 */
public class PsychologySystem {

    /** How deep a grudge runs, in rising order. Only ENEMY is fought to the death. */
    public enum GrudgeTier { NONE, RESENT, VENDETTA, ENEMY }

    /** Stages of grief; NONE when not grieving. */
    public enum GriefStage { NONE, DENIAL, ANGER, BARGAINING, DEPRESSION, ACCEPTANCE }

    /** Stance toward violence, read off the personality. */
    public enum Ideology { PACIFIST, PRAGMATIST, MILITANT }

    /** A lasting wound; its effective severity fades as it ages. */
    public static class Trauma {
        public final String cause;
        private float severity;
        private long age;   // ticks since the wound, advanced by tick()

        Trauma(String cause, float severity, long age) {
            this.cause = cause;
            this.severity = severity;
            this.age = age;
        }

        /** Severity halved every TRAUMA_HALF_LIFE ticks. */
        public float getEffectiveSeverity() {
            return severity * (float) Math.pow(0.5, (double) age / TRAUMA_HALF_LIFE);
        }
    }

    /** tick() runs every 10 brain ticks. */
    private static final int TICK_STEP = 10;
    private static final long TRAUMA_HALF_LIFE = 24000L;   // one Minecraft day
    private static final long VENDETTA_COOLDOWN = 1200L;
    private static final float RESENT_AT = 0.25f, VENDETTA_AT = 0.6f, ENEMY_AT = 0.85f;

    private final Personality personality;
    private final EmotionState emotions;

    private float stress;
    private float willpower = 0.7f;
    private float pride = 0.5f;
    private float paranoia;
    private float loneliness;
    private int highStressTicks;
    private boolean burnedOut;

    private final Map<UUID, Float> grudges = new HashMap<>();
    private final Map<UUID, Float> loyalty = new HashMap<>();
    private final Map<UUID, Long> lastVendetta = new HashMap<>();
    private final List<Trauma> traumas = new ArrayList<>();

    private GriefStage griefStage = GriefStage.NONE;
    private float griefDepth;
    private int griefTicks;   // ticks spent in the current stage

    public PsychologySystem(Personality personality, EmotionState emotions) {
        this.personality = personality;
        this.emotions = emotions;
    }

    public void tick() {
        float n = personality.getNeuroticism();
        // Natural relief: calm villagers shed stress faster.
        stress = clamp(stress - 0.002f * (1.5f - n));
        // Willpower drains under stress and recovers toward a conscientiousness ceiling.
        float ceiling = 0.4f + 0.6f * personality.getConscientiousness();
        willpower = clamp(willpower + (stress > 0.6f ? -0.004f : 0.003f));
        willpower = Math.min(willpower, ceiling);
        // Pride drifts back toward neutral.
        pride += (0.5f - pride) * 0.002f;
        // Paranoia fades but is held up by unhealed wounds.
        paranoia = Math.max(traumaLoad() * 0.5f * (0.5f + n), paranoia - 0.003f);

        // Burnout: half a minute of stress above 0.8 wears through; recovery needs real calm.
        if (stress > 0.8f) highStressTicks += TICK_STEP; else highStressTicks = 0;
        if (highStressTicks >= 600) burnedOut = true;
        if (burnedOut && stress < 0.3f) burnedOut = false;

        // Grudges fade slowly, faster in agreeable souls.
        float fade = 0.0003f * (0.5f + personality.getAgreeableness());
        grudges.replaceAll((k, v) -> v - fade);
        grudges.values().removeIf(v -> v <= 0.001f);

        for (Trauma t : traumas) t.age += TICK_STEP;
        traumas.removeIf(t -> t.getEffectiveSeverity() < 0.05f);

        tickGrief();
    }

    // ─── stress, willpower, pride ───

    public void addStress(float amount) {
        stress = clamp(stress + amount * (0.7f + 0.6f * personality.getNeuroticism()));
        willpower = clamp(willpower - amount * 0.2f);
    }

    public void relieveStress(float amount) {
        stress = clamp(stress - amount);
    }

    public float getStress() { return stress; }

    public boolean isBurnedOut() { return burnedOut; }

    public float getWillpower() { return willpower; }

    public float getPride() { return pride; }

    public void addPride(float amount) { pride = clamp(pride + amount); }

    /** Shame is pride's undoing; it also costs a little willpower. */
    public void addShame(float amount) {
        pride = clamp(pride - amount);
        willpower = clamp(willpower - amount * 0.3f);
    }

    /** High is good; below 0.2 is deep despair. */
    public float getMorale() {
        float grief = griefStage == GriefStage.DEPRESSION ? griefDepth * 0.4f
                : griefStage != GriefStage.NONE && griefStage != GriefStage.ACCEPTANCE ? griefDepth * 0.2f : 0f;
        return clamp(0.65f + (pride - 0.5f) * 0.6f - stress * 0.4f - loneliness * 0.2f
                - grief - traumaLoad() * 0.2f);
    }

    // ─── threat, paranoia, combat ───

    public void onThreatPerceived() {
        paranoia = clamp(paranoia + 0.01f + 0.03f * personality.getNeuroticism()
                + 0.02f * traumaLoad());
    }

    public float getParanoia() { return paranoia; }

    /** Will to fight: bravery and anger push, fear, stress and a peaceful creed hold back. */
    public float getCombatMotivation() {
        float m = 0.15f + personality.getBravery() * 0.55f
                + emotions.getIntensity(Emotion.ANGER) * 0.3f
                - emotions.getIntensity(Emotion.FEAR) * 0.3f - stress * 0.15f;
        Ideology id = getIdeology();
        if (id == Ideology.PACIFIST) m -= 0.25f;
        else if (id == Ideology.MILITANT) m += 0.15f;
        return clamp(m);
    }

    public Ideology getIdeology() {
        float a = personality.getAgreeableness(), b = personality.getBravery();
        if (a > 0.7f && b < 0.5f) return Ideology.PACIFIST;
        if (b > 0.7f && a < 0.4f) return Ideology.MILITANT;
        return Ideology.PRAGMATIST;
    }

    // ─── loneliness ───

    /** Called every 100 ticks: a close friend eases loneliness, solitude grows it (faster for extraverts). */
    public void updateLoneliness(boolean hasCloseFriend) {
        if (hasCloseFriend) loneliness = clamp(loneliness - 0.03f);
        else loneliness = clamp(loneliness + 0.004f + 0.012f * personality.getExtraversion());
    }

    public float getLoneliness() { return loneliness; }

    // ─── grudges and loyalty ───

    public float getGrudge(UUID id) { return grudges.getOrDefault(id, 0f); }

    public void addGrudge(UUID id, float amount) {
        // Neurotic, disagreeable souls take offence harder.
        float scale = 0.8f + 0.3f * personality.getNeuroticism() + 0.2f * (1f - personality.getAgreeableness());
        grudges.put(id, clamp(getGrudge(id) + amount * scale));
    }

    public void capGrudge(UUID id, float cap) {
        if (getGrudge(id) > cap) grudges.put(id, cap);
    }

    /** Venting halves the grudge, so an accepted apology (one or two releases) ends a vendetta. */
    public void catharticRelease(UUID id) {
        float g = getGrudge(id);
        if (g <= 0f) return;
        float left = g * 0.5f;
        if (left <= 0.001f) grudges.remove(id); else grudges.put(id, left);
        stress = clamp(stress - 0.01f);
    }

    public UUID getWorstGrudge() {
        UUID worst = null;
        float best = 0f;
        for (Map.Entry<UUID, Float> e : grudges.entrySet()) {
            if (e.getValue() > best) { best = e.getValue(); worst = e.getKey(); }
        }
        return worst;
    }

    public GrudgeTier tierOf(float grudge) {
        if (grudge >= ENEMY_AT) return GrudgeTier.ENEMY;
        if (grudge > VENDETTA_AT) return GrudgeTier.VENDETTA;
        if (grudge > RESENT_AT) return GrudgeTier.RESENT;
        return GrudgeTier.NONE;
    }

    public GrudgeTier tierFor(UUID id) { return tierOf(getGrudge(id)); }

    public boolean canPursueVendetta(UUID id, long now) {
        Long last = lastVendetta.get(id);
        return last == null || now - last >= VENDETTA_COOLDOWN;
    }

    public void recordVendettaAttempt(UUID id, long now) { lastVendetta.put(id, now); }

    public float getLoyalty(UUID id) { return loyalty.getOrDefault(id, 0f); }

    public void addLoyalty(UUID id, float amount) { loyalty.put(id, clamp(getLoyalty(id) + amount)); }

    public void debugSetGrudge(UUID id, float value) { grudges.put(id, clamp(value)); }

    public void debugSetLoyalty(UUID id, float value) { loyalty.put(id, clamp(value)); }

    // ─── grief ───

    /** A loss starts grief at DENIAL; a deeper loss restarts it. */
    public void beginGrief(float closeness) {
        if (griefStage != GriefStage.NONE && griefStage != GriefStage.ACCEPTANCE && closeness <= griefDepth) return;
        griefStage = GriefStage.DENIAL;
        griefDepth = clamp(closeness);
        griefTicks = 0;
    }

    public boolean isGrieving() {
        return griefStage != GriefStage.NONE && griefStage != GriefStage.ACCEPTANCE;
    }

    public GriefStage getGriefStage() { return griefStage; }

    /** Each stage lasts longer the closer the lost one was. */
    private int stageLength() {
        return 1200 + (int) (4800 * griefDepth);
    }

    private void tickGrief() {
        if (griefStage == GriefStage.NONE) return;
        griefTicks += TICK_STEP;
        switch (griefStage) {
            case ANGER -> { if (griefTicks % 200 == 0) emotions.trigger(Emotion.ANGER, 0.05f * griefDepth); }
            case DEPRESSION -> { if (griefTicks % 200 == 0) emotions.trigger(Emotion.SADNESS, 0.08f * griefDepth); }
            default -> { }
        }
        if (griefTicks < stageLength()) return;
        griefTicks = 0;
        GriefStage[] all = GriefStage.values();
        int next = griefStage.ordinal() + 1;
        griefStage = next < all.length ? all[next] : GriefStage.NONE;
        if (griefStage == GriefStage.NONE) griefDepth = 0f;
    }

    // ─── trauma and healing ───

    /** A new wound; the same cause again deepens the old one and makes it fresh. */
    public void addTrauma(String cause, long tick, float severity) {
        severity = clamp(severity);
        for (Trauma t : traumas) {
            if (t.cause.equals(cause)) {
                t.severity = Math.max(severity, clamp(t.getEffectiveSeverity() + severity * 0.5f));
                t.age = 0;
                return;
            }
        }
        traumas.add(new Trauma(cause, severity, 0));
    }

    public List<Trauma> getTraumas() { return traumas; }

    /** Company and rest ease stress and loneliness, heal wounds and carry grief along. */
    public void receiveTherapy(float quality) {
        stress = clamp(stress - quality * 0.1f);
        loneliness = clamp(loneliness - quality * 0.05f);
        for (Trauma t : traumas) t.severity *= 1f - Math.min(1f, quality) * 0.05f;
        // Kept on the 10-tick grid the stage beats use.
        if (griefStage != GriefStage.NONE) griefTicks += (int) (quality * 30) * TICK_STEP;
    }

    private float traumaLoad() {
        float worst = 0f;
        for (Trauma t : traumas) worst = Math.max(worst, t.getEffectiveSeverity());
        return worst;
    }

    // ─── persistence ───

    public class_2487 toNbt() {
        class_2487 nbt = new class_2487();
        nbt.method_10548("stress", stress);
        nbt.method_10548("willpower", willpower);
        nbt.method_10548("pride", pride);
        nbt.method_10548("paranoia", paranoia);
        nbt.method_10548("loneliness", loneliness);
        nbt.method_10556("burnedOut", burnedOut);
        nbt.method_10582("griefStage", griefStage.name());
        nbt.method_10548("griefDepth", griefDepth);
        nbt.method_10569("griefTicks", griefTicks);
        nbt.method_10566("grudges", writeMap(grudges));
        nbt.method_10566("loyalty", writeMap(loyalty));
        class_2499 tr = new class_2499();
        for (Trauma t : traumas) {
            class_2487 c = new class_2487();
            c.method_10582("cause", t.cause);
            c.method_10548("severity", t.severity);
            c.method_10544("age", t.age);
            tr.add(c);
        }
        nbt.method_10566("traumas", tr);
        return nbt;
    }

    public void loadFromNbt(class_2487 nbt) {
        stress = nbt.method_10583("stress");
        willpower = nbt.method_10583("willpower");
        pride = nbt.method_10583("pride");
        paranoia = nbt.method_10583("paranoia");
        loneliness = nbt.method_10583("loneliness");
        burnedOut = nbt.method_10577("burnedOut");
        griefStage = GriefStage.valueOf(nbt.method_10558("griefStage"));
        griefDepth = nbt.method_10583("griefDepth");
        griefTicks = nbt.method_10550("griefTicks");
        readMap(nbt.method_10562("grudges"), grudges);
        readMap(nbt.method_10562("loyalty"), loyalty);
        traumas.clear();
        class_2499 tr = nbt.method_10554("traumas", 10);
        for (int i = 0; i < tr.size(); i++) {
            class_2487 c = tr.method_10534(i);
            traumas.add(new Trauma(c.method_10558("cause"), c.method_10583("severity"), c.method_10537("age")));
        }
    }

    /** A UUID-keyed map as a compound of floats keyed by the UUID's string. */
    private static class_2487 writeMap(Map<UUID, Float> map) {
        class_2487 c = new class_2487();
        map.forEach((id, v) -> c.method_10548(id.toString(), v));
        return c;
    }

    private static void readMap(class_2487 c, Map<UUID, Float> into) {
        into.clear();
        for (String k : c.method_10541()) into.put(UUID.fromString(k), c.method_10583(k));
    }

    private static float clamp(float v) {
        return Math.max(0f, Math.min(1f, v));
    }
}
