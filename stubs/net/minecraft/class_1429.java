// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

/** AnimalEntity: a farm animal (COW, PIG, SHEEP or CHICKEN type) that breeds when in love. */
public class class_1429 extends class_1296 {
    private int loveTicks;

    public class_1429(class_1299<? extends class_1429> type, class_1937 world) {
        super(type, world, type == class_1299.field_6132 ? 4 : type == class_1299.field_6115 ? 8 : 10);
    }

    @Override
    public void tick() {
        super.tick();
        if (loveTicks > 0) loveTicks--;
    }

    /** setLoveTicks. */
    public void method_6476(int ticks) {
        this.loveTicks = ticks;
    }

    /** isInLove. */
    public boolean method_6479() {
        return loveTicks > 0;
    }

    /** isBreedingItem: wheat for cows and sheep, seeds for chickens, carrots, potatoes or beetroot for pigs. */
    public boolean method_6481(class_1799 stack) {
        class_1299<?> type = method_5864();
        if (type == class_1299.field_6132) return stack.method_31574(class_1802.field_8317) || stack.method_31574(class_1802.field_8309);
        if (type == class_1299.field_6093) {
            return stack.method_31574(class_1802.field_8179) || stack.method_31574(class_1802.field_8567) || stack.method_31574(class_1802.field_8186);
        }
        return stack.method_31574(class_1802.field_8861);
    }
}
