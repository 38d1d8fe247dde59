// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

/**
 * ServerWorld: the world that ticks. A caller builds one with {@code new class_3218()}, places blocks,
 * spawns entities and calls {@link #tick()}. Particles spawned are kept in {@code particles}.
 */
public class class_3218 extends class_1937 {
    /** Particles spawned: count of them around a point, spread dx/dy/dz, at a speed. */
    public record Particle(class_2394 effect, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
    }

    public final List<Particle> particles = new ArrayList<>();
    private final class_3215 chunkManager = new class_3215();
    private final Random random = new Random();

    /**
     * One tick: time moves on, plants grow at random (as the game's 3 random ticks per 16x16x16 section
     * reach each block with a chance of 3 in 4096: a crop ages by one, an oak sapling becomes a tree one
     * time in 14), every entity ticks, Fabric's END_WORLD_TICK fires, removed entities leave.
     */
    public void tick() {
        time++;
        timeOfDay++;
        for (class_2338 pos : List.copyOf(plants)) {
            if (random.nextInt(4096) >= 3) continue;
            class_2680 state = method_8320(pos);
            if (state.method_26204() instanceof class_2302 crop && !crop.method_9825(state)) {
                method_8501(pos, crop.method_9828(crop.method_9829(state) + 1));
            } else if (state.method_27852(class_2246.field_10394) && random.nextInt(14) == 0) {
                growTree(pos);
            }
        }
        for (class_1297 e : List.copyOf(entities)) {
            if (!e.method_31481()) e.tick();
        }
        ServerTickEvents.END_WORLD_TICK.invoker().onEndTick(this);
        entities.removeIf(class_1297::method_31481);
    }

    /** An oak of five logs from pos under a 5x5 layer of leaves, where nothing but air or leaves stands above pos. */
    public void growTree(class_2338 pos) {
        for (int dy = 1; dy <= 5; dy++) {
            class_2680 above = method_8320(pos.method_10069(0, dy, 0));
            if (!above.method_26215() && !(above.method_26204() instanceof class_2397)) return;
        }
        for (int dy = 0; dy < 5; dy++) method_8501(pos.method_10069(0, dy, 0), class_2246.field_10431.method_9564());
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                class_2338 leaf = pos.method_10069(dx, 5, dz);
                if (method_8320(leaf).method_26215()) method_8501(leaf, class_2246.field_10503.method_9564());
            }
        }
    }

    /** iterateEntities: every entity in the world. */
    public Iterable<class_1297> method_27909() {
        return getEntities();
    }

    /** getChunkManager. */
    public class_3215 method_14178() {
        return chunkManager;
    }

    /** getEntity by UUID, or null. */
    public class_1297 method_14190(UUID uuid) {
        for (class_1297 e : entities) {
            if (!e.method_31481() && e.method_5667().equals(uuid)) return e;
        }
        return null;
    }

    @Override
    public List<class_3222> method_18456() {
        List<class_3222> players = new ArrayList<>();
        for (class_1297 e : entities) {
            if (e instanceof class_3222 p && !p.method_31481()) players.add(p);
        }
        return players;
    }

    /** spawnParticles: returns how many players were sent them. */
    public <T extends class_2394> int method_65096(T effect, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) {
        particles.add(new Particle(effect, x, y, z, count, dx, dy, dz, speed));
        return method_18456().size();
    }
}
