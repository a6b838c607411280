// Stand-in for Minecraft's SoundInstance (not served by Maven Central): written from this project's callers.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

/** One sound being played. */
public interface SoundInstance {
    ResourceLocation getLocation();
}
