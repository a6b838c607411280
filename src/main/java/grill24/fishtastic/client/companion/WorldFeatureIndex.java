/*
 * Keeps block features around the owners current without rereading whole sections every tick.
 * tick() tracks the 16x16x16 sections overlapping a ten-block box around each owner, reclassifies
 * positions queued by changed(), then resumes scanning pending sections nearest the owners first.
 * classify() records each block's warmth, light and water-surface entries in its Section.
 * features() and warmth() combine every tracked section into per-owner lists and cache them until
 * a read or a section change clears the caches. Changes queued by changed() only apply on the next
 * tick().
 */
package grill24.fishtastic.client.companion;

import grill24.fishsim.companion.Vec;
import grill24.fishsim.companion.WorldFeature;
import grill24.fishtastic.data.FishProfile;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/**
 * Incrementally scans chunk sections around the owners for warmth sources, bright lights
 * and water surfaces, within a per-tick block read budget.
 */
public final class WorldFeatureIndex {
	/**
	 * Both tick loops stop early enough that one tick reads at most 512 block states: the delta
	 * loop allows up to 4 more reads per pass, and the scan loop up to 2.
	 */
	public static final int READ_BUDGET = 512;
	private final ClientLevel level;
	/**
	 * Keyed by section origin, whose coordinates are multiples of 16.
	 */
	private final Map<BlockPos, Section> sections = new HashMap<>();
	/**
	 * Insertion-ordered and free of duplicates, so unprocessed positions keep their place for the
	 * next tick.
	 */
	private final Set<BlockPos> deltas = new LinkedHashSet<>();
	private List<BlockPos> owners = List.of();
	private record Query(BlockPos owner, double radius) {}
	private final Map<Query, List<WorldFeature>> featureCache = new HashMap<>();
	private final Map<BlockPos, List<Vec>> warmthCache = new HashMap<>();
	private long totalReads, totalNanos;
	private int lastReads;
	private long lastNanos;

	private static final class Section {
		final BlockPos origin;
		final LevelChunkSection source;
		/**
		 * Warmth and light entries are keyed by block id; water entries are keyed by a 4x4 column
		 * id.
		 */
		final Map<Long,WorldFeature> warmth = new HashMap<>(), lights = new HashMap<>(), water = new HashMap<>();
		/**
		 * Bit index is x | z << 4 | y << 8 in section-local coordinates.
		 */
		final BitSet surfaces = new BitSet(16 * 16 * 16);
		/**
		 * Next local index to scan; 4096 means the section is fully scanned.
		 */
		int cursor;
		Section(BlockPos origin, LevelChunkSection source) { this.origin = origin; this.source = source; }
	}

	public WorldFeatureIndex(ClientLevel level) { this.level = level; }
	public Cost cost() { return new Cost(lastReads, lastNanos, totalReads, totalNanos, (int) sections.values().stream().filter(s -> s.cursor < 4096).count()); }

