// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

/** ModifiableWorld. */
public interface class_1945 {
    /** spawnEntity. */
    boolean method_8649(class_1297 entity);

    /** breakBlock: air in its place; with drop, its drops as item entities. */
    boolean method_22352(class_2338 pos, boolean drop);
}
