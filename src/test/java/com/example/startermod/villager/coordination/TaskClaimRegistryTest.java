/*
 * Walks one position through the claim registry's rules: a claim made at tick 100 for 60 ticks
 * blocks other owners, its owner may renew it, it lapses when its time runs out, and release drops
 * a claim only for the owner named. The registry is shared through get(), so AfterEach clears it.
 */
package com.example.startermod.villager.coordination;

import static org.junit.jupiter.api.Assertions.*;

import java.util.UUID;
import net.minecraft.class_2338;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TaskClaimRegistryTest {
    private final TaskClaimRegistry claims = TaskClaimRegistry.get();
    private final UUID a = UUID.randomUUID(), b = UUID.randomUUID();

    @AfterEach
    void clear() {
        claims.clear();
    }

    @Test
    void aClaimHoldsAgainstOthersUntilItExpiresOrIsReleased() {
        class_2338 tree = new class_2338(4, 64, 9);
        assertTrue(claims.tryClaim(tree, a, 100, 60));
        // A mutable position at the same spot is the same claim.
        class_2338.class_2339 cursor = new class_2338.class_2339(4, 64, 9);
        assertTrue(claims.isClaimedByOther(cursor, b, 150));
        assertFalse(claims.isClaimedByOther(tree, a, 150));
        // The first claim ends at 160, so b is still refused at 159.
        assertFalse(claims.tryClaim(tree, b, 159, 60));
        // Renewing at 150 for 60 moves the end to 210: b is blocked at 200 and free at 210, so a
        // claim holds for ticks before its end, not at it.
        assertTrue(claims.tryClaim(tree, a, 150, 60), "the owner renews");
        assertTrue(claims.isClaimedByOther(tree, b, 200));
        assertFalse(claims.isClaimedByOther(tree, b, 210), "expired");
        assertTrue(claims.tryClaim(tree, b, 210, 60));

        claims.release(tree, a); // not a's claim any more: kept
        assertTrue(claims.isClaimedByOther(tree, a, 220));
        claims.releaseAll(b);
        // releaseAll(b) drops b's claim on the tree, so a now sees it free.
        assertFalse(claims.isClaimedByOther(tree, a, 220));
    }
}
