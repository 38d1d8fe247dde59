// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

/** DataComponentTypes. */
public final class class_9334 {
    public static final class_9331<class_4174> field_50075 = new class_9331<>("food");

    private class_9334() {
    }
}
