// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Block: a block type with fixed flags set where Blocks makes it (solid cube, collision, replaceable, fluid,
 * support rule, sound, drop). Compared by identity.
 */
public class class_2248 extends class_4970 implements class_1935 {
    /** What must be below for canPlaceAt: nothing, a solid block, soil (dirt-like or farmland), or farmland. */
    enum Support { ANY, SOLID, SOIL, FARMLAND }

    private final String name;
    private final Map<Map<class_2769<?>, Comparable<?>>, class_2680> states = new HashMap<>();
    private final class_2680 defaultState;
    boolean air;
    boolean solid = true;
    boolean collides = true;
    boolean replaceable;
    boolean hasItem = true;
    Support support = Support.ANY;
    class_2498 sound = class_2498.STONE;
    class_3611 fluid = class_3612.field_15906;
    /** The block whose item this block drops; null drops nothing. */
    class_2248 drop = this;
    class_1792 item;

    public class_2248(String name) {
        this(name, Map.of());
    }

    protected class_2248(String name, Map<class_2769<?>, Comparable<?>> defaults) {
        this.name = name;
        this.defaultState = stateFor(defaults);
    }

    class_2680 stateFor(Map<class_2769<?>, Comparable<?>> values) {
        return states.computeIfAbsent(Map.copyOf(values), v -> new class_2680(this, v));
    }

    /** getDefaultState. */
    public class_2680 method_9564() {
        return defaultState;
    }

    /** asItem: the block's item (air for blocks without one). */
    @Override
    public class_1792 method_8389() {
        class_1792 none = class_1802.field_8162; // loads Items, which binds the named block items
        if (item == null) item = hasItem ? new class_1747(this) : none;
        return item;
    }

    /** getDroppedStacks: what breaking the state yields (no tool or luck rules). */
    public static List<class_1799> method_9562(class_2680 state, class_3218 world, class_2338 pos, class_2586 blockEntity) {
        return new ArrayList<>(state.method_26204().drops(state));
    }

    List<class_1799> drops(class_2680 state) {
        if (drop == null) return List.of();
        class_1792 it = drop.method_8389();
        return it == class_1802.field_8162 ? List.of() : List.of(new class_1799(it));
    }

    boolean canPlaceAt(class_4538 world, class_2338 pos) {
        if (support == Support.ANY) return true;
        class_2338 below = pos.method_10074();
        class_2680 ground = world.method_8320(below);
        return switch (support) {
            case SOLID -> ground.method_26212(world, below);
            case FARMLAND -> ground.method_27852(class_2246.field_10362);
            default -> ground.method_27852(class_2246.field_10362) || Set.of(class_2246.field_10566, class_2246.field_10219,
                class_2246.field_10253, class_2246.field_10520, class_2246.field_28685).contains(ground.method_26204());
        };
    }

    // Flag setters used by Blocks while making the constants.
    class_2248 notSolid() { solid = false; return this; }

    class_2248 noCollision() { solid = false; collides = false; return this; }

    class_2248 plant() { noCollision(); support = Support.SOIL; sound = class_2498.GRASS; return this; }

    class_2248 replaceable() { replaceable = true; return this; }

    class_2248 noDrops() { drop = null; return this; }

    class_2248 noItem() { hasItem = false; drop = null; return this; }

    class_2248 drops(class_2248 other) { drop = other; return this; }

    class_2248 support(Support s) { support = s; return this; }

    class_2248 sound(class_2498 s) { sound = s; return this; }

    class_2248 fluid(class_3611 f) { noCollision().replaceable().noItem(); fluid = f; return this; }

    class_2248 air() { air = true; noCollision().replaceable().noItem(); return this; }

    @Override
    public String toString() {
        return name;
    }
}
