// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

/** NbtElement: a value that can be stored under a key of an NbtCompound or in an NbtList. */
public interface class_2520 {
    /** getType: the NBT type id (9 list, 10 compound). */
    byte method_10711();

    /** copy: a deep copy. */
    class_2520 method_10707();
}
