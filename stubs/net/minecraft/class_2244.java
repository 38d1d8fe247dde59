// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

/** BedBlock: a bed. */
public class class_2244 extends class_2248 {
    public class_2244(String name) {
        super(name);
        notSolid().sound(class_2498.WOOL);
    }
}
