// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

import java.util.function.Predicate;

/** Heightmap: only its Type is used. */
public class class_2902 {
    /** Heightmap.Type. */
    public enum class_2903 {
        /** MOTION_BLOCKING_NO_LEAVES: blocks with collision or a fluid, leaves excepted. */
        field_13203(s -> (s.method_26204().collides || !s.method_26227().method_15769()) && !(s.method_26204() instanceof class_2397));

        private final Predicate<class_2680> predicate;

        class_2903(Predicate<class_2680> predicate) {
            this.predicate = predicate;
        }

        /** getBlockPredicate: whether a state counts for this heightmap (the world's top Y is one above the highest such block). */
        public Predicate<class_2680> method_16402() {
            return predicate;
        }
    }
}
