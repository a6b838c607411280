package grill24.fishsim.companion;

import java.util.Locale;

/**
 * How the creature moves toward its drift goal.
 */
public enum DriftStyle {
    BELL, JET, BOB;

    /** Parse a drift style name; null or unknown is BELL. */
    public static DriftStyle named(String name) {
        // A null name or an unknown name gives BELL. The name is trimmed and uppercased, so " jet
        // " parses.
        if (name == null) return BELL;
        try {
            return valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return BELL;
        }
    }
}
