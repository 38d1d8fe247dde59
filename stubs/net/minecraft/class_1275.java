// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

/** Nameable. */
public interface class_1275 {
    class_2561 method_5797();
}
