package com.example.startermod.villager.coordination;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_2338;

/**
 * Short-lived claims on block positions, so two villagers don't chop the same tree, pick up the
 * same item or console the same griever. A claim lasts its ticks unless its owner renews or
 * releases it. Positions are keyed by their packed long, so mutable positions work as keys.
 */
public final class TaskClaimRegistry {
    private static final TaskClaimRegistry INSTANCE = new TaskClaimRegistry();
    /** Past this many entries, expired claims are swept on the next claim. */
    private static final int SWEEP_SIZE = 512;

    private record Claim(UUID owner, long expiresAt) {
    }

    private final Map<Long, Claim> claims = new HashMap<>();

    public static TaskClaimRegistry get() {
        return INSTANCE;
    }

    /** Claims pos for ttl ticks; true when it was free, expired or already the owner's (then renewed). */
    public boolean tryClaim(class_2338 pos, UUID owner, long now, int ttl) {
        if (claims.size() > SWEEP_SIZE) claims.values().removeIf(c -> c.expiresAt() <= now);
        if (isClaimedByOther(pos, owner, now)) return false;
        claims.put(pos.method_10063(), new Claim(owner, now + ttl));
        return true;
    }

    public boolean isClaimedByOther(class_2338 pos, UUID self, long now) {
        Claim c = claims.get(pos.method_10063());
        return c != null && c.expiresAt() > now && !c.owner().equals(self);
    }

    /** Drops the claim on pos if the owner holds it. */
    public void release(class_2338 pos, UUID owner) {
        Claim c = claims.get(pos.method_10063());
        if (c != null && c.owner().equals(owner)) claims.remove(pos.method_10063());
    }

    public void releaseAll(UUID owner) {
        claims.values().removeIf(c -> c.owner().equals(owner));
    }

    /** Forgets every claim, for a server stop. */
    public void clear() {
        claims.clear();
    }
}
