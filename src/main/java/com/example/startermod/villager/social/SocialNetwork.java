package com.example.startermod.villager.social;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_2487;

/**
 * Everyone a villager has an opinion of, players and villagers alike. Relationships left
 * alone for a day start to fade; faded-out ones are dropped.
 */
public class SocialNetwork {

    private static final long DAY = 24000L;
    private static final float FRIEND = 0.4f;
    private static final float BEST_FRIEND_MIN = 0.3f;
    private static final float ENEMY_MAX = -0.3f;

    private final Map<UUID, Relationship> relationships = new HashMap<>();
    private float strangerBaseTrust;

    /** Trust a new acquaintance starts with. Not saved: the brain sets it from personality before loading. */
    public void setStrangerBaseTrust(float trust) {
        this.strangerBaseTrust = trust;
    }

    public Relationship getOrCreate(UUID id) {
        return relationships.computeIfAbsent(id, k -> new Relationship(strangerBaseTrust));
    }

    /** The relationship with this being, or null if none. */
    public Relationship get(UUID id) {
        return relationships.get(id);
    }

    /** Everyone with a disposition of at least 0.4. */
    public List<UUID> getFriends() {
        List<UUID> out = new ArrayList<>();
        relationships.forEach((id, r) -> { if (r.getOverallDisposition() >= FRIEND) out.add(id); });
        return out;
    }

    /** The one liked most, if above 0.3; else null. */
    public UUID getBestFriend() {
        return relationships.entrySet().stream()
                .filter(e -> e.getValue().getOverallDisposition() > BEST_FRIEND_MIN)
                .max(Comparator.comparingDouble(e -> e.getValue().getOverallDisposition()))
                .map(Map.Entry::getKey).orElse(null);
    }

    /** The one liked least, if below -0.3; else null. */
    public UUID getWorstEnemy() {
        return relationships.entrySet().stream()
                .filter(e -> e.getValue().getOverallDisposition() < ENEMY_MAX)
                .min(Comparator.comparingDouble(e -> e.getValue().getOverallDisposition()))
                .map(Map.Entry::getKey).orElse(null);
    }

    public int getRelationshipCount() {
        return relationships.size();
    }

    /** Every 200 ticks: note who was dealt with, fade those unmet for over a day, drop the forgotten. */
    public void tick(long worldTime) {
        relationships.values().removeIf(r -> {
            if (r.touched) { r.touched = false; r.lastContact = worldTime; return false; }
            if (worldTime - r.lastContact <= DAY) return false;
            r.fade();
            return r.isForgotten();
        });
    }

    public class_2487 toNbt() {
        class_2487 nbt = new class_2487();
        relationships.forEach((id, r) -> nbt.method_10566(id.toString(), r.toNbt()));
        return nbt;
    }

    /** Replaces the relationships with the saved ones; keeps the stranger base trust. */
    public void loadFromNbt(class_2487 nbt) {
        relationships.clear();
        for (String key : nbt.method_10541()) {
            Relationship r = new Relationship(strangerBaseTrust);
            r.loadFromNbt(nbt.method_10562(key));
            r.touched = false;
            relationships.put(UUID.fromString(key), r);
        }
    }
}
