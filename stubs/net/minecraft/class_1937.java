// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;

/**
 * World: blocks by position (the flat ground's layer, or air, where none is set), entities, time and weather.
 * Sounds played are kept in {@code sounds}.
 */
public abstract class class_1937 implements class_1936 {
    /** A sound played at a point; except is the player not to hear it, or null. */
    public record Sound(class_1657 except, double x, double y, double z, class_3414 sound, class_3419 category, float volume, float pitch) {
    }

    public final List<Sound> sounds = new ArrayList<>();
    /** Block-breaking progress (0-9) shown at positions, from setBlockBreakingInfo. */
    public final Map<class_2338, Integer> breakingProgress = new HashMap<>();
    /** Columns keyed by (x, z), each a map from y to a non-air block. */
    private final Map<Long, NavigableMap<Integer, class_2680>> columns = new HashMap<>();
    /** The layers (y to block) of every column not yet changed, as in the game's endless flat worlds; none by default. */
    private final NavigableMap<Integer, class_2680> ground = new TreeMap<>();
    /** Where crops and oak saplings stand, for the world tick's random growth. */
    protected final Set<class_2338> plants = new HashSet<>();
    protected final List<class_1297> entities = new ArrayList<>();
    private final class_8109 damageSources = new class_8109();
    protected long time;
    protected long timeOfDay;
    private boolean raining;
    private boolean thundering;

