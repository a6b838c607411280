// Stand-in for Minecraft's SoundEvent (not served by Maven Central): written from this project's callers.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

/** A sound by its id. */
public final class SoundEvent {
    private final ResourceLocation location;

    private SoundEvent(ResourceLocation location) {
        this.location = location;
    }

    public static SoundEvent createVariableRangeEvent(ResourceLocation location) {
        return new SoundEvent(location);
    }

    public ResourceLocation getLocation() { return location; }

    @Override public String toString() { return location.toString(); }
}
