// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

/** VillagerEntity. */
public class class_1646 extends class_1296 {
    public class_1646(class_1299<? extends class_1646> type, class_1937 world) {
        super(type, world, 20);
    }

    public class_1646(class_1937 world) {
        this(class_1299.field_6077, world);
    }
}