    private static long column(int x, int z) {
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    @Override
    public class_2680 method_8320(class_2338 pos) {
        class_2680 state = columns.getOrDefault(column(pos.method_10263(), pos.method_10260()), ground).get(pos.method_10264());
        return state != null ? state : class_2246.field_10124.method_9564();
    }

    /** setBlockState: true when the block changed. */
    public boolean method_8501(class_2338 pos, class_2680 state) {
        long key = column(pos.method_10263(), pos.method_10260());
        NavigableMap<Integer, class_2680> col = columns.computeIfAbsent(key, k -> new TreeMap<>(ground));
        class_2680 old = state.method_26215() ? col.remove(pos.method_10264()) : col.put(pos.method_10264(), state);
        if (state.method_26204() instanceof class_2302 || state.method_27852(class_2246.field_10394)) plants.add(pos.method_10062());
        else plants.remove(pos);
        return old == null ? !state.method_26215() : old != state;
    }

    /** Lays a layer of the flat ground at height y under every column not yet changed; set before placing blocks. */
    public void setGround(int y, class_2680 state) {
        ground.put(y, state);
    }

    /** Whether the block at pos stops an entity (has a collision shape). */
    public boolean blocksMotion(class_2338 pos) {
        return method_8320(pos).method_26204().collides;
    }

    @Override
    public boolean method_22352(class_2338 pos, boolean drop) {
        class_2680 state = method_8320(pos);
        if (state.method_26215()) return false;
        if (drop && this instanceof class_3218 sw) {
            for (class_1799 stack : class_2248.method_9562(state, sw, pos, null)) {
                class_1542 item = new class_1542(this, pos.method_10263() + 0.5, pos.method_10264() + 0.25, pos.method_10260() + 0.5, stack);
                item.method_6982(10);
                method_8649(item);
            }
        }
        return method_8501(pos, class_2246.field_10124.method_9564());
    }

    /** setBlockBreakingInfo: progress 0-9 shows a crack, any other value clears it. */
    public void method_8517(int entityId, class_2338 pos, int progress) {
        if (progress >= 0 && progress < 10) breakingProgress.put(pos.method_10062(), progress);
        else breakingProgress.remove(pos);
    }

    @Override
    public int method_8624(class_2902.class_2903 heightmap, int x, int z) {
        for (Map.Entry<Integer, class_2680> e : columns.getOrDefault(column(x, z), ground).descendingMap().entrySet()) {
            if (heightmap.method_16402().test(e.getValue())) return e.getKey() + 1;
        }
        return method_31607();
    }

    @Override
    public int method_31607() {
        return -64;
    }

    /** isSkyVisible: no solid block above pos. */
    @Override
    public boolean method_8311(class_2338 pos) {
        NavigableMap<Integer, class_2680> col = columns.getOrDefault(column(pos.method_10263(), pos.method_10260()), ground);
        for (Map.Entry<Integer, class_2680> e : col.tailMap(pos.method_10264(), false).entrySet()) {
            if (e.getValue().method_26212(this, new class_2338(pos.method_10263(), e.getKey(), pos.method_10260()))) return false;
        }
        return true;
    }

    @Override
    public boolean method_8608() {
        return false;
    }

    /** raycast: walks the blocks along the segment; the first one that blocks motion is hit, else a miss. */
    @Override
    public class_3965 method_17742(class_3959 context) {
        class_243 start = context.start, end = context.end;
        class_243 d = end.method_1020(start);
        int x = (int) Math.floor(start.field_1352), y = (int) Math.floor(start.field_1351), z = (int) Math.floor(start.field_1350);
        int sx = (int) Math.signum(d.field_1352), sy = (int) Math.signum(d.field_1351), sz = (int) Math.signum(d.field_1350);
        double tdx = sx == 0 ? Double.MAX_VALUE : 1 / Math.abs(d.field_1352);
        double tdy = sy == 0 ? Double.MAX_VALUE : 1 / Math.abs(d.field_1351);
        double tdz = sz == 0 ? Double.MAX_VALUE : 1 / Math.abs(d.field_1350);
        double tx = sx == 0 ? Double.MAX_VALUE : tdx * (sx > 0 ? x + 1 - start.field_1352 : start.field_1352 - x);
        double ty = sy == 0 ? Double.MAX_VALUE : tdy * (sy > 0 ? y + 1 - start.field_1351 : start.field_1351 - y);
        double tz = sz == 0 ? Double.MAX_VALUE : tdz * (sz > 0 ? z + 1 - start.field_1350 : start.field_1350 - z);
        double t = 0;
        while (true) {
            class_2338 pos = new class_2338(x, y, z);
            if (blocksMotion(pos)) return new class_3965(start.method_1019(d.method_1021(t)), pos, false);
            t = Math.min(tx, Math.min(ty, tz));
            if (t > 1) return new class_3965(end, class_2338.method_49637(end.field_1352, end.field_1351, end.field_1350), true);
            if (t == tx) {
                x += sx;
                tx += tdx;
            } else if (t == ty) {
                y += sy;
                ty += tdy;
            } else {
                z += sz;
                tz += tdz;
            }
        }
    }

    @Override
    public boolean method_8649(class_1297 entity) {
        if (entities.contains(entity)) return false;
        entities.add(entity);
        return true;
    }

    /** The entities in the world, removed ones excluded. */
    public List<class_1297> getEntities() {
        return entities.stream().filter(e -> !e.method_31481()).toList();
    }

    @Override
    public List<class_1297> method_8335(class_1297 except, class_238 box) {
        List<class_1297> found = new ArrayList<>();
        for (class_1297 e : entities) {
            if (e != except && !e.method_31481() && e.method_5829().method_994(box)) found.add(e);
        }
        return found;
    }

    @Override
    public void method_8396(class_1657 except, class_2338 pos, class_3414 sound, class_3419 category, float volume, float pitch) {
        method_43128(except, pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5, sound, category, volume, pitch);
    }

    /** playSound at a point. */
    public void method_43128(class_1657 except, double x, double y, double z, class_3414 sound, class_3419 category, float volume, float pitch) {
        sounds.add(new Sound(except, x, y, z, sound, category, volume, pitch));
    }

    public class_8109 getDamageSources() {
        return damageSources;
    }

    /** getTime: ticks since the world began. */
    public long method_8510() {
        return time;
    }

    /** getTimeOfDay: grows by one a tick; a day is 24000. */
    public long method_8532() {
        return timeOfDay;
    }

    public void setTimeOfDay(long timeOfDay) {
        this.timeOfDay = timeOfDay;
    }

    /** isDay. */
    public boolean method_8530() {
        return Math.floorMod(timeOfDay, 24000L) < 13000;
    }

    /** isRaining. */
    public boolean method_8419() {
        return raining;
    }

    public void setRaining(boolean raining) {
        this.raining = raining;
    }

    /** isThundering. */
    public boolean method_8546() {
        return thundering;
    }

    public void setThundering(boolean thundering) {
        this.thundering = thundering;
    }
}
