package com.example.startermod.villager;

import com.example.startermod.villager.emotion.EmotionState;
import com.example.startermod.villager.genetics.Genome;
import com.example.startermod.villager.goals.Goal;
import com.example.startermod.villager.goals.HabitTracker;
import com.example.startermod.villager.knowledge.KnowledgeSystem;
import com.example.startermod.villager.learning.LearningEngine;
import com.example.startermod.villager.personality.Personality;
import com.example.startermod.villager.psychology.PsychologySystem;
import com.example.startermod.villager.schedule.DailySchedule;
import java.util.Random;
import java.util.UUID;
import net.minecraft.class_2487;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Save and reload of psychology, knowledge, learning, habits and genome: what comes back saves the same. */
class InnerLifePart2NbtTest {

    @Test
    void innerLifeSurvivesSaveAndLoad() {
        UUID other = UUID.randomUUID();
        Personality p = Personality.fromNbt(new class_2487());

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
        assertEquals(PsychologySystem.GriefStage.DENIAL, psy2.getGriefStage());
        assertEquals("attacked", psy2.getTraumas().get(0).cause);

        KnowledgeSystem k = new KnowledgeSystem();
        k.witness(other, KnowledgeSystem.Topic.IS_KIND, 3L);
        k.hear(UUID.randomUUID(), KnowledgeSystem.Topic.DANGEROUS, 0.9f, 4L);
        KnowledgeSystem k2 = new KnowledgeSystem();
        k2.loadFromNbt(k.toNbt());
        assertEquals(k.toNbt(), k2.toNbt());
        assertTrue(k2.knows(other, KnowledgeSystem.Topic.IS_KIND));

        LearningEngine l = new LearningEngine();
        l.learnFromObservation("day", "FARM", 0.4f);
        l.learnFromObservation("night", "SLEEP", 0.2f);
        LearningEngine l2 = new LearningEngine();
        l2.loadFromNbt(l.toNbt());
        assertEquals(l.toNbt(), l2.toNbt());
        assertEquals(l.getLearnedValue("day", "FARM"), l2.getLearnedValue("day", "FARM"));

        HabitTracker h = new HabitTracker();
        h.recordCompletion(DailySchedule.Phase.WORK, Goal.Type.FARM);
        HabitTracker h2 = new HabitTracker();
        h2.loadFromNbt(h.toNbt());
        assertEquals(h.toNbt(), h2.toNbt());
        assertTrue(h2.getHabitStrength(DailySchedule.Phase.WORK, Goal.Type.FARM) > 0f);

        Genome g = Genome.fromSeed(new Random(42));
        assertEquals(g.toNbt(), Genome.fromNbt(g.toNbt()).toNbt());
        assertEquals(g.packColor(), Genome.fromSeed(new Random(42)).packColor(), "same seed, same genome");

        // Empty compounds (older saves) load without error.
        new LearningEngine().loadFromNbt(new class_2487());
        new KnowledgeSystem().loadFromNbt(new class_2487());
        new HabitTracker().loadFromNbt(new class_2487());
    }
}
