// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

/** WorldAccess. */
public interface class_1936 extends class_4538, class_1924, class_1945 {
    /** playSound at the centre of a block; the player, if any, is the one not to hear it. */
    void method_8396(class_1657 except, class_2338 pos, class_3414 sound, class_3419 category, float volume, float pitch);
}
