// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

/** EntityType: name, size (width, height, eye height of an adult) and base movement speed. */
public final class class_1299<T extends class_1297> {
    public static final class_1299<class_1429> field_6085 = new class_1299<>("cow", 0.9f, 1.4f, 1.3f, 0.2); // COW
    public static final class_1299<class_1429> field_6093 = new class_1299<>("pig", 0.9f, 0.9f, 0.765f, 0.25); // PIG
    public static final class_1299<class_1429> field_6115 = new class_1299<>("sheep", 0.9f, 1.3f, 1.235f, 0.23); // SHEEP
    public static final class_1299<class_1429> field_6132 = new class_1299<>("chicken", 0.4f, 0.7f, 0.644f, 0.25); // CHICKEN
    public static final class_1299<class_1646> field_6077 = new class_1299<>("villager", 0.6f, 1.95f, 1.62f, 0.5); // VILLAGER
    public static final class_1299<class_1588> ZOMBIE = new class_1299<>("zombie", 0.6f, 1.95f, 1.74f, 0.23);
    public static final class_1299<class_8113.class_8123> TEXT_DISPLAY = new class_1299<>("text_display", 0.0f, 0.0f, 0.0f, 0.0);
    public static final class_1299<class_3222> PLAYER = new class_1299<>("player", 0.6f, 1.8f, 1.62f, 0.1);
    public static final class_1299<class_1542> ITEM = new class_1299<>("item", 0.25f, 0.25f, 0.2125f, 0.0);

    public final String name;
    final float width;
    final float height;
    final float eyeHeight;
    /**
     * Movement speed is kept on the type in this stub, whereas Minecraft takes it from each
     * entity's default attributes.
     */
    final double movementSpeed;

    private class_1299(String name, float width, float height, float eyeHeight, double movementSpeed) {
        this.name = name;
        this.width = width;
        this.height = height;
        this.eyeHeight = eyeHeight;
        this.movementSpeed = movementSpeed;
    }
}
