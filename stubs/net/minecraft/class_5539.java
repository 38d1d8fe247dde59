// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

/** HeightLimitView. */
public interface class_5539 {
    /** getBottomY. */
    int method_31607();
}
