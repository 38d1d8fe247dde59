// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

/**
 * EntityNavigation: walks the mob straight toward a point or an entity, a step a tick of
 * half the movement-speed attribute times the speed asked for, standing on the ground it reaches.
 */
public class class_1408 {
    private final class_1308 mob;
    private class_1297 targetEntity;
    private class_243 target;
    private double speed;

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
        double dist = Math.sqrt(dx * dx + dz * dz);
        if (dist <= 0.5) {
            method_6340();
            return;
        }
        double step = Math.min(dist, mob.method_5996(class_5134.field_23719).method_6201() * speed * 0.5);
        double nx = mob.method_23317() + dx / dist * step, nz = mob.method_23321() + dz / dist * step;
        mob.method_5859(nx, standingY(nx, nz), nz);
        float yaw = class_3532.method_15393((float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0f);
        mob.method_36456(yaw);
        mob.method_5636(yaw);
    }

    /** The feet height at (x, z): ground within a step up or a short drop, else the top of the column. */
    private double standingY(double x, double z) {
        class_1937 world = mob.method_37908();
        int bx = (int) Math.floor(x), bz = (int) Math.floor(z), by = mob.method_31478();
        for (int y = by + 1; y >= by - 3; y--) {
            if (world.blocksMotion(new class_2338(bx, y - 1, bz)) && !world.blocksMotion(new class_2338(bx, y, bz))
                    && !world.blocksMotion(new class_2338(bx, y + 1, bz))) return y;
        }
        return world.method_8624(class_2902.class_2903.field_13203, bx, bz);
    }
}
