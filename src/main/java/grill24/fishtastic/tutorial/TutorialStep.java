package grill24.fishtastic.tutorial;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/** Steps of the main (fishing) tutorial, stored per player. */
public enum TutorialStep {
    NOT_STARTED,
    INTRO,
    DEFERRED,
    COMPLETE;

    public static final Codec<TutorialStep> CODEC = Codec.INT.xmap(i -> values()[i], Enum::ordinal);
    public static final StreamCodec<ByteBuf, TutorialStep> STREAM_CODEC = ByteBufCodecs.VAR_INT.map(i -> values()[i], Enum::ordinal);

    /** Whether the step shows a tutorial overlay. */
    public boolean hasOverlay() {
        return this != NOT_STARTED && this != DEFERRED && this != COMPLETE;
    }
}
