package grill24.fishsim.domain;

import java.util.List;

/**
 * FlockDomain over a body of water described by per-column vertical water spans.
 *
 * Every query reads the span data directly: containment follows the water shape, the floor
 * comes from the span bottoms and the surface from the top span of each column.
 * A bounding grid larger than MAX_GRID_CELLS is rejected by the builder (returns null).
 */
public final class WaterDomain implements FlockDomain {

    /** Most water spans stored per column. */
    public static final int MAX_SPANS = 6;

    /** Spacing between depth layers. */
    public static final float LAYER_SPACING = 0.25f;
    /** Inset passed to the run-length size gate. */
    public static final float DEFAULT_INSET = 0.15f;
    /** Extra lateral margin added to wall avoidance. */
    public static final float DEFAULT_BANK_CUSHION = 0.10f;
    public static final float OPEN_FACE_MARGIN = 0.6f;

    public static final int MAX_COLUMNS = 4096;
    /** Largest bounding grid (cells) the builder accepts. */
    public static final long MAX_GRID_CELLS = 8192L;

    /**
     * These are indices into openFaces, given as a min/max pair per axis.
     */
    public static final int FACE_MIN_L = 0;
    public static final int FACE_MAX_L = 1;
    public static final int FACE_MIN_Y = 2;
    public static final int FACE_MAX_Y = 3;
    public static final int FACE_MIN_D = 4;
    public static final int FACE_MAX_D = 5;

    /**
     * One water column's geometry, handed in by the caller.
     *
     * @param worldX/worldZ world block coordinates of the column.
     * @param spans          stacked water spans, flattened {bottomY,topY,...}.
     * @param truncated      the column's top is not real; its bed is treated as unknown.
     */
    public record Column(int worldX, int worldZ, float[] spans, boolean truncated) {}

    /** Body shape: lateral half-size and vertical extent above and below the centre. */
    public record BodyBox(float half, float above, float below) {}

    private final int sx, sz;
    private final float originY;                  // y the domain is measured from
    private final float gridMinL, gridMinD;      // domain (l,d) of grid cell (0,0)
    private final float minL, maxL, minY, maxY, minD, maxD;

    /**
     * Each column owns MAX_SPANS slots of two floats; only the first spanCount are valid.
     */
    private final float[] spanData;              // flattened [(c*MAX_SPANS+s)*2], lo/hi relative to originY
    private final byte[] spanCount;              // spans per column
    private final float[] bed;                   // column bed = bottom span lo (NaN when truncated)
    private final boolean[] truncated;
    private final boolean[] openFaces;
    private final float topMargin, bankCushion;

    private final float[] layerDepths;
    private final float sizeGateRun;
    private final FloorField floor;

    private WaterDomain(int sx, int sz, float originY, float gridMinL, float gridMinD,
                        float[] spanData, byte[] spanCount, float[] bed, boolean[] truncated,
                        boolean[] openFaces, float topMargin, float bankCushion) {
        this.sx = sx; this.sz = sz; this.originY = originY;
        this.gridMinL = gridMinL; this.gridMinD = gridMinD;
        this.spanData = spanData; this.spanCount = spanCount; this.bed = bed;
        this.truncated = truncated; this.openFaces = openFaces;
        this.topMargin = topMargin; this.bankCushion = bankCushion;
        // Each column is one unit wide, so the lateral bounds are the grid extent.
        this.minL = gridMinL;      this.maxL = gridMinL + sx;
        this.minD = gridMinD;      this.maxD = gridMinD + sz;
        float lo = Float.POSITIVE_INFINITY, hi = Float.NEGATIVE_INFINITY;
        for (int c = 0; c < sx * sz; c++) {
            int n = spanCount[c];
            for (int s = 0; s < n; s++) {
                lo = Math.min(lo, spanData[(c * MAX_SPANS + s) * 2]);
                hi = Math.max(hi, spanData[(c * MAX_SPANS + s) * 2 + 1]);
            }
        }
        // This falls back to 0 when no column stored a full lo/hi pair, for example when every
        // spans array has length 1.
        this.minY = Float.isFinite(lo) ? lo : 0f;
        this.maxY = Float.isFinite(hi) ? hi : 0f;

        // The 0.0001 guards against float rounding so an exact multiple of LAYER_SPACING still
        // gets its last layer. For example, maxD - minD = 3 gives 12 + 1 = 13 layers, centred on
        // mid and running from minD to maxD.
        int layerCount = (int) Math.floor(((maxD - minD) / LAYER_SPACING) + 0.0001f) + 1;
        this.layerDepths = new float[layerCount];
        float mid = 0.5f * (minD + maxD);
        for (int i = 0; i < layerCount; i++) {
            layerDepths[i] = mid + (i - 0.5f * (layerCount - 1)) * LAYER_SPACING;
        }
        // The two extra levels put at least the top sample above maxY. Samples sit at minY + y +
        // 0.5, so a height of 3.2 gives 6 levels and the last one (minY + 5.5) is never covered.
        int yLevels = (int) Math.ceil(maxY - minY) + 2;
        boolean[][][] free = new boolean[sx][yLevels][sz];
        for (int x = 0; x < sx; x++) {
            for (int z = 0; z < sz; z++) {
                int c = index(x, z);
                for (int y = 0; y < yLevels; y++) {
                    float sampleY = minY + y + 0.5f;
                    // This is a point test through covers, so the topMargin band counts as free
                    // here, unlike in contains.
                    free[x][y][z] = covers(c, sampleY, sampleY);
                }
            }
        }
        this.sizeGateRun = new RunLengths(free).longestRunInterior(DEFAULT_INSET);

        float[] floorHeights = new float[sx * sz];
        for (int c = 0; c < sx * sz; c++) {
            // Dry columns become NaN here; truncated columns are already NaN in bed.
            floorHeights[c] = spanCount[c] == 0 ? Float.NaN : bed[c];
        }
        this.floor = FloorField.fromColumnHeights(sx, sz, gridMinL, gridMinD, floorHeights, null);
    }

