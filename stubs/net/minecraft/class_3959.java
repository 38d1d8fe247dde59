// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

/** RaycastContext: a ray from start to end, and what it stops at. */
public class class_3959 {
    final class_243 start;
    final class_243 end;

    public class_3959(class_243 start, class_243 end, class_3960 shapeType, class_242 fluidHandling, class_1297 entity) {
        this.start = start;
        this.end = end;
    }

    /** ShapeType. */
    public enum class_3960 {
        field_17558 // COLLIDER
    }

    /** FluidHandling: fluids never stop the ray here. */
    public enum class_242 {
        field_1348 // NONE
    }
}
