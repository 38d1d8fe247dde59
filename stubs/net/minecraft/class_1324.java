// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

/** EntityAttributeInstance: an entity's value of one attribute. */
public class class_1324 {
    private double baseValue;

    public class_1324(double baseValue) {
        this.baseValue = baseValue;
    }

    /** getBaseValue. */
    public double method_6201() {
        return baseValue;
    }

    /** setBaseValue. */
    public void method_6192(double value) {
        this.baseValue = value;
    }
}