    /**
     * Builder. Returns null when there is no water or the bounding grid exceeds MAX_GRID_CELLS.
     *
     * @param originX/originZ block coordinates of the domain origin.
     * @param originY            the y the domain is measured from.
     * @param topMarginBlocks    band below each span top excluded from containment (clamped to 0).
     * @param openFaces          open flags per face (FACE_* indices); missing entries are closed.
     */
    public static WaterDomain build(List<Column> columns, int originX, int originY, int originZ,
                                    float topMarginBlocks, boolean[] openFaces) {
        // Wet columns define the grid; columns whose spans are null or empty are skipped.
        if (columns == null || columns.isEmpty()) return null;
        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
        int minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE;
        int total = 0;
        for (Column c : columns) {
            if (c.spans() == null || c.spans().length == 0) continue;
            total++;
            minX = Math.min(minX, c.worldX()); maxX = Math.max(maxX, c.worldX());
            minZ = Math.min(minZ, c.worldZ()); maxZ = Math.max(maxZ, c.worldZ());
        }
        if (total == 0) return null;
        int sx = maxX - minX + 1, sz = maxZ - minZ + 1;
        // The product is taken in long so that wide, far-apart coordinates cannot overflow int
        // before the limit check.
        if ((long) sx * sz > MAX_GRID_CELLS) return null;
        // The grid corner is measured from the domain origin.
        float gridMinL = minX - originX, gridMinD = minZ - originZ;

        float[] spanData = new float[sx * sz * MAX_SPANS * 2];
        byte[] spanCount = new byte[sx * sz];
        float[] bed = new float[sx * sz];
        boolean[] truncated = new boolean[sx * sz];
        for (Column c : columns) {
            float[] sp = c.spans();
            if (sp == null || sp.length == 0) continue;
            int ix = c.worldX() - minX, iz = c.worldZ() - minZ;
            // This must use the same ix * sz + iz layout as index().
            int cell = ix * sz + iz;
            // Spans past MAX_SPANS are dropped, and an odd trailing value is ignored. n is at most
            // 6, so the byte cast is exact.
            int n = Math.min(MAX_SPANS, sp.length / 2);
            for (int s = 0; s < n; s++) {
                spanData[(cell * MAX_SPANS + s) * 2]     = sp[s * 2] - originY;
                spanData[(cell * MAX_SPANS + s) * 2 + 1] = sp[s * 2 + 1] - originY;
            }
            // A later Column with the same coordinates replaces the earlier one. Stale slots past
            // n are never read, because every reader stops at spanCount.
            spanCount[cell] = (byte) n;
            // The bed is the lower value of the first pair as given, shifted by originY.
            bed[cell] = c.truncated() ? Float.NaN : sp[0] - originY;
            truncated[cell] = c.truncated();
        }
        boolean[] faces = new boolean[6];
        // The flags are copied into a fresh array of six. Shorter input leaves the remaining faces
        // closed, and extra entries are ignored.
        if (openFaces != null) System.arraycopy(openFaces, 0, faces, 0, Math.min(6, openFaces.length));
        return new WaterDomain(sx, sz, originY, gridMinL, gridMinD, spanData, spanCount, bed,
            truncated, faces, Math.max(0f, topMarginBlocks), DEFAULT_BANK_CUSHION);
    }

