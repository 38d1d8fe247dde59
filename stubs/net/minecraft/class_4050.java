// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

/** EntityPose. */
public enum class_4050 {
    field_18076, // STANDING
    field_18078  // SLEEPING
}
