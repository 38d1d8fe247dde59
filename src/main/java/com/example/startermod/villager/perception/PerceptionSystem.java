/*
 * Scans the villager's surroundings and turns what it finds into stimuli for the brain. perceive
 * walks every living entity within RANGE, emits stimuli whose salience grows with nearness, then
 * adds time of day, weather and the block-based smells and darkness from senseBlocks. Two pieces
 * of state carry over between scans: seenBefore, which lets a player or hostile startle only on
 * the scan that first sees it, and the nearest-first villager list that getCachedNearbyVillagers
 * reuses until it is older than CACHE_TICKS.
 */
package com.example.startermod.villager.perception;

import com.example.startermod.villager.inventory.VillagerInventory;
import com.example.startermod.villager.social.Relationship;
import com.example.startermod.villager.social.SocialNetwork;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1429;
import net.minecraft.class_1542;
import net.minecraft.class_1588;
import net.minecraft.class_1646;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_9334;

/**
 * What a villager notices around it: people, animals, items, hostile mobs, the time of day,
 * weather, light and smells. Entities are seen within {@link #RANGE} blocks, smells and light
 * within a few blocks.
 */
public class PerceptionSystem {
    private static final double RANGE = 16.0;
    /** Villagers cached by a scan are reused for this many ticks. */
    private static final long CACHE_TICKS = 20L;
    private static final int SMELL_RADIUS = 4;
    /** A player or hostile first seen this close startles. */
    private static final double STARTLE_RANGE = 4.0;
    private static final Set<class_2248> COOKING = Set.of(class_2246.field_10181, class_2246.field_16334, class_2246.field_16333);
    private static final Set<class_2248> LIGHTS = Set.of(class_2246.field_10336, class_2246.field_10099, class_2246.field_16541,
            class_2246.field_17350, class_2246.field_10036);

    private final class_1646 villager;
    private List<class_1646> nearbyVillagers;
    private long nearbyTick;
    /** Players and hostiles seen by the last scan; null before the first. */
    private Set<UUID> seenBefore;

    public PerceptionSystem(class_1646 villager) {
        this.villager = villager;
    }

    /** One scan of the surroundings. Friends are told apart through the villager's relationships. */
    public List<Stimulus> perceive(SocialNetwork social) {
        class_1937 world = villager.method_37908();
        long now = world.method_8510();
        class_2338 here = villager.method_24515();
        List<Stimulus> out = new ArrayList<>();
        List<class_1646> villagers = new ArrayList<>();
        Set<UUID> seen = new HashSet<>();
        for (class_1297 e : world.method_8335(villager, villager.method_5829().method_1014(RANGE))) {
            if (!e.method_5805()) continue;
            double d = villager.method_5739(e);
            if (d > RANGE) continue;
            // Nearness runs from 1 at the villager to 0 at RANGE; at 4 blocks it is 0.75, so a
            // player there gets 0.3 + 0.3 * 0.75 = 0.525.
            float near = (float) (1.0 - d / RANGE);
            class_2338 at = e.method_24515();
            // A hostile-type mob out of sight falls through to the other branches and yields no
            // threat stimulus.
            boolean hostile = e instanceof class_1588 && villager.method_6057(e);
            Relationship r = social.get(e.method_5667());
            // Unknown entities have no relationship and are never friendly; only a disposition
            // above 0.3 counts.
            boolean friendly = r != null && r.getOverallDisposition() > 0.3f;
            if (hostile || e instanceof class_1657 p && !p.method_7325()) {
                // Already close on the first scan that sees them: they appeared suddenly.
                if (d < STARTLE_RANGE && seenBefore != null && !seenBefore.contains(e.method_5667())) {
                    out.add(new Stimulus(StimulusType.STARTLED, at, e.method_5667(), 0.6f, now));
                }
                // Spectators are left out of seen here, so they can never startle later.
                seen.add(e.method_5667());
            }
            if (hostile) {
                // Salience above 0.5 within about 12 blocks: close enough to fight.
                out.add(new Stimulus(StimulusType.HOSTILE_NEARBY, at, e.method_5667(), Math.max(0.2f, 1f - (float) d / 24f), now));
            } else if (e instanceof class_1646 v) {
                villagers.add(v);
                out.add(new Stimulus(StimulusType.VILLAGER_NEARBY, at, e.method_5667(), 0.2f + 0.2f * near, now));
            } else if (e instanceof class_1657 p) {
                // The continue also skips the friendly check at the end of the loop, so a
                // spectator friend yields nothing.
                if (p.method_7325()) continue;
                out.add(new Stimulus(StimulusType.PLAYER_NEARBY, at, e.method_5667(), 0.3f + 0.3f * near, now));
                // A friend's weapon is no threat.
                if (isArmed(p) && !friendly) out.add(new Stimulus(StimulusType.ARMED_PLAYER, at, e.method_5667(), 0.4f + 0.4f * near, now));
            } else if (e instanceof class_1429) {
                out.add(new Stimulus(StimulusType.ANIMAL_NEARBY, at, e.method_5667(), 0.15f + 0.15f * near, now));
            } else if (e instanceof class_1542 item) {
                // Food is decided by the dropped stack's component, and neither item stimulus
                // carries a source entity.
                boolean food = item.method_6983().method_57826(class_9334.field_50075);
                out.add(new Stimulus(food ? StimulusType.FOOD_NEARBY : StimulusType.ITEM_ON_GROUND, at, null, 0.2f + 0.3f * near, now));
            }
            if (friendly && (e instanceof class_1646 || e instanceof class_1657)) {
                // Friendly implies r is non-null; salience starts just above 0.29 and reaches 0.5
                // at full disposition.
                out.add(new Stimulus(StimulusType.FRIENDLY_ENTITY_NEARBY, at, e.method_5667(), 0.2f + 0.3f * r.getOverallDisposition(), now));
            }
        }
        // Replaced each scan, so an entity that leaves and comes back close startles again.
        seenBefore = seen;
        // Sorting by squared distance gives the same order as true distance without a square root.
        villagers.sort(Comparator.comparingDouble(villager::method_5858));
        nearbyVillagers = villagers;
        // Stamping the scan time lets getCachedNearbyVillagers reuse this list for the next
        // CACHE_TICKS ticks.
        nearbyTick = now;

        // Exactly one of day or night is emitted on every scan.
        out.add(new Stimulus(world.method_8530() ? StimulusType.DAY_TIME : StimulusType.NIGHT_TIME, null, null, 0.1f, now));
        // Thunder is checked first, so a thunderstorm yields only the thunder stimulus, not rain
        // as well.
        if (world.method_8546()) out.add(new Stimulus(StimulusType.WEATHER_THUNDER, null, null, 0.5f, now));
        else if (world.method_8419()) out.add(new Stimulus(StimulusType.WEATHER_RAIN, null, null, 0.2f, now));
        senseBlocks(world, here, now, out);
        return out;
    }

