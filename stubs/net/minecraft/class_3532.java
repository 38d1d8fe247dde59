// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

/** MathHelper. */
public final class class_3532 {
    private class_3532() {
    }

    /** clamp. */
    public static float method_15363(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    /** wrapDegrees: to the range [-180, 180). */
    public static float method_15393(float degrees) {
        float f = degrees % 360.0f;
        if (f >= 180.0f) f -= 360.0f;
        if (f < -180.0f) f += 360.0f;
        return f;
    }

    /** lerp: start + delta * (end - start). */
    public static float method_16439(float delta, float start, float end) {
        return start + delta * (end - start);
    }
}
