package grill24.fishtastic.companion;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * Codes for scripted companion scenes, sent over the network by ordinal. Each scene has a
 * total duration and a path duration, both in ticks.
 */
public enum CompanionSceneType {
    /**
     * Scenes travel by ordinal, so reordering or inserting constants changes what each received
     * code means. Add new scenes only at the end.
     */
    G1_SAME_SPECIES(240, 140),
    G2_FREE_SWIM_EIGHT(320, 200);

    private final int durationTicks;
    private final int pathTicks;

    CompanionSceneType(int durationTicks, int pathTicks) {
        this.durationTicks = durationTicks;
        this.pathTicks = pathTicks;
    }

    public int durationTicks() {
        return durationTicks;
    }

    public int pathTicks() {
        return pathTicks;
    }

    /** Unknown ordinals decode as {@link #G1_SAME_SPECIES}. */
    public static final StreamCodec<ByteBuf, CompanionSceneType> STREAM_CODEC =
            ByteBufCodecs.VAR_INT.map(
                    i -> i >= 0 && i < CompanionSceneType.values().length
                            ? CompanionSceneType.values()[i] : G1_SAME_SPECIES,
                    CompanionSceneType::ordinal);
}
