package grill24.fishtastic.client.companion;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

/**
 * Dev probes that create the music events a companion reads.
 */
public final class CompanionFeatureDev {
	private CompanionFeatureDev() {
	}

	/**
	 * Records a fake music event two blocks in front of the player: a jukebox song for {@code "jukebox"},
	 * otherwise a single note. Runs on the client thread and does nothing without a level and player.
	 */
	public static String music(String kind) {
		Minecraft mc = Minecraft.getInstance();
		// The work is queued onto the client thread, so the returned text says queued whether or
		// not a level and player exist when it runs.
		mc.execute(() -> {
			if (mc.level == null || mc.player == null) {
				return;
			}
			BlockPos pos = mc.player.blockPosition().relative(mc.player.getDirection(), 2);
			if (kind.equals("jukebox")) {
				CompanionMusic.jukebox(mc.level, pos, 600L); // thirty seconds
			} else {
				CompanionMusic.note(mc.level, pos, 0.75f);
			}
		});
		return "Companion feature queued: " + kind;
	}
}
