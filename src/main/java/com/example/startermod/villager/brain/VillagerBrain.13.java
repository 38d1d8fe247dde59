package com.example.startermod.villager.brain;

import com.example.startermod.StarterMod;
import com.example.startermod.config.SapienceConfig;
import com.example.startermod.villager.building.BuildingSystem;
import com.example.startermod.villager.combat.CombatSystem;
import com.example.startermod.villager.communication.VillagerSpeech;
import com.example.startermod.villager.diagnostics.Diagnostics;
import com.example.startermod.villager.economy.EconomySystem;
import com.example.startermod.villager.emotion.Emotion;
import com.example.startermod.villager.emotion.EmotionEngine;
import com.example.startermod.villager.emotion.EmotionState;
import com.example.startermod.villager.family.FamilySystem;
import com.example.startermod.villager.gathering.GatheringSystem;
import com.example.startermod.villager.genetics.Genome;
import com.example.startermod.villager.goals.Goal;
import com.example.startermod.villager.goals.GoalPlanner;
import com.example.startermod.villager.goals.HabitTracker;
import com.example.startermod.villager.inventory.VillagerInventory;
import com.example.startermod.villager.knowledge.KnowledgeSystem;
import com.example.startermod.villager.learning.LearningEngine;
import com.example.startermod.villager.memory.Memory;
import com.example.startermod.villager.memory.MemoryBank;
import com.example.startermod.villager.memory.MemoryType;
import com.example.startermod.villager.military.MilitarySystem;
import com.example.startermod.villager.needs.NeedSystem;
import com.example.startermod.villager.perception.Stimulus;
import com.example.startermod.villager.perception.StimulusType;
import com.example.startermod.villager.personality.Personality;
import com.example.startermod.villager.psychology.PsychologySystem;
import com.example.startermod.villager.religion.ReligionSystem;
import com.example.startermod.villager.skills.SkillSystem;
import com.example.startermod.villager.social.ReactionDivergence;
import com.example.startermod.villager.social.Relationship;
import com.example.startermod.villager.social.SocialNetwork;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_1297;
import net.minecraft.class_1646;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_3218;
import net.minecraft.class_3489;
import net.minecraft.class_9334;

public class VillagerBrain {

    private final class_1646 villager;
    private final Personality personality;
    private Genome genome;
    private final EmotionState emotionState;
    private final EmotionEngine emotionEngine;
    private final MemoryBank memoryBank;
    private final NeedSystem needSystem;
    private final SocialNetwork socialNetwork;
    private final LearningEngine learningEngine;
    private final GoalPlanner goalPlanner;
    private final KnowledgeSystem knowledge;
    private final VillagerInventory inventory;
    private final SkillSystem skillSystem;
    private final BuildingSystem buildingSystem;
    private final CombatSystem combatSystem;
    private final GatheringSystem gatheringSystem;
    private final FamilySystem familySystem;
    private final MilitarySystem militarySystem;
    private final EconomySystem economySystem;
    private final PsychologySystem psychologySystem;
    private final VillagerSpeech speech;

    private boolean initialized = false;
    private Goal currentGoal;
    private String currentState = "idle";
    private final HabitTracker habits = new HabitTracker();
    private String villagerName;
    private boolean leakArmed = false;
    private boolean leakedToday = false;
    private long consoleRestUntil = Long.MIN_VALUE;

    // ─── Persistence ──────────────────────────────────────────────────────────

