/*
 * Checks Chronicle's static log. forVillager returns the latest entries involving a villager,
 * either as subject or as the other party, oldest first and limited to max. Older entries drop out
 * once MAX_ENTRIES newer ones are recorded. The log is static, so it is cleared after each test.
 */
package com.example.startermod.villager.village;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ChronicleTest {
    @AfterEach
    void clear() {
        Chronicle.clear();
    }

    private static List<String> texts(UUID villager, int max) {
        return Chronicle.forVillager(villager, max).stream().map(Chronicle.ChronicleEntry::render).toList();
    }

    @Test
    void aVillagersStoryIsItsLatestEntriesOldestFirstAndBounded() {
        UUID a = UUID.randomUUID(), b = UUID.randomUUID();
        Chronicle.record(Chronicle.Category.BOND, a, null, 1, "a1");
        Chronicle.record(Chronicle.Category.PERSONALITY_SHIFT, b, null, 0, "b1");
        // a is only the other party here, yet a2 still belongs to a's story.
        Chronicle.record(Chronicle.Category.ROMANTIC_REJECTION, b, a, -1, "a2");   // a turned b away
        Chronicle.record(Chronicle.Category.BOND, a, null, 1, "a3");
        assertEquals(List.of("a1", "a2", "a3"), texts(a, 8));
        // With max 2, only the latest two of a's three entries remain, still oldest first.
        assertEquals(List.of("a2", "a3"), texts(a, 2));
        // MAX_ENTRIES entries about b alone push every entry involving a out of the log.
        for (int i = 0; i < Chronicle.MAX_ENTRIES; i++) Chronicle.record(Chronicle.Category.BOND, b, null, 1, "b");
        assertTrue(texts(a, 8).isEmpty());
    }
}
