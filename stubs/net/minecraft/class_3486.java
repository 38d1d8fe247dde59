// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

import java.util.Set;

/** FluidTags. */
public final class class_3486 {
    public static final class_6862<class_3611> field_15517 = new class_6862<>("water", Set.of(class_3612.field_15910));
    public static final class_6862<class_3611> field_15518 = new class_6862<>("lava", Set.of(class_3612.field_15908));

    private class_3486() {
    }
}