    /**
     * Serialize the full persistent subsystem state, including
     * consoleRestUntil.
     */
    public class_2487 toNbt() {
        class_2487 nbt = new class_2487();
        // The schema version written here must match the literal 1 that fromNbt compares against,
        // so bump both together.
        nbt.method_10569("schemaVersion", 1);
        nbt.method_10566("personality", personality.toNbt());
        // This goes through getGenome rather than the field, so a genome that was never set is
        // derived now and saved, and a reload reads back the same one.
        nbt.method_10566("genome", getGenome().toNbt());
        nbt.method_10566("emotions", emotionState.toNbt());
        nbt.method_10566("memory", memoryBank.toNbt());
        nbt.method_10566("social", socialNetwork.toNbt());
        nbt.method_10566("learning", learningEngine.toNbt());
        nbt.method_10566("needs", needSystem.toNbt());
        nbt.method_10566("skills", skillSystem.toNbt());
        nbt.method_10566("inventory", inventory.toNbt());
        nbt.method_10566("family", familySystem.toNbt());
        nbt.method_10566("psychology", psychologySystem.toNbt());
        nbt.method_10566("habits", habits.toNbt());
        nbt.method_10566("knowledge", knowledge.toNbt());
        nbt.method_10566("military", militarySystem.toNbt());
        nbt.method_10566("combat", combatSystem.toNbt());
        nbt.method_10566("building", buildingSystem.saveToNbt());
        // The name is omitted when null, and fromNbt then leaves villagerName null.
        if (villagerName != null) {
            nbt.method_10582("name", villagerName);
        }
        nbt.method_10556("initialized", initialized);
        nbt.method_10556("leakedToday", leakedToday);
        nbt.method_10556("leakArmed", leakArmed);
        nbt.method_10544("consoleRestUntil", consoleRestUntil);
        return nbt;
    }

    /**
     * Restore a brain saved with {@link #toNbt()}. A missing optional subtag
     * leaves that subsystem at defaults.
     */
    public static VillagerBrain fromNbt(class_1646 villager, class_2487 nbt) {
        // Version negotiation: read yesterday's saves, warn on tomorrow's.
        int schema = nbt.method_10545("schemaVersion") ? nbt.method_10550("schemaVersion") : 0;
        // A save without schemaVersion reads as 0 and loads silently. A newer schema only logs a
        // warning, and loading still continues.
        if (schema > 1) {
            StarterMod.LOGGER.warn("Sapience: villager brain saved by a NEWER version (schema {} > {}); "
                    + "loading what we can — update the mod to avoid losing state.",
                schema, 1);
        }
        Personality persona = Personality.fromNbt(nbt.method_10562("personality"));
        VillagerBrain brain = new VillagerBrain(villager, persona);
        // Isolation: ONE corrupt subsystem must not take the whole save down with it.
        loadGuarded("emotions", () -> brain.emotionState.loadFromNbt(nbt.method_10562("emotions")));
        loadGuarded("memory", () -> brain.memoryBank.loadFromNbt(nbt.method_10562("memory")));
        loadGuarded("social", () -> brain.socialNetwork.loadFromNbt(nbt.method_10562("social")));
        loadGuarded("learning", () -> brain.learningEngine.loadFromNbt(nbt.method_10562("learning")));
        loadGuarded("needs", () -> brain.needSystem.loadFromNbt(nbt.method_10562("needs")));
        loadGuarded("skills", () -> brain.skillSystem.loadFromNbt(nbt.method_10562("skills")));
        loadGuarded("inventory", () -> brain.inventory.loadFromNbt(nbt.method_10562("inventory")));
        loadGuarded("family", () -> brain.familySystem.loadFromNbt(nbt.method_10562("family")));
        // Optional tags — absent on older saves, each independently defaulted.
        if (nbt.method_10545("genome")) {
            // If this load fails, genome stays null and getGenome falls back to the UUID-seeded
            // genome.
            loadGuarded("genome", () -> brain.genome = Genome.fromNbt(nbt.method_10562("genome")));
        }
        if (nbt.method_10545("psychology")) {
            loadGuarded("psychology", () -> brain.psychologySystem.loadFromNbt(nbt.method_10562("psychology")));
        }
        if (nbt.method_10545("habits")) {
            loadGuarded("habits", () -> brain.habits.loadFromNbt(nbt.method_10562("habits")));
        }
        if (nbt.method_10545("knowledge")) {
            loadGuarded("knowledge", () -> brain.knowledge.loadFromNbt(nbt.method_10562("knowledge")));
        }
        if (nbt.method_10545("military")) {
            loadGuarded("military", () -> brain.militarySystem.loadFromNbt(nbt.method_10562("military")));
        }
        if (nbt.method_10545("combat")) {
            loadGuarded("combat", () -> brain.combatSystem.loadFromNbt(nbt.method_10562("combat")));
        }
        if (nbt.method_10545("building")) {
            loadGuarded("building", () -> brain.buildingSystem.loadFromNbt(nbt.method_10562("building")));
        }
        if (nbt.method_10545("consoleRestUntil")) {
            // When the tag is absent, the field keeps its Long.MIN_VALUE initializer.
            brain.consoleRestUntil = nbt.method_10537("consoleRestUntil");
        }
        if (nbt.method_10545("name")) {
            brain.villagerName = nbt.method_10558("name");
        }
        // These three flags are read without a presence check, unlike the optional tags above.
        brain.initialized = nbt.method_10577("initialized");
        brain.leakedToday = nbt.method_10577("leakedToday");
        brain.leakArmed = nbt.method_10577("leakArmed");
        // This runs last so it sees the villagerName restored above.
        brain.applyName();
        return brain;
    }

