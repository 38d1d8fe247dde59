// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

/** ComponentHolder: something that carries data components. */
public interface class_9322 {
    /** get: the component's value, or null when absent. */
    <T> T method_57824(class_9331<? extends T> type);

    /** contains. */
    boolean method_57826(class_9331<?> type);
}
