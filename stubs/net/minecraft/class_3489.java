// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

import java.util.Set;

/** ItemTags: fixed member sets. */
public final class class_3489 {
    /**
     * Members here are fixed; the game loads tags from data packs, and its shovels tag also holds
     * diamond shovels.
     */
    public static final class_6862<class_1792> field_42611 = new class_6862<>("swords", Set.of(class_1802.field_8091,
        class_1802.field_8528, class_1802.field_8371, class_1802.field_8802)); // SWORDS
    public static final class_6862<class_1792> field_42612 = new class_6862<>("axes", Set.of(class_1802.field_8406,
        class_1802.field_8062, class_1802.field_8475, class_1802.field_8556, class_1802.field_22025)); // AXES
    public static final class_6862<class_1792> field_42613 = new class_6862<>("hoes", Set.of(class_1802.field_8167,
        class_1802.field_8431, class_1802.field_8609, class_1802.field_8527, class_1802.field_22026)); // HOES
    public static final class_6862<class_1792> field_42614 = new class_6862<>("pickaxes", Set.of(class_1802.field_8647,
        class_1802.field_8387, class_1802.field_8403, class_1802.field_8377, class_1802.field_22024)); // PICKAXES
    public static final class_6862<class_1792> field_42615 = new class_6862<>("shovels", Set.of(class_1802.WOODEN_SHOVEL,
        class_1802.STONE_SHOVEL, class_1802.IRON_SHOVEL)); // SHOVELS

    private class_3489() {
    }
}