    /** Smells of cooking and smoke, and darkness where no light burns and no sun reaches. */
    private void senseBlocks(class_1937 world, class_2338 here, long now, List<Stimulus> out) {
        // Only the first match per smell is kept, in loop order from the corner, which need not be
        // the nearest block.
        class_2338 cooking = null, smoke = null;
        boolean lit = false;
        for (int dx = -SMELL_RADIUS; dx <= SMELL_RADIUS; dx++) {
            for (int dz = -SMELL_RADIUS; dz <= SMELL_RADIUS; dz++) {
                // The box is 9 × 9 × 4 = 324 blocks, from one below the villager's feet to two
                // above.
                for (int dy = -1; dy <= 2; dy++) {
                    class_2338 p = here.method_10069(dx, dy, dz);
                    class_2248 b = world.method_8320(p).method_26204();
                    if (COOKING.contains(b) && cooking == null) cooking = p;
                    // This block is also in LIGHTS, so a smoke source makes the area count as lit.
                    if (b == class_2246.field_17350 && smoke == null) smoke = p;
                    if (LIGHTS.contains(b)) lit = true;
                }
            }
        }
        if (cooking != null) out.add(new Stimulus(StimulusType.SMELL_COOKING, cooking, null, 0.3f, now));
        if (smoke != null) out.add(new Stimulus(StimulusType.SMELL_SMOKE, smoke, null, 0.25f, now));
        // Darkness needs no light source nearby and either night or a block above the feet that
        // does not see the sky.
        if (!lit && (!world.method_8530() || !world.method_8311(here.method_10084()))) {
            out.add(new Stimulus(StimulusType.DARKNESS, null, null, 0.3f, now));
        }
    }

    private static boolean isArmed(class_1657 p) {
        class_1799 held = p.method_6047();
        // Anything with attack damage counts, plus two extra items checked by identity.
        return VillagerInventory.attackDamage(held.method_7909()) > 0
                || held.method_31574(class_1802.field_8102) || held.method_31574(class_1802.field_8399);
    }

    /** Players (not spectators) within r blocks, nearest first. */
    public List<class_1657> getNearbyPlayers(double r) {
        List<class_1657> out = new ArrayList<>();
        // The box is widened by r and then cut to a true distance of r, so corners of the box are
        // excluded.
        for (class_1297 e : villager.method_37908().method_8335(villager, villager.method_5829().method_1014(r))) {
            if (e instanceof class_1657 p && p.method_5805() && !p.method_7325() && villager.method_5739(p) <= r) out.add(p);
        }
        out.sort(Comparator.comparingDouble(villager::method_5858));
        return out;
    }

    /** Other living villagers within r blocks, nearest first. */
    public List<class_1646> getNearbyVillagers(double r) {
        List<class_1646> out = new ArrayList<>();
        for (class_1297 e : villager.method_37908().method_8335(villager, villager.method_5829().method_1014(r))) {
            if (e instanceof class_1646 v && v.method_5805() && villager.method_5739(v) <= r) out.add(v);
        }
        out.sort(Comparator.comparingDouble(villager::method_5858));
        return out;
    }

    /** The villagers of the last scan within 16 blocks, rescanned when older than a second. */
    public List<class_1646> getCachedNearbyVillagers() {
        long now = villager.method_37908().method_8510();
        // A world time earlier than the stamp forces a rescan as well, so a stale list is not kept
        // after time moves backwards.
        if (nearbyVillagers == null || now - nearbyTick > CACHE_TICKS || now < nearbyTick) {
            // The refill always uses RANGE, matching the list perceive stores.
            nearbyVillagers = getNearbyVillagers(RANGE);
            nearbyTick = now;
        }
        return nearbyVillagers;
    }

    public void invalidateNearbyCache() {
        // The next getCachedNearbyVillagers call rescans; perceive also refills the list.
        nearbyVillagers = null;
    }
}
