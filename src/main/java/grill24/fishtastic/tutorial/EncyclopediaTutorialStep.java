/*
 * Orders the encyclopedia tutorial from NOT_STARTED to COMPLETE, and both codecs store a step as
 * its ordinal.
 */
package grill24.fishtastic.tutorial;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/** Steps of the encyclopedia tutorial, stored per player. */
public enum EncyclopediaTutorialStep {
    NOT_STARTED,
    INTRO,
    ZONES_AND_REWARDS,
    COMPLETE;

    /**
     * Ordinals are what is saved, so reordering or inserting constants changes how stored steps
     * decode.
     */
    public static final Codec<EncyclopediaTutorialStep> CODEC = Codec.INT.xmap(i -> values()[i], Enum::ordinal);
    public static final StreamCodec<ByteBuf, EncyclopediaTutorialStep> STREAM_CODEC =
            ByteBufCodecs.VAR_INT.map(i -> values()[i], Enum::ordinal);

    /**
     * True only for INTRO and ZONES_AND_REWARDS.
     */
    public boolean hasOverlay() {
        return this != NOT_STARTED && this != COMPLETE;
    }
}
