// Stand-in for Minecraft's Biome (not served by Maven Central): written from this project's callers.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.BlockPos;

/** A biome's climate: its base temperature and whether it rains (or snows where cold enough). */
public final class Biome {
    /** data/<ns>/worldgen/biome/<name>.json: {"temperature": 0.8, "has_precipitation": true}. */
    public static final Codec<Biome> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.FLOAT.fieldOf("temperature").forGetter(Biome::getBaseTemperature),
            Codec.BOOL.fieldOf("has_precipitation").forGetter(Biome::hasPrecipitation)
    ).apply(i, Biome::new));

    private final float temperature;
    private final boolean hasPrecipitation;

    public Biome(float temperature, boolean hasPrecipitation) {
        this.temperature = temperature;
        this.hasPrecipitation = hasPrecipitation;
    }

    public float getBaseTemperature() { return temperature; }

    public boolean hasPrecipitation() { return hasPrecipitation; }

    /** The temperature at a height: it falls above y=80, as vanilla's does (without its noise). */
    public float getTemperature(BlockPos pos) {
        return pos.getY() > 80 ? temperature - (pos.getY() - 80) * 0.05f / 40f : temperature;
    }

    public boolean coldEnoughToSnow(BlockPos pos) {
        return getTemperature(pos) < 0.15f;
    }

    public Precipitation getPrecipitationAt(BlockPos pos) {
        if (!hasPrecipitation) return Precipitation.NONE;
        return coldEnoughToSnow(pos) ? Precipitation.SNOW : Precipitation.RAIN;
    }

    public enum Precipitation { NONE, RAIN, SNOW }
}
