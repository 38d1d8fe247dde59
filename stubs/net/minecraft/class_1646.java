// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

/**
 * VillagerEntity. The game's own villager AI is not rebuilt; in its place a villager that nothing has
 * moved for 10 seconds and that stands more than 32 blocks from where it first ticked walks back there,
 * as the game's villagers return to their village.
 */
public class class_1646 extends class_1296 {
    private class_243 village;
    private int idleTicks;

    public class_1646(class_1299<? extends class_1646> type, class_1937 world) {
        super(type, world, 20);
    }

    public class_1646(class_1937 world) {
        this(class_1299.field_6077, world);
    }

    @Override
    public void tick() {
        if (village == null) village = method_19538();
        idleTicks = navigation.method_6357() ? idleTicks + 1 : 0;
        if (idleTicks > 200 && method_19538().method_1025(village) > 32 * 32) {
            navigation.method_6337(village.field_1352, village.field_1351, village.field_1350, 0.5);
        }
        super.tick();
    }
}
