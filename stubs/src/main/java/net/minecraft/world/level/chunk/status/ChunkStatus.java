// Stand-in for Minecraft's ChunkStatus (not served by Maven Central): only full chunks exist here.
package net.minecraft.world.level.chunk.status;

public final class ChunkStatus {
    public static final ChunkStatus FULL = new ChunkStatus();

    private ChunkStatus() {}
}
