// Stand-in for Minecraft's Heightmap (not served by Maven Central): written from this project's callers.
package net.minecraft.world.level.levelgen;

public final class Heightmap {
    private Heightmap() {}

    public enum Types { MOTION_BLOCKING }
}