	public void tick(List<BlockPos> owners) {
		long start = System.nanoTime(); lastReads = 0; this.owners = List.copyOf(owners);
		// Drops sections no longer within one section of any owner or whose chunk is unloaded, and
		// clears the caches because their contents could change.
		if (sections.entrySet().removeIf(e -> !near(e.getKey()) || chunk(e.getKey()) == null)) { featureCache.clear(); warmthCache.clear(); }
		// Owner box of plus or minus 10 blocks in section coordinates, for example owner x 5 gives
		// (-5 >> 4) = -1 through (15 >> 4) = 0.
		for (var owner : owners) for (int cx = (owner.getX() - 10) >> 4; cx <= ((owner.getX() + 10) >> 4); cx++)
			for (int cz = (owner.getZ() - 10) >> 4; cz <= ((owner.getZ() + 10) >> 4); cz++) for (int y = (owner.getY() - 10) >> 4; y <= ((owner.getY() + 10) >> 4); y++) {
				var origin = new BlockPos(cx << 4, y << 4, cz << 4); var chunk = chunk(origin);
				if (chunk == null || origin.getY() < level.getMinBuildHeight() || origin.getY() >= level.getMaxBuildHeight()) continue;
				int index = chunk.getSectionIndex(origin.getY()); var source = chunk.getSection(index);
				var current = sections.get(origin);
				// A different LevelChunkSection object means the chunk was reloaded, so the
				// section is rebuilt and rescanned.
				if (current == null || current.source != source) {
					var fresh = new Section(origin, source);
					// Sections that cannot hold any feature are marked as fully scanned.
					if (source.hasOnlyAir() || !source.maybeHas(WorldFeatureIndex::candidate)) fresh.cursor = 4096;
					sections.put(origin, fresh); featureCache.clear(); warmthCache.clear();
				}
			}
		var remaining = deltas.iterator();
		// The block below is reclassified too, because whether it is a water surface depends on
		// what sits above it.
		while (remaining.hasNext() && lastReads <= READ_BUDGET - 4) { var p = remaining.next(); remaining.remove(); update(p); update(p.below()); }
		var ready = sections.values().stream().filter(s -> s.cursor < 4096).sorted(Comparator.comparingDouble(s -> distance(s.origin))).toList();
		// Index i maps to x = bits 0-3, z = bits 4-7, y = bits 8-11, for example 273 gives (1, 1,
		// 1); once the budget is used up, no further sections are scanned.
		for (var s : ready) { while (s.cursor < 4096 && lastReads <= READ_BUDGET - 2) { int i = s.cursor++; classify(s, s.origin.offset(i & 15, i >> 8 & 15, i >> 4 & 15)); } if (lastReads > READ_BUDGET - 2) break; }
		// Any read invalidates the caches; otherwise only entries for owners that are gone are
		// dropped.
		if (lastReads > 0) { featureCache.clear(); warmthCache.clear(); } else { warmthCache.keySet().retainAll(owners); featureCache.keySet().removeIf(q -> !owners.contains(q.owner())); }
		lastNanos = System.nanoTime() - start; totalNanos += lastNanos; totalReads += lastReads;
	}
	/**
	 * Returns null unless the chunk is already fully loaded; loading is never forced.
	 */
	private LevelChunk chunk(BlockPos p) { return level.getChunkSource().getChunk(p.getX() >> 4, p.getZ() >> 4, ChunkStatus.FULL, false); }
	/**
	 * Squared distance from the section centre to the nearest owner, or MAX_VALUE when there are
	 * no owners.
	 */
	private double distance(BlockPos p) { return owners.stream().mapToDouble(o -> o.distSqr(p.offset(8, 8, 8))).min().orElse(Double.MAX_VALUE); }
	private boolean near(BlockPos p) { return owners.stream().anyMatch(o -> Math.abs((o.getX() >> 4) - (p.getX() >> 4)) <= 1 && Math.abs((o.getY() >> 4) - (p.getY() >> 4)) <= 1 && Math.abs((o.getZ() >> 4) - (p.getZ() >> 4)) <= 1); }
	private static boolean candidate(BlockState state) { return CompanionAmbient.warm(state) || state.getLightEmission() >= 10 || state.getFluidState().is(FluidTags.WATER); }
	/**
	 * Queued when either p's section or the section of the block below p is tracked, since both
	 * blocks are reclassified.
	 */
	public void changed(BlockPos p) { var a = new BlockPos(p.getX() >> 4 << 4, p.getY() >> 4 << 4, p.getZ() >> 4 << 4); var b = new BlockPos(p.below().getX() >> 4 << 4, p.below().getY() >> 4 << 4, p.below().getZ() >> 4 << 4); if (sections.containsKey(a) || sections.containsKey(b)) deltas.add(p.immutable()); }
	/**
	 * Removes every tracked section in that chunk column; tick() recreates and rescans them.
	 */
	public void chunkChanged(ChunkPos p) { sections.keySet().removeIf(k -> (k.getX() >> 4) == p.x && (k.getZ() >> 4) == p.z); featureCache.clear(); warmthCache.clear(); }
	private void update(BlockPos p) { var s = sections.get(new BlockPos(p.getX() >> 4 << 4, p.getY() >> 4 << 4, p.getZ() >> 4 << 4)); if (s != null && chunk(p) != null) classify(s, p); }
	private void classify(Section s, BlockPos p) {
		// Counts one read, plus another for the block above when the block is water.
		lastReads++; var state = level.getBlockState(p); long id = p.asLong(); var center = new Vec(p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5);
		// Water entries are not removed here; they follow the surface bit below.
		s.warmth.remove(id); s.lights.remove(id);
		if (CompanionAmbient.warm(state)) s.warmth.put(id, WorldFeature.warmth(id, center));
		if (state.getLightEmission() >= 10) s.lights.put(id, WorldFeature.light(id, center, state.getLightEmission()));
		int local = (p.getX() & 15) | ((p.getZ() & 15) << 4) | ((p.getY() & 15) << 8); boolean surface = false;
		// A surface is water with air directly above it.
		if (state.getFluidState().is(FluidTags.WATER)) { lastReads++; surface = level.getBlockState(p.above()).isAir(); }
		// If the surface bit is unchanged, the column's water entry is still correct.
		boolean was = s.surfaces.get(local); s.surfaces.set(local, surface); if (was == surface) return;
		// Each 4x4 column of the section keeps only its highest water surface block.
		long column = BlockPos.asLong(p.getX() >> 2, p.getY() >> 4, p.getZ() >> 2); s.water.remove(column);
		// Searches from the top down; within a layer, the lowest z and then the lowest x wins.
		for (int y = 15; y >= 0; y--) {
			boolean found = false;
			for (int z = p.getZ() & 12; z < (p.getZ() & 12) + 4 && !found; z++) for (int x = p.getX() & 12; x < (p.getX() & 12) + 4; x++)
				if (s.surfaces.get(x | (z << 4) | (y << 8))) {
					var source = s.origin.offset(x, y, z); var zones = FishProfile.Zone.resolve(level.getBiome(source), source.getY(), level.getSeaLevel());
					// Deep ocean takes precedence over ocean; any other water counts as river.
					String target = zones.contains(FishProfile.Zone.DEEP_OCEAN) ? "zone:deep_ocean" : (zones.contains(FishProfile.Zone.OCEAN) ? "zone:ocean" : "zone:river");
					// The feature sits on the water block's top face.
					s.water.put(column, WorldFeature.water(source.asLong(), new Vec(source.getX() + 0.5, source.getY() + 1, source.getZ() + 0.5), target)); found = true; break;
				}
			if (found) break;
		}
	}
	public List<WorldFeature> features(BlockPos owner, double radius) {
		// Query equality covers both owner and radius, so different radii are cached separately.
		var key = new Query(owner.immutable(), radius); var cached = featureCache.get(key); if (cached != null) return cached;
		long start = System.nanoTime(); var out = new ArrayList<WorldFeature>();
		// Lights and water are filtered by straight-line distance from the owner block's centre;
		// warmth uses the box in warmth() instead.
		for (var s : sections.values()) for (var group : List.of(s.lights, s.water)) for (var feature : group.values()) if (feature.pos().distanceTo(new Vec(owner.getX()+0.5,owner.getY()+0.5,owner.getZ()+0.5)) <= radius) out.add(feature);
		for (var warm : warmth(owner)) { var block = BlockPos.containing(warm.x(), warm.y(), warm.z()); out.add(WorldFeature.warmth(block.asLong(), warm)); }
		// Ties in distance are ordered by id, so the result order is deterministic.
		out.sort(Comparator.comparingDouble((WorldFeature f) -> f.pos().distanceTo(new Vec(owner.getX()+0.5,owner.getY()+0.5,owner.getZ()+0.5))).thenComparingLong(WorldFeature::id));
		// Query time is added to the cost figures as well as the tick time.
		var result = List.copyOf(out); featureCache.put(key, result); long elapsed = System.nanoTime() - start; lastNanos += elapsed; totalNanos += elapsed; return result;
	}
	public List<Vec> warmth(BlockPos owner) {
		var cached = warmthCache.get(owner); if (cached != null) return cached;
		var all = new ArrayList<WorldFeature>();
		// Box of plus or minus 6 blocks on x and z and plus or minus 3 on y around the owner
		// block.
		for (var s : sections.values()) for (var f : s.warmth.values()) { var b = BlockPos.of(f.id()); if (Math.abs(b.getX() - owner.getX()) <= 6 && Math.abs(b.getY() - owner.getY()) <= 3 && Math.abs(b.getZ() - owner.getZ()) <= 6) all.add(f); }
		all.sort(Comparator.comparingInt((WorldFeature f) -> BlockPos.getX(f.id())).thenComparingInt(f -> BlockPos.getY(f.id())).thenComparingInt(f -> BlockPos.getZ(f.id())));
		// One warmth source per 4x4x4 cell: the closest, ties broken by lowest x, y, z.
		Map<Long,WorldFeature> cells = new HashMap<>();
		// Cell key divides coordinates by 4, for example block (5, -1, 9) falls in cell (1, -1,
		// 2).
		for (var f : all) { var b = BlockPos.of(f.id()); long c = BlockPos.asLong(b.getX() >> 2, b.getY() >> 2, b.getZ() >> 2); var old = cells.get(c); double d = b.distSqr(owner); var oldPos = old == null ? null : BlockPos.of(old.id());
			if (old == null || d < oldPos.distSqr(owner) || d == oldPos.distSqr(owner) && (b.getX() < oldPos.getX() || b.getX() == oldPos.getX() && (b.getY() < oldPos.getY() || b.getY() == oldPos.getY() && b.getZ() < oldPos.getZ()))) cells.put(c, f); }
		// At most four positions, nearest cells first.
		var result = cells.values().stream().sorted(Comparator.comparingDouble(f -> BlockPos.of(f.id()).distSqr(owner))).limit(4).map(WorldFeature::pos).toList();
		warmthCache.put(owner.immutable(), result); return result;
	}
	/**
	 * Reads and nanos are for the last tick plus later queries; pendingSections counts sections
	 * not yet fully scanned.
	 */
	public record Cost(int reads, long nanos, long totalReads, long totalNanos, int pendingSections) {}
}
