/*
 * Checks that ReactionDivergence gives each witness of an event on a victim a signed reaction, and
 * tells nearby players about it. With STRUCK, a friend of the victim reacts positively, a holder
 * of a grudge negatively, and a stranger with 0. SmartVillagerManager and DramaDirector keep state
 * between tests, so both are cleared after each one.
 */
package com.example.startermod.villager.social;

import static org.junit.jupiter.api.Assertions.*;

import com.example.startermod.villager.brain.SmartVillagerManager;
import com.example.startermod.villager.brain.VillagerBrain;
import com.example.startermod.villager.communication.DramaDirector;
import com.mojang.authlib.GameProfile;
import java.util.List;
import java.util.UUID;
import net.minecraft.class_1646;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ReactionDivergenceTest {
    @AfterEach
    void clear() {
        SmartVillagerManager.getInstance().clear();
        DramaDirector.clear();
    }

    /**
     * Spawns a villager at (x, 64, 0), so its distance from the victim at x = 0 is simply x
     * blocks.
     */
    private static class_1646 villager(class_3218 world, int x) {
        class_1646 v = new class_1646(world);
        v.setPosition(x, 64, 0);
        world.method_8649(v);
        return v;
    }

    @Test
    void witnessesWhoCareAndWhoAreColdSplitAndNearbyPlayersHearIt() {
        class_3218 world = new class_3218();
        class_1646 victim = villager(world, 0);
        UUID vid = victim.method_5667();
        SmartVillagerManager mgr = SmartVillagerManager.getInstance();
        mgr.getOrCreate(victim);
        VillagerBrain friend = mgr.getOrCreate(villager(world, 3));
        VillagerBrain foe = mgr.getOrCreate(villager(world, 4));
        VillagerBrain stranger = mgr.getOrCreate(villager(world, 5));
        // Ten gifts of 1 push the friend's disposition toward the victim above 0.3.
        for (int i = 0; i < 10; i++) friend.getSocialNetwork().getOrCreate(vid).onGift(1f);
        assertTrue(friend.getSocialNetwork().get(vid).getOverallDisposition() > 0.3f);
        // A grudge of 0.6 turns this witness against the victim.
        foe.debugSetGrudge(vid, 0.6f);
        class_3222 player = new class_3222(world, new GameProfile(UUID.randomUUID(), "p"));
        player.setPosition(6, 64, 0);
        world.method_8649(player);

        // resolve returns one value per witness, in the order the witnesses were given.
        List<Float> r = ReactionDivergence.resolve(victim, ReactionDivergence.Catalyst.STRUCK,
                List.of(friend, foe, stranger));
        assertTrue(r.get(0) > 0f);
        assertTrue(r.get(1) < 0f);
        assertEquals(0f, r.get(2));
        // The player, 6 blocks from the victim, gets exactly one message for the resolve.
        assertEquals(1, player.chatMessages.size());
        // witness() finds the onlookers itself.
        ReactionDivergence.witness(world, victim, ReactionDivergence.Catalyst.GIFTED, 10.0);
        assertEquals(2, player.chatMessages.size());
        // The second message, from the 10-block witness call, mentions the split.
        assertTrue(player.chatMessages.get(1).contains("split"));
    }
}