    /** Whether the bounding grid of the wet columns stays within MAX_GRID_CELLS. */
    public static boolean gridFits(List<Column> columns) {
        // A null list and a list with no wet columns (minX > maxX below) both count as fitting.
        if (columns == null) return true;
        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
        int minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE;
        for (Column c : columns) {
            if (c.spans() == null || c.spans().length == 0) continue;
            minX = Math.min(minX, c.worldX());
            maxX = Math.max(maxX, c.worldX());
            minZ = Math.min(minZ, c.worldZ());
            maxZ = Math.max(maxZ, c.worldZ());
        }
        if (minX > maxX) return true;
        return (long) (maxX - minX + 1) * (maxZ - minZ + 1) <= MAX_GRID_CELLS;
    }

    // --- Diagnostics / framing hooks ------------------------------------------
    public int columnsLateral() { return sx; }
    public int columnsDepth()   { return sz; }

    public int columnCount() {
        int n = 0;
        // This counts wet columns only, not every grid cell.
        for (int c = 0; c < spanCount.length; c++) if (spanCount[c] != 0) n++;
        return n;
    }

    public float originY() { return originY; }

    /** Number of water spans in column (ix,iz); 0 outside the grid. */
    public int spanCountAt(int ix, int iz) {
        if (ix < 0 || ix >= sx || iz < 0 || iz >= sz) return 0;
        return spanCount[index(ix, iz)];
    }

    /** Span s lower face (domain local y) — pair with {@link #spanCountAt}. */
    public float spanLo(int ix, int iz, int span) { return spanData[(index(ix, iz) * MAX_SPANS + span) * 2]; }

    /** Span s upper face (domain local y) — pair with {@link #spanCountAt}. */
    public float spanHi(int ix, int iz, int span) { return spanData[(index(ix, iz) * MAX_SPANS + span) * 2 + 1]; }

    public boolean columnTruncated(int ix, int iz) {
        if (ix < 0 || ix >= sx || iz < 0 || iz >= sz) return false;
        return truncated[index(ix, iz)];
    }

    public boolean openFace(int face) {
        if (face < 0 || face >= 6) return false;
        return openFaces[face];
    }

    /** Band below each span top that {@link #contains} excludes. */
    public float topMargin() { return topMargin; }

    // --- Query methods ---------------------------------------------------------

    /** The bed (bottom span lo; NaN when not wet or truncated). */
    public float bedAt(float l, float d) {
        // floor, not a cast, so a fraction just below the grid maps to -1 and is rejected.
        int ix = (int) Math.floor(l - gridMinL), iz = (int) Math.floor(d - gridMinD);
        if (ix < 0 || ix >= sx || iz < 0 || iz >= sz) return Float.NaN;
        int c = index(ix, iz);
        return spanCount[c] == 0 ? Float.NaN : bed[c];
    }

    /** Exact bottom span lo (NaN = not wet), whether or not the column is truncated. */
    public float bottomAt(float l, float d) {
        int ix = (int) Math.floor(l - gridMinL), iz = (int) Math.floor(d - gridMinD);
        if (ix < 0 || ix >= sx || iz < 0 || iz >= sz) return Float.NaN;
        int c = index(ix, iz);
        return spanCount[c] == 0 ? Float.NaN : spanData[c * MAX_SPANS * 2];
    }

    /** The upper face of the top span (NaN = not wet). */
    public float surfaceAt(float l, float d) {
        int ix = (int) Math.floor(l - gridMinL), iz = (int) Math.floor(d - gridMinD);
        if (ix < 0 || ix >= sx || iz < 0 || iz >= sz) return Float.NaN;
        int c = index(ix, iz);
        int n = spanCount[c];
        // The top span is the last stored slot, n - 1.
        return n == 0 ? Float.NaN : spanData[(c * MAX_SPANS + n - 1) * 2 + 1];
    }

