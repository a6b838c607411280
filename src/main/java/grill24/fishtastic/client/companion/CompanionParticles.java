package grill24.fishtastic.client.companion;

import grill24.fishsim.companion.Emote;
import grill24.fishsim.companion.Vec;
import grill24.fishtastic.FishtasticParticleTypes;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.world.phys.Vec3;

/** Vanilla and mod particles for companion emotes, rate-limited by the particle setting. */
public final class CompanionParticles {
	/** Emotes whose point or spawn height is this close (squared) to the camera are skipped. */
	public static final double NEAR_FIELD_SQUARED = 0.75 * 0.75;
	/**
	 * Starts at the minimum so the first emote after creation or a level change spawns at once.
	 */
	private long nextTick = Long.MIN_VALUE;
	private ClientLevel previousLevel;
	private long spawned;
	private Vec lastSpawnPosition;

	/** Particles actually sent to the world. */
	public long spawned() {
		return spawned;
	}

	/** Where the last one was sent, or null if none ever has been. */
	public Vec lastSpawnPosition() {
		return lastSpawnPosition;
	}

	public void emit(ClientLevel level, List<Emote> emotes) {
		Minecraft mc = Minecraft.getInstance();
		ParticleStatus setting = mc.options.particles().get();
		if (previousLevel != level) {
			previousLevel = level;
			// A new level's game time is unrelated to the old one's, so the deadline from the
			// previous level is dropped.
			nextTick = Long.MIN_VALUE;
		}
		// The Minimal particle setting shows no emotes at all.
		if (setting == ParticleStatus.MINIMAL || emotes.isEmpty()) {
			return;
		}

		long now = level.getGameTime();
		if (now < nextTick) {
			return;
		}

		Vec3 camera = mc.gameRenderer.getMainCamera().getPosition();
		for (Emote emote : emotes) {
			Vec pos = emote.pos();
			// Glints spawn 0.65 above the emote point, everything else 0.12.
			double spawnY = pos.y() + (emote.kind() == Emote.Kind.GLINT ? 0.65 : 0.12);
			// Both the emote point and the spawn point are tested, since glints spawn 0.65 higher.
			if (camera.distanceToSqr(pos.x(), pos.y(), pos.z()) < NEAR_FIELD_SQUARED
				|| camera.distanceToSqr(pos.x(), spawnY, pos.z()) < NEAR_FIELD_SQUARED) {
				continue; // never spawn a particle at the camera
			}
			SimpleParticleType particle = switch (emote.kind()) {
				case GLINT -> ParticleTypes.GLOW;
				case SNORE -> FishtasticParticleTypes.TANK_BUBBLE.value();
				case SIGH -> FishtasticParticleTypes.TANK_BUBBLE.value();
				case STEAM -> ParticleTypes.CLOUD;
				case SPLASH -> ParticleTypes.SPLASH;
				case FROST -> ParticleTypes.SNOWFLAKE;
				case HOMECOMING -> ParticleTypes.HEART;
				case NOTE -> ParticleTypes.NOTE;
			};
			// Note particles take the pitch as their x argument; snore and sigh bubbles take a target height
			// as their y argument; the rest drift up at 0.015.
			level.addParticle(particle, pos.x(), spawnY, pos.z(),
				emote.kind() == Emote.Kind.NOTE ? emote.pitch() : 0.0,
				emote.kind() == Emote.Kind.SNORE ? pos.y() + 0.8
					: emote.kind() == Emote.Kind.SIGH ? pos.y() + 0.4
					: 0.015, 0);
			this.spawned += 1;
			this.lastSpawnPosition = new Vec(pos.x(), spawnY, pos.z());
			// One emote per window: 20 ticks on Decreased and 8 on All.
			nextTick = now + (setting == ParticleStatus.DECREASED ? 20 : 8);
			// Homecoming and splash get one extra bubble at "All"; skipped on "Decreased".
			if (setting == ParticleStatus.ALL && (emote.kind() == Emote.Kind.HOMECOMING || emote.kind() == Emote.Kind.SPLASH)) {
				// This extra bubble counts in spawned but does not move lastSpawnPosition.
				level.addParticle(FishtasticParticleTypes.TANK_BUBBLE.value(), pos.x(), pos.y(), pos.z(), 0, pos.y() + 0.6, 0);
				this.spawned += 1;
			}
			// Only the first emote that passes the camera check is shown per window. The rest are
			// dropped, not queued.
			break;
		}
	}
}
