package grill24.fishtastic.client.encyclopedia;

import grill24.fishtastic.data.FishMoonPhase;
import grill24.fishtastic.data.FishProfile;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

/** The player's fishing surroundings as the client sees them: what a page's "now" marks compare against. */
public record EnvSnapshot(Set<FishProfile.Zone> zones, Holder<Biome> biome, FishProfile.TimeOfDay time,
                          FishProfile.WeatherCondition weather, FishMoonPhase moon, boolean moonVisible) {

    /** The surroundings at {@code pos}; the moon counts as up at night. */
    public static EnvSnapshot of(Level level, BlockPos pos) {
        Holder<Biome> biome = level.getBiome(pos);
        FishProfile.TimeOfDay time = FishProfile.TimeOfDay.fromGameTime(level.getDayTime());
        FishProfile.WeatherCondition weather = switch (level.isRaining() ? biome.value().getPrecipitationAt(pos) : Biome.Precipitation.NONE) {
            case NONE -> FishProfile.WeatherCondition.CLEAR;
            case SNOW -> FishProfile.WeatherCondition.SNOW;
            case RAIN -> level.isThundering() ? FishProfile.WeatherCondition.THUNDER : FishProfile.WeatherCondition.RAIN;
        };
        return new EnvSnapshot(FishProfile.Zone.resolve(biome, pos.getY(), level.getSeaLevel()), biome, time, weather,
                FishMoonPhase.at(level, pos), time == FishProfile.TimeOfDay.NIGHT);
    }
}
