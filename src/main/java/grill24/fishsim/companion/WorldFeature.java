package grill24.fishsim.companion;

import java.util.Objects;

/**
 * A point of interest fish may investigate or dwell near: heat, water surface,
 * an emitting light, or a music source.
 *
 * @param pos         world position
 * @param emission    light emission, clamped to 0..15
 * @param zone        water-zone name, or ""
 * @param music       music payload, required for {@link Kind#MUSIC}, else {@code null}
 */
public record WorldFeature(Kind kind, long id, Vec pos, int emission, String zone, Music music) {

    public enum Kind { WARMTH, WATER_SURFACE, LIGHT, MUSIC }

    /** Which play-state model to apply. */
    public enum Source { JUKEBOX, NOTE_BLOCK }

    /**
     * The payload of a music source. A jukebox plays from {@code startTick} for
     * {@code lengthTicks}; a note block stays active for 12 ticks after its last beat.
     *
     * @param startTick    tick the disc began (jukebox)
     * @param lengthTicks  disc length in ticks (jukebox)
     * @param lastBeatTick most recent note tick (note block)
     * @param pitch        note pitch, clamped to 0..1
     */
    public record Music(Source source, long startTick, long lengthTicks, long lastBeatTick, float pitch) {
        public Music { pitch = Math.max(0f, Math.min(1f, pitch)); }

        /** Is it playing at {@code tick}? */
        public boolean active(long tick) {
            // The jukebox window is half-open: start 100 with length 200 is active for ticks
            // 100..299. A note block is inclusive: a last beat at 50 is active for ticks 50..62.
            return source == Source.JUKEBOX
                    ? tick >= startTick && tick - startTick < lengthTicks
                    : tick >= lastBeatTick && tick - lastBeatTick <= 12;
        }
    }

    public WorldFeature {
        Objects.requireNonNull(kind);
        Objects.requireNonNull(pos);
        // For example, 20 becomes 15 and -3 becomes 0.
        emission = Math.max(0, Math.min(15, emission));
        // A null zone is stored as "", so readers never see null.
        zone = zone == null ? "" : zone;
        // Music is only required for MUSIC. Other kinds built directly may still carry one.
        if (kind == Kind.MUSIC) Objects.requireNonNull(music);
    }

    /**
     * The factories fix emission at 0 and zone at "" for kinds that do not use them.
     */
    public static WorldFeature warmth(long id, Vec pos) {
        return new WorldFeature(Kind.WARMTH, id, pos, 0, "", null);
    }

    public static WorldFeature water(long id, Vec pos, String zone) {
        return new WorldFeature(Kind.WATER_SURFACE, id, pos, 0, zone, null);
    }

    public static WorldFeature light(long id, Vec pos, int emission) {
        return new WorldFeature(Kind.LIGHT, id, pos, emission, "", null);
    }

    public static WorldFeature music(long id, Vec pos, Music music) {
        return new WorldFeature(Kind.MUSIC, id, pos, 0, "", music);
    }
}
