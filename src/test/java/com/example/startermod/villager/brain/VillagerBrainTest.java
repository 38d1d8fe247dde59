package com.example.startermod.villager.brain;

import com.example.startermod.villager.goals.Goal;
import com.mojang.authlib.GameProfile;
import net.fabricmc.loader.Example;
import net.minecraft.class_1646;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import org.junit.jupiter.api.Test;

import java.util.EnumSet;
import java.util.Set;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

class VillagerBrainTest {

    @Test
    void brainLivesAMinuteInASmallWorldAndChoosesGoals() {
        class_3218 world = new class_3218();
        class_1646 villager = Example.buildVillage(world, 1).get(0);
        class_3222 player = new class_3222(world, new GameProfile(UUID.randomUUID(), "Alex"));
        player.setPosition(6.5, 64, 6.5);
        world.method_8649(player);
        VillagerBrain brain = new VillagerBrain(villager);

        Set<Goal.Type> chosen = EnumSet.noneOf(Goal.Type.class);
        for (int t = 0; t < 1200; t++) {
            world.tick();
            brain.tick();
            if (brain.getCurrentGoal() != null) chosen.add(brain.getCurrentGoal().getType());
        }

        assertFalse(chosen.isEmpty(), "a goal was chosen");
        assertNotNull(brain.getVillagerName());
        assertFalse(brain.getLastGoalScores().isEmpty(), "the planner scored its options");
        assertTrue(villager.method_5805());
    }
}
