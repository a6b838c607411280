package grill24.fishsim.companion;

import java.util.List;
import java.util.Set;

/**
 * The host's live reading of a subject's surroundings. {@link #NEUTRAL} is the
 * neutral default; the {@code with...} methods set only what is needed.
 *
 * <p>Pure contract type — no Minecraft imports. Temperature and darkness are
 * NaN when unknown.</p>
 */
public record Ambient(Set<String> place, float temperature, Ambient.Weather weather, Ambient.DayPart dayPart, int moonPhase, List<Vec> warmth, float darkness) {
    /** Fully neutral surroundings. */
    public static final Ambient NEUTRAL = new Ambient(Set.of(), Float.NaN, Weather.CLEAR, null, -1, List.of());

    /** Constructor for callers without a darkness reading (darkness unknown). */
    public Ambient(Set<String> place, float temperature, Weather weather, DayPart dayPart,
            int moonPhase, List<Vec> warmth) {
        // Darkness is NaN here, which means unknown, not dark.
        this(place, temperature, weather, dayPart, moonPhase, warmth, Float.NaN);
    }

    public Ambient {
        // NaN stays unknown; finite readings clamp to 0..1.
        if (!Float.isNaN(darkness)) {
            // For example, 1.4 becomes 1 and -0.2 becomes 0.
            darkness = Math.max(0.0F, Math.min(1.0F, darkness));
        }
        // Set.copyOf and List.copyOf throw on a null collection or null elements.
        place = Set.copyOf(place);   // non-null, unmodifiable
        warmth = List.copyOf(warmth);
    }

    public Ambient withDarkness(float darkness) {
        // This goes through the canonical constructor, so the new darkness is clamped as well.
        return new Ambient(place, temperature, weather, dayPart, moonPhase, warmth, darkness);
    }

    /** Is the moon full (phase 0)? */
    public boolean fullMoon() { return moonPhase == 0; }

    /**
     * Place and temperature are replaced together, and every other field is carried over.
     */
    public Ambient withPlace(Set<String> place, float temperature) {
        return new Ambient(place, temperature, weather, dayPart, moonPhase, warmth, darkness);
    }

    public Ambient withWeather(Weather weather) {
        return new Ambient(place, temperature, weather, dayPart, moonPhase, warmth, darkness);
    }

    public Ambient withTime(DayPart dayPart, int moonPhase) {
        return new Ambient(place, temperature, weather, dayPart, moonPhase, warmth, darkness);
    }

    public Ambient withWarmth(List<Vec> warmth) {
        return new Ambient(place, temperature, weather, dayPart, moonPhase, warmth, darkness);
    }

    public enum Weather { CLEAR, RAIN, SNOW, THUNDER }

    public enum DayPart { DAWN, DAY, DUSK, NIGHT }
}
