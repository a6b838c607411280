// Stand-in for Minecraft's Util (not served by Maven Central): written from this project's callers.
package net.minecraft;

/** Small shared helpers. */
public final class Util {
    private Util() {}

    /** A millisecond clock for timing on screen (monotonic). */
    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }
}
