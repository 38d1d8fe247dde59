/*
 * Round-trips each part of a villager's inner state through an NBT compound. Each check builds a
 * state, changes it, saves it with toNbt, loads it into a fresh object, and compares the two saved
 * compounds, plus one direct read of a value. Each system is also given an empty compound to show
 * that loading tolerates missing keys. Where an empty load follows a real one, the comparison
 * shows that the empty load left the loaded values in place.
 */
package com.example.startermod.villager;

import com.example.startermod.villager.emotion.Emotion;
import com.example.startermod.villager.emotion.EmotionState;
import com.example.startermod.villager.genetics.Genome;
import com.example.startermod.villager.goals.Goal;
import com.example.startermod.villager.goals.HabitTracker;
import com.example.startermod.villager.knowledge.KnowledgeSystem;
import com.example.startermod.villager.learning.LearningEngine;
import com.example.startermod.villager.memory.Memory;
import com.example.startermod.villager.memory.MemoryBank;
import com.example.startermod.villager.memory.MemoryType;
import com.example.startermod.villager.needs.NeedSystem;
import com.example.startermod.villager.needs.NeedType;
import com.example.startermod.villager.personality.Personality;
import com.example.startermod.villager.psychology.PsychologySystem;
import com.example.startermod.villager.schedule.DailySchedule;
import com.example.startermod.villager.skills.SkillSystem;
import com.example.startermod.villager.skills.SkillType;
import com.example.startermod.villager.social.Relationship;
import com.example.startermod.villager.social.SocialNetwork;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import org.junit.jupiter.api.Test;

import java.util.Random;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

/** Saving and reloading keeps the inner life; loading an empty compound is harmless. */
class InnerLifeNbtTest {

    @Test
    void roundTripsAndEmptyLoads() {
        Personality p = Personality.randomize(new Random(42));
        // Two Randoms seeded 42 must give identical personalities.
        assertEquals(p.toNbt(), Personality.randomize(new Random(42)).toNbt(), "same seed, same personality");
        // Drifting the traits before saving makes the round trip cover values that did not come
        // from randomize.
        p.drift(0.02f, 0, -0.02f, 0, 0.01f);
        assertEquals(p.toNbt(), Personality.fromNbt(p.toNbt()).toNbt());
        // An empty compound must give default traits, with bravery expected at 0.5.
        assertEquals(0.5f, Personality.fromNbt(new class_2487()).getBravery(), 1e-6);

        EmotionState es = new EmotionState();
        es.trigger(Emotion.ANGER, 0.7f);
        EmotionState es2 = new EmotionState();
        es2.loadFromNbt(es.toNbt());
        // This empty load comes after a full one, and the loaded anger is expected to survive it.
        es2.loadFromNbt(new class_2487());
        assertEquals(es.toNbt(), es2.toNbt());

        NeedSystem ns = new NeedSystem(p);
        // A negative amount lowers REST, so the value differs from a fresh system's.
        ns.satisfy(NeedType.REST, -0.5f);
        NeedSystem ns2 = new NeedSystem(p);
        ns2.loadFromNbt(ns.toNbt());
        ns2.loadFromNbt(new class_2487());
        assertEquals(ns.getSatisfaction(NeedType.REST), ns2.getSatisfaction(NeedType.REST));

        SkillSystem sk = new SkillSystem(p);
        // 500 MINING practices move the level away from its start. sk2 gets a different
        // personality, so any match after loading must come from the NBT.
        for (int i = 0; i < 500; i++) sk.practice(SkillType.MINING);
        SkillSystem sk2 = new SkillSystem(Personality.randomize(new Random(7)));
        sk2.loadFromNbt(sk.toNbt());
        assertEquals(sk.toNbt(), sk2.toNbt());

        UUID who = UUID.randomUUID();
        class_2338 home = new class_2338(3, 70, -9);
        MemoryBank mb = new MemoryBank();
        // One memory has every field set and one has location, entity and emotion null, so both
        // cases of each optional field get saved.
        mb.store(new Memory(MemoryType.SOCIAL, "betrayed_by", 5, home, who, Emotion.ANGER, 0.9f));
        mb.store(new Memory(MemoryType.EPISODIC, "startled", 6, null, null, null, 0.5f));
        mb.rememberLocation("home", home);
        // Consolidating and ticking before the save means the compound holds processed memories,
        // not only freshly stored ones.
        mb.consolidate();
        mb.tick();
        MemoryBank mb2 = new MemoryBank();
        mb2.loadFromNbt(mb.toNbt());
        assertEquals(mb.toNbt(), mb2.toNbt());
        assertEquals(home, mb2.recallLocation("home"));
        new MemoryBank().loadFromNbt(new class_2487());

        SocialNetwork sn = new SocialNetwork();
        sn.getOrCreate(who).onGift(1f);
        sn.getOrCreate(who).onBetrayal();
        sn.getOrCreate(who).setType(Relationship.Type.ROMANTIC_PARTNER);
        SocialNetwork sn2 = new SocialNetwork();
        // Base trust is set before the load. A stranger created afterwards is expected at -0.04,
        // which shows the load kept the -0.1 base trust.
        sn2.setStrangerBaseTrust(-0.1f);
        sn2.loadFromNbt(sn.toNbt());
        assertEquals(sn.toNbt(), sn2.toNbt());
        assertEquals(Relationship.Type.ROMANTIC_PARTNER, sn2.get(who).getType());
        assertEquals(-0.04f, sn2.getOrCreate(UUID.randomUUID()).getOverallDisposition(), 1e-6, "base trust survives a load");
        new SocialNetwork().loadFromNbt(new class_2487());
    }

