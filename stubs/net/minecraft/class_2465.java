// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

/** PillarBlock: logs and other axis blocks. */
public class class_2465 extends class_2248 {
    public class_2465(String name) {
        super(name);
    }
}
