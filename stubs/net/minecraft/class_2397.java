// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

/** LeavesBlock: tree leaves; not a solid block and drops nothing. */
public class class_2397 extends class_2248 {
    public class_2397(String name) {
        super(name);
        notSolid().noDrops().sound(class_2498.GRASS);
    }
}
