// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

/** Hand. */
public enum class_1268 {
    field_5808, // MAIN_HAND
    field_5810  // OFF_HAND
}
