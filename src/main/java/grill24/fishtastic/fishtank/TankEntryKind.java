/*
 * Kinds of entry a fish tank holds, with a network codec for sending them.
 */
package grill24.fishtastic.fishtank;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public enum TankEntryKind {
    FISH,
    COSMETIC,
    STRUCTURE_COSMETIC,
    CEILING_COSMETIC;

    /**
     * Writes each constant's ordinal, so reordering the constants changes their wire ids.
     */
    public static final StreamCodec<ByteBuf, TankEntryKind> STREAM_CODEC = ByteBufCodecs.idMapper(i -> TankEntryKind.values()[i], Enum::ordinal);
}
