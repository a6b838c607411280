package grill24.fishtastic.data;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.Level;

import java.util.Locale;

/** The moon's eight phases, in the game's order (0 = full moon). */
public enum FishMoonPhase implements StringRepresentable {
    FULL_MOON,
    WANING_GIBBOUS,
    THIRD_QUARTER,
    WANING_CRESCENT,
    NEW_MOON,
    WAXING_CRESCENT,
    FIRST_QUARTER,
    WAXING_GIBBOUS;

    public static final Codec<FishMoonPhase> CODEC = StringRepresentable.fromEnum(FishMoonPhase::values);

    /** The phase over {@code pos} tonight: it advances by one each day. */
    public static FishMoonPhase at(Level level, BlockPos pos) {
        return values()[(int) Math.floorMod(level.getDayTime() / 24000L, 8L)];
    }

    public int index() {
        return ordinal();
    }

    @Override
    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
