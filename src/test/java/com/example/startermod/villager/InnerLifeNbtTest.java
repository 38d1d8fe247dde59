package com.example.startermod.villager;

import com.example.startermod.villager.emotion.Emotion;
import com.example.startermod.villager.emotion.EmotionState;
import com.example.startermod.villager.memory.Memory;
import com.example.startermod.villager.memory.MemoryBank;
import com.example.startermod.villager.memory.MemoryType;
import com.example.startermod.villager.needs.NeedSystem;
import com.example.startermod.villager.needs.NeedType;
import com.example.startermod.villager.personality.Personality;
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
        assertEquals(p.toNbt(), Personality.randomize(new Random(42)).toNbt(), "same seed, same personality");
        p.drift(0.02f, 0, -0.02f, 0, 0.01f);
        assertEquals(p.toNbt(), Personality.fromNbt(p.toNbt()).toNbt());
        assertEquals(0.5f, Personality.fromNbt(new class_2487()).getBravery(), 1e-6);

        EmotionState es = new EmotionState();
        es.trigger(Emotion.ANGER, 0.7f);
        EmotionState es2 = new EmotionState();
        es2.loadFromNbt(es.toNbt());
        es2.loadFromNbt(new class_2487());
        assertEquals(es.toNbt(), es2.toNbt());

        NeedSystem ns = new NeedSystem(p);
        ns.satisfy(NeedType.REST, -0.5f);
        NeedSystem ns2 = new NeedSystem(p);
        ns2.loadFromNbt(ns.toNbt());
        ns2.loadFromNbt(new class_2487());
        assertEquals(ns.getSatisfaction(NeedType.REST), ns2.getSatisfaction(NeedType.REST));

        SkillSystem sk = new SkillSystem(p);
        for (int i = 0; i < 500; i++) sk.practice(SkillType.MINING);
        SkillSystem sk2 = new SkillSystem(Personality.randomize(new Random(7)));
        sk2.loadFromNbt(sk.toNbt());
        assertEquals(sk.toNbt(), sk2.toNbt());

        UUID who = UUID.randomUUID();
        class_2338 home = new class_2338(3, 70, -9);
        MemoryBank mb = new MemoryBank();
        mb.store(new Memory(MemoryType.SOCIAL, "betrayed_by", 5, home, who, Emotion.ANGER, 0.9f));
        mb.store(new Memory(MemoryType.EPISODIC, "startled", 6, null, null, null, 0.5f));
        mb.rememberLocation("home", home);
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
        sn2.setStrangerBaseTrust(-0.1f);
        sn2.loadFromNbt(sn.toNbt());
        assertEquals(sn.toNbt(), sn2.toNbt());
        assertEquals(Relationship.Type.ROMANTIC_PARTNER, sn2.get(who).getType());
        assertEquals(-0.04f, sn2.getOrCreate(UUID.randomUUID()).getOverallDisposition(), 1e-6, "base trust survives a load");
        new SocialNetwork().loadFromNbt(new class_2487());
    }
}
