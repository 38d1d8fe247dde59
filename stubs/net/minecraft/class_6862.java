// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

import java.util.Set;

/** TagKey: a named tag; in the stand-in it holds its fixed set of members. */
public final class class_6862<T> {
    private final String id;
    private final Set<T> members;

    public class_6862(String id, Set<T> members) {
        this.id = id;
        this.members = members;
    }

    /** Stand-in helper: whether the value is in the tag. */
    public boolean contains(T value) {
        return members.contains(value);
    }

    @Override
    public String toString() {
        return "TagKey[" + id + "]";
    }
}
