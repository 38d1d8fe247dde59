// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

import java.util.Map;

/** BlockState: one canonical object per block and property values, so states compare by identity. */
public class class_2680 extends class_4970.class_4971 {
    class_2680(class_2248 block, Map<class_2769<?>, Comparable<?>> values) {
        super(block, values);
    }

    @Override
    protected class_2680 withValues(Map<class_2769<?>, Comparable<?>> values) {
        return owner.stateFor(values);
    }
}
