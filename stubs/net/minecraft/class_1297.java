// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/** Entity: position, motion, rotation, name and lifetime of anything that lives in a world. */
public abstract class class_1297 implements class_5568, class_1275 {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final class_1299<?> type;
    private final class_1937 world;
    private final int id = NEXT_ID.getAndIncrement();
    private UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private class_243 velocity = class_243.field_1353;
    private float yaw, pitch, headYaw, bodyYaw;
    private class_4050 pose = class_4050.field_18076;
    private class_2561 customName;
    private boolean customNameVisible, removed, sprinting, sneaking;
    private int fireTicks;
    /** age: ticks lived. */
    public int field_6012;

    protected class_1297(class_1299<?> type, class_1937 world) {
        this.type = type;
        this.world = world;
    }

    /** One tick: age, fire, and motion with gravity; an entity fallen far below the world is gone. */
    public void tick() {
        field_6012++;
        if (fireTicks > 0) fireTicks = method_5799() ? 0 : fireTicks - 1;
        move();
        if (y < world.method_31607() - 64) method_31472();
    }

    /** Applies the velocity: gravity pulls down to the first block that blocks motion; walls stop sideways motion. */
    protected void move() {
        boolean grounded = method_24828();
        double vx = velocity.field_1352, vy = velocity.field_1351, vz = velocity.field_1350;
        if (grounded && vy <= 0 && vx == 0 && vz == 0) return;
        vy = grounded && vy <= 0 ? 0 : Math.max(vy - 0.08, -1.0);
        double nx = x + vx, nz = z + vz;
        if (world.blocksMotion(class_2338.method_49637(nx, y, nz))) {
            nx = x;
            nz = z;
            vx = vz = 0;
        }
        double ny = y + vy;
        if (vy < 0 && world.blocksMotion(class_2338.method_49637(nx, ny, nz))) {
            ny = Math.floor(ny) + 1;
            vy = 0;
        } else if (vy > 0 && world.blocksMotion(class_2338.method_49637(nx, ny + method_17682(), nz))) {
            ny = y;
            vy = 0;
        }
        setPosition(nx, ny, nz);
        double friction = method_24828() ? 0.546 : 0.91;
        vx *= friction;
        vz *= friction;
        velocity = new class_243(Math.abs(vx) < 0.003 ? 0 : vx, vy * 0.98, Math.abs(vz) < 0.003 ? 0 : vz);
    }

