// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

/** BlockView: reads blocks. */
public interface class_1922 {
    /** getBlockState. */
    class_2680 method_8320(class_2338 pos);

    /** raycast. */
    class_3965 method_17742(class_3959 context);
}
