package grill24.fishsim.companion;

import java.util.Arrays;
import java.util.HashMap;

/**
 * A local model of the world: a 32³ block sample around a center point, filled lazily from
 * [BlockQuery] point queries and re-centered when the center drifts. Answers clearance questions
 * (sphere sweep, slide avoidance, floor seek), asking the source only for blocks not yet sampled.
 *
 * <p>Arrays, not maps, inside the window. Solidity, wetness and "already sampled" are one bit per
 * block; the top height of a solid block is stored in sixteenths of the block (1-16). Outside the
 * window the source is consulted directly and the answer remembered, bounded by [#OUTSIDE_CAP].
 */
public final class LocalVoxels implements BlockQuery {
    private static final int SIZE = 32;                 // local window edge, blocks
    private static final int HALF = SIZE / 2;           // the center sits mid-window
    /**
     * Drift of more than 6 blocks re-centers, so the center always keeps at least 9 sampled blocks
     * on every side before the window moves.
     */
    private static final int RECENTER = HALF - 10;      // drift beyond this re-centers the window
    /**
     * 32³ = 32768 one-bit flags, which is 512 longs per bitset.
     */
    private static final int WORDS = SIZE * SIZE * SIZE / 64; // bitset words per layer

    /**
     * Size of the out-of-window query cache, in entries. Plain [HashMap] rather than an access-ordered
     * [java.util.LinkedHashMap]: access-order mutates on every `get`, and this map is consulted on every
     * out-of-window block query, so it needs a cheap read path; the cost is that reaching the cap
     * clears the whole map rather than one eldest entry, which is fine because a miss is just a
     * direct [BlockQuery] call.
     */
    private static final int OUTSIDE_CAP = 65536;

    // SOLID decides answers; the top height decides where the body meets them.
    private final long[] known = new long[WORDS];
    private final long[] solid = new long[WORDS];
    private final long[] wet = new long[WORDS];        // blocks a body can swim through
    private final byte[] tops = new byte[SIZE * SIZE * SIZE];
    // Out-of-window answers: bit 0 solid, bit 1 water, top height in sixteenths from bit 2 up.
    private final HashMap<Long, Integer> outside = new HashMap<>();

    private BlockQuery source = (x, y, z) -> false;
    private int minX, minY, minZ;
    private boolean placed;

    /**
     * Lift added above a floor before the fit check, so a sphere resting exactly on a surface is
     * not counted as touching it.
     */
    public static final double GROUND_LIFT = 0.002;

    /** Re-centers the window (and drops all samples) when the source changes or the center drifts too far. */
    public void update(BlockQuery source, Vec center) {
        int cx = floor(center.x()), cy = floor(center.y()), cz = floor(center.z());
        // Sources are compared by identity, so a new instance always drops every sample. The first
        // call always places the window.
        if (source != this.source || !placed
                || Math.abs(cx - (minX + HALF)) > RECENTER
                || Math.abs(cy - (minY + HALF)) > RECENTER
                || Math.abs(cz - (minZ + HALF)) > RECENTER) {
            this.source = source;
            minX = cx - HALF; minY = cy - HALF; minZ = cz - HALF;
            placed = true;
            invalidate();
        }
    }

    /**
     * Drops every sample and the outside cache but keeps the window where it is.
     */
    public void invalidate() {
        Arrays.fill(known, 0);
        Arrays.fill(solid, 0);
        Arrays.fill(wet, 0);
        Arrays.fill(tops, (byte) 0);
        outside.clear();
    }

    @Override public boolean solid(int x, int y, int z) {
        int i = bit(x, y, z);
        if (i < 0) return (outside(x, y, z) & 1) != 0;
        sample(i, x, y, z);
        return (solid[i >>> 6] & (1L << (i & 63))) != 0;
    }

    @Override public boolean water(int x, int y, int z) {
        int i = bit(x, y, z);
        if (i < 0) return (outside(x, y, z) & 2) != 0;
        sample(i, x, y, z);
        return (wet[i >>> 6] & (1L << (i & 63))) != 0;
    }

