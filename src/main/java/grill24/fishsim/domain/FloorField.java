package grill24.fishsim.domain;

/**
 * The bed height under each column of a domain grid, in domain-local coordinates.
 * NaN marks a column without a known bed (dry, or its bottom not seen).
 */
public final class FloorField {

    private final int sx, sz;
    private final float gridMinL, gridMinD;
    private final float[] heights;

    private FloorField(int sx, int sz, float gridMinL, float gridMinD, float[] heights) {
        this.sx = sx; this.sz = sz;
        this.gridMinL = gridMinL; this.gridMinD = gridMinD;
        this.heights = heights;
    }

    /**
     * @param heights bed height per column, indexed ix*sz+iz; NaN = unknown.
     * @param extra   unused: the only caller passes null.
     */
    public static FloorField fromColumnHeights(int sx, int sz, float gridMinL, float gridMinD,
                                               float[] heights, float[] extra) {
        return new FloorField(sx, sz, gridMinL, gridMinD, heights);
    }

    /** The bed height at (l,d); NaN outside the grid or over an unknown column. */
    public float heightAt(float l, float d) {
        int ix = (int) Math.floor(l - gridMinL), iz = (int) Math.floor(d - gridMinD);
        if (ix < 0 || ix >= sx || iz < 0 || iz >= sz) return Float.NaN;
        return heights[ix * sz + iz];
    }
}
