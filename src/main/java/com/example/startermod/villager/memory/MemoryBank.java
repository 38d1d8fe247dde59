package com.example.startermod.villager.memory;

import com.example.startermod.villager.emotion.Emotion;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2499;

/**
 * A villager's memories plus the places it knows by name ("home", "food_source", ...).
 * Holds at most {@link #CAPACITY} memories; the faintest goes first. A memory stored again
 * (same kind, description, entity and emotion, within 4 blocks) reinforces the old one.
 */
public class MemoryBank {

    static final int CAPACITY = 200;
    /** Strength lost per {@link #tick()} (every 600 brain ticks) by a neutral, short-term memory. */
    private static final float FADE = 0.02f;
    private static final float FORGOTTEN = 0.05f;
    /** Salience at which consolidation makes a memory long-term. */
    private static final float CONSOLIDATE = 0.3f;
    private static final double SAME_PLACE_SQ = 16.0;

    private final List<Memory> memories = new ArrayList<>();
    private final Map<String, class_2338> locations = new HashMap<>();

    public void store(Memory m) {
        for (Memory old : memories) {
            if (old.type == m.type && old.getDescription().equals(m.getDescription())
                    && Objects.equals(old.getRelatedEntity(), m.getRelatedEntity())
                    && old.getEmotionalTag() == m.getEmotionalTag() && samePlace(old.location, m.location)) {
                old.reinforce();
                old.tick = Math.max(old.tick, m.tick);
                old.intensity = Math.max(old.intensity, m.intensity);
                return;
            }
        }
        memories.add(m);
        if (memories.size() > CAPACITY) {
            memories.remove(memories.stream().min(Comparator.comparingDouble(Memory::salience)).get());
        }
    }

    private static boolean samePlace(class_2338 a, class_2338 b) {
        return a == null ? b == null : b != null && a.method_10262(b) <= SAME_PLACE_SQ;
    }

    /** Memories tagged with this emotion, most salient first. */
    public List<Memory> recallByEmotion(Emotion e) {
        return recall(m -> m.getEmotionalTag() == e);
    }

    /** Memories involving this entity, most salient first. */
    public List<Memory> recallAboutEntity(UUID entity) {
        return recall(m -> entity.equals(m.getRelatedEntity()));
    }

    private List<Memory> recall(Predicate<Memory> filter) {
        List<Memory> out = new ArrayList<>();
        for (Memory m : memories) if (filter.test(m)) out.add(m);
        out.sort(Comparator.comparingDouble(Memory::salience).reversed());
        return out;
    }

    /** The most salient memory of a place within {@code radius} blocks, or null. */
    public Memory getStrongestMemoryNear(class_2338 pos, int radius) {
        double r2 = (double) radius * radius;
        return strongest(m -> m.location != null && m.location.method_10262(pos) <= r2);
    }

    /** The warmest memory (joy or trust) of dealings with someone, or null. */
    public Memory getMostCherishedSocialMemory() {
        return strongest(m -> m.type == MemoryType.SOCIAL && m.getRelatedEntity() != null
                && (m.getEmotionalTag() == Emotion.JOY || m.getEmotionalTag() == Emotion.TRUST));
    }

    /** The most salient memory that carries a feeling: the story worth retelling. */
    public Memory getMostNotableMemory() {
        return strongest(m -> m.getEmotionalTag() != null);
    }

    private Memory strongest(Predicate<Memory> filter) {
        Memory best = null;
        for (Memory m : memories) {
            if (filter.test(m) && (best == null || m.salience() > best.salience())) best = m;
        }
        return best;
    }

    /** True if a memory with exactly this description is held. */
    public boolean hasMemoryOf(String description) {
        for (Memory m : memories) if (m.getDescription().equals(description)) return true;
        return false;
    }

    public void rememberLocation(String key, class_2338 pos) {
        locations.put(key, pos.method_10062());
    }

    /** The place remembered under this name, or null. */
    public class_2338 recallLocation(String key) {
        return locations.get(key);
    }

    public void forgetLocation(String key) {
        locations.remove(key);
    }

    /**
     * Remembered danger around {@code center} in [0, 1]: every fear memory within
     * {@code radius} blocks and {@code window} ticks counts by its salience, less as it ages
     * and with distance (half weight at the edge); several dangers add up like independent odds.
     */
    public float getAreaDanger(class_2338 center, double radius, long now, long window) {
        float safe = 1f;
        for (Memory m : memories) {
            if (m.getEmotionalTag() != Emotion.FEAR || m.location == null) continue;
            long age = now - m.tick;
            double dist = Math.sqrt(m.location.method_10262(center));
            if (age < 0 || age > window || dist > radius) continue;
            float w = m.salience() * (1f - (float) age / window) * (float) (1.0 - 0.5 * dist / radius);
            safe *= 1f - w;
        }
        return 1f - safe;
    }

    /** Salient memories (intensity × strength ≥ 0.3) become long-term and fade at a third of the rate. */
    public void consolidate() {
        for (Memory m : memories) if (m.salience() >= CONSOLIDATE) m.consolidated = true;
    }

    /**
     * Memories fade: 0.02 strength per call, less the more intense they are (down to 30%),
     * and a third of that once consolidated. Faded-out memories are forgotten.
     */
    public void tick() {
        for (Memory m : memories) {
            float fade = FADE * (1f - 0.7f * m.intensity) * (m.consolidated ? 1f / 3f : 1f);
            m.strength = Math.max(0f, m.strength - fade);
        }
        memories.removeIf(m -> m.strength < FORGOTTEN);
    }

    public class_2487 toNbt() {
        class_2487 nbt = new class_2487();
        class_2499 list = new class_2499();
        for (Memory m : memories) {
            class_2487 c = new class_2487();
            c.method_10582("type", m.type.name());
            c.method_10582("desc", m.getDescription());
            c.method_10544("tick", m.tick);
            if (m.location != null) c.method_10544("loc", m.location.method_10063());
            if (m.getRelatedEntity() != null) c.method_10582("entity", m.getRelatedEntity().toString());
            if (m.getEmotionalTag() != null) c.method_10582("tag", m.getEmotionalTag().name());
            c.method_10548("intensity", m.intensity);
            c.method_10548("strength", m.strength);
            c.method_10556("consolidated", m.consolidated);
            list.add(c);
        }
        nbt.method_10566("memories", list);
        class_2487 locs = new class_2487();
        locations.forEach((k, pos) -> locs.method_10544(k, pos.method_10063()));
        nbt.method_10566("locations", locs);
        return nbt;
    }

    /** Restores memories and named places; an empty compound leaves the bank empty. */
    public void loadFromNbt(class_2487 nbt) {
        memories.clear();
        locations.clear();
        class_2499 list = nbt.method_10554("memories", 10);
        for (int i = 0; i < list.size(); i++) {
            class_2487 c = list.method_10534(i);
            Memory m = new Memory(MemoryType.valueOf(c.method_10558("type")), c.method_10558("desc"),
                    c.method_10537("tick"),
                    c.method_10545("loc") ? class_2338.method_10092(c.method_10537("loc")) : null,
                    c.method_10545("entity") ? UUID.fromString(c.method_10558("entity")) : null,
                    c.method_10545("tag") ? Emotion.valueOf(c.method_10558("tag")) : null,
                    c.method_10583("intensity"));
            m.strength = c.method_10583("strength");
            m.consolidated = c.method_10577("consolidated");
            memories.add(m);
        }
        class_2487 locs = nbt.method_10562("locations");
        for (String k : locs.method_10541()) locations.put(k, class_2338.method_10092(locs.method_10537(k)));
    }
}
