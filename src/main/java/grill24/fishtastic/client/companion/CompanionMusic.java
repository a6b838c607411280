package grill24.fishtastic.client.companion;

import grill24.fishsim.companion.Vec;
import grill24.fishsim.companion.WorldFeature;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;

/**
 * Music events from jukeboxes and note blocks, kept as timed {@link WorldFeature} music emitters for the
 * companion simulation.
 */
public final class CompanionMusic {
	private CompanionMusic() {
	}

	/**
	 * Keyed by block position, so a new event at a position replaces the previous one there. Entries are
	 * dropped when their playing window has passed or the jukebox stops.
	 */
	private static final Map<Long, WorldFeature> EVENTS = new HashMap<>();
	/** Swept on a level switch so nothing from one level carries into the next. */
	private static ClientLevel currentLevel;

	public static void clear() {
		EVENTS.clear();
		currentLevel = null;
	}

	private static void level(ClientLevel level) {
		// Any call with a different level drops all events first, so positions from the old level
		// never resurface there.
		if (currentLevel != level) {
			EVENTS.clear();
			currentLevel = level;
		}
	}

	/** A jukebox started playing a song of the given length (at least one tick). */
	public static void jukebox(ClientLevel level, BlockPos pos, long lengthTicks) {
		level(level);
		long t = level.getGameTime();
		// The max(1, …) keeps a zero or negative length from making an entry that is already
		// expired.
		EVENTS.put(pos.asLong(), WorldFeature.music(pos.asLong(), center(pos),
			new WorldFeature.Music(WorldFeature.Source.JUKEBOX, t, Math.max(1L, lengthTicks), t, 0f)));
	}

	/** The jukebox stops. */
	public static void stop(ClientLevel level, BlockPos pos) {
		level(level);
		EVENTS.remove(pos.asLong());
	}

	/** A note block played a note at {@code pitch}; it holds for 13 ticks. */
	public static void note(ClientLevel level, BlockPos pos, float pitch) {
		level(level);
		long t = level.getGameTime();
		EVENTS.put(pos.asLong(), WorldFeature.music(pos.asLong(), center(pos),
			new WorldFeature.Music(WorldFeature.Source.NOTE_BLOCK, t, 13, t, pitch)));
	}

	/** Live music features for the snapshot; drops each once its window has passed. */
	public static List<WorldFeature> features(ClientLevel level, long tick) {
		level(level);
		// An event starting at tick t with length n is live through t + n − 1. A note played at
		// tick 100 is gone at tick 113.
		EVENTS.values().removeIf(f -> tick >= f.music().startTick() + f.music().lengthTicks());
		return List.copyOf(EVENTS.values());
	}

	private static Vec center(BlockPos pos) {
		// The y + 1.0 places the emitter on top of the block rather than at its centre.
		return new Vec(pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5);
	}
}
