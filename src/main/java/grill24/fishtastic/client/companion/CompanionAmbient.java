package grill24.fishtastic.client.companion;

import grill24.fishsim.companion.Ambient;
import grill24.fishsim.companion.Habitat;
import grill24.fishsim.companion.Vec;
import grill24.fishtastic.data.FishMoonPhase;
import grill24.fishtastic.data.FishProfile;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side reader of the companion's {@link Ambient environment} and of the {@link Habitat} a fish
 * profile describes.
 *
 * <p>A namespace, not an object: a {@link Sampler} carries the warm-block scan between probes and every
 * other value is read fresh each call. The same {@link #at(Level, Vec3, List)} the sampler uses backs the
 * dev probe, so the overlay shows the same snapshot a pet ticks with.
 *
 * <p>A full 13×7×13 warm-block scan is 1183 block reads, so it is only repeated every
 * {@link #WARM_SCAN_TICKS} ticks or when the probe point moves away from where it was last taken.
 */
public final class CompanionAmbient {
	private CompanionAmbient() {
	}

	/**
	 * The scan box reaches WARM_RADIUS to each side and WARM_HEIGHT up and down, which makes 13 ×
	 * 7 × 13 blocks. The read counter in Sampler assumes these bounds.
	 */
	private static final int WARM_RADIUS = 6;
	private static final int WARM_HEIGHT = 3;
	/** One survivor (the nearest warm block) per cell this wide, so the result covers the volume. */
	private static final int WARM_CELL = 4;
	private static final int WARM_POINTS = 4;
	private static final int WARM_SCAN_TICKS = 20;
	/**
	 * Temperature floor for biomes where it does not snow; where it does snow the reported temperature is
	 * kept just below this line.
	 */
	private static final float SNOW_BELOW = 0.15f;

	/** The scanning host for {@link #at}: pays the warm-block scan at {@link #WARM_SCAN_TICKS}, reads the rest live. */
	public static final class Sampler {
		/**
		 * Starts at the minimum so the first sample always scans.
		 */
		private long nextScan = Long.MIN_VALUE;
		private BlockPos scannedAt;
		private List<Vec> warmth = List.of();

		/** Same as {@link #sample}, exposed so the cost counters can be exercised from outside. */
		public Ambient sampleForCost(Level level, Vec3 eye) {
			return sample(level, eye);
		}

		/** Block reads and nanoseconds spent scanning, shown by the dev overlay. */
		public long reads;
		public long nanos;

		/**
		 * The ambient at the eye. The warm-block scan is redone once {@link #WARM_SCAN_TICKS} have passed or
		 * the eye moved more than a few blocks from the last scan; otherwise the last result is reused.
		 */
		Ambient sample(Level level, Vec3 eye) {
			BlockPos anchor = BlockPos.containing(eye);
			long tick = level.getGameTime();
			// Rescans on the first call, once the interval is up, or when the eye has moved more
			// than WARM_HEIGHT blocks by Manhattan distance, for example two across and two up.
			if (tick >= nextScan || scannedAt == null || scannedAt.distManhattan(anchor) > WARM_HEIGHT) {
				long t0 = System.nanoTime();
				warmth = scanWarmth(level, anchor);
				// Each scan counts the whole box: 13 × 7 × 13 = 1183 reads.
				reads += (long) (2 * WARM_RADIUS + 1) * (2 * WARM_HEIGHT + 1) * (2 * WARM_RADIUS + 1);
				nanos += System.nanoTime() - t0;
				nextScan = tick + WARM_SCAN_TICKS;
				scannedAt = anchor;
			}
			return at(level, eye, warmth);
		}
	}

	/**
	 * What falls on this spot: nothing when it is not raining or the spot is under cover, otherwise the
	 * biome's precipitation there.
	 */
	private static Biome.Precipitation precipitationAt(Level level, Biome biome, BlockPos pos) {
		if (!level.isRaining()) {
			return Biome.Precipitation.NONE;
		}
		// A motion-blocking block above the spot means it is covered, so nothing falls on it.
		if (level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, pos).getY() > pos.getY()) {
			return Biome.Precipitation.NONE;
		}
		return biome.getPrecipitationAt(pos);
	}

	/**
	 * How far the sky has gone dark, on the 0–11 scale. The client level reports it as a float, which is
	 * mapped back onto that scale; other levels use their own value.
	 */
	public static int skyDarken(Level level) {
		if (level instanceof ClientLevel client) {
			// Maps the float onto 0–11 and clamps anything outside: 1 gives 0 and 0.2 gives 11.
			return Math.round(Math.clamp((1f - client.getSkyDarken(1f)) / 0.8f, 0f, 1f) * 11f);
		}
		return level.getSkyDarken();
	}

	/** One probe of the environment: everything the {@link Ambient} names except the warm-block scan, filled from the level. */
	static Ambient at(Level level, Vec3 eye, List<Vec> warmth) {
		BlockPos pos = BlockPos.containing(eye);
		Holder<Biome> biome = level.getBiome(pos);

		Set<String> tags = new HashSet<>();
		biome.unwrapKey().ifPresent(key -> tags.add(key.location().toString()));
		biome.tags().forEach(tag -> tags.add("#" + tag.location()));
		// Water is checked half a block below the eye, so an eye just above the surface still
		// counts as wet.
		boolean wet = level.getFluidState(BlockPos.containing(eye.subtract(0.0, 0.5, 0.0))).is(FluidTags.WATER);
		// Nether, cave and high-altitude zones apply anywhere. The other zones are only added when
		// the probe point is in water.
		for (FishProfile.Zone zone : FishProfile.Zone.resolve(biome, pos.getY(), level.getSeaLevel())) {
			if (zone == FishProfile.Zone.NETHER || zone == FishProfile.Zone.CAVE
				|| zone == FishProfile.Zone.HIGH_ALTITUDE || wet) {
				tags.add(zoneToken(zone));
			}
		}
		tags.add("dim:" + level.dimension().location());
		if (!level.canSeeSky(pos)) {
			tags.add("sky:blocked");
		}

		float base = biome.value().getBaseTemperature();
		boolean snows = biome.value().coldEnoughToSnow(pos);
		// Snowy spots are held at or below 0.10 and other spots at or above 0.15, so the two
		// ranges never overlap. A base of 0.5 where it snows gives 0.10, and a base of 0.05 where
		// it does not gives 0.15.
		float temperature = snows ? Math.min(base, SNOW_BELOW - 0.05f) : Math.max(base, SNOW_BELOW);
		Ambient.Weather weather = switch (precipitationAt(level, biome.value(), pos)) {
			case NONE -> Ambient.Weather.CLEAR;
			case SNOW -> Ambient.Weather.SNOW;
			case RAIN -> level.isThundering() ? Ambient.Weather.THUNDER : Ambient.Weather.RAIN;
		};

		// Relies on the two enums sharing constant names. valueOf throws for a name that DayPart
		// lacks.
		Ambient.DayPart part = Ambient.DayPart.valueOf(FishProfile.TimeOfDay.fromGameTime(level.getDayTime()).name());
		int moonPhase = FishMoonPhase.at(level, pos).index();
		// Full light (15) gives darkness 0, and no light gives 1.
		return new Ambient(tags, temperature, weather, part, moonPhase, warmth)
			.withDarkness(1f - level.getMaxLocalRawBrightness(pos, skyDarken(level)) / 15f);
	}

	/**
	 * The warm point sources around a position, thinned to the nearest block per cell and then to the
	 * {@link #WARM_POINTS} nearest overall, as block centres.
	 */
	static List<Vec> scanWarmth(Level level, BlockPos eye) {
		Map<Long, BlockPos> cells = new HashMap<>();
		BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
		for (int dx = -WARM_RADIUS; dx <= WARM_RADIUS; dx++) {
			for (int dy = -WARM_HEIGHT; dy <= WARM_HEIGHT; dy++) {
				for (int dz = -WARM_RADIUS; dz <= WARM_RADIUS; dz++) {
					probe.set(eye.getX() + dx, eye.getY() + dy, eye.getZ() + dz);
					if (warm(level.getBlockState(probe))) {
						// floorDiv keeps negative coordinates in the right cell: x = −1 falls in
						// cell −1, not in cell 0 as plain division would give.
						long cell = BlockPos.asLong(Math.floorDiv(probe.getX(), WARM_CELL),
							Math.floorDiv(probe.getY(), WARM_CELL), Math.floorDiv(probe.getZ(), WARM_CELL));
						BlockPos held = cells.get(cell);
						// Strict less-than keeps the first block found when two are equally near.
						if (held == null || probe.distSqr(eye) < held.distSqr(eye)) {
							// The probe is reused on every iteration, so an immutable copy is
							// stored.
							cells.put(cell, probe.immutable());
						}
					}
				}
			}
		}
		List<BlockPos> fires = new ArrayList<>(cells.values());
		// Nearest first, so the cap below keeps the closest cells.
		fires.sort((a, b) -> Double.compare(a.distSqr(eye), b.distSqr(eye)));
		List<Vec> pickedWarmth = new ArrayList<>(Math.min(WARM_POINTS, fires.size()));
		for (int i = 0; i < fires.size() && i < WARM_POINTS; i++) {
			BlockPos fire = fires.get(i);
			pickedWarmth.add(new Vec(fire.getX() + 0.5, fire.getY() + 0.5, fire.getZ() + 0.5));
		}
		return pickedWarmth;
	}

	/** Whether a block gives off warmth: a lit campfire, fire, or lava. */
	static boolean warm(BlockState state) {
		// Campfires count only while lit. Other blocks are warm by the fire tag or by holding
		// lava.
		if (state.is(BlockTags.CAMPFIRES)) {
			return state.getValue(CampfireBlock.LIT);
		}
		return state.is(BlockTags.FIRE) || state.getFluidState().is(FluidTags.LAVA);
	}

	/**
	 * What this fish's profile says about where it lives: its home zones and biomes, its weather, time and
	 * full-moon weights, and a climate derived from those homes. Fish with no profile get
	 * {@link Habitat#NONE}.
	 */
	static Habitat habitatOf(Optional<FishProfile> maybeProfile) {
		if (maybeProfile.isEmpty()) {
			return Habitat.NONE;
		}
		FishProfile profile = maybeProfile.get();

		Set<String> homes = new HashSet<>();
		boolean hot = profile.zones().contains(FishProfile.Zone.NETHER);
		if (hot) {
			homes.add(zoneToken(FishProfile.Zone.NETHER));
		}
		for (FishProfile.Zone zone : profile.zones()) {
			homes.add(zoneToken(zone));
		}
		boolean cold = profile.zones().contains(FishProfile.Zone.HIGH_ALTITUDE);
		for (FishProfile.BiomeWeight weight : profile.biomeWeights()) {
			// Only biomes weighted at least 1 become homes, so dampened biomes are left out.
			if (weight.multiplier() < 1f) {
				continue;
			}
			// Tag weights become "#" tokens and direct lists become biome keys. These are the same
			// forms at() adds to the ambient tags, so the two can match.
			weight.biome().unwrap().ifLeft(tag -> homes.add("#" + tag.location()))
				.ifRight(holders -> holders.forEach(holder ->
					holder.unwrapKey().ifPresent(key -> homes.add(key.location().toString()))));
			for (Holder<Biome> holder : weight.biome()) {
				if (holder.is(BiomeTags.IS_NETHER)) {
					hot = true;
				}
				// Cold if the biome is below the snow line or is one of the cold or frozen oceans.
				if (holder.value().getBaseTemperature() < SNOW_BELOW
					|| holder.unwrapKey().map(key -> Set.of(
					"minecraft:cold_ocean", "minecraft:deep_cold_ocean",
					"minecraft:frozen_ocean", "minecraft:deep_frozen_ocean")
					.contains(key.location().toString())).orElse(false)) {
					cold = true;
				}
			}
		}

		Map<Ambient.Weather, Float> weather = new EnumMap<>(Ambient.Weather.class);
		for (FishProfile.WeatherWeight w : profile.weatherWeights()) {
			// Repeated entries for one weather multiply, so 2 and 0.5 give 1.
			weather.merge(Ambient.Weather.valueOf(w.weather().name()), w.multiplier(), (a, b) -> a * b);
		}
		Map<Ambient.DayPart, Float> time = new EnumMap<>(Ambient.DayPart.class);
		for (FishProfile.TimeWeight w : profile.timeWeights()) {
			time.merge(Ambient.DayPart.valueOf(w.time().name()), w.multiplier(), (a, b) -> a * b);
		}
		// Stays 1 when the profile has no full-moon weight.
		float fullMoon = 1f;
		for (FishProfile.MoonWeight w : profile.moonWeights()) {
			if (w.phase() == FishMoonPhase.FULL_MOON) {
				fullMoon *= w.multiplier();
			}
		}

		// Hot wins over cold when both are set.
		Habitat.Climate climate = hot ? Habitat.Climate.HOT : cold ? Habitat.Climate.COLD : Habitat.Climate.TEMPERATE;
		return new Habitat(homes, weather, time, fullMoon, climate);
	}

	/** The zone as a place token, shared by ambient places and habitat homes so the two match. */
	static String zoneToken(FishProfile.Zone zone) {
		// Locale.ROOT keeps the token the same under any default locale.
		return "zone:" + zone.name().toLowerCase(Locale.ROOT);
	}

	/** One line for the overlay: the ambient values, then the habitat and whether the ambient is home. */
	static String describe(Ambient ambient, Habitat habitat) {
		return String.format(Locale.ROOT, "ambient %.2f° %s %s moon %d warm %d"
				+ "  habitat %s homes %d%s", ambient.temperature(),
			ambient.weather().name().toLowerCase(Locale.ROOT),
			ambient.dayPart() == null ? "-" : ambient.dayPart().name().toLowerCase(Locale.ROOT),
			ambient.moonPhase(), ambient.warmth().size(),
			habitat.climate().name().toLowerCase(Locale.ROOT), habitat.homes().size(),
			habitat.atHome(ambient) ? " (home)" : "");
	}
}
