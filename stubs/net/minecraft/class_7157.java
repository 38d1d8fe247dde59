// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

/** CommandRegistryAccess: registries that command arguments read; none are needed here. */
public interface class_7157 {
}
