package grill24.fishtastic.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * How hard a fish fights on the line. The entry's id path doubles as the companion temperament
 * preset ({@link grill24.fishsim.companion.Temperament#named}).
 */
public record Temperament(float difficultyMin, float difficultyMax) {
    public static final Codec<Temperament> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.FLOAT.fieldOf("difficulty_min").forGetter(Temperament::difficultyMin),
            Codec.FLOAT.fieldOf("difficulty_max").forGetter(Temperament::difficultyMax)
    ).apply(i, Temperament::new));
}
