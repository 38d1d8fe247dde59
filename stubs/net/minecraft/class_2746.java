// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

/** BooleanProperty. */
public final class class_2746 extends class_2769<Boolean> {
    private class_2746(String name) {
        super(name);
    }

    /** of. */
    public static class_2746 method_11825(String name) {
        return new class_2746(name);
    }
}
