// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

import java.util.Map;

/** DoorBlock: a door with the OPEN property (one block; no upper half in the stand-in). */
public class class_2323 extends class_2248 {
    public static final class_2746 field_10945 = class_2746.method_11825("open");

    public class_2323(String name) {
        super(name, Map.of(field_10945, false));
        notSolid().support(Support.SOLID);
    }

    /** setOpen: sets the door's state in the world when it changes. */
    public void method_10033(class_1297 entity, class_1937 world, class_2680 state, class_2338 pos, boolean open) {
        if (state.method_27852(this) && state.method_11654(field_10945) != open) {
            world.method_8501(pos, state.method_11657(field_10945, open));
        }
    }
}
