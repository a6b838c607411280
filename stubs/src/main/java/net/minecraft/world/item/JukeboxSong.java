// Stand-in for Minecraft's JukeboxSong (not served by Maven Central): written from this project's callers.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/** A song a jukebox plays (data pack registry {@code jukebox_song}): how long it lasts. */
public record JukeboxSong(float lengthInSeconds) {
    public static final Codec<JukeboxSong> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.FLOAT.fieldOf("length_in_seconds").forGetter(JukeboxSong::lengthInSeconds)
    ).apply(i, JukeboxSong::new));
}