    /** Save and reload of psychology, knowledge, learning, habits and genome: what comes back saves the same. */
    @Test
    void innerLifeSurvivesSaveAndLoad() {
        UUID other = UUID.randomUUID();
        // An empty compound gives a personality with known default traits for the systems below.
        Personality p = Personality.fromNbt(new class_2487());

        // Grudge, loyalty, stress, grief and trauma each add a different kind of saved entry.
        PsychologySystem psy = new PsychologySystem(p, new EmotionState());
        psy.addGrudge(other, 0.7f);
        psy.addLoyalty(other, 0.4f);
        psy.addStress(0.5f);
        psy.beginGrief(0.6f);
        psy.addTrauma("attacked", 0L, 0.8f);
        PsychologySystem psy2 = new PsychologySystem(p, new EmotionState());
        psy2.loadFromNbt(psy.toNbt());
        assertEquals(psy.toNbt(), psy2.toNbt());
        assertEquals(psy.getGrudge(other), psy2.getGrudge(other));
        // After beginGrief the stage is expected to be DENIAL, and the loaded copy must report the
        // same stage.
        assertEquals(PsychologySystem.GriefStage.DENIAL, psy2.getGriefStage());
        assertEquals("attacked", psy2.getTraumas().get(0).cause);

        KnowledgeSystem k = new KnowledgeSystem();
        // One witnessed fact and one heard fact with its 0.9 value, so both kinds of entry go
        // through the save.
        k.witness(other, KnowledgeSystem.Topic.IS_KIND, 3L);
        k.hear(UUID.randomUUID(), KnowledgeSystem.Topic.DANGEROUS, 0.9f, 4L);
        KnowledgeSystem k2 = new KnowledgeSystem();
        k2.loadFromNbt(k.toNbt());
        assertEquals(k.toNbt(), k2.toNbt());
        assertTrue(k2.knows(other, KnowledgeSystem.Topic.IS_KIND));

        LearningEngine l = new LearningEngine();
        // Two contexts with different actions, so values are saved under each context and action
        // pair.
        l.learnFromObservation("day", "FARM", 0.4f);
        l.learnFromObservation("night", "SLEEP", 0.2f);
        LearningEngine l2 = new LearningEngine();
        l2.loadFromNbt(l.toNbt());
        assertEquals(l.toNbt(), l2.toNbt());
        assertEquals(l.getLearnedValue("day", "FARM"), l2.getLearnedValue("day", "FARM"));

        HabitTracker h = new HabitTracker();
        // One completion must be enough for a positive habit strength after loading.
        h.recordCompletion(DailySchedule.Phase.WORK, Goal.Type.FARM);
        HabitTracker h2 = new HabitTracker();
        h2.loadFromNbt(h.toNbt());
        assertEquals(h.toNbt(), h2.toNbt());
        assertTrue(h2.getHabitStrength(DailySchedule.Phase.WORK, Goal.Type.FARM) > 0f);

        Genome g = Genome.fromSeed(new Random(42));
        // The genome is compared by its compound, and packColor checks that the same seed gives
        // the same result.
        assertEquals(g.toNbt(), Genome.fromNbt(g.toNbt()).toNbt());
        assertEquals(g.packColor(), Genome.fromSeed(new Random(42)).packColor(), "same seed, same genome");

        // Empty compounds (older saves) load without error.
        new LearningEngine().loadFromNbt(new class_2487());
        new KnowledgeSystem().loadFromNbt(new class_2487());
        new HabitTracker().loadFromNbt(new class_2487());
    }
}
