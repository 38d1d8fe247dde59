// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

/** FluidState: the fluid in a block (Fluids.EMPTY for none). */
public final class class_3610 {
    private final class_3611 fluid;

    class_3610(class_3611 fluid) {
        this.fluid = fluid;
    }

    /** isEmpty. */
    public boolean method_15769() {
        return fluid == class_3612.field_15906;
    }

    /** isIn. */
    public boolean method_15767(class_6862<class_3611> tag) {
        return tag.contains(fluid);
    }
}
