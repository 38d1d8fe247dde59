// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

/** EntityAttributes. */
public class class_5134 {
    /** MOVEMENT_SPEED. */
    public static final class_6880<class_1320> field_23719 = new class_6880.class_6883<>(new class_1320("movement_speed"));
}
