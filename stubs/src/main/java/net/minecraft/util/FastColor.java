// Stand-in for Minecraft's FastColor (not served by Maven Central): written from this project's callers.
package net.minecraft.util;

/** Packed colours. */
public final class FastColor {
    private FastColor() {}

    /** 0xAARRGGBB colours. */
    public static final class ARGB32 {
        private ARGB32() {}

        public static int color(int alpha, int red, int green, int blue) {
            return (alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | (blue & 0xFF);
        }
    }
}