    /** Runs one subsystem load, reporting any failure instead of propagating it. */
    private static void loadGuarded(String part, Runnable load) {
        try {
            load.run();
        } catch (Throwable t) {
            Diagnostics.get().exception("VillagerBrain.fromNbt:" + part, t);
        }
    }

    // ─── Enhanced gift categorization + reactions ─────────────────────────────

    /** Fine-grained gift classification. */
    public enum GiftCategory {
        FLOWER, TOOL, WEAPON, BOOK, SHINY, FOOD, MISC
    }

    /**
     * The first match wins, so order matters. An item that is both in the weapon tag and carries
     * the food component is classified as WEAPON, not FOOD.
     */
    private static GiftCategory categorizeGift(class_1799 stack) {
        if (stack.method_31574(class_1802.field_8880)
                || stack.method_31574(class_1802.field_8491)
                || stack.method_31574(class_1802.field_17499)
                || stack.method_31574(class_1802.field_17500)
                || stack.method_31574(class_1802.field_17501)
                || stack.method_31574(class_1802.field_17512)
                || stack.method_31574(class_1802.field_17513)
                || stack.method_31574(class_1802.field_17514)
                || stack.method_31574(class_1802.field_17502)
                || stack.method_31574(class_1802.field_17509)
                || stack.method_31574(class_1802.field_17510)
                || stack.method_31574(class_1802.field_17511)
                || stack.method_31574(class_1802.field_17525)
                || stack.method_31574(class_1802.field_17526)
                || stack.method_31574(class_1802.field_17527)
                || stack.method_31574(class_1802.field_17529)) return GiftCategory.FLOWER;
        if (stack.method_31573(class_3489.field_42611) || stack.method_31574(class_1802.field_8102) || stack.method_31574(class_1802.field_8399)) return GiftCategory.WEAPON;
        if (stack.method_31573(class_3489.field_42612) || stack.method_31573(class_3489.field_42614) || stack.method_31573(class_3489.field_42613) || stack.method_31573(class_3489.field_42615)) return GiftCategory.TOOL;
        if (stack.method_31574(class_1802.field_8529) || stack.method_31574(class_1802.field_8674) || stack.method_31574(class_1802.field_8360) || stack.method_31574(class_1802.field_8598)) return GiftCategory.BOOK;
        if (stack.method_31574(class_1802.field_8477) || stack.method_31574(class_1802.field_8687) || stack.method_31574(class_1802.field_8695) || stack.method_31574(class_1802.field_27063)) return GiftCategory.SHINY;
        if (stack.method_57826(net.minecraft.class_9334.field_50075)) return GiftCategory.FOOD;
        return GiftCategory.MISC;
    }

    /**
     * The first threshold passed wins. Bravery 0.7 with curiosity 0.9 gives WEAPON. The FLOWER
     * check uses a lower 0.6 bar on either trait, and FOOD is the fallback.
     */
    private GiftCategory favoriteGift() {
        if (personality.getBravery() > 0.66f) return GiftCategory.WEAPON;
        if (personality.getWorkEthic() > 0.66f) return GiftCategory.TOOL;
        if (personality.getCuriosity() > 0.66f) return GiftCategory.BOOK;
        if (personality.getCreativity() > 0.66f) return GiftCategory.SHINY;
        if (personality.getAgreeableness() > 0.6f || personality.getSociability() > 0.6f) return GiftCategory.FLOWER;
        return GiftCategory.FOOD;
    }

