// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

/** ItemEntity: a stack lying in the world; it cannot be picked up while the pickup delay runs. */
public class class_1542 extends class_1297 {
    private final class_1799 stack;
    private int pickupDelay;

    public class_1542(class_1937 world, double x, double y, double z, class_1799 stack) {
        super(class_1299.ITEM, world);
        this.stack = stack;
        setPosition(x, y, z);
    }

    @Override
    public void tick() {
        super.tick();
        if (pickupDelay > 0) pickupDelay--;
    }

    /** getStack. */
    public class_1799 method_6983() {
        return stack;
    }

    /** setPickupDelay. */
    public void method_6982(int ticks) {
        this.pickupDelay = ticks;
    }
}
