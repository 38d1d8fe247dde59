/*
 * Checks how Relationship disposition and type follow from interactions. It also checks
 * SocialNetwork's best-friend, friends and worst-enemy lookups, and how bonds fade when tick is
 * called over time, except for FAMILY.
 */
package com.example.startermod.villager.social;

import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

class RelationshipTest {

    @Test
    void dispositionFollowsInteractions() {
        SocialNetwork net = new SocialNetwork();
        net.setStrangerBaseTrust(0.05f);
        UUID bob = UUID.randomUUID(), carl = UUID.randomUUID();
        Relationship r = net.getOrCreate(bob);
        // A stranger base trust of 0.05 gives a fresh relationship a disposition of 0.02.
        assertEquals(0.02f, r.getOverallDisposition(), 1e-6);
        assertEquals(Relationship.Type.STRANGER, r.getType());
        // Eight positives of 0.1 plus one gift take the disposition above 0.6, which makes the
        // type CLOSE_FRIEND and makes wouldDefend true.
        for (int i = 0; i < 8; i++) r.onPositiveInteraction(0.1f);
        r.onGift(1f);
        assertTrue(r.getOverallDisposition() > 0.6f && r.wouldDefend());
        assertEquals(Relationship.Type.CLOSE_FRIEND, r.getType());
        assertEquals(bob, net.getBestFriend());
        assertTrue(net.getFriends().contains(bob));

        // A betrayal plus hurt of 0.8 takes the disposition below zero and turns defending off.
        r.onBetrayal();
        r.onHurt(0.8f);
        assertTrue(r.wasBetrayed() && !r.wouldDefend());
        assertTrue(r.getOverallDisposition() < 0f);

        // Two negatives of 0.4 make carl the worst enemy, typed ENEMY.
        net.getOrCreate(carl).onNegativeInteraction(0.4f);
        net.getOrCreate(carl).onNegativeInteraction(0.4f);
        assertEquals(carl, net.getWorstEnemy());
        assertEquals(Relationship.Type.ENEMY, net.get(carl).getType());
        // setType overrides the type that interactions produced.
        net.get(carl).setType(Relationship.Type.FAMILY);
        assertEquals(Relationship.Type.FAMILY, net.get(carl).getType());
    }

    @Test
    void bondsFadeAfterADayApartButFamilyStays() {
        SocialNetwork net = new SocialNetwork();
        UUID friend = UUID.randomUUID(), sister = UUID.randomUUID();
        net.getOrCreate(friend).onPositiveInteraction(0.5f);
        net.getOrCreate(sister).onPositiveInteraction(0.5f);
        net.get(sister).setType(Relationship.Type.FAMILY);
        float before = net.get(friend).getAffection();
        // Ticks every 200 ticks across five 24000-tick days: the friend's affection falls below
        // 70% of its start, while FAMILY keeps its exact value.
        for (long t = 0; t <= 5 * 24000; t += 200) net.tick(t);
        assertTrue(net.get(friend).getAffection() < before * 0.7f);
        assertEquals(before, net.get(sister).getAffection());
    }
}
