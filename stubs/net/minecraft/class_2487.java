// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * NbtCompound: a keyed map of NBT values. Primitives are kept as boxed Java values (booleans as bytes, UUIDs as
 * int[4] as in the game); getters return 1.21.4's defaults (0, false, "", empty compound/list) for missing keys
 * or values of another type.
 */
public class class_2487 implements class_2520 {
    final Map<String, Object> entries = new LinkedHashMap<>();

    @Override
    public byte method_10711() {
        return 10;
    }

    @Override
    public class_2487 method_10707() {
        class_2487 c = new class_2487();
        entries.forEach((k, v) -> c.entries.put(k, v instanceof class_2520 e ? e.method_10707()
            : v instanceof int[] a ? a.clone() : v));
        return c;
    }

    /** getKeys. */
    public Set<String> method_10541() {
        return entries.keySet();
    }

    /** contains. */
    public boolean method_10545(String key) {
        return entries.containsKey(key);
    }

    /** remove. */
    public void method_10551(String key) {
        entries.remove(key);
    }

    /** put: stores a compound or list; returns the previous element, if it was one. */
    public class_2520 method_10566(String key, class_2520 value) {
        return entries.put(key, value) instanceof class_2520 e ? e : null;
    }

    public void method_10569(String key, int v) { entries.put(key, v); }

    public void method_10544(String key, long v) { entries.put(key, v); }

    public void method_10548(String key, float v) { entries.put(key, v); }

    public void method_10556(String key, boolean v) { entries.put(key, (byte) (v ? 1 : 0)); }

    public void method_10582(String key, String v) { entries.put(key, v); }

    /** putUuid: stored as int[4], most significant first. */
    public void method_25927(String key, UUID id) {
        long m = id.getMostSignificantBits(), l = id.getLeastSignificantBits();
        entries.put(key, new int[] {(int) (m >> 32), (int) m, (int) (l >> 32), (int) l});
    }

    private Number number(String key) {
        return entries.get(key) instanceof Number n ? n : 0;
    }

    public int method_10550(String key) { return number(key).intValue(); }

    public long method_10537(String key) { return number(key).longValue(); }

    public float method_10583(String key) { return number(key).floatValue(); }

    public boolean method_10577(String key) { return number(key).byteValue() != 0; }

    public String method_10558(String key) {
        return entries.get(key) instanceof String s ? s : "";
    }

    /** getUuid: throws on a missing key, as in the game; guard with contains. */
    public UUID method_25926(String key) {
        if (!(entries.get(key) instanceof int[] a) || a.length != 4) throw new IllegalArgumentException("Not a UUID: " + key);
        return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
    }

    public class_2487 method_10562(String key) {
        return entries.get(key) instanceof class_2487 c ? c : new class_2487();
    }

    /** getList: the list under the key if its elements have the given type (or it is empty), else a new empty list. */
    public class_2499 method_10554(String key, int type) {
        if (entries.get(key) instanceof class_2499 l && (l.isEmpty() || l.get(0).method_10711() == type)) return l;
        return new class_2499();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof class_2487 c) || c.entries.size() != entries.size()) return false;
        for (Map.Entry<String, Object> e : entries.entrySet()) {
            Object w = c.entries.get(e.getKey());
            if (!(e.getValue() instanceof int[] a ? w instanceof int[] b && java.util.Arrays.equals(a, b) : e.getValue().equals(w))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        return entries.keySet().hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        entries.forEach((k, v) -> sb.append(sb.length() > 1 ? "," : "").append(k).append(':')
            .append(v instanceof int[] a ? java.util.Arrays.toString(a) : v));
        return sb.append('}').toString();
    }
}
