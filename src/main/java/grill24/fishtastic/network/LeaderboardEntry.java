package grill24.fishtastic.network;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.network.chat.Component;

/** One best catch on a leaderboard: its size in cm, its quality, and who caught it (when known). */
public record LeaderboardEntry(float size, Quality quality, Optional<String> playerName) {
    /** How fine a catch is. */
    public enum Quality {
        POOR,
        COMMON,
        FINE,
        TROPHY;

        public Component getTranslatableName() {
            return Component.translatable("quality.fishtastic." + name().toLowerCase(Locale.ROOT));
        }
    }
}
