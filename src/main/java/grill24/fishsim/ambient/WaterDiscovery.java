package grill24.fishsim.ambient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Budgeted water discovery around the player: columns are scanned ring by ring outward from
 * the centre, stored as {@link WaterColumn}s and grouped into patches.
 * <p>
 * Horizontal neighbours join the same patch when their water overlaps
 * ({@link WaterColumn#overlaps}) and they share the same source context.
 * <p>
 * Patches keep their key while they grow; a patch that loses all its columns stays
 * <em>reserved</em> for a while, so water found again in the same tile reuses its key.
 * <p>
 * Work per tick is bounded and spent in a fixed order: eviction (every few ticks), a near
 * pass around the player, revalidation on spare budget, the outward ring sweep, and finally
 * trimming when over the residency cap.
 */
public final class WaterDiscovery {

    public static final int DEFAULT_COLUMN_BUDGET = 48;
    public static final int DEFAULT_CELL_BUDGET = 512;
    public static final int DEFAULT_RADIUS = 24;
    public static final int DEFAULT_Y_ABOVE = 8;
    public static final int DEFAULT_Y_BELOW = 16;

    public static final int DEFAULT_MAX_COLUMNS = 4096;
    public static final int DEFAULT_EVICT_SLACK = 8;
    /** Upper limit of known columns re-scanned per tick; the actual count also depends on the
     *  spare cell budget. */
    public static final int DEFAULT_REVALIDATE_COLUMNS_PER_TICK = 48;

    /** Non-water cells below found water before a column scan stops. */
    public static final int GAP_CELLS = 4;
    /** Spans per column before the scan marks it truncated. */
    public static final int MAX_SPANS = 6;
    /** Ticks an empty (reserved) patch may stay unseen before it is dropped, see
     *  {@link #expirePatches}. */
    public static final long PATCH_LIFETIME_TICKS = 600;
    /** Tile width used to quantise patch seeds into keys, see {@link #createPatch}. */
    public static final int PATCH_QUANTUM = 16;
    /** Float tolerance when merging touching spans: fluid levels and collision tops are floats. */
    private static final float MERGE_EPSILON = 0.001f;
    /** Per-tick ring-cursor budget: known columns are stepped over without a scan, so the
     *  cursor walk itself is bounded per tick. */
    private static final int CURSOR_STEPS_PER_TICK = 8 * 64;

    /** One discovered column as handed to consumers - a snapshot view, not a live handle. */
    public record Column(int x, int z, WaterColumn water, long patchKey, int contextSignature) {
    }

    /**
     * One discovered patch. The key is the identity; {@code seedX/seedZ} and {@code origin}
     * come from the first admitted column.
     */
    public record Patch(long key, int seedX, int seedZ, int originX, int originY, int originZ,
                        int columns, long lastSeenTick, long createdTick) {
        public boolean alive() {
            return columns > 0;
        }

        /** A patch without columns: its key stays held so re-discovered water in the same
         *  tile reuses it. */
        public boolean reserved() {
            return columns == 0;
        }
    }

    /** Health counters. Tick-scoped fields reset at the top of {@link #tick}, the rest live
     *  until {@link #reset}. */
    public static final class Counters {
        /** Columns scanned by the near pass and the sweep. */
        public long columnsScanned;
        /** Cells classified over all scans. */
        public long cellsClassified;
        /** Scans that hit an unloaded cell. */
        public long unloadedScans;
        /** Columns whose scan truncated. */
        public long truncatedColumns;
        /** Columns evicted as out of range or over the cap. */
        public long columnsEvicted;
        /** Columns whose fresh scan differed from the stored one. */
        public long columnsChanged;
        /** Patches absorbed by another patch. */
        public long patchMerges;
        /** Revalidations skipped because the stored column reaches outside the current
         *  scan window. */
        public long revalidationsDeferred;
        /** Scans, cells and revalidations spent this tick. */
        public int scansThisTick, cellsThisTick, revalidatedThisTick;
        /** Steps the ring cursor walked this tick. */
        public int cursorStepsThisTick;

        void tickReset() {
            scansThisTick = cellsThisTick = revalidatedThisTick = 0;
            cursorStepsThisTick = 0;
        }

        public void reset() {
            truncatedColumns = unloadedScans = cellsClassified = columnsScanned = 0;
            patchMerges = columnsChanged = columnsEvicted = 0;
            revalidationsDeferred = 0;
            tickReset();
        }
    }

    /** Mutable state of a managed column - lives inside the column map; snapshots are taken at
     *  the accessors. */
    private static final class Entry {
        final int x, z;
        WaterColumn water;
        long patchKey;
        Object contextKey;
        Entry(int x, int z, WaterColumn water, long patchKey) {
            this.x = x; this.z = z; this.water = water; this.patchKey = patchKey;
        }
    }

    private final Map<Long, Entry> columns = new HashMap<>();
    private final Map<Long, Patch> patches = new HashMap<>();
    /** Members of one patch, indexed directly so per-patch accessors need not walk every
     *  column. */
    private static final class PatchColumns {
        final Set<Entry> entries = new HashSet<>();
        /** Bumped on every change of the membership. */
        long version;
    }
    /** Component membership mutations - the ONE place {@code Entry.patchKey} and the index
     *  move together; version numbers come from one counter so a reused key is never stale. */
    private long nextVersion = 1;
    private void attach(Entry e) {
        nearestDistances = null;
        PatchColumns pc = byPatch.computeIfAbsent(e.patchKey, k -> new PatchColumns());
        pc.entries.add(e);
        pc.version = nextVersion++;
    }
    private void detach(Entry e) {
        nearestDistances = null;
        PatchColumns pc = byPatch.get(e.patchKey);
        if (pc == null) {
            return;
        }
        pc.entries.remove(e);
        // An empty member set is removed, so every set in byPatch has at least one entry.
        if (pc.entries.isEmpty()) {
            byPatch.remove(e.patchKey);
        } else {
            pc.version = nextVersion++;
        }
    }
    private void touch(long patchKey) {
        nearestDistances = null;
        PatchColumns pc = byPatch.get(patchKey);
        if (pc != null) {
            pc.version = nextVersion++;
        }
    }
    private void putColumn(Entry e) {
        columns.put(cellKey(e.x, e.z), e);
        attach(e);
        columnSnapshot = null;
    }
    private void removeColumn(Entry e) {
        columns.remove(cellKey(e.x, e.z));
        detach(e);
        columnSnapshot = null;
    }
    private final Map<Long, PatchColumns> byPatch = new HashMap<>();
    /** Cached result of {@link #nearestSquaredDistances} for {@code (nearestX, nearestZ)};
     *  cleared on every membership change. */
    private Map<Long, Integer> nearestDistances;
    private int nearestX, nearestZ;
    private final Counters counters = new Counters();
    // reusable scratch for scanColumn
    private final float[] scratchLo = new float[96];
    private final float[] scratchHi = new float[96];
    /**
     * Two floats per span, low then high.
     */
    private final float[] mergeBuf = new float[MAX_SPANS * 2];
    private final int[] ringCell = new int[2];

    /** Per-tick column budget. */
    private int columnBudget = DEFAULT_COLUMN_BUDGET;
    /** Per-tick cell budget - the real cost of scanning. */
    private int cellBudget = DEFAULT_CELL_BUDGET;
    /** Horizontal radius, chebyshev, in columns. */
    private int radius = DEFAULT_RADIUS;
    /** Vertical scan band around the player's Y, in cells. */
    private int yAbove = DEFAULT_Y_ABOVE, yBelow = DEFAULT_Y_BELOW;
    private int maxColumns = DEFAULT_MAX_COLUMNS;
    /** Eviction hysteresis: a column is dropped only past radius plus this slack. */
    private int evictSlack = DEFAULT_EVICT_SLACK;
    /** Columns spot-checked per tick, see {@link #DEFAULT_REVALIDATE_COLUMNS_PER_TICK}. */
    private int revalidateColumnsPerTick = DEFAULT_REVALIDATE_COLUMNS_PER_TICK;

    /**
     * Instances start at 1 so no packed key of a fresh patch is 0.
     */
    private int nextInstance = 1;
    /** Ring-cursor: the sweep walks outward in squares. */
    private int ring, ringIndex;
    /** Near-pass cursor, so the near square is covered over several ticks when the budget
     *  runs short. */
    private int nearCursor;
    /**
     * MIN_VALUE marks "never evicted" so the first tick after construction or reset evicts.
     */
    private long lastEvictTick = Long.MIN_VALUE;
    /** Cursor of the per-tick revalidation walk over known columns, see {@link #revalidateSome}. */
    private int revalidateCursor;

    /**
     * Sets the scan geometry and budgets in one call.
     *
     * @param radius       horizontal chebyshev radius in columns
     * @param yAbove       vertical scan band above the reference Y, in cells
     * @param yBelow       vertical scan band below the reference Y, in cells
     * @param columnBudget per-tick column budget
     * @param cellBudget   per-tick cell budget
     */
    public void configure(int radius, int yAbove, int yBelow, int columnBudget, int cellBudget) {
        setRadius(radius);
        setVerticalWindow(yAbove, yBelow);
        setBudgets(columnBudget, cellBudget);
    }

    public void setBudgets(int columnBudget, int cellBudget) {
        this.columnBudget = Math.max(1, columnBudget);
        this.cellBudget = Math.max(1, cellBudget);
    }

    public int columnBudget() {
        return columnBudget;
    }

    public int cellBudget() {
        return cellBudget;
    }

    /** Caps discovery radius. */
    public void setRadius(int radius) {
        this.radius = Math.max(1, radius);
    }

    public int radius() {
        return radius;
    }

    public void setVerticalWindow(int yAbove, int yBelow) {
        this.yAbove = Math.max(0, yAbove);
        this.yBelow = Math.max(0, yBelow);
    }

    public int yAbove() {
        return yAbove;
    }

    public int yBelow() {
        return yBelow;
    }

    /** Upper bound on cells one column scan can classify (the band plus the probe above it) -
     *  the scheduling estimate; scans that hit an unloaded cell stop early. */
    public int scanBandCells() {
        // yAbove + yBelow + 1 cells make up the band, plus one probe above it. With the defaults
        // that is 8 + 16 + 2 = 26.
        return yAbove + yBelow + 2;
    }

    public int maxColumns() {
        return maxColumns;
    }

    /** Hard residency cap: discovery trims farthest-first once exceeded. */
    public void setMaxColumns(int maxColumns) {
        // The cap never goes below 16 columns.
        this.maxColumns = Math.max(16, maxColumns);
    }

    public void setEvictSlack(int slack) {
        this.evictSlack = Math.max(0, slack);
    }

    public void setRevalidateColumnsPerTick(int n) {
        this.revalidateColumnsPerTick = Math.max(0, n);
    }

    public int revalidateColumnsPerTick() {
        return revalidateColumnsPerTick;
    }

    public Counters counters() {
        return counters;
    }

    public void reset() {
        columns.clear();
        patches.clear();
        byPatch.clear();
        nearestDistances = null;
        columnSnapshot = null;
        counters.reset();
        nextInstance = 1;
        ring = ringIndex = 0;
        nearCursor = 0;
        lastEvictTick = Long.MIN_VALUE;
        revalidateCursor = 0;
    }

    // --- scan publishing ---------------------------------------------------

    /**
     * One discovery step around {@code (px, py, pz)}.
     *
     * @param source the environment provider
     * @param tick   global game time, used for eviction timing and patch bookkeeping
     */
    public void tick(WaterSource source, int px, int py, int pz, long tick) {
        counters.tickReset();
        // The first tick always evicts. Afterwards eviction and patch expiry run at most once
        // every 10 ticks.
        if (lastEvictTick == Long.MIN_VALUE || tick - lastEvictTick >= 10) {
            evict(px, pz, tick);
            lastEvictTick = tick;
        }
        // Columns right around the player are admitted first, before the sweep spends the budget.
        nearPass(source, px, py, pz, tick);

        revalidatePass(source, py, tick);

        sweep(source, px, py, pz, tick);

        if (columns.size() > maxColumns) {
            trim(px, pz, tick);
        }
    }

    /**
     * Revalidates known columns with the cell budget left after the near pass, keeping a
     * quarter of the budget in reserve for the sweep.
     */
    private void revalidatePass(WaterSource source, int py, long tick) {
        int tailReserve = cellBudget / 4;
        // Example: cellBudget 512, near pass spent 52 cells. The reserve is 128, leaving 332 spare
        // cells, which covers 12 band scans of 26, so 12 columns are revalidated, capped by
        // revalidateColumnsPerTick.
        int spareCells = Math.max(0, cellBudget - counters.cellsThisTick - tailReserve);
        int maxByCells = spareCells / Math.max(1, scanBandCells());
        int dueCount = Math.min(revalidateColumnsPerTick, maxByCells);
        if (dueCount > 0) {
            revalidateSome(source, py, dueCount, tick);
        }
    }

    /**
     * Admits not-yet-known columns within a small square around the player, using at most
     * half of the cell budget.
     */
    private static final int NEAR_RADIUS = 2;
    private static final int NEAR_SIDE = 2 * NEAR_RADIUS + 1;

    private void nearPass(WaterSource source, int px, int py, int pz, long tick) {
        // The near pass stops at half the cell budget, except that the first scan of the tick may
        // always run.
        int subBudget = cellBudget / 2;
        int per = scanBandCells();
        for (int i = 0; i < NEAR_SIDE * NEAR_SIDE; i++) {
            int cell = nearCursor;
            // The cursor rotates through the 25 near cells across ticks, so a short budget still
            // reaches every one of them eventually.
            nearCursor = (nearCursor + 1) % (NEAR_SIDE * NEAR_SIDE);
            if (!canScan()) {
                return;
            }
            if (counters.cellsThisTick > 0 && counters.cellsThisTick + per > subBudget) {
                return;
            }
            // The cursor row selects the x offset and the column selects the z offset, each in
            // -2..2.
            int x = px + Math.floorDiv(cell, NEAR_SIDE) - NEAR_RADIUS;
            int z = pz + Math.floorMod(cell, NEAR_SIDE) - NEAR_RADIUS;
            if (columns.containsKey(cellKey(x, z))) {
                continue;
            }
            scanInto(source, x, z, py, tick);
        }
    }

    /** Another scan may start while under the column budget and while a full band still fits
     *  the cell budget; the first scan of a tick always may. */
    private boolean canScan() {
        int per = scanBandCells();
        if (counters.scansThisTick >= columnBudget) {
            return false;
        }
        return counters.cellsThisTick == 0 || counters.cellsThisTick + per <= cellBudget;
    }

    /**
     * Walks the ring squares outward from the player, stepping over known columns, and stops
     * as soon as a scan would overrun the budget; the walk resumes there on the next tick.
     */
    private void sweep(WaterSource source, int px, int py, int pz, long tick) {
        // A full lap at radius 24 is 49 × 49 = 2401 cells. Over known columns alone that takes
        // about five ticks of 512 steps.
        for (int i = 0; i < CURSOR_STEPS_PER_TICK; i++) {
            counters.cursorStepsThisTick++;
            // past the radius the walk starts over from the centre
            if (ring > radius) {
                ring = 0;
                ringIndex = 0;
                continue;
            }
            // Ring r >= 1 has 8r cells, so ring 1 has 8 and ring 24 has 192.
            if (ringIndex >= 8 * ring && ring > 0) {
                ring++;
                ringIndex = 0;
                continue;
            }
            ringCell(ring, ringIndex, ringCell);
            int x = px + ringCell[0];
            int z = pz + ringCell[1];
            // a known column is stepped over without a budget check
            if (columns.containsKey(cellKey(x, z))) {
                advanceCursor();
                continue;
            }
            if (!canScan()) {
                return;
            }
            // The cursor moves before the scan, so an unloaded or empty cell is only retried on
            // the next lap.
            advanceCursor();
            scanInto(source, x, z, py, tick);
        }
    }

    private void advanceCursor() {
        ringIndex++;
        if (ring == 0) {
            ring = 1;
            ringIndex = 0;
        } else if (ringIndex >= 8 * ring) {
            ring++;
            ringIndex = 0;
        }
    }

    /** Index-th cell of ring {@code r} ({@code r >= 1}), starting at its {@code (-r, -r)}
     *  corner. Ring 0 is the centre itself. */
    static void ringCell(int r, int i, int[] out) {
        if (r <= 0) {
            out[0] = 0;
            out[1] = 0;
            return;
        }
        // Each side holds 2r cells, so every corner is counted exactly once. For r = 1, i = 0..7
        // gives (-1,-1), (0,-1), (1,-1), (1,0), (1,1), (0,1), (-1,1), (-1,0).
        int side = Math.floorDiv(i, 2 * r);
        int k = Math.floorMod(i, 2 * r);
        switch (side) {
            case 0 -> {
                out[0] = -r + k;
                out[1] = -r;
            }
            case 1 -> {
                out[0] = r;
                out[1] = -r + k;
            }
            case 2 -> {
                out[0] = r - k;
                out[1] = r;
            }
            default -> {
                out[0] = -r;
                out[1] = r - k;
            }
        }
    }

    // --- BFS admission -----------------------------------------------------

    private void scanInto(WaterSource source, int x, int z, int py, long tick) {
        WaterColumn col = scanColumn(source, x, z, py + yAbove, py - yBelow);
        counters.scansThisTick++;
        counters.columnsScanned++;
        if (col == null) {
            counters.unloadedScans++;
            return;
        }
        if (col.truncated()) {
            counters.truncatedColumns++;
        }
        // Not storing empty columns leaves their cells unknown, so the sweep and near pass scan
        // them again.
        if (col.isEmpty()) {
            // Empty columns are not stored, so they are probed again later.
            return;
        }
        // Subtracting a little before flooring picks the cell that holds the water surface. A
        // surface at exactly 63.0 belongs to cell 62, not to the empty cell 63; 62.9 also maps to
        // 62.
        Object contextKey = source.contextKey(x, (int) Math.floor(col.surfaceY() - 0.0001), z);
        long patchKey = patchKeyFor(x, z, col, contextKey, tick);
        Entry e = new Entry(x, z, col, patchKey);
        e.contextKey = contextKey;
        putColumn(e);
        bumpPatch(patchKey, 1, tick);
    }

    /** Picks the oldest patch among the admitted neighbours that share the column's context
     *  and overlap its water; the other such patches are merged into it. Without one, a new
     *  (or reserved) patch is created. */
    private long patchKeyFor(int x, int z, WaterColumn col, Object contextKey, long tick) {
        // 0 means no neighbour qualified yet, see packKey.
        long best = 0;
        // At most four neighbours exist, and several may share a patch. The seen list merges each
        // distinct patch only once.
        long[] seen = new long[4];
        int seenCount = 0;
        for (int i = 0; i < 4; i++) {
            int nx = x + (i == 0 ? 1 : i == 1 ? -1 : 0);
            int nz = z + (i == 2 ? 1 : i == 3 ? -1 : 0);
            Entry e = columns.get(cellKey(nx, nz));
            if (e == null || !Objects.equals(contextKey, e.contextKey) || !col.overlaps(e.water)) {
                continue;
            }
            long pk = e.patchKey;
            if (contains(seen, seenCount, pk)) {
                continue;
            }
            seen[seenCount++] = pk;
            // Choosing the oldest patch by creation tick, then by instance, makes the survivor
            // independent of neighbour visiting order.
            if (best == 0 || olderPatch(pk, best)) {
                best = pk;
            }
        }
        if (best == 0) {
            return createPatch(x, z, col, tick);
        }
        for (int i = 0; i < seenCount; i++) {
            if (seen[i] != best) {
                mergeInto(seen[i], best, tick);
            }
        }
        return best;
    }

    /** Older by creation tick, ties broken by the lower instance number. */
    private boolean olderPatch(long candidate, long incumbent) {
        Patch candidatePatch = patches.get(candidate);
        Patch incumbentPatch = patches.get(incumbent);
        return candidatePatch.createdTick() < incumbentPatch.createdTick()
                || (candidatePatch.createdTick() == incumbentPatch.createdTick()
                && keyInstance(candidate) < keyInstance(incumbent));
    }

    private static boolean contains(long[] arr, int n, long v) {
        for (int i = 0; i < n; i++) {
            if (arr[i] == v) {
                return true;
            }
        }
        return false;
    }

    private long createPatch(int x, int z, WaterColumn col, long tick) {
        int qx = Math.floorDiv(x, PATCH_QUANTUM);
        int qz = Math.floorDiv(z, PATCH_QUANTUM);
        // A reserved key seeded in the same tile is reused before a fresh instance is allocated.
        long key = 0;
        for (Patch p : patches.values()) {
            if (!p.alive() && Math.floorDiv(p.seedX(), PATCH_QUANTUM) == qx
                    && Math.floorDiv(p.seedZ(), PATCH_QUANTUM) == qz) {
                key = p.key();
                break;
            }
        }
        if (key == 0) {
            // A new key is only minted when no reserved patch of this tile exists. The search is
            // linear in the number of held patches.
            key = packKey(qx, qz, nextInstance++);
        }
        // A reclaimed key keeps its original seed, origin and creation tick.
        Patch prior = patches.get(key);
        // A reclaimed key keeps its old createdTick, so in olderPatch it still ranks by its first
        // creation and tends to win merges against newer neighbours.
        if (prior != null) {
            patches.put(key, new Patch(key, prior.seedX(), prior.seedZ(),
                    prior.originX(), prior.originY(), prior.originZ(), 0, tick, prior.createdTick()));
            return key;
        }
        float bed = col.bedY();
        // The origin is the cell below the water's bed. A column with no bed value falls back to Y
        // 0.
        int originY = Float.isNaN(bed) ? 0 : (int) Math.floor(bed) - 1;
        patches.put(key, new Patch(key, x, z, x, originY, z, 0, tick, tick));
        return key;
    }

    private void bumpPatch(long patchKey, int delta, long tick) {
        Patch p = patches.get(patchKey);
        if (p == null) {
            return;
        }
        // The count never drops below 0, and every bump, including delta 0, sets lastSeenTick to
        // the current tick.
        patches.put(patchKey, new Patch(p.key(), p.seedX(), p.seedZ(),
                p.originX(), p.originY(), p.originZ(), Math.max(0, p.columns() + delta), tick, p.createdTick()));
    }

    /** Moves the loser's members to the winner, adds its column count there and drops the
     *  loser patch. */
    private void mergeInto(long loser, long winner, long tick) {
        if (loser == winner) {
            return;
        }
        if (!patches.containsKey(loser)) {
            return;
        }
        counters.patchMerges++;
        Patch p = patches.get(loser);
        // Removing the loser's member set first lets each moved entry attach under the winner. The
        // loser patch is dropped outright, not kept as a reservation.
        PatchColumns moved = byPatch.remove(loser);
        if (moved != null) {
            for (Entry e : moved.entries) {
                e.patchKey = winner;
                attach(e);
            }
        }
        patches.remove(loser);
        bumpPatch(winner, p == null ? 0 : p.columns, tick);
    }

    // --- revalidation ------------------------------------------------------

    /**
     * Re-scans one known column. Columns whose stored water reaches outside the current scan
     * window are not re-scanned and count as deferred.
     *
     * @return whether the column changed
     */
    public boolean revalidate(WaterSource source, int x, int z, int py, long tick) {
        Entry e = columns.get(cellKey(x, z));
        if (e == null) {
            return false;
        }
        int yFrom = py + yAbove;
        int yTo = py - yBelow;
        // yTo + (yFrom - yTo + 1) is yFrom + 1, the top face of the highest scanned cell. Stored
        // water whose surface sits above that face, or whose bed lies below yTo, would only partly
        // fit a fresh scan, so the comparison would report a change that did not happen. With py =
        // 64, yAbove = 8 and yBelow = 16 the window is cells 48..72, and water is compared only if
        // it stays within 48.0..73.0.
        if (e.water.surfaceY() > yTo + (yFrom - yTo + 1) + MERGE_EPSILON
                || e.water.bedY() < yTo - MERGE_EPSILON) {
            counters.revalidationsDeferred++;
            return false;
        }
        WaterColumn fresh = scanColumn(source, x, z, yFrom, yTo);
        counters.revalidatedThisTick++;
        if (fresh == null) {
            counters.unloadedScans++;
            return false;
        }
        Object contextKey = fresh.isEmpty()
                ? e.contextKey
                : source.contextKey(x, (int) Math.floor(fresh.surfaceY() - 0.0001), z);
        boolean contextChanged = !Objects.equals(contextKey, e.contextKey);
        // An unchanged column still refreshes lastSeenTick through the zero-delta bump, which
        // keeps its patch from ageing.
        if (fresh.spansEqual(e.water) && !contextChanged) {
            bumpPatch(e.patchKey, 0, tick);
            return false;
        }
        counters.columnsChanged++;
        if (fresh.isEmpty()) {
            removeColumn(e);
            bumpPatch(e.patchKey, -1, tick);
            return true;
        }
        if (fresh.truncated()) {
            counters.truncatedColumns++;
        }
        if (contextChanged) {
            // A context change re-admits the column as if newly found.
            bumpPatch(e.patchKey, -1, tick);
            removeColumn(e);
            // The entry is already out of the map, so the neighbour search and any merges it
            // triggers see the same state as for a newly found column.
            e.patchKey = patchKeyFor(x, z, fresh, contextKey, tick);
            e.contextKey = contextKey;
            putColumn(e);
            bumpPatch(e.patchKey, 1, tick);
        }
        e.water = fresh;
        touch(e.patchKey); // new water without a membership change still bumps the version
        bumpPatch(e.patchKey, 0, tick);
        return true;
    }

    /**
     * Revalidates up to {@code budget} known columns, continuing from where the previous call
     * stopped, so all known columns are covered over successive ticks.
     *
     * @return number of columns that changed
     */
    public int revalidateSome(WaterSource source, int py, int budget, long tick) {
        int n = columns.size();
        if (n == 0 || budget <= 0) {
            return 0;
        }
        if (columnSnapshot == null) {
            // The snapshot is built from the same map whose size is n, so indices modulo n cover
            // exactly the cached entries.
            columnSnapshot = columns.values().toArray();
        }
        Object[] snapshot = columnSnapshot;
        int changed = 0;
        int count = Math.min(budget, n);
        for (int i = 0; i < count; i++) {
            // The local array may hold entries that earlier iterations removed. revalidate looks
            // them up again by position and returns false for those. floorMod keeps the index in
            // range even after revalidateCursor overflows.
            Entry e = (Entry) snapshot[Math.floorMod(revalidateCursor + i, n)];
            if (revalidate(source, e.x, e.z, py, tick)) {
                changed++;
            }
        }
        revalidateCursor += count;
        return changed;
    }

    // --- eviction ----------------------------------------------------------

    private void trim(int px, int pz, long tick) {
        if (columns.size() <= maxColumns) {
            return;
        }
        List<Map.Entry<Long, Entry>> order = new ArrayList<>(columns.entrySet());
        // farthest first
        order.sort((a, b) -> Integer.compare(dist(b.getValue(), px, pz), dist(a.getValue(), px, pz)));
        int toDrop = columns.size() - maxColumns;
        for (int i = 0; i < toDrop && i < order.size(); i++) {
            Entry e = order.get(i).getValue();
            removeColumn(e);
            bumpPatch(e.patchKey, -1, tick);
            counters.columnsEvicted++;
        }
    }

    private static int dist(Entry c, int x, int z) {
        int dx = c.x - x;
        int dz = c.z - z;
        return dx * dx + dz * dz;
    }

    /** Columns outside the eviction square are dropped; patches whose last column is gone are
     *  kept as reservations and expire later, see {@link #expirePatches}. */
    private void evict(int px, int pz, long tick) {
        int limit = radius + evictSlack;
        List<Entry> dropped = null;
        // Doomed entries are collected first, because removeColumn mutates the map being iterated.
        for (Entry e : columns.values()) {
            if (!within(px, pz, e.x, e.z, limit)) {
                if (dropped == null) {
                    dropped = new ArrayList<>();
                }
                dropped.add(e);
            }
        }
        if (dropped != null) {
            for (Entry e : dropped) {
                removeColumn(e);
                bumpPatch(e.patchKey, -1, tick);
                counters.columnsEvicted++;
            }
        }
        expirePatches(tick);
    }

    /** Patches without columns linger as reservations, so water found again in the same tile
     *  gets the same key. Only those unseen for more than {@link #PATCH_LIFETIME_TICKS} are
     *  dropped. */
    private void expirePatches(long tick) {
        // Expiry is skipped at tick 0 or below. A patch is dropped only after more than 600 ticks
        // unseen, so at tick 1000 one last seen at 400 stays and one seen at 399 goes.
        if (patches.isEmpty() || tick <= 0) {
            return;
        }
        List<Long> dead = null;
        for (Patch p : patches.values()) {
            if (!p.alive() && tick - p.lastSeenTick() > PATCH_LIFETIME_TICKS) {
                if (dead == null) {
                    dead = new ArrayList<>();
                }
                dead.add(p.key());
            }
        }
        // Only reserved patches are ever removed here. Patches with columns stay regardless of
        // age.
        if (dead != null) {
            for (long k : dead) {
                patches.remove(k);
            }
        }
    }

    private static boolean within(int cx, int cz, int x, int z, int r) {
        int dx = Math.abs(x - cx);
        int dz = Math.abs(z - cz);
        return dx <= r && dz <= r;
    }

    // --- column scan -------------------------------------------------------

    /**
     * Scans one column top-down, one source call per cell, and merges the water cells into
     * ascending spans.
     *
     * @param yFrom highest cell to scan
     * @param yTo   lowest cell to scan
     * @return the column; {@link WaterColumn#NONE} when the range is inverted or too tall; or
     * {@code null} when a scanned cell is unloaded
     */
    public WaterColumn scanColumn(WaterSource source, int x, int z, int yFrom, int yTo) {
        // The scratch arrays hold one slot per cell, so windows taller than 96 cells are refused.
        // The default window is 25 cells.
        if (yFrom < yTo || yFrom - yTo + 1 > scratchLo.length) {
            return WaterColumn.NONE;
        }
        int cells = 0;
        boolean anyWater = false;
        boolean truncated = false;
        int below = 0;
        for (int y = yFrom; y >= yTo; y--) {
            int flags = source.flags(x, y, z);
            counters.cellsClassified++;
            counters.cellsThisTick++;
            cells++;
            // flag bits: 1 = loaded, 2 = fluid, 4 = collision
            if ((flags & WaterSource.LOADED) == 0) {
                return null;
            }
            if ((flags & WaterSource.WATER) != 0) {
                // Only the first scanned cell triggers the extra probe one cell above the window.
                // That probe is why scanBandCells adds 2 and not 1.
                if (cells == 1) {
                    // water at the top cell: if the cell above is unloaded or fluid too, the
                    // column continues above the window
                    int above = source.flags(x, yFrom + 1, z);
                    counters.cellsClassified++;
                    counters.cellsThisTick++;
                    if ((above & WaterSource.LOADED) == 0
                            || (above & WaterSource.WATER) != 0) {
                        truncated = true;
                    }
                }
                // water starts above any collision shape in the cell
                float lo = y;
                if ((flags & WaterSource.COLLISION) != 0) {
                    lo += source.collisionTop(x, y, z);
                }
                float hi = y + source.fluidTop(x, y, z);
                if (hi > lo) {
                    // The slot index is cells - 1, so slot 0 is the top cell. The merge pass below
                    // walks from the bottom slot upward, giving ascending spans.
                    scratchLo[cells - 1] = lo;
                    scratchHi[cells - 1] = hi;
                } else {
                    // A cell whose collision reaches the fluid level holds no water and splits
                    // spans like a dry cell. It still counts as water for the gap counter.
                    scratchLo[cells - 1] = Float.NaN; // no water left above the collision
                }
                anyWater = true;
                below = 0;
            } else {
                scratchLo[cells - 1] = Float.NaN;
                // Dry cells above the first water never count toward the gap, so a column can
                // start dry at the top without stopping early.
                if (anyWater && ++below >= GAP_CELLS) {
                    break;
                }
            }
            // water down to the bottom cell: the column may continue below the window
            if (y == yTo && anyWater && below == 0) {
                truncated = true;
            }
        }
        // Spans in ascending order; touching water cells merge into one span.
        int n = 0;
        for (int i = cells - 1; i >= 0; i--) {
            float lo = scratchLo[i];
            if (Float.isNaN(lo)) {
                continue;
            }
            float hi = scratchHi[i];
            // Spans touching within MERGE_EPSILON join, so stacked full water cells 60..61 and
            // 61..62 become one span 60..62.
            if (n > 0 && lo <= mergeBuf[n * 2 - 1] + MERGE_EPSILON) {
                if (hi > mergeBuf[n * 2 - 1]) {
                    mergeBuf[n * 2 - 1] = hi;
                }
            } else if (n < MAX_SPANS) {
                mergeBuf[n * 2] = lo;
                mergeBuf[n * 2 + 1] = hi;
                n++;
            } else {
                // Spans are built bottom-up, so past MAX_SPANS the lowest six are kept and higher
                // ones are dropped.
                truncated = true;
            }
        }
        if (n == 0) {
            return WaterColumn.of(null, truncated);
        }
        float[] spans = new float[n * 2];
        System.arraycopy(mergeBuf, 0, spans, 0, n * 2);
        return WaterColumn.of(spans, truncated);
    }

    // --- index / identity bits ---------------------------------------------

    static long cellKey(int x, int z) {
        // x fills the high 32 bits. z is masked to 32 bits so a negative z cannot sign-extend over
        // x: (1, -1) gives 0x00000001_FFFFFFFF and (0, -1) gives 0x00000000_FFFFFFFF.
        return ((long) x << 32) ^ (z & 0xffffffffL);
    }

    /**
     * {@code qx:20 | qz:20 | instance:24} - the quantised seed tile and an instance number.
     */
    public static long packKey(int qx, int qz, int instance) {
        // Each tile coordinate keeps 20 bits, so tiles -524288..524287 round-trip through keyQx
        // and keyQz, which is about ±8.4 million columns at PATCH_QUANTUM 16. Instances start at
        // 1, so a freshly packed key is nonzero, and 0 can serve as "no patch" in patchKeyFor and
        // patchKeyAt.
        return ((qx & 0xFFFFFL) << 44) | ((qz & 0xFFFFFL) << 24) | (instance & 0xFFFFFFL);
    }

    public static int keyQx(long key) {
        return signExtend20((int) ((key >>> 44) & 0xFFFFF));
    }

    public static int keyQz(long key) {
        return signExtend20((int) ((key >>> 24) & 0xFFFFF));
    }

    public static int keyInstance(long key) {
        return (int) (key & 0xFFFFFF);
    }

    private static int signExtend20(int v) {
        // Bit 19 is the sign of the 20-bit field. For example, 0xFFFFF becomes -1 and 0x80000
        // becomes -524288.
        return (v & 0x80000) != 0 ? v - 0x100000 : v;
    }

    // --- accessors ---------------------------------------------------------

    public int columnCount() {
        return columns.size();
    }

    public int patchCount() {
        int n = 0;
        for (Patch p : patches.values()) {
            if (p.alive()) {
                n++;
            }
        }
        return n;
    }

    public WaterColumn columnAt(int x, int z) {
        Entry e = columns.get(cellKey(x, z));
        return e == null ? null : e.water;
    }

    public long patchKeyAt(int x, int z) {
        Entry e = columns.get(cellKey(x, z));
        return e == null ? 0L : e.patchKey;
    }

    public List<Column> columns() {
        List<Column> out = new ArrayList<>(columns.size());
        for (Entry e : columns.values()) {
            // A null context key appears as signature 0.
            out.add(new Column(e.x, e.z, e.water, e.patchKey, Objects.hashCode(e.contextKey)));
        }
        return out;
    }

    /** One patch's columns via the membership index, without walking every column. */
    public List<Column> patchColumns(long patchKey) {
        PatchColumns pc = byPatch.get(patchKey);
        if (pc == null) {
            return new ArrayList<>();
        }
        List<Column> out = new ArrayList<>(pc.entries.size());
        for (Entry e : pc.entries) {
            out.add(new Column(e.x, e.z, e.water, e.patchKey, Objects.hashCode(e.contextKey)));
        }
        return out;
    }

    public long patchVersion(long patchKey) {
        PatchColumns pc = byPatch.get(patchKey);
        return pc == null ? 0 : pc.version;
    }

    /**
     * Squared distance from {@code (x, z)} to the nearest member column of every patch, keyed
     * by patch key. The result is immutable and cached for the last position until the
     * membership changes.
     */
    public Map<Long, Integer> nearestSquaredDistances(int x, int z) {
        if (nearestDistances != null && nearestX == x && nearestZ == z) {
            return nearestDistances;
        }
        Map<Long, Integer> out = new HashMap<>(byPatch.size() * 2);
        for (Map.Entry<Long, PatchColumns> pe : byPatch.entrySet()) {
            // Every member set is non-empty, so best is always replaced by a real distance.
            int best = Integer.MAX_VALUE;
            for (Entry e : pe.getValue().entries) {
                int dx = e.x - x;
                int dz = e.z - z;
                best = Math.min(best, dx * dx + dz * dz);
            }
            out.put(pe.getKey(), best);
        }
        nearestX = x;
        nearestZ = z;
        // Copying makes the cached map immutable, so callers cannot alter what later calls return.
        nearestDistances = Map.copyOf(out);
        return nearestDistances;
    }

    /** Snapshot view of one patch's columns, found by walking all columns. */
    public List<Column> columnsOf(long patchKey) {
        List<Column> out = new ArrayList<>();
        for (Entry e : columns.values()) {
            if (e.patchKey == patchKey) {
                out.add(new Column(e.x, e.z, e.water, e.patchKey, Objects.hashCode(e.contextKey)));
            }
        }
        return out;
    }

    /** Patches that currently have columns. */
    public List<Patch> livePatches() {
        List<Patch> out = new ArrayList<>();
        for (Patch p : patches.values()) {
            if (p.alive()) {
                out.add(p);
            }
        }
        return out;
    }

    /** The patch for a key, alive or reserved, or {@code null}. */
    public Patch patch(long key) {
        return patches.get(key);
    }

    public int columnCount(long patchKey) {
        Patch p = patches.get(patchKey);
        return p == null ? 0 : p.columns();
    }

    /** Whether the key is still held, alive or reserved. */
    public boolean keyReserved(long patchKey) {
        return patches.containsKey(patchKey);
    }

    /**
     * Cached copy of the column entries for the revalidation walk. Invalidated on column
     * mutation so the walk does not copy all values every tick.
     */
    private Object[] columnSnapshot;
}
