/*
 * Drives MemoryBank through its recall queries and through the danger score it derives from fear
 * memories. That score only counts memories within a radius of a place and within a time window.
 * The last test checks fading under repeated consolidate and tick, and the capacity limit under
 * many stores. Each test builds its own bank, so no memories are shared between them.
 */
package com.example.startermod.villager.memory;

import com.example.startermod.villager.emotion.Emotion;
import net.minecraft.class_2338;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

class MemoryBankTest {

    /**
     * Fixed centre for the place-based queries; the offsets used below are measured from it.
     */
    private static final class_2338 HOME = new class_2338(0, 64, 0);
    private final UUID alice = UUID.randomUUID();

    @Test
    void recallFindsTheRightMemories() {
        MemoryBank bank = new MemoryBank();
        bank.store(new Memory(MemoryType.SOCIAL, "received_gift", 10, HOME, alice, Emotion.JOY, 0.6f));
        bank.store(new Memory(MemoryType.SOCIAL, "attacked_by", 20, HOME, alice, Emotion.FEAR, 0.9f));
        bank.store(new Memory(MemoryType.EPISODIC, "villager_death", 30, null, null, Emotion.SADNESS, 1f));
        // Same type, description and entity as the first gift, one block away, so it merges with
        // it: alice ends up with two memories, not three.
        bank.store(new Memory(MemoryType.SOCIAL, "received_gift", 40, HOME.method_10069(1, 0, 0), alice, Emotion.JOY, 0.5f));

        assertEquals(2, bank.recallAboutEntity(alice).size(), "a repeated memory merges");
        // The expected order puts the 0.9 attack ahead of the merged gift.
        assertEquals("attacked_by", bank.recallAboutEntity(alice).get(0).getDescription());
        assertEquals(1, bank.recallByEmotion(Emotion.SADNESS).size());
        // The cherished social memory is the gift, not the stronger attack, so joy rather than raw
        // intensity decides it.
        assertEquals("received_gift", bank.getMostCherishedSocialMemory().getDescription());
        // The episodic death, at intensity 1, is the most notable even though it has neither a
        // place nor an entity.
        assertEquals("villager_death", bank.getMostNotableMemory().getDescription());
        // Within 8 blocks of HOME the attack is strongest; at x = 100 nothing is in range, so the
        // result is null.
        assertEquals("attacked_by", bank.getStrongestMemoryNear(HOME, 8).getDescription());
        assertNull(bank.getStrongestMemoryNear(new class_2338(100, 64, 0), 8));
        assertTrue(bank.hasMemoryOf("attacked_by"));
        // hasMemoryOf needs the whole description; a prefix does not match.
        assertFalse(bank.hasMemoryOf("attacked"));
    }

    @Test
    void areaDangerComesFromRecentNearbyFear() {
        MemoryBank bank = new MemoryBank();
        long now = 100_000;
        bank.store(new Memory(MemoryType.EPISODIC, "calm", now, HOME, null, Emotion.JOY, 1f));
        // A joy memory right at HOME adds no danger.
        assertEquals(0f, bank.getAreaDanger(HOME, 16, now, 168_000));
        bank.store(new Memory(MemoryType.EPISODIC, "hostile_nearby", now - 1000, HOME.method_10069(5, 0, 0), null, Emotion.FEAR, 0.6f));
        float one = bank.getAreaDanger(HOME, 16, now, 168_000);
        // One fear memory of 0.6, 5 blocks off and 1000 ticks old, scores between 0.3 and 0.6,
        // which is below its raw intensity.
        assertTrue(one > 0.3f && one < 0.6f);
        assertEquals(0f, bank.getAreaDanger(new class_2338(50, 64, 0), 16, now, 168_000), "out of radius");
        // Asking at now + 200000 makes the memory 201000 ticks old, which is past the 168000
        // window.
        assertEquals(0f, bank.getAreaDanger(HOME, 16, now + 200_000, 168_000), "out of window");
        bank.store(new Memory(MemoryType.SOCIAL, "attacked_by", now, HOME, alice, Emotion.FEAR, 0.9f));
        float two = bank.getAreaDanger(HOME, 16, now, 168_000);
        // A second fear memory raises the score, but the combined value must not pass 1.
        assertTrue(two > one && two <= 1f);
    }

    @Test
    void weakMemoriesFadeFirstAndCapacityHolds() {
        MemoryBank bank = new MemoryBank();
        bank.store(new Memory(MemoryType.SPATIAL, "explored", 0, HOME, null, Emotion.ANTICIPATION, 0.15f));
        bank.store(new Memory(MemoryType.SOCIAL, "betrayed_by", 0, HOME, alice, Emotion.ANGER, 0.95f));
        // After 60 rounds, the 0.15 memory has faded away and the 0.95 one remains.
        for (int i = 0; i < 60; i++) { bank.consolidate(); bank.tick(); }
        assertFalse(bank.hasMemoryOf("explored"));
        assertTrue(bank.hasMemoryOf("betrayed_by"));
        // 300 memories of 0.1 overflow the bank; the faint ones are dropped first, so the oldest
        // of them goes while the strong betrayal stays.
        for (int i = 0; i < 300; i++) {
            bank.store(new Memory(MemoryType.EPISODIC, "e" + i, i, null, null, null, 0.1f));
        }
        assertTrue(bank.hasMemoryOf("betrayed_by"), "the faintest memories give way");
        assertFalse(bank.hasMemoryOf("e0"));
    }
}
