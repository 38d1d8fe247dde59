// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

/** HostileEntity: a monster; a zombie unless another type is given. */
public class class_1588 extends class_1308 {
    public class_1588(class_1299<? extends class_1588> type, class_1937 world) {
        super(type, world, 20);
    }

    public class_1588(class_1937 world) {
        this(class_1299.ZOMBIE, world);
    }
}
