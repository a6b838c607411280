package grill24.fishtastic.client.encyclopedia;

import grill24.fishtastic.data.FishMoonPhase;
import grill24.fishtastic.data.FishProfile;
import grill24.fishtastic.server.FishingPoolResolver;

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
        FishingPoolResolver.EnvironmentContext env = FishingPoolResolver.resolveEnvironment(level, pos, null);
        return new EnvSnapshot(env.zones(), env.biome(), env.timeOfDay(), env.weather(), env.moonPhase(),
                env.timeOfDay() == FishProfile.TimeOfDay.NIGHT);
    }
}
