// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

/** Fluid: a fluid type (see Fluids), with its one fluid state. */
public class class_3611 {
    private final String name;
    private final class_3610 defaultState = new class_3610(this);

    public class_3611(String name) {
        this.name = name;
    }

    /** getDefaultState. */
    public class_3610 method_15785() {
        return defaultState;
    }

    @Override
    public String toString() {
        return name;
    }
}
