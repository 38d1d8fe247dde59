// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

/** IntProperty: an int property from min to max. */
public final class class_2758 extends class_2769<Integer> {
    private class_2758(String name) {
        super(name);
    }

    /** of. */
    public static class_2758 method_11867(String name, int min, int max) {
        return new class_2758(name);
    }
}
