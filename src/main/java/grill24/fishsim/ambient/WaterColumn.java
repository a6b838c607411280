package grill24.fishsim.ambient;

import java.util.Arrays;

/**
 * Water structure of one XZ column: every contiguous water span, bed to surface.
 * Spans are flat pairs {@code [bottom0, top0, bottom1, top1, ...]}.
 * {@link #NONE} (length 0) means the column is dry; an empty array with
 * {@code truncated == true} means the column couldn't be computed and should be
 * treated as unknown, not dry.
 *
 * <p>Pure value. No chunk, block, or NBT types.</p>
 */
public final class WaterColumn {
    /**
     * Shared dry instance. of() returns it for empty input that isn't truncated, so it never
     * stands for the unknown case.
     */
    public static final WaterColumn NONE = new WaterColumn(new float[0], false);

    private final float[] spans;
    private final boolean truncated;

    private WaterColumn(float[] spans, boolean truncated) {
        this.spans = spans;
        this.truncated = truncated;
    }

    /** Canonical factory (defensive copy). Empty + truncated == false returns {@link #NONE}. */
    public static WaterColumn of(float[] spans, boolean truncated) {
        if (spans == null || spans.length == 0) {
            // A truncated empty column gets its own instance, so spansEqual never matches it to
            // the dry NONE.
            return truncated ? new WaterColumn(new float[0], true) : NONE;
        }
        // The copy keeps later writes to the caller's array from changing this value.
        float[] copy = Arrays.copyOf(spans, spans.length);
        return new WaterColumn(copy, truncated);
    }

    public boolean isEmpty() { return spans.length == 0; }

    public int spanCount() { return spans.length / 2; }

    /**
     * Span i sits at indices 2i and 2i+1. For example, span 1 of [0,2,5,7] is 5..7.
     */
    public float lo(int span) { return spans[span * 2]; }

    public float hi(int span) { return spans[span * 2 + 1]; }

    /** Lowest water-span bottom (the water floor), NaN when dry. */
    public float bedY() { return spans.length == 0 ? Float.NaN : spans[0]; }

    /** Highest water-span top (the water line), NaN when dry. */
    public float surfaceY() { return spans.length == 0 ? Float.NaN : spans[spans.length - 1]; }

    /** Tallest span in blocks (0 when dry). */
    public float maxSpanHeight() {
        float best = 0f;
        // Height is top minus bottom, so spans [0,2,5,9] give 4.
        for (int i = 0; i < spans.length; i += 2) best = Math.max(best, spans[i + 1] - spans[i]);
        return best;
    }

    /** Does any span contain {@code y}? */
    public boolean containsY(float y) {
        for (int i = 0; i < spans.length; i += 2) {
            // Both ends are inclusive, so a y exactly on a span's top counts as inside.
            if (y >= spans[i] && y <= spans[i + 1]) return true;
        }
        return false;
    }

    /** Does any span of this column reach any span of {@code other}? */
    public boolean overlaps(WaterColumn other) {
        if (other == null || other.isEmpty() || isEmpty()) return false;
        for (int i = 0; i < spans.length; i += 2) {
            for (int j = 0; j < other.spans.length; j += 2) {
                // This is a closed-interval test, so spans that only touch (0..2 and 2..4) count
                // as overlapping.
                if (spans[i] <= other.spans[j + 1] && other.spans[j] <= spans[i + 1]) return true;
            }
        }
        return false;
    }

    /** Does the lowest span bottom reach down to the band bottom (within 1/1000 block)? */
    public boolean touchesBandBottom(int bandBottom) { return spans.length > 0 && spans[0] <= bandBottom + 0.001F; }

    /** Does the highest span top extend above {@code bandTop}? */
    public boolean touchesBandTop(int bandTop) { return spans.length > 0 && spans[spans.length - 1] > bandTop; }

    /** Span structure equality, including the truncated flag. */
    public boolean spansEqual(WaterColumn other) {
        // The truncated flag is compared too, so a truncated empty column never equals NONE.
        return other != null && truncated == other.truncated && Arrays.equals(spans, other.spans);
    }

    public boolean truncated() { return truncated; }

    /** Defensive copy of the flat span array. */
    public float[] spans() { return Arrays.copyOf(spans, spans.length); }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("WaterColumn[");
        for (int i = 0; i < spans.length; i += 2) {
            if (i > 0) sb.append(',');
            sb.append(spans[i]).append("..").append(spans[i + 1]);
        }
        return sb.append(truncated ? ",truncated]" : "]").toString();
    }
}