    public void setPosition(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    /** getType. */
    public class_1299<?> method_5864() {
        return type;
    }

    /** getWorld. */
    public class_1937 method_37908() {
        return world;
    }

    @Override
    public int method_5628() {
        return id;
    }

    @Override
    public UUID method_5667() {
        return uuid;
    }

    @Override
    public class_2338 method_24515() {
        return class_2338.method_49637(x, y, z);
    }

    @Override
    public class_238 method_5829() {
        double w = type.width * scale() / 2;
        return new class_238(x - w, y, z - w, x + w, y + method_17682(), z + w);
    }

    /** Size factor: babies are half size. */
    protected float scale() {
        return 1.0f;
    }

    @Override
    public class_2561 method_5797() {
        return customName;
    }

    /** setCustomName. */
    public void method_5665(class_2561 name) {
        this.customName = name;
    }

    /** setCustomNameVisible. */
    public void method_5880(boolean visible) {
        this.customNameVisible = visible;
    }

    /** getX. */
    public double method_23317() {
        return x;
    }

    /** getY. */
    public double method_23318() {
        return y;
    }

    /** getZ. */
    public double method_23321() {
        return z;
    }

    /** getBodyY: the height at a fraction of the body. */
    public double method_23323(double heightScale) {
        return y + method_17682() * heightScale;
    }

    /** getEyeY. */
    public double method_23320() {
        return y + type.eyeHeight * scale();
    }

    /** getPos. */
    public class_243 method_19538() {
        return new class_243(x, y, z);
    }

    /** getEyePos. */
    public class_243 method_33571() {
        return new class_243(x, method_23320(), z);
    }

    /** getBlockX. */
    public int method_31477() {
        return (int) Math.floor(x);
    }

    /** getBlockY. */
    public int method_31478() {
        return (int) Math.floor(y);
    }

    /** getBlockZ. */
    public int method_31479() {
        return (int) Math.floor(z);
    }

    /** getHeight. */
    public float method_17682() {
        return type.height * scale();
    }

    /** requestTeleport. */
    public void method_5859(double x, double y, double z) {
        setPosition(x, y, z);
    }

    /** getVelocity. */
    public class_243 method_18798() {
        return velocity;
    }

    /** setVelocity. */
    public void method_18799(class_243 velocity) {
        this.velocity = velocity;
    }

    /** setVelocity. */
    public void method_18800(double x, double y, double z) {
        this.velocity = new class_243(x, y, z);
    }

    /** getYaw. */
    public float method_36454() {
        return yaw;
    }

    /** setYaw. */
    public void method_36456(float yaw) {
        this.yaw = yaw;
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
    }

    /** setHeadYaw. */
    public void method_5847(float headYaw) {
        this.headYaw = headYaw;
    }

    /** setBodyYaw. */
    public void method_5636(float bodyYaw) {
        this.bodyYaw = bodyYaw;
    }

    /** getRotationVec: the unit vector the entity looks along (yaw 0 = south, +z). */
    public class_243 method_5828(float tickDelta) {
        double p = Math.toRadians(pitch), w = Math.toRadians(-yaw);
        return new class_243(Math.sin(w) * Math.cos(p), -Math.sin(p), Math.cos(w) * Math.cos(p));
    }

    /** getHorizontalFacing, from the yaw. */
    public class_2350 method_5735() {
        class_2350[] byQuarter = {class_2350.field_11035, class_2350.field_11039, class_2350.field_11043, class_2350.field_11034};
        return byQuarter[(int) Math.floor(yaw / 90.0 + 0.5) & 3];
    }

    /** setPose. */
    public void method_18380(class_4050 pose) {
        this.pose = pose;
    }

    /** isSprinting. */
    public boolean method_5624() {
        return sprinting;
    }

    /** setSprinting. */
    public void method_5728(boolean sprinting) {
        this.sprinting = sprinting;
    }

    /** isSneaking. */
    public boolean method_5715() {
        return sneaking;
    }

    /** setSneaking. */
    public void method_5660(boolean sneaking) {
        this.sneaking = sneaking;
    }

    /** isSpectator. */
    public boolean method_7325() {
        return false;
    }

    /** distanceTo. */
    public float method_5739(class_1297 other) {
        return (float) Math.sqrt(method_5858(other));
    }

    /** squaredDistanceTo. */
    public double method_5858(class_1297 other) {
        double dx = x - other.x, dy = y - other.y, dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    /** isOnGround: standing on top of a block that blocks motion. */
    public boolean method_24828() {
        return y - Math.floor(y) < 1e-3 && world.blocksMotion(class_2338.method_49637(x, y - 1, z));
    }

    /** isTouchingWater: water at the feet or the eyes. */
    public boolean method_5799() {
        return isWater(method_24515()) || method_5869();
    }

    /** isSubmergedInWater: water at the eyes. */
    public boolean method_5869() {
        return isWater(class_2338.method_49637(x, method_23320(), z));
    }

    private boolean isWater(class_2338 pos) {
        return world.method_8320(pos).method_27852(class_2246.field_10382);
    }

    /** isOnFire. */
    public boolean method_5809() {
        return fireTicks > 0;
    }

    /** getFireTicks. */
    public int method_20802() {
        return fireTicks;
    }

    public void setFireTicks(int fireTicks) {
        this.fireTicks = fireTicks;
    }

    /** isAlive. */
    public boolean method_5805() {
        return !removed;
    }

    /** isRemoved. */
    public boolean method_31481() {
        return removed;
    }

    /** discard: removes the entity from its world at the end of the tick. */
    public void method_31472() {
        removed = true;
    }

    /** getDamageSources. */
    public class_8109 method_48923() {
        return world.getDamageSources();
    }
}
