// Stand-in for Minecraft's FormattedCharSequence (not served by Maven Central): written from this project's callers.
package net.minecraft.util;

/** One laid-out run of text (a wrapped line) with its colour (RGB, or -1 for the drawer's colour). */
public interface FormattedCharSequence {
    String text();

    int color();

    static FormattedCharSequence of(String text, int color) {
        return new FormattedCharSequence() {
            @Override public String text() { return text; }

            @Override public int color() { return color; }

            @Override public String toString() { return text; }
        };
    }
}
