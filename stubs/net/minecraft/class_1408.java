// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * EntityNavigation: finds a path over the blocks as the game's mobs do (a step up of one block, drops
 * of up to three, through the wooden doors villagers open, never into lava or fire; to the nearest
 * reachable block when the goal cannot be reached) and walks it, a step a tick of half the
 * movement-speed attribute times the speed asked for.
 */
public class class_1408 {
    private static final int MAX_NODES = 2000;
    private static final int[][] SIDES = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
    private final class_1308 mob;
    private class_1297 targetEntity;
    private class_243 target;
    private double speed;
    private class_2338 pathGoal;
    private class_2338 pathStart;
    private List<class_2338> path = List.of();
    private int next;

    public class_1408(class_1308 mob) {
        this.mob = mob;
    }

    /** startMovingTo an entity, following it. */
    public boolean method_6335(class_1297 entity, double speed) {
        this.targetEntity = entity;
        this.target = null;
        this.speed = speed;
        return true;
    }

    /** startMovingTo a point. */
    public boolean method_6337(double x, double y, double z, double speed) {
        this.targetEntity = null;
        this.target = new class_243(x, y, z);
        this.speed = speed;
        return true;
    }

    /** stop. */
    public void method_6340() {
        targetEntity = null;
        target = null;
    }

    /** isIdle. */
    public boolean method_6357() {
        return target == null && targetEntity == null;
    }

    void tick() {
        if (targetEntity != null && targetEntity.method_31481()) method_6340();
        if (method_6357()) return;
        class_243 goal = targetEntity != null ? targetEntity.method_19538() : target;
        double dx = goal.field_1352 - mob.method_23317(), dz = goal.field_1350 - mob.method_23321();
        if (Math.sqrt(dx * dx + dz * dz) <= 0.5) {
            method_6340();
            return;
        }
        class_2338 goalPos = class_2338.method_49637(goal.field_1352, goal.field_1351, goal.field_1350);
        // The node walked to, or the start when no step leads nearer: far from the mob, the path is found again.
        class_2338 at = path.isEmpty() ? pathStart : path.get(Math.min(next, path.size() - 1));
        if (!goalPos.equals(pathGoal) || Math.abs(at.method_10263() + 0.5 - mob.method_23317()) > 2
                || Math.abs(at.method_10260() + 0.5 - mob.method_23321()) > 2) {
            pathGoal = goalPos;
            pathStart = mob.method_24515();
            path = findPath(pathStart, goalPos);
            next = 0;
        }
        if (next >= path.size()) {
            method_6340();
            return;
        }
        class_2338 node = path.get(next);
        double nx = node.method_10263() + 0.5 - mob.method_23317(), nz = node.method_10260() + 0.5 - mob.method_23321();
        double dist = Math.sqrt(nx * nx + nz * nz);
        double step = Math.min(dist, mob.method_5996(class_5134.field_23719).method_6201() * speed * 0.5);
        double px = mob.method_23317() + (dist == 0 ? 0 : nx / dist * step), pz = mob.method_23321() + (dist == 0 ? 0 : nz / dist * step);
        boolean inNode = (int) Math.floor(px) == node.method_10263() && (int) Math.floor(pz) == node.method_10260();
        mob.method_5859(px, inNode ? node.method_10264() : mob.method_23318(), pz);
        if (step >= dist) next++;
        if (dist > 0) {
            float yaw = class_3532.method_15393((float) Math.toDegrees(Math.atan2(nz, nx)) - 90.0f);
            mob.method_36456(yaw);
            mob.method_5636(yaw);
        }
    }

    private boolean blocks(class_1937 world, int x, int y, int z) {
        class_2338 pos = new class_2338(x, y, z);
        class_2248 block = world.method_8320(pos).method_26204();
        return world.blocksMotion(pos) && !(block instanceof class_2323 && block != class_2246.field_9973);
    }

    private static boolean burns(class_1937 world, int x, int y, int z) {
        class_2680 state = world.method_8320(new class_2338(x, y, z));
        return state.method_27852(class_2246.field_10036) || state.method_27852(class_2246.field_22089)
                || state.method_26227().method_15767(class_3486.field_15518);
    }

    /** A* over the blocks a mob can stand in, lava and fire aside; the path (start excluded) to the goal, or to the block found nearest it. */
    private List<class_2338> findPath(class_2338 start, class_2338 goal) {
        class_1937 world = mob.method_37908();
        Map<class_2338, class_2338> from = new HashMap<>();
        Map<class_2338, Integer> cost = new HashMap<>();
        PriorityQueue<class_2338> open = new PriorityQueue<>((a, b) -> {
            int c = Integer.compare(cost.get(a) + h(a, goal), cost.get(b) + h(b, goal));
            return c != 0 ? c : Integer.compare(h(a, goal), h(b, goal));
        });
        cost.put(start, 0);
        open.add(start);
        class_2338 best = start;
        for (int expanded = 0; !open.isEmpty() && expanded < MAX_NODES; expanded++) {
            class_2338 cur = open.poll();
            if (h(cur, goal) < h(best, goal)) best = cur;
            if (cur.equals(goal)) break;
            int x = cur.method_10263(), y = cur.method_10264(), z = cur.method_10260();
            for (int[] side : SIDES) {
                int nx = x + side[0], nz = z + side[1];
                for (int dy = 1; dy >= -3; dy--) {
                    int ny = y + dy;
                    if (blocks(world, nx, ny, nz) || blocks(world, nx, ny + 1, nz) || burns(world, nx, ny, nz)) {
                        if (dy <= 0) break;
                        continue;
                    }
                    if (!blocks(world, nx, ny - 1, nz)) continue;
                    if (dy == 1 && blocks(world, x, y + 2, z)) break;
                    class_2338 n = new class_2338(nx, ny, nz);
                    if (!cost.containsKey(n) || cost.get(cur) + 1 < cost.get(n)) {
                        cost.put(n, cost.get(cur) + 1);
                        from.put(n, cur);
                        open.remove(n);
                        open.add(n);
                    }
                    break;
                }
            }
        }
        List<class_2338> out = new ArrayList<>();
        for (class_2338 p = best; !p.equals(start); p = from.get(p)) out.add(0, p);
        return out;
    }

    private static int h(class_2338 a, class_2338 b) {
        return Math.abs(a.method_10263() - b.method_10263()) + Math.abs(a.method_10264() - b.method_10264())
                + Math.abs(a.method_10260() - b.method_10260());
    }
}