    /** An ally's call went out: pre-arm fear + anticipation toward the threat. */
    public void receiveAlert(class_2338 threatPos) {
        // With combat disabled the alert is ignored entirely: no emotions and no remembered
        // location.
        if (!com.example.startermod.config.SapienceConfig.get().enableCombat) return;
        emotionState.trigger(Emotion.FEAR, 0.2f);
        emotionState.trigger(Emotion.ANTICIPATION, 0.2f);
        // A null position still triggers both emotions. Only the memory is skipped.
        if (threatPos != null) memoryBank.rememberLocation("alarm", threatPos);
    }

    /** A nearby villager died. React with grief or — if the relationship was cold or
     * resentful — satisfaction. */
    public void onNearbyVillagerDeath(class_1646 deceased) {
        // The one-argument form always allows a voiced reaction.
        onNearbyVillagerDeath(deceased, true);
    }

    /** Single death-reaction implementation; allowVoice=false keeps the reaction silent. */
    public void onNearbyVillagerDeath(class_1646 deceased, boolean allowVoice) {
        Relationship rel = socialNetwork.get(deceased.method_5667());
        // A villager with no relationship entry counts as neutral (0).
        float disp = rel != null ? rel.getOverallDisposition() : 0.0f;
        float grudge = psychologySystem.getGrudge(deceased.method_5667());
        long now = villager.method_37908().method_8510();
        // Knowledge, partner loss and the funeral are handled before the branch, so they happen on
        // both the grief and the satisfaction paths.
        knowledge.witness(deceased.method_5667(), KnowledgeSystem.Topic.DIED, now);
        if (deceased.method_5667().equals(familySystem.getPartnerId())) {
            familySystem.onPartnerDeath();
        }
        if (ReligionSystem.getInstance().getDevotion(villager.method_5667()) > 0.3f
                && villager.method_37908() instanceof class_3218 sw) {
            ReligionSystem.getInstance().startFuneral(sw, deceased.method_5667());
        }
        // The negated comparisons choose grief when grudge <= 0.25 and disp >= -0.2. A NaN in
        // either value also falls into grief.
        if (!(grudge > 0.25f) && !(disp < -0.2f)) {
            // Grief, scaled by how close they were.
            float closeness = Math.max(0.0f, disp);
            float impact = 0.2f + closeness * 0.8f;
            emotionEngine.processStimulus(new Stimulus(StimulusType.VILLAGER_DEATH, deceased.method_24515(),
                    deceased.method_5667(), impact, now), socialNetwork);
            psychologySystem.addTrauma("witnessed_death", now, impact);
            // Grief starts only above closeness 0.3. Speaking needs more than 0.35, and allowVoice
            // must also be set.
            if (closeness > 0.3f) {
                psychologySystem.beginGrief(closeness);
            }
            memoryBank.store(new Memory(MemoryType.EPISODIC, "witnessed_death:" + dramaLabel(deceased), now,
                    deceased.method_24515(), deceased.method_5667(), Emotion.SADNESS, impact));
            if (allowVoice && closeness > 0.35f) {
                speech.sayDeathReaction(villager, true, emotionState);
            }
            return;
        }
        // Cold or resentful relationship: satisfaction.
        emotionState.trigger(Emotion.JOY, 0.12f + Math.min(0.25f, grudge * 0.3f));
        psychologySystem.catharticRelease(deceased.method_5667());
        if (allowVoice) {
            speech.sayDeathReaction(villager, false, emotionState);
        }
    }

