// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

import java.util.Map;

/** AbstractBlock, with AbstractBlockState holding the block state queries (answered from the block's fixed flags). */
public abstract class class_4970 {
    /** AbstractBlockState. */
    public abstract static class class_4971 extends class_2688<class_2248, class_2680> {
        protected class_4971(class_2248 block, Map<class_2769<?>, Comparable<?>> values) {
            super(block, values);
        }

        /** getBlock. */
        public class_2248 method_26204() {
            return owner;
        }

        /** isOf. */
        public boolean method_27852(class_2248 block) {
            return owner == block;
        }

        /** isIn. */
        public boolean method_26164(class_6862<class_2248> tag) {
            return tag.contains(owner);
        }

        /** isAir. */
        public boolean method_26215() {
            return owner.air;
        }

        /** isReplaceable: air, fluids, grass, snow, fire, vines. */
        public boolean method_45474() {
            return owner.replaceable;
        }

        /** isSolidBlock: a full solid cube (not glass, leaves, plants, doors, panes, beds, farmland...). */
        public boolean method_26212(class_1922 world, class_2338 pos) {
            return owner.solid;
        }

        /** getFluidState. */
        public class_3610 method_26227() {
            return owner.fluid.method_15785();
        }

        /** getSoundGroup. */
        public class_2498 method_26231() {
            return owner.sound;
        }

        /** canPlaceAt: by the block's support rule, looking at the block below. */
        public boolean method_26184(class_4538 world, class_2338 pos) {
            return owner.canPlaceAt(world, pos);
        }
    }
}
