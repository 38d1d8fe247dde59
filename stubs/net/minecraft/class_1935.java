// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

/** ItemConvertible: anything that has an item form (items, blocks). */
public interface class_1935 {
    /** asItem. */
    class_1792 method_8389();
}