    /** Is the block containing this point water? */
    public boolean water(Vec p) {
        return water(floor(p.x()),
                floor(p.y()), floor(p.z()));
    }

    private int bit(int x, int y, int z) {
        int lx = x - minX, ly = y - minY, lz = z - minZ;
        if (lx < 0 || ly < 0 || lz < 0 || lx >= SIZE || ly >= SIZE || lz >= SIZE) return -1;
        // The index is x-major and runs 0..32767. For example, local (1, 2, 3) gives (32 + 2) * 32
        // + 3 = 1091, which is word 17, bit 3.
        return (lx * SIZE + ly) * SIZE + lz;
    }

    /** Outside the window: ask the source, remember the answer. Bounded. */
    private int outside(int x, int y, int z) {
        // Packs the low 26 bits of x and z and the low 12 bits of y into one key. Masking z keeps
        // it non-negative, so it cannot sign-extend over the y and x bits.
        long k = ((long) (x & 0x3FFFFFF) << 38) | ((long) (y & 0xFFF) << 26) | (z & 0x3FFFFFF);
        Integer known = outside.get(k);
        if (known != null) return known;
        int cell;
        // Heights are clamped to 1..16 sixteenths, so a solid cell never reads back with height 0.
        // For example, top 0.5 gives 8 and cell 1 | 8 << 2 = 33. Water is never recorded for a
        // solid block.
        if (source.solid(x, y, z)) cell = 1 | (Math.max(1, Math.min(16, Math.round(source.top(x, y, z) * 16)))) << 2;
        else cell = source.water(x, y, z) ? 2 : 0;
        // When the cap is reached the whole map is cleared at once, so later misses simply ask the
        // source again.
        if (outside.size() >= OUTSIDE_CAP) outside.clear();
        outside.put(k, cell);
        return cell;
    }

    private void sample(int i, int x, int y, int z) {
        int word = i >>> 6; long bit = 1L << (i & 63);
        // Each in-window block is asked of the source at most once until the next invalidate.
        if ((known[word] & bit) != 0) return;
        known[word] |= bit;
        if (source.solid(x, y, z)) {
            solid[word] |= bit;
            tops[i] = (byte) Math.max(1, Math.min(16, Math.round(source.top(x, y, z) * 16)));
        } else if (source.water(x, y, z)) {
            wet[word] |= bit;
        }
    }

    /** Where the solid body's surface sits in the block (0 < top <= 1; 1 = full; 0 if not solid). */
    @Override public float top(int x, int y, int z) {
        int i = bit(x, y, z);
        // A non-solid cell has no height bits, so this returns 0.
        if (i < 0) return (outside(x, y, z) >>> 2) / 16f;
        sample(i, x, y, z);
        return tops[i] / 16f;
    }

    private double topOf(int x, int y, int z) {
        int i = bit(x, y, z);
        // Reads tops without sampling, so callers must call solid() on the block first or an
        // unsampled cell reads 0.
        return i < 0 ? (outside(x, y, z) >>> 2) / 16.0 : tops[i] / 16.0;
    }

    /** Does a sphere of this radius fit at this point (no sweep, point query)? */
    public boolean sphereClear(Vec p, double r) {
        // These bounds cover every cell the sphere can touch.
        int x0 = floor(p.x() - r), x1 = floor(p.x() + r);
        int y0 = floor(p.y() - r), y1 = floor(p.y() + r);
        int z0 = floor(p.z() - r), z1 = floor(p.z() + r);
        double r2 = r * r;
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                for (int z = z0; z <= z1; z++)
                    if (solid(x, y, z) && boxDistanceSqr(p, x, y, z, topOf(x, y, z)) < r2) return false;
        return true;
    }

    /**
     * Is the sphere swept from {@code a} to {@code b} clear? Sampled every 0.2 blocks along the
     * segment, both ends included.
     */
    public boolean segmentClear(Vec a, Vec b, double r) {
        double len = a.distanceTo(b);
        // A segment of length 1.0 takes 5 steps and 6 samples. A zero-length segment checks the
        // same point twice.
        int steps = Math.max(1, (int) Math.ceil(len / 0.2));
        for (int i = 0; i <= steps; i++)
            if (!sphereClear(a.lerp(b, i / (double) steps), r)) return false;
        return true;
    }

