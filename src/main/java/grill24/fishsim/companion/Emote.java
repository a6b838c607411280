package grill24.fishsim.companion;

/**
 * A cosmetic beat for the renderer to dress.
 *
 * @param pos   world position of the beat, or {@link Vec#ZERO}
 * @param pitch note pitch; {@code 0} for beats without one
 */
public record Emote(Emote.Kind kind, Vec pos, float pitch) {

    /**
     * A shortcut for beats with no pitch.
     *
     * @param kind what happened
     * @param pos  world position, or {@link Vec#ZERO}
     */
    public Emote(Kind kind, Vec pos) {
        // Pitch 0 marks a beat with no note.
        this(kind, pos, 0f);
    }

    /**
     * What happened.
     */
    public enum Kind {
        HOMECOMING,
        SPLASH,
        /** A music note; the only kind that uses {@link #pitch}. */
        NOTE,
        SIGH,
        SNORE,
        STEAM,
        FROST,
        GLINT
    }
}
