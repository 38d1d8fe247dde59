// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

/** PaneBlock: glass panes and iron bars; not a solid block. */
public class class_2389 extends class_2248 {
    public class_2389(String name) {
        super(name);
        notSolid();
    }
}