    /**
     * Push away from solid blocks within {@code margin} of {@code p}, weighted by closeness and
     * capped at length 1. Zero when nothing is that close.
     */
    public Vec avoidance(Vec p, double margin) {
        int x0 = floor(p.x() - margin), x1 = floor(p.x() + margin);
        int y0 = floor(p.y() - margin), y1 = floor(p.y() + margin);
        int z0 = floor(p.z() - margin), z1 = floor(p.z() + margin);
        double sx = 0, sy = 0, sz = 0;
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                for (int z = z0; z <= z1; z++) {
                    if (!solid(x, y, z)) continue;
                    double top = topOf(x, y, z);
                    // Closest point on the block's surface box (full cell in x/z, short cell in y).
                    double qx = clamp(p.x(), x, x + 1), qy = clamp(p.y(), y, y + top), qz = clamp(p.z(), z, z + 1);
                    double dx = p.x() - qx, dy = p.y() - qy, dz = p.z() - qz;
                    double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
                    if (d >= margin) continue;
                    // The point is on or inside the block's box, where the nearest-surface
                    // direction is undefined.
                    if (d < 1e-6) {
                        // Inside the block: push away from its center instead.
                        dx = p.x() - (x + 0.5);
                        dy = p.y() - (y + top * 0.5);
                        dz = p.z() - (z + 0.5);
                        d = Math.max(1e-6, Math.sqrt(dx * dx + dy * dy + dz * dz));
                    }
                    // Weight falls off quadratically. For example, d = 0.25 with margin 0.5 gives
                    // 0.5, squared to 0.25.
                    double w = 1.0 - Math.min(d, margin) / margin;
                    w *= w;
                    sx += dx / d * w; sy += dy / d * w; sz += dz / d * w;
                }
        return new Vec(sx, sy, sz).clampLength(1.0);
    }

    private static double boxDistanceSqr(Vec p, int x, int y, int z, double top) {
        double dx = p.x() - clamp(p.x(), x, x + 1);
        double dy = p.y() - clamp(p.y(), y, y + top);
        double dz = p.z() - clamp(p.z(), z, z + 1);
        return dx * dx + dy * dy + dz * dz;
    }

    private static double clamp(double v, double lo, double hi) { return v < lo ? lo : Math.min(v, hi); }

    /**
     * The first floor at (x, z) whose top lies within {@code depth} below {@code fromY} and where a
     * sphere of radius {@code r} fits just above it, or NaN.
     */
    public double floorBelow(double x, double z, double fromY, double depth, double r) {
        int bx = floor(x), bz = floor(z);
        // Nudged up by 1e-6 so that a start a hair below a block boundary still scans that block.
        for (int y = floor(fromY + 1e-6); y >= floor(fromY - depth); y--) {
            if (!solid(bx, y, bz)) continue;
            double s = y + topOf(bx, y, bz);
            // Only the first solid block found decides; nothing below it is ever considered.
            if (s > fromY + 1e-6) return Double.NaN;      // a ceiling above the start: never stand there
            if (s < fromY - depth) return Double.NaN;
            return sphereClear(new Vec(x, s + r + GROUND_LIFT, z), r) ? s : Double.NaN;
        }
        return Double.NaN;
    }

    /**
     * The floor top at (x, z), scanning down from {@code fromY}, or NaN if none within
     * {@code depth}. Like [#floorBelow] but without the fit check. The first solid below
     * decides — a ceiling above the start aborts, exactly as in [#floorBelow].
     */
    public double columnFloor(int bx, int bz, double fromY, double depth) {
        for (int y = floor(fromY + 1e-6); y >= floor(fromY - depth); y--) {
            if (!solid(bx, y, bz)) continue;
            double s = y + topOf(bx, y, bz);
            if (s > fromY + 1e-6 || s < fromY - depth) return Double.NaN;
            return s;
        }
        return Double.NaN;
    }

    static int floor(double v) { return (int) Math.floor(v); }
}
