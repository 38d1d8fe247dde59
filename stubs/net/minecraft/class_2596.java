// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

/** Packet: something sent to clients. */
public interface class_2596 {
}
