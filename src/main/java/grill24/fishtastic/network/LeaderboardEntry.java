package grill24.fishtastic.network;

import io.netty.buffer.ByteBuf;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/** One best catch on a leaderboard: its size in cm, its quality, and who caught it (when known). */
public record LeaderboardEntry(float size, Quality quality, Optional<String> playerName) {
    public static final StreamCodec<ByteBuf, LeaderboardEntry> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.FLOAT, LeaderboardEntry::size,
            ByteBufCodecs.VAR_INT.map(i -> Quality.values()[i], Enum::ordinal), LeaderboardEntry::quality,
            ByteBufCodecs.optional(ByteBufCodecs.stringUtf8(16)), LeaderboardEntry::playerName,
            LeaderboardEntry::new);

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
