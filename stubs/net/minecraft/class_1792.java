// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/** Item: an item type, known by its id name; food items carry the FOOD component. Compared by identity. */
public class class_1792 implements class_1935 {
    private final String name;
    private final int maxCount;
    final Map<class_9331<?>, Object> components = new HashMap<>();

    public class_1792(String name) {
        this(name, 64, null);
    }

    public class_1792(String name, int maxCount, class_4174 food) {
        this.name = name;
        this.maxCount = maxCount;
        if (food != null) components.put(class_9334.field_50075, food);
    }

    @Override
    public class_1792 method_8389() {
        return this;
    }

    /** getMaxCount. */
    public int method_7882() {
        return maxCount;
    }

    /** The id path, e.g. "oak_log". */
    @Override
    public String toString() {
        return name;
    }
}
