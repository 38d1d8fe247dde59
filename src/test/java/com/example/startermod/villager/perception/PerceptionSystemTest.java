/*
 * Builds small worlds and checks what PerceptionSystem reports as Stimulus objects. A hostile in
 * line of sight is a threat located at its block, and a block wall hides it. An armed player is a
 * threat only until the villager's SocialNetwork rates them as a friend. perceive also fills the
 * cached list of nearby villagers read afterwards.
 */
package com.example.startermod.villager.perception;

import static org.junit.jupiter.api.Assertions.*;

import com.example.startermod.villager.social.SocialNetwork;
import com.mojang.authlib.GameProfile;
import java.util.List;
import java.util.UUID;
import net.minecraft.class_1304;
import net.minecraft.class_1588;
import net.minecraft.class_1646;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import org.junit.jupiter.api.Test;

class PerceptionSystemTest {
    @Test
    void aHostileInSightIsAThreatAtItsPlace() {
        class_3218 world = new class_3218();
        class_1646 self = new class_1646(world);
        // Positions sit at block centres (x.5), so the zombie at (0.5, 64, 6.5) maps to block (0,
        // 64, 6).
        self.setPosition(0.5, 64, 0.5);
        world.method_8649(self);
        // near is 2 blocks away and far is 9, which fixes the order the cache is expected to hold.
        class_1646 far = new class_1646(world), near = new class_1646(world);
        far.setPosition(9.5, 64, 0.5);
        near.setPosition(2.5, 64, 0.5);
        world.method_8649(far);
        world.method_8649(near);
        class_1588 zombie = new class_1588(world);
        zombie.setPosition(0.5, 64, 6.5);
        world.method_8649(zombie);

        PerceptionSystem perception = new PerceptionSystem(self);
        List<Stimulus> seen = perception.perceive(new SocialNetwork());
        // orElseThrow fails the test if no threatening stimulus is found.
        Stimulus threat = seen.stream().filter(Stimulus::isThreatening).findFirst().orElseThrow();
        assertEquals(StimulusType.HOSTILE_NEARBY, threat.getType());
        assertEquals(new class_2338(0, 64, 6), threat.getLocation());
        assertEquals(zombie.method_5667(), threat.getSourceEntity());
        // At 6 blocks, the zombie's salience must exceed 0.5.
        assertTrue(threat.getEffectiveSalience() > 0.5f, "close enough to fight");
        // The cache lists other villagers only, nearest first, and never self.
        assertEquals(List.of(near, far), perception.getCachedNearbyVillagers());

        // Behind a wall it is out of sight.
        for (int x = -2; x <= 2; x++) for (int y = 64; y <= 66; y++) world.method_8501(new class_2338(x, y, 3), class_2246.field_10445.method_9564());
        assertTrue(perception.perceive(new SocialNetwork()).stream().noneMatch(Stimulus::isThreatening));
    }

    @Test
    void anArmedStrangerThreatensButAnArmedFriendDoesNot() {
        class_3218 world = new class_3218();
        class_1646 self = new class_1646(world);
        self.setPosition(0.5, 64, 0.5);
        world.method_8649(self);
        class_3222 player = new class_3222(world, new GameProfile(UUID.randomUUID(), "Alex"));
        player.setPosition(5.5, 64, 0.5);
        player.method_5673(class_1304.field_6173, new class_1799(class_1802.field_8371));
        world.method_8649(player);
        PerceptionSystem perception = new PerceptionSystem(self);
        SocialNetwork social = new SocialNetwork();

        assertTrue(perception.perceive(social).stream().anyMatch(s -> s.getType() == StimulusType.ARMED_PLAYER && s.isThreatening()));
        // Five gifts of 1 lift this player's relationship far enough that the same armed player no
        // longer threatens.
        for (int i = 0; i < 5; i++) social.getOrCreate(player.method_5667()).onGift(1f);
        List<Stimulus> seen = perception.perceive(social);
        assertTrue(seen.stream().noneMatch(Stimulus::isThreatening));
        // The friendly player is then reported as FRIENDLY_ENTITY_NEARBY instead.
        assertTrue(seen.stream().anyMatch(s -> s.getType() == StimulusType.FRIENDLY_ENTITY_NEARBY));
    }
}
