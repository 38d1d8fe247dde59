package com.example.startermod.villager.village;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/** The village's story: notable moments in villagers' lives, newest last, the oldest dropped past a bound. Not persisted. */
public final class Chronicle {
    public enum Category { ROMANTIC_REJECTION, PERSONALITY_SHIFT, BOND }

    /** One moment. valence is -1 (sad), 0 or 1 (happy); text carries § colour codes. */
    public record ChronicleEntry(Category category, UUID subject, UUID other, int valence, String text) {
        public String render() {
            return text;
        }
    }

    static final int MAX_ENTRIES = 512;
    private static final Deque<ChronicleEntry> ENTRIES = new ArrayDeque<>();

    private Chronicle() {}

    public static void record(Category category, UUID subject, UUID other, int valence, String text) {
        ENTRIES.addLast(new ChronicleEntry(category, subject, other, valence, text));
        if (ENTRIES.size() > MAX_ENTRIES) ENTRIES.removeFirst();
    }

    /** The last max entries the villager took part in, oldest to newest. */
    public static List<ChronicleEntry> forVillager(UUID villager, int max) {
        List<ChronicleEntry> out = new ArrayList<>();
        for (Iterator<ChronicleEntry> it = ENTRIES.descendingIterator(); it.hasNext() && out.size() < max; ) {
            ChronicleEntry e = it.next();
            if (villager.equals(e.subject()) || villager.equals(e.other())) out.add(0, e);
        }
        return out;
    }

    /** Forget the story, for a server stop. */
    public static void clear() {
        ENTRIES.clear();
    }
}
