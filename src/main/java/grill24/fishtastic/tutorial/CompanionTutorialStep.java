package grill24.fishtastic.tutorial;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * Steps of the companion tutorial, stored per player. Completing or skipping an overlay
 * moves the tutorial to {@link #COMPLETE}.
 */
public enum CompanionTutorialStep {
    NOT_STARTED,
    INTRO,
    COMPLETE,
    EQUIP,
    RETURN,
    REEQUIP,
    LEAD,
    RENAME,
    GROUPS,
    PILES;

    /**
     * Steps are stored and sent by ordinal. Reordering or inserting constants changes what saved
     * and synced values mean. An out-of-range int throws on decode.
     */
    public static final Codec<CompanionTutorialStep> CODEC = Codec.INT
            .xmap(i -> CompanionTutorialStep.values()[i], Enum::ordinal);
    public static final StreamCodec<ByteBuf, CompanionTutorialStep> STREAM_CODEC = ByteBufCodecs.VAR_INT
            .map(i -> CompanionTutorialStep.values()[i], Enum::ordinal);

    public boolean hasOverlay() {
        // INTRO and every lesson step count as overlay steps.
        return this != NOT_STARTED && this != COMPLETE;
    }

    /** Whether this step can be continued manually. */
    public boolean canContinue() {
        return this == LEAD || this == RENAME || this == GROUPS || this == PILES;
    }

    /** 1-based lesson number, or 0 when the step is not a numbered lesson. */
    public int lessonNumber() {
        return switch (this) {
            case EQUIP -> 1;
            case RETURN -> 2;
            case REEQUIP -> 3;
            case LEAD -> 4;
            case RENAME -> 5;
            case GROUPS -> 6;
            case PILES -> 7;
            // INTRO, NOT_STARTED and COMPLETE are not numbered lessons.
            default -> 0;
        };
    }
}
