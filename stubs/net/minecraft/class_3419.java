// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

/** SoundCategory: the two categories the mod uses. */
public enum class_3419 {
    field_15245, // BLOCKS
    field_15254 // NEUTRAL
}
