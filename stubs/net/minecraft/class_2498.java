// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

/** BlockSoundGroup: the sounds of a kind of block (only the place sound here; constants have plain names). */
public class class_2498 {
    public static final class_2498 STONE = new class_2498("stone");
    public static final class_2498 WOOD = new class_2498("wood");
    public static final class_2498 GRAVEL = new class_2498("gravel");
    public static final class_2498 GRASS = new class_2498("grass");
    public static final class_2498 CROP = new class_2498("crop");
    public static final class_2498 GLASS = new class_2498("glass");
    public static final class_2498 WOOL = new class_2498("wool");
    public static final class_2498 METAL = new class_2498("metal");

    private final class_3414 placeSound;

    public class_2498(String material) {
        this.placeSound = new class_3414("block." + material + ".place");
    }

    /** getPlaceSound. */
    public class_3414 method_10598() {
        return placeSound;
    }
}
