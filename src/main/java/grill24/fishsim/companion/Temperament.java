package grill24.fishsim.companion;

import java.util.List;
import java.util.Locale;

/**
 * A named, fixed bank of behaviour knobs. The continuous fields are multiplicative tuning
 * constants (1.0 = neutral), except {@code regular} and {@code stillness} which default to 0.
 * The boolean flags at the end opt a temperament into specific gestures.
 */
public record Temperament(
        String name,
        // ─── curiosity ───
        float curiosity,      // scales investigate/inspect appetite
        float inspectSpacing, // scales how close it approaches a feature / the owner
        // ─── pacing ───
        float wariness,       // >1 startles more easily
        float rest,           // scales how long settled pauses last
        float band,           // scales the preferred depth band
        float dwell,          // scales dwell times
        float decisions,      // scales decision frequency
        float regular,        // regularity of the decision rhythm; 0 = none
        float commitment,     // scales goal stickiness: >1 commits to a goal, <1 changes its mind more
        float jitter,         // scales agitation
        float pace,           // scales flee/startle speed
        float stillness,      // 0 = none — how much it holds still
        // ─── gesture opt-ins ───
        boolean guard,        // stands off protectively
        boolean raceAhead,    // occasional bursts across open water
        boolean ambush,       // crouched sit-and-wait, then a sudden short thrust
        boolean nuzzle,       // nuzzles on contact
        boolean peekOut,      // peeks out toward whoever looks
        boolean tremble       // body agitation on alarm
) {

    // ─── presets ───

    public static final Temperament BASELINE   = new Temperament("baseline", 1f, 1f, 1f, 1f, 1f, 1f, 1f,   0, 1f, 1f, 1f, 0f,  false,false,false,false,false,false);
    /** Less wary, rests longer, stays nearer; nuzzles. */
    public static final Temperament DOCILE     = new Temperament("docile",   1f, 1f, 0.8f, 1.5f, 0.8f, 1.3f, 1f, 0f, 1f, 1f, 1f, 0.2f, false,false,false,true, false,false);
    /** Very wary, keeps its distance, less curious; peeks out. */
    public static final Temperament SKITTISH   = new Temperament("skittish", 0.7f, 1.6f, 2f, 1f, 1f, 1f, 1f,   0, 1f, 1.1f, 1f, 0f,  false,false,false,false, true, false);
    /** Slightly more curious; guards. */
    public static final Temperament AGGRESSIVE = new Temperament("aggressive", 1.1f, 1f, 1f, 1f, 1f, 1f, 1f,  0, 1f, 1f, 1f, 0f,   true, false,false,false,false,false);
    /** Shorter rests, faster pace; races ahead. */
    public static final Temperament SPRINTER   = new Temperament("sprinter", 1f,   1f, 1f, 0.6f, 1f, 1f, 1f,  0, 1f, 1f, 1.2f, 0f,   false,true, false,false,false,false);
    /** Curious, long dwell, calm and fairly still; ambushes. */
    public static final Temperament AMBUSHER   = new Temperament("ambusher", 1.3f, 1f, 1f, 1f,   1f, 1.5f, 1f, 0, 1f, 0.7f,1f, 0.6f,  false,false,true, false,false,false);
    /** More curious. */
    public static final Temperament WILY       = new Temperament("wily",     1.2f, 1f, 1f, 1f,   1f, 1f,  1f,   0, 1f, 1f,  1f, 0f,  false,false,false,false,false,false);
    /** Long rests and dwell, calm, slow and very still. */
    public static final Temperament GHOST      = new Temperament("ghost",    1f,   1f, 1f, 2f,   1f, 2f,  1.3f, 0, 1f, 0.6f,0.8f, 0.85f, false,false,false,false,false,false);
    /** Short dwell, changed decision rate, low commitment, jittery. */
    public static final Temperament ERRATIC    = new Temperament("erratic",  1f,   1f, 1f, 1f,   1f, 0.6f,0.5f,  0, 0.7f,1.5f,1f, 0f,   false,false,false,false,false,false);
    /** Jittery; trembles. */
    public static final Temperament TREMBLER   = new Temperament("trembler", 1f, 1f, 1f, 1f, 1f, 1f, 1f, 0, 1f, 1.25f, 1f, 0f, false,false,false,false,false,true);
    /** Fully regular decision rhythm, slightly calmer. */
    public static final Temperament METRONOME  = new Temperament("metronome", 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 0.8f, 1f, 0f, false,false,false,false,false,false);

    /** All named presets (BASELINE excluded). */
    public static final List<Temperament> ALL = List.of(DOCILE, SKITTISH, AGGRESSIVE, SPRINTER, AMBUSHER,
            WILY, GHOST, ERRATIC, TREMBLER, METRONOME);

    /** The temperament with this (case-insensitive) name; BASELINE if unknown. */
    public static Temperament named(String id) {
        // Locale.ROOT keeps the lower-casing the same under every default locale, so "DOCILE"
        // matches "docile" everywhere. A null id throws here.
        String key = id.toLowerCase(Locale.ROOT);
        // ALL leaves out BASELINE, so "baseline" finds no match and still ends up at BASELINE
        // below. The first match wins.
        for (Temperament t : ALL) if (t.name.equals(key)) return t;
        // Unknown or misspelled names fall back quietly instead of failing.
        return BASELINE;
    }

    /** A copy with the rest knob zeroed and "-norest" appended to the name. */
    public Temperament withoutRest() {
        // A rest of 0 multiplies settled pauses down to nothing. The suffixed name is not in ALL,
        // so named() on it gives BASELINE. Calling this twice appends the suffix twice.
        return new Temperament(name + "-norest", curiosity, inspectSpacing, wariness, 0f, band, dwell, decisions,
                regular, commitment, jitter, pace, stillness, guard, raceAhead, ambush, nuzzle, peekOut, tremble);
    }
}
