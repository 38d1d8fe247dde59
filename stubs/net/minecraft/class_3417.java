// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

/** SoundEvents: the sounds the mod plays. */
public final class class_3417 {
    /**
     * These are plain id records, registered nowhere; the game's SoundEvents registers each sound
     * in its registry.
     */
    public static final class_3414 field_14625 = new class_3414("entity.player.attack.weak");
    public static final class_3414 field_14660 = new class_3414("entity.fishing_bobber.splash");
    public static final class_3414 field_14815 = new class_3414("entity.villager.yes");
    public static final class_3414 field_14819 = new class_3414("block.iron_door.close");
    public static final class_3414 field_14846 = new class_3414("item.hoe.till");
    public static final class_3414 field_15008 = new class_3414("entity.villager.no");
    public static final class_3414 field_15175 = new class_3414("entity.villager.ambient");
    public static final class_3414 field_15197 = new class_3414("entity.item.pickup");
    public static final class_6880.class_6883<class_3414> field_20614 = new class_6880.class_6883<>(new class_3414("entity.generic.eat"));

    private class_3417() {
    }
}
