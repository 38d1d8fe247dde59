// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

import java.util.Set;

/** BlockTags: fixed member sets. */
public final class class_3481 {
    /**
     * Each tag here holds a fixed set, often one block; in the game, tag members come from data
     * packs.
     */
    public static final class_6862<class_2248> field_15459 = new class_6862<>("stairs", Set.of(class_2246.OAK_STAIRS)); // STAIRS
    public static final class_6862<class_2248> field_15469 = new class_6862<>("slabs", Set.of(class_2246.OAK_SLAB)); // SLABS
    public static final class_6862<class_2248> field_15471 = new class_6862<>("planks", Set.of(class_2246.field_10161)); // PLANKS
    public static final class_6862<class_2248> field_15481 = new class_6862<>("wool", Set.of(class_2246.WHITE_WOOL)); // WOOL
    public static final class_6862<class_2248> field_15495 = new class_6862<>("doors", Set.of(class_2246.field_10149, class_2246.field_9973)); // DOORS
    public static final class_6862<class_2248> field_16443 = new class_6862<>("beds", Set.of(class_2246.field_10069)); // BEDS
    public static final class_6862<class_2248> field_16584 = new class_6862<>("fences", Set.of(class_2246.OAK_FENCE)); // FENCES

    private class_3481() {
    }
}
