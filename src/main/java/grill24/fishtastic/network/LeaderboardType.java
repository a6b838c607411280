/*
 * Defines the four leaderboard categories, which are sent over the network as VarInt ordinals.
 * Reordering or inserting constants changes what each number means on the wire.
 */
package grill24.fishtastic.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * Leaderboard categories, sent over the network by ordinal.
 */
public enum LeaderboardType {
    PERSONAL_BEST_SIZE,
    GLOBAL_BEST_SIZE,
    PERSONAL_CATCH_COUNT,
    GLOBAL_CATCH_COUNT;

    /**
     * Decoding indexes values() directly, so an ordinal outside 0 to 3 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final StreamCodec<ByteBuf, LeaderboardType> STREAM_CODEC =
            ByteBufCodecs.VAR_INT.map(i -> values()[i], Enum::ordinal);
}
