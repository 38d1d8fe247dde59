// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

/** BlockEntity: extra data of a block; none exist here. */
public abstract class class_2586 {
}