    /**
     * A WITNESSED catalyst — a bystander reacting to someone else being struck
     * or gifted in their sight. Returns the impression delta for the caller;
     * nothing is stored.
     */
    public float reactToWitnessedCatalyst(class_1646 subject, ReactionDivergence.Catalyst catalyst) {
        UUID sid = subject.method_5667();
        // Witnessing something done to oneself yields 0 and triggers no emotion.
        if (sid.equals(villager.method_5667())) {
            return 0.0f;
        }
        Relationship rel = socialNetwork.get(sid);
        float disp = rel != null ? rel.getOverallDisposition() : 0.0f;
        float grudge = psychologySystem.getGrudge(sid);
        // Cared and cold can both be true, for example disp 0.5 with grudge 0.4. The cared branch
        // is checked first and wins.
        boolean cared = disp > 0.3f;
        boolean cold = grudge > 0.25f || disp < -0.2f;
        switch (catalyst) {
            case STRUCK:
                if (cared) {
                    emotionState.trigger(Emotion.ANGER, 0.12f + 0.15f * disp);
                    emotionState.trigger(Emotion.FEAR, 0.08f);
                    // The returned delta is the disposition itself. With disp 0.6, anger is 0.12 +
                    // 0.15 * 0.6 = 0.21 and the return value is 0.6.
                    return disp;
                }
                if (cold) {
                    // With grudge 0.5, joy is 0.06 + min(0.12, 0.1) = 0.16 and the return value is
                    // -(0.3 + 0.5) = -0.8.
                    emotionState.trigger(Emotion.JOY, 0.06f + Math.min(0.12f, grudge * 0.2f));
                    return -(0.3f + grudge);
                }
                break;
            case GIFTED:
                if (cared) {
                    emotionState.trigger(Emotion.JOY, 0.06f + 0.12f * disp);
                    return disp;
                }
                if (cold) {
                    emotionState.trigger(Emotion.ANGER, 0.05f);
                    emotionState.trigger(Emotion.SADNESS, 0.04f);
                    // With grudge 0.4 the return value is -(0.2 + 0.4) = -0.6.
                    return -(0.2f + grudge);
                }
                break;
            default:
                break;
        }
        // A neutral onlooker, or any other catalyst, gets 0 and no emotion.
        return 0.0f;
    }

    private class_1646 findVillager(UUID id) {
        for (class_1297 e : villager.method_37908()
                .method_8335(villager, villager.method_5829().method_1014(32.0))) {
            if (e instanceof class_1646 v && v.method_5667().equals(id)) {
                return v;
            }
        }
        return null;
    }

    // ─── Getters ──────────────────────────────────────────────────────────────

    public KnowledgeSystem getKnowledge() {
        return knowledge;
    }

    public Personality getPersonality() {
        return personality;
    }

    public Genome getGenome() {
        // The genome is derived lazily from the UUID hash, so the same villager always gets the
        // same genome even without a saved tag. setGenome replaces it.
        if (genome == null) genome = Genome.fromSeed(new Random(villager.method_5667().hashCode()));
        return genome;
    }
    /**
     * The value is not checked for null. A null genome is rebuilt from the UUID seed on the next
     * getGenome call.
     */
    public void setGenome(Genome g) { this.genome = g; }
    public EmotionState getEmotionState() {
        return emotionState;
    }

    public MemoryBank getMemoryBank() {
        return memoryBank;
    }

    public NeedSystem getNeedSystem() {
        return needSystem;
    }

    public SocialNetwork getSocialNetwork() {
        return socialNetwork;
    }

    public LearningEngine getLearningEngine() {
        return learningEngine;
    }

    public VillagerInventory getInventory() {
        return inventory;
    }

    public SkillSystem getSkillSystem() {
        return skillSystem;
    }

    public BuildingSystem getBuildingSystem() {
        return buildingSystem;
    }

    public CombatSystem getCombatSystem() {
        return combatSystem;
    }

    public GatheringSystem getGatheringSystem() {
        return gatheringSystem;
    }

    public FamilySystem getFamilySystem() {
        return familySystem;
    }

    public MilitarySystem getMilitarySystem() {
        return militarySystem;
    }

    public EconomySystem getEconomySystem() {
        return economySystem;
    }

    public PsychologySystem getPsychologySystem() {
        return psychologySystem;
    }

    public Goal getCurrentGoal() {
        return currentGoal;
    }

    public String getCurrentState() {
        return currentState;
    }

    /** Expose GoalPlanner's reasoning log. */
    public List<String> getReasoning() {
        return goalPlanner.getReasoning();
    }

    /** Last round's per-goal score lines. */
    public List<String> getLastGoalScores() {
        return goalPlanner.getLastScores();
    }

    public class_1646 getVillager() {
        return villager;
    }

    /** Debug probe — the mood-to-color mapping is private. */
    public class_124 debugNameplateColor() {
        return moodColor();
    }
}
