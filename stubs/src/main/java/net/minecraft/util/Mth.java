// Stand-in for Minecraft's Mth (not served by Maven Central): written from this project's callers.
package net.minecraft.util;

/** Small float and int maths. */
public final class Mth {
    private Mth() {}

    public static float sin(float radians) { return (float) Math.sin(radians); }

    /** {@code start + delta * (end - start)}. */
    public static float lerp(float delta, float start, float end) { return start + delta * (end - start); }

    /** The angle in [-180, 180). */
    public static float wrapDegrees(float degrees) {
        float d = degrees % 360f;
        if (d >= 180f) d -= 360f;
        if (d < -180f) d += 360f;
        return d;
    }

    public static float clamp(float value, float min, float max) { return value < min ? min : Math.min(value, max); }

    public static int clamp(int value, int min, int max) { return Math.min(Math.max(value, min), max); }
}
