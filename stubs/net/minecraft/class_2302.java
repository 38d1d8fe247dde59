// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/** CropBlock: grows through ages 0..7 and is mature at 7; drops its produce when mature, else one seed. */
public class class_2302 extends class_2248 {
    public static final class_2758 field_10835 = class_2758.method_11867("age", 0, 7);

    private final Supplier<class_1792> seed;
    private final Supplier<class_1792> produce;
    private final int produceCount;

    public class_2302(String name, Supplier<class_1792> seed, Supplier<class_1792> produce, int produceCount) {
        super(name, Map.of(field_10835, 0));
        this.seed = seed;
        this.produce = produce;
        this.produceCount = produceCount;
        plant().support(Support.FARMLAND).sound(class_2498.CROP);
    }

    /** getMaxAge. */
    public int method_9827() {
        return 7;
    }

    /** getAge. */
    public int method_9829(class_2680 state) {
        return state.method_11654(field_10835);
    }

    /** withAge. */
    public class_2680 method_9828(int age) {
        return method_9564().method_11657(field_10835, age);
    }

    /** isMature. */
    public boolean method_9825(class_2680 state) {
        return method_9829(state) >= method_9827();
    }

    @Override
    List<class_1799> drops(class_2680 state) {
        List<class_1799> out = new ArrayList<>();
        if (!method_9825(state)) {
            out.add(new class_1799(seed.get()));
            return out;
        }
        // Counts are fixed in this stub; Minecraft adds random extra seeds or produce to a mature
        // crop's drops.
        out.add(new class_1799(produce.get(), produceCount));
        if (seed.get() != produce.get()) out.add(new class_1799(seed.get()));
        return out;
    }
}
