// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

/** BlockRenderView. */
public interface class_1920 extends class_1922 {
    /** isSkyVisible. */
    boolean method_8311(class_2338 pos);
}
