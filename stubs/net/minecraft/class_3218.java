// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;

import java.util.ArrayList;
import java.util.List;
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

    /** One tick: time moves on, every entity ticks, Fabric's END_WORLD_TICK fires, removed entities leave. */
    public void tick() {
        time++;
        timeOfDay++;
        for (class_1297 e : List.copyOf(entities)) {
            if (!e.method_31481()) e.tick();
        }
        ServerTickEvents.END_WORLD_TICK.invoker().onEndTick(this);
        entities.removeIf(class_1297::method_31481);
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
