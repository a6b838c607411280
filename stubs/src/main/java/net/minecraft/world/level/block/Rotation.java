// Stand-in for Minecraft's Rotation (not served by Maven Central): written from this project's callers.
package net.minecraft.world.level.block;

/** A quarter-turn rotation about the vertical axis, seen from above. */
public enum Rotation {
    NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90
}
