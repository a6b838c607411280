// Stand-in for Minecraft's SoundManager (not served by Maven Central): written from this project's callers.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

import java.util.ArrayList;
import java.util.List;

/** Plays sounds. The stand-in has no speakers: it keeps what was played, in order. */
public class SoundManager {
    private final List<SoundInstance> played = new ArrayList<>();

    public void play(SoundInstance sound) {
        played.add(sound);
    }

    /** Every sound played so far. */
    public List<SoundInstance> played() { return List.copyOf(played); }
}
