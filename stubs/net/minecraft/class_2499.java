// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

import java.util.ArrayList;

/** NbtList: an ordered list of NBT elements (java List methods add/get/size/remove work). */
public class class_2499 extends ArrayList<class_2520> implements class_2520 {
    @Override
    public byte method_10711() {
        return 9;
    }

    @Override
    public class_2499 method_10707() {
        class_2499 l = new class_2499();
        for (class_2520 e : this) l.add(e.method_10707());
        return l;
    }

    /** getCompound(index): the compound at the index, else an empty compound. */
    public class_2487 method_10534(int index) {
        return index >= 0 && index < size() && get(index) instanceof class_2487 c ? c : new class_2487();
    }
}
