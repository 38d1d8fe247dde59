// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

/** JumpControl: a jump asked for is made on the mob's next tick on the ground. */
public class class_1334 {
    private final class_1308 mob;
    private boolean active;
    /** Jumps made. */
    public int jumps;

    public class_1334(class_1308 mob) {
        this.mob = mob;
    }

    /** setActive. */
    public void method_6233() {
        active = true;
    }

    void tick() {
        if (active && mob.method_24828()) {
            class_243 v = mob.method_18798();
            mob.method_18800(v.field_1352, 0.42, v.field_1350);
            jumps++;
        }
        active = false;
    }
}
