// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

/** Fluids: EMPTY, WATER, LAVA. */
public final class class_3612 {
    public static final class_3611 field_15906 = new class_3611("empty");
    public static final class_3611 field_15910 = new class_3611("water");
    public static final class_3611 field_15908 = new class_3611("lava");

    private class_3612() {
    }
}
