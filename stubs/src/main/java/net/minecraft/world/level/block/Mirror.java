// Stand-in for Minecraft's Mirror (not served by Maven Central): written from this project's callers.
package net.minecraft.world.level.block;

/** A mirroring of a structure; the project only uses none. */
public enum Mirror {
    NONE
}
