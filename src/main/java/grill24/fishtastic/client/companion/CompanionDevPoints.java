package grill24.fishtastic.client.companion;

import grill24.fishsim.companion.OwnerState;
import grill24.fishsim.companion.PointOfInterest;
import grill24.fishsim.companion.Vec;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;

/** Fake points of interest for development: a hostile mob closing in on the owner, a cat walking up, an
 *  item lying still, a fellow companion passing by. Each one moves, expires after its lifetime, is marked
 *  with particles and is reported to the pet through {@link #points()}.
 */
final class CompanionDevPoints {
	private CompanionDevPoints() {
	}

	enum Kind {HOSTILE, CAT, ITEM, COMPANION}

	/** A moving fake. Position and velocity are kept as {@link Vec}. */
	private static final class Track {
		final PointOfInterest.Kind kind;
		final int id;
		Vec pos;
		Vec vel = Vec.ZERO;
		final Vec to;
		final double speed; // blocks/sec; 0 = stationary
		final double radius;
		final int lifeTicks;
		final ParticleOptions marker;
		int age;

		Track(PointOfInterest.Kind kind, int id, Vec from, Vec to, double speed, double radius, int lifeTicks, ParticleOptions marker) {
			this.kind = kind;
			this.id = id;
			this.pos = from;
			this.to = to;
			this.speed = speed;
			this.radius = radius;
			this.lifeTicks = lifeTicks;
			this.marker = marker;
		}
	}

	private static final List<Track> TRACKS = new ArrayList<>();
	/**
	 * Counts down from here for each fake, so ids stay negative and distinct.
	 */
	private static int nextId = -1_000_000; // negative, clear of real entity ids

	/** Adds a fake placed relative to where the owner stands and looks. */
	static String add(Kind kind, OwnerState owner) {
		Vec feet = owner.feet();
		Vec ahead = owner.flatForward();
		Vec right = owner.flatRight();
		Track fake = switch (kind) {
			// Spawns 7 ahead and walks at 1.2 b/s until 1.5 ahead.
			case HOSTILE -> new Track(PointOfInterest.Kind.HOSTILE, nextId--,
				feet.add(ahead.scale(7)).add(0, 1, 0), feet.add(ahead.scale(1.5)).add(0, 1, 0),
				1.2, 0.3, 500, ParticleTypes.ANGRY_VILLAGER);
			// Walks in from 5 to the right until just beside the owner.
			case CAT -> new Track(PointOfInterest.Kind.CAT, nextId--,
				feet.add(right.scale(5)).add(0, 0.35, 0), feet.add(right.scale(1.2)).add(ahead.scale(0.4)).add(0, 0.35, 0),
				1.0, 0.3, 800, ParticleTypes.HEART);
			// Never moves.
			case ITEM -> {
				Vec at = feet.add(ahead.scale(2.5)).add(0, 0.15, 0);
				yield new Track(PointOfInterest.Kind.DROPPED_ITEM, nextId--, at, at,
					0, 0.125, 400, ParticleTypes.HAPPY_VILLAGER);
			}
			// A fellow companion passing left-to-right, level with the owner's eyes.
			case COMPANION -> new Track(PointOfInterest.Kind.COMPANION, nextId--,
				owner.eye().add(ahead.scale(2.5)).add(right.scale(-5)),
				owner.eye().add(ahead.scale(2.5)).add(right.scale(5)),
				1.0, 0.15, 240, ParticleTypes.END_ROD);
		};
		TRACKS.add(fake);
		return "Fake " + kind.name().toLowerCase(Locale.ROOT) + " added (" + TRACKS.size() + " now)";
	}

	static void clear() {
		TRACKS.clear();
	}

	static void tick(ClientLevel level) {
		Iterator<Track> it = TRACKS.iterator();
		while (it.hasNext()) {
			Track t = it.next();
			// The age goes up before the check, so a track lives exactly lifeTicks ticks.
			if (++t.age > t.lifeTicks) {
				it.remove();
				continue;
			}
			Vec gap = t.to.sub(t.pos);
			// Speed is per second. At 20 ticks a second, a 1.2 b/s hostile moves 0.06 per tick.
			double step = t.speed / 20;
			// Within one step the track snaps to the target and stops, so it never overshoots.
			if (gap.length() > step) {
				// Velocity is reported in blocks per second, not per tick.
				t.vel = gap.normalize().scale(t.speed);
				t.pos = t.pos.add(gap.normalize().scale(step));
			} else {
				t.vel = Vec.ZERO;
				t.pos = t.to;
				// Companions are removed on arrival instead of waiting out their lifetime. The
				// other kinds stay at the target until they expire.
				if (t.kind == PointOfInterest.Kind.COMPANION) {
					it.remove(); // it has crossed
				}
			}
			// A marker every fourth tick, raised above the point by the radius plus 0.2.
			if (t.age % 4 == 0) {
				level.addParticle(t.marker, t.pos.x(), t.pos.y() + t.radius + 0.2, t.pos.z(), 0, 0, 0);
			}
		}
	}

	/** The fakes as points of interest, each with its current velocity. */
	static List<PointOfInterest> points() {
		if (TRACKS.isEmpty()) {
			return List.of();
		}
		List<PointOfInterest> out = new ArrayList<>(TRACKS.size());
		for (Track t : TRACKS) {
			out.add(new PointOfInterest(t.kind, t.id, t.pos, t.vel, t.radius));
		}
		return out;
	}
}
