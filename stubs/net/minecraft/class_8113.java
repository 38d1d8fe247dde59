// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

/** DisplayEntity: an entity that only shows something. */
public abstract class class_8113 extends class_1297 {
    protected class_8113(class_1299<?> type, class_1937 world) {
        super(type, world);
    }

    /** setPosition(x, y, z), declared on Entity in the game. */
    public void method_5814(double x, double y, double z) {
        setPosition(x, y, z);
    }

    /**
     * TextDisplayEntity: floating text. In the game its text setter is private; setText/getText
     * are stand-in names (Yarn's) for what the mod reaches through an accessor.
     */
    public static class class_8123 extends class_8113 {
        private class_2561 text = class_2561.method_43470("");

        public class_8123(class_1299<?> type, class_1937 world) {
            super(type, world);
        }

        public void setText(class_2561 text) {
            this.text = text;
        }

        public class_2561 getText() {
            return text;
        }
    }
}
