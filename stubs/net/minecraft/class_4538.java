// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

/** WorldView. */
public interface class_4538 extends class_1920, class_5539 {
    /** isClient. */
    boolean method_8608();

    /** getTopY: one above the highest block of the heightmap type in the column, or the bottom. */
    int method_8624(class_2902.class_2903 heightmap, int x, int z);
}
