// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

/** AxeItem: the axes (stack size 1). */
public class class_1743 extends class_1792 {
    public class_1743(String name) {
        super(name, 1, null);
    }
}