    /** Whether the interval [lo,hi] fits inside a single span of column c. */
    private boolean covers(int c, float lo, float hi) {
        int n = spanCount[c];
        for (int s = 0; s < n; s++) {
            float sLo = spanData[(c * MAX_SPANS + s) * 2];
            float sHi = spanData[(c * MAX_SPANS + s) * 2 + 1];
            // The interval must fit inside one span; adjacent spans are not merged.
            if (lo >= sLo && hi <= sHi) return true;
        }
        return false;
    }

    @Override
    public boolean contains(float l, float y, float d) {
        int ix = (int) Math.floor(l - gridMinL), iz = (int) Math.floor(d - gridMinD);
        if (ix < 0 || ix >= sx || iz < 0 || iz >= sz) return false;
        int c = index(ix, iz);
        int n = spanCount[c];
        for (int s = 0; s < n; s++) {
            float sLo = spanData[(c * MAX_SPANS + s) * 2];
            float sHi = spanData[(c * MAX_SPANS + s) * 2 + 1];
            // The top band of each span is excluded. A span no taller than topMargin contains
            // nothing above its lower face except the degenerate case when the two meet.
            if (y >= sLo && y <= sHi - topMargin) return true;
        }
        return false;
    }

    /**
     * Whether the point is contained and the body's vertical extent fits in the water at the
     * centre and at eight samples around it.
     */
    public boolean bodyFits(float l, float y, float d, BodyBox body) {
        if (!contains(l, y, d)) return false;
        if (body == null) return true;
        float r = body.half();
        float lo = y - body.below(), hi = y + body.above();
        // 1/sqrt(2), so the diagonal samples also lie at distance r from the centre.
        float dg = r * 0.70710678f;
        // Only the centre goes through contains; the nine samples test the full body height
        // without the top margin.
        return sampleCovers(l, lo, hi, d)
            && sampleCovers(l + r, lo, hi, d) && sampleCovers(l - r, lo, hi, d)
            && sampleCovers(l, lo, hi, d + r) && sampleCovers(l, lo, hi, d - r)
            && sampleCovers(l + dg, lo, hi, d + dg) && sampleCovers(l - dg, lo, hi, d - dg)
            && sampleCovers(l + dg, lo, hi, d - dg) && sampleCovers(l - dg, lo, hi, d + dg);
    }

    /** Spans of the sample's column cover [lo,hi] (no top-margin band — this is a body test). */
    private boolean sampleCovers(float l, float lo, float hi, float d) {
        int ix = (int) Math.floor(l - gridMinL), iz = (int) Math.floor(d - gridMinD);
        if (ix < 0 || ix >= sx || iz < 0 || iz >= sz) return false;
        return covers(index(ix, iz), lo, hi);
    }

    /** Whether column (ix,iz) can hold the body's vertical extent at y. */
    public boolean columnFits(int ix, int iz, float y, BodyBox body) {
        if (ix < 0 || ix >= sx || iz < 0 || iz >= sz) return false;
        float lo = y - (body == null ? 0f : body.below());
        float hi = y + (body == null ? 0f : body.above());
        return covers(index(ix, iz), lo, hi);
    }

    public float openFaceDistance(float l, float y, float d) {
        // This stays Float.MAX_VALUE when no face is open.
        float best = Float.MAX_VALUE;
        if (openFaces[FACE_MIN_L]) best = Math.min(best, l - minL);
        if (openFaces[FACE_MAX_L]) best = Math.min(best, maxL - l);
        if (openFaces[FACE_MIN_D]) best = Math.min(best, d - minD);
        if (openFaces[FACE_MAX_D]) best = Math.min(best, maxD - d);
        if (openFaces[FACE_MIN_Y]) best = Math.min(best, y - minY);
        if (openFaces[FACE_MAX_Y]) best = Math.min(best, maxY - y);
        return best;
    }

    // --- FlockDomain contract -------------------------------------------------
    @Override public float minLateral() { return minL; }
    @Override public float maxLateral() { return maxL; }
    @Override public float minVertical() { return minY; }
    @Override public float maxVertical() { return maxY; }
    @Override public float minDepth() { return minD; }
    @Override public float maxDepth() { return maxD; }
    @Override public float[] layerDepths() { return layerDepths; }
    @Override public float sizeGateRun() { return sizeGateRun; }
    @Override public FloorField floor() { return floor; }

