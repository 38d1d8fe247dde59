// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

/** MobEntity: a living entity steered by navigation, look and jump controls. */
public abstract class class_1308 extends class_1309 {
    final class_1408 navigation = new class_1408(this);
    private final class_1333 lookControl = new class_1333(this);
    private final class_1334 jumpControl = new class_1334(this);

    protected class_1308(class_1299<?> type, class_1937 world, float maxHealth) {
        super(type, world, maxHealth);
    }

    @Override
    public void tick() {
        if (!method_6113()) {
            navigation.tick();
            jumpControl.tick();
        }
        super.tick();
    }

    /** getNavigation. */
    public class_1408 method_5942() {
        return navigation;
    }

    /** getLookControl. */
    public class_1333 method_5988() {
        return lookControl;
    }

    /** getJumpControl. */
    public class_1334 method_5993() {
        return jumpControl;
    }
}
