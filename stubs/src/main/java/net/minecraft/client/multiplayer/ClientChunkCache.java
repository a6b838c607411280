// Stand-in for Minecraft's ClientChunkCache (not served by Maven Central): written from this project's callers.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/** The chunks the client holds; never loads on demand. */
public class ClientChunkCache {
    private final ClientLevel level;

    ClientChunkCache(ClientLevel level) {
        this.level = level;
    }

    public LevelChunk getChunk(int x, int z, ChunkStatus status, boolean load) {
        return level.chunkAt(x, z);
    }
}
