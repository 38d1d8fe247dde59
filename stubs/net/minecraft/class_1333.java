// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

/** LookControl: turns the mob's head and body to face a point at once. */
public class class_1333 {
    private final class_1308 mob;

    public class_1333(class_1308 mob) {
        this.mob = mob;
    }

    /** lookAt an entity's eyes. */
    public void method_6226(class_1297 entity, float maxYawChange, float maxPitchChange) {
        method_20248(entity.method_23317(), entity.method_23320(), entity.method_23321());
    }

    /** lookAt. */
    public void method_6230(double x, double y, double z, float maxYawChange, float maxPitchChange) {
        method_20248(x, y, z);
    }

    /** lookAt. */
    public void method_20248(double x, double y, double z) {
        double dx = x - mob.method_23317(), dy = y - mob.method_23320(), dz = z - mob.method_23321();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        if (horizontal > 1e-7) {
            float yaw = class_3532.method_15393((float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0f);
            mob.method_36456(yaw);
            mob.method_5847(yaw);
            mob.method_5636(yaw);
        }
        mob.setPitch((float) -Math.toDegrees(Math.atan2(dy, horizontal)));
    }
}
