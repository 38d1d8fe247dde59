/*
 * Passes gossip between two KnowledgeSystem instances. The teller picks a belief the listener
 * lacks, and the listener takes in a given rumour only once. A belief whose subject is the
 * listener itself is never offered.
 */
package com.example.startermod.villager.knowledge;

import com.example.startermod.villager.knowledge.KnowledgeSystem.Belief;
import com.example.startermod.villager.knowledge.KnowledgeSystem.Topic;
import java.util.UUID;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class KnowledgeSystemTest {

    @Test
    void gossipIsTakenOnceAndNeverAboutTheListener() {
        KnowledgeSystem teller = new KnowledgeSystem(), listener = new KnowledgeSystem();
        UUID brute = UUID.randomUUID(), listenerId = UUID.randomUUID();
        // The teller also holds a belief about the listener's own id, which must be passed over,
        // so the pick lands on the brute.
        teller.witness(listenerId, Topic.DANGEROUS, 5L);
        teller.witness(brute, Topic.HARMED_VILLAGER, 10L);

        Belief b = teller.pickGossipFor(listener, listenerId);
        assertEquals(brute, b.subject);
        assertTrue(listener.hear(b.subject, b.topic, b.confidence, 20L));
        // A second hearing of the same subject and topic returns false, even at a later time.
        assertFalse(listener.hear(b.subject, b.topic, b.confidence, 30L), "a repeated rumour is not news");
        assertTrue(listener.knows(brute, Topic.HARMED_VILLAGER));
        assertTrue(listener.sentimentToward(brute) < 0f);
        // Both sentiments are negative, but the listener's comes from hearsay and so sits closer
        // to zero than the teller's.
        assertTrue(listener.sentimentToward(brute) > teller.sentimentToward(brute), "hearsay weighs less");

        // All that is left is the belief about the listener, so no gossip is picked.
        assertNull(teller.pickGossipFor(listener, listenerId), "nothing left the listener lacks");
    }
}
