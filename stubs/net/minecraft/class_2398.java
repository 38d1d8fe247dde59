// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

/** ParticleTypes: the particles the mod spawns. */
public final class class_2398 {
    /**
     * Each type here is a plain named object, not registered in the game's particle registry.
     */
    public static final class_2400 field_11201 = new class_2400("heart");
    public static final class_2400 field_11202 = new class_2400("splash");
    public static final class_2400 field_11204 = new class_2400("cloud");
    public static final class_2400 field_11205 = new class_2400("crit");
    public static final class_2400 field_11211 = new class_2400("happy_villager");
    public static final class_2400 field_11215 = new class_2400("enchant");
    public static final class_2396<class_2392> field_11218 = new class_2396<>("item");
    public static final class_2400 field_11231 = new class_2400("angry_villager");
    public static final class_2400 field_11244 = new class_2400("fishing");
    public static final class_2400 field_18306 = new class_2400("falling_water");

    private class_2398() {
    }
}
