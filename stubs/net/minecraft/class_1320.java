// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

/** EntityAttribute: a named attribute kind (its values live in class_1324). */
public class class_1320 {
    public final String name;

    public class_1320(String name) {
        this.name = name;
    }
}