    /**
     * Sets a unit lateral direction toward the centre of the nearest column holding water at y,
     * searching square rings up to radius 8. Leaves out untouched if none is found or the
     * point is already at a column centre.
     */
    private void pushTowardWater(float l, float y, float d, int ix, int iz, float[] out) {
        // The start is clamped into the grid because callers may pass a cell outside it. Rings are
        // square (Chebyshev radius), and the first wet cell in scan order wins, which need not be
        // the closest by Euclidean distance.
        int cx0 = Math.min(sx - 1, Math.max(0, ix)), cz0 = Math.min(sz - 1, Math.max(0, iz));
        for (int radius = 0; radius <= 8; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) continue;
                    int cx = cx0 + dx, cz = cz0 + dz;
                    if (!holdsWater(cx, cz, y)) continue;
                    float dxw = gridMinL + cx + 0.5f - l;
                    float dzw = gridMinD + cz + 0.5f - d;
                    float len = (float) Math.sqrt(dxw * dxw + dzw * dzw);
                    // At a column centre there is no direction, so out is left zero.
                    if (len < 1e-4f) return;
                    out[0] = dxw / len; out[2] = dzw / len;
                    return;
                }
            }
        }
    }

    /**
     * Avoidance vector: a lateral push away from the nearest dry columns along each axis and a
     * vertical push away from the bottom and top of the span containing y. Outside the grid the
     * result is a unit pull toward the nearest water column.
     */
    @Override
    public void avoidance(float l, float y, float d, float margin, float marginVertical, float[] out) {
        out[0] = 0f; out[1] = 0f; out[2] = 0f;
        int ix = (int) Math.floor(l - gridMinL), iz = (int) Math.floor(d - gridMinD);
        // Outside the grid, wall and span pushes do not apply; only the pull back toward water
        // does.
        if (ix < 0 || ix >= sx || iz < 0 || iz >= sz) {
            pushTowardWater(l, y, d, ix, iz, out);
            return;
        }
        int c = index(ix, iz);
        float flat = margin + bankCushion;
        // The top ramp is widened by topMargin so bodies are pushed out of the band contains
        // excludes.
        float up = marginVertical + topMargin;
        // Probe only as far as the lateral margin reaches.
        int reach = Math.max(1, (int) Math.ceil(flat) + 1);
        float dPlusL  = axisWall(ix, iz,  1, true,  y, l - gridMinL, reach);
        float dMinusL = axisWall(ix, iz, -1, true,  y, l - gridMinL, reach);
        float dPlusD  = axisWall(ix, iz,  1, false, y, d - gridMinD, reach);
        float dMinusD = axisWall(ix, iz, -1, false, y, d - gridMinD, reach);
        // A near wall on the minus side pushes toward plus, and a near wall on the plus side
        // pushes toward minus.
        out[0] += ramp(dMinusL, flat) - ramp(dPlusL, flat);
        out[2] += ramp(dMinusD, flat) - ramp(dPlusD, flat);
        int n = spanCount[c];
        for (int s = 0; s < n; s++) {
            float sLo = spanData[(c * MAX_SPANS + s) * 2];
            float sHi = spanData[(c * MAX_SPANS + s) * 2 + 1];
            if (y < sLo || y > sHi) continue;
            // If y lies in no span, the vertical push stays 0.
            out[1] += ramp(y - sLo, marginVertical) - ramp(sHi - y, up);
            break;    // only the first span containing y
        }
    }

    /** Linear ramp: 0 at or beyond the margin, rising to 1 at contact. */
    private static float ramp(float dist, float margin) {
        // A non-positive margin yields 0, which also avoids dividing by zero.
        if (margin <= 0f || dist >= margin) return 0f;
        if (dist < 0f) dist = 0f;
        return (margin - dist) / margin;
    }

    /** Whether column (ix,iz) has a span containing y. */
    private boolean holdsWater(int ix, int iz, float y) {
        if (ix < 0 || ix >= sx || iz < 0 || iz >= sz) return false;
        int c = index(ix, iz);
        int n = spanCount[c];
        for (int s = 0; s < n; s++) {
            if (y >= spanData[(c * MAX_SPANS + s) * 2]
                    && y <= spanData[(c * MAX_SPANS + s) * 2 + 1]) return true;
        }
        return false;
    }

    /**
     * Distance from grid coordinate `along` (e.g. l - gridMinL) to the wall in the +/- direction
     * of one axis, stepping outward from column (ix,iz): the wall is the near face of the first
     * column without water at y, or the grid edge. MAX_VALUE if none lies within maxSteps.
     */
    private float axisWall(int ix, int iz, int step, boolean lateral, float y, float along, int maxSteps) {
        int limit = lateral ? sx : sz;
        int coord = lateral ? ix : iz;
        // The cap of limit + 1 steps lets a short grid always reach its edge.
        int steps = Math.max(1, Math.min(maxSteps, limit + 1));
        for (int k = 1; k <= steps; k++) {
            int nc = coord + step * k;
            // The grid edges are at 0 and limit in grid coordinates.
            if (nc < 0 || nc >= limit) return step > 0 ? (float) limit - along : along;
            if (!holdsWater(lateral ? nc : ix, lateral ? iz : nc, y)) {
                // For coord = 3 and k = 2, the dry column is 5 going plus, with its near face at
                // 5. Going minus it is 1, with its near face at 2 = coord - k + 1.
                return step > 0 ? (float) (coord + k) - along : along - (float) (coord - k + 1);
            }
        }
        return Float.MAX_VALUE;
    }

    /**
     * Pulls an outside position back into the water: bisects the prev→pos segment to the last
     * contained point, or reverts to prev when prev is outside as well. pos[] is mutated in place.
     */
    @Override
    public void constrain(float prevL, float prevY, float prevD, float[] pos) {
        if (contains(pos[0], pos[1], pos[2])) return;
        // If prev is also outside, pos is reverted to prev, which may itself be outside.
        if (!contains(prevL, prevY, prevD)) { pos[0] = prevL; pos[1] = prevY; pos[2] = prevD; return; }
        float inL = prevL, inY = prevY, inD = prevD;
        float outL = pos[0], outY = pos[1], outD = pos[2];
        // Sixteen halvings shrink the segment to 1/65536 of its length; inL stays a contained
        // point throughout.
        for (int iter = 0; iter < 16; iter++) {
            float midL = 0.5f * (inL + outL), midY = 0.5f * (inY + outY), midD = 0.5f * (inD + outD);
            if (contains(midL, midY, midD)) { inL = midL; inY = midY; inD = midD; }
            else { outL = midL; outY = midY; outD = midD; }
        }
        pos[0] = inL; pos[1] = inY; pos[2] = inD;
    }

    /**
     * Signed distance to the nearest wall: positive when y lies in a span of the column,
     * negative otherwise. Outside the grid, the negated distance to the nearest grid edge.
     */
    @Override
    public float wallDistance(float l, float y, float d) {
        int ix = (int) Math.floor(l - gridMinL), iz = (int) Math.floor(d - gridMinD);
        if (ix < 0 || ix >= sx || iz < 0 || iz >= sz) {
            // Outside the grid, only the lateral distance to the bounding rectangle counts; y is
            // ignored.
            return -(float) Math.hypot(Math.max(0f, Math.max(minL - l, l - maxL)), Math.max(0f, Math.max(minD - d, d - maxD)));
        }
        int c = index(ix, iz);
        boolean inside = false;
        float best = Float.MAX_VALUE;
        int n = spanCount[c];
        // The loop stops at the first span holding y.
        for (int s = 0; s < n && !inside; s++) {
            float sLo = spanData[(c * MAX_SPANS + s) * 2];
            float sHi = spanData[(c * MAX_SPANS + s) * 2 + 1];
            if (y >= sLo && y <= sHi) {
                inside = true;
                best = Math.min(Math.min(y - sLo, sHi - y), best);
            }
        }
        // This reach spans the whole grid, so an edge or dry column is always found along each
        // axis.
        int reach = Math.max(sx, sz) + 1;
        float uL = l - gridMinL, uD = d - gridMinD;
        best = Math.min(best, Math.min(Math.min(axisWall(ix, iz, 1, true, y, uL, reach),
                                                axisWall(ix, iz, -1, true, y, uL, reach)),
                                       Math.min(axisWall(ix, iz, 1, false, y, uD, reach),
                                                axisWall(ix, iz, -1, false, y, uD, reach))));
        // If nothing was found, the largest grid side is used as the fallback.
        if (best == Float.MAX_VALUE) best = Math.max(sx, sz);
        return inside ? Math.max(best, 0f) : -Math.max(best, 0f);
    }

    private int index(int ix, int iz) {
        return ix * sz + iz;
    }
}
