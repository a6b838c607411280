// Stand-in for Minecraft's JukeboxSong (not served by Maven Central): written from this project's callers.
package net.minecraft.world.item;

public record JukeboxSong(float lengthInSeconds) {
}
