// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

/** ItemStack: an item with a count; EMPTY (or a count of 0, or air) is "no item". Components come from the item. */
public final class class_1799 implements class_9322 {
    public static final class_1799 field_8037 = new class_1799(null, 0);

    private final class_1792 item;
    private int count;

    public class_1799(class_1935 item) {
        this(item, 1);
    }

    public class_1799(class_1935 item, int count) {
        this.item = item == null ? null : item.method_8389();
        this.count = count;
    }

    /** getItem: air when empty. */
    public class_1792 method_7909() {
        return method_7960() ? class_1802.field_8162 : item;
    }

    /** isEmpty. */
    public boolean method_7960() {
        return this == field_8037 || item == null || item == class_1802.field_8162 || count <= 0;
    }

    /** getCount: 0 when empty. */
    public int method_7947() {
        return method_7960() ? 0 : count;
    }

    /** setCount. */
    public void method_7939(int count) {
        this.count = count;
    }

    /** increment. */
    public void method_7933(int n) {
        method_7939(count + n);
    }

    /** decrement. */
    public void method_7934(int n) {
        method_7933(-n);
    }

    /** getMaxCount. */
    public int method_7914() {
        return method_7909().method_7882();
    }

    /** copy. */
    public class_1799 method_7972() {
        return method_7960() ? field_8037 : new class_1799(item, count);
    }

    /** split: takes up to n items off this stack into a new one. */
    public class_1799 method_7971(int n) {
        int taken = Math.min(n, method_7947());
        if (taken <= 0) return field_8037;
        class_1799 part = new class_1799(item, taken);
        method_7934(taken);
        return part;
    }

    /** isOf. */
    public boolean method_31574(class_1792 other) {
        return method_7909() == other;
    }

    /** isIn. */
    public boolean method_31573(class_6862<class_1792> tag) {
        return tag.contains(method_7909());
    }

    /** getName: the item's display name, e.g. "Oak Log". */
    public class_2561 method_7964() {
        StringBuilder sb = new StringBuilder();
        for (String w : method_7909().toString().split("_")) {
            if (w.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        return class_2561.method_43470(sb.toString());
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T method_57824(class_9331<? extends T> type) {
        return method_7960() ? null : (T) item.components.get(type);
    }

    @Override
    public boolean method_57826(class_9331<?> type) {
        return method_57824(type) != null;
    }

    @Override
    public String toString() {
        return method_7947() + " " + method_7909();
    }
}
