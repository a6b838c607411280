// Stand-in for Minecraft's ClientLevel (not served by Maven Central): written from this project's callers.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

import java.util.ArrayList;
import java.util.List;

/** The client's copy of the dimension it is in: the chunks the server sent, and the particles shown. */
public class ClientLevel extends Level {
    private final List<AbstractClientPlayer> players = new ArrayList<>();
    private final ClientChunkCache chunkSource = new ClientChunkCache(this);
    /** Particles added so far, for whoever draws or checks them. */
    public final List<Particle> particles = new ArrayList<>();

    public record Particle(ParticleOptions type, double x, double y, double z, double dx, double dy, double dz) {}

    public ClientLevel(ResourceKey<Level> dimension, RegistryAccess registryAccess) {
        super(true, dimension, registryAccess);
    }

    @Override public MinecraftServer getServer() { return null; }

    @Override public List<AbstractClientPlayer> players() { return players; }

    public ClientChunkCache getChunkSource() { return chunkSource; }

    /** A chunk arrived from the server. */
    public void addChunk(LevelChunk chunk) {
        chunks.put(chunk.getPos().toLong(), chunk);
        onChunkLoaded(chunk.getPos());
    }

    public void onChunkLoaded(ChunkPos pos) {}

    /** The server forgot a chunk. */
    public void unload(LevelChunk chunk) {
        chunks.remove(chunk.getPos().toLong());
    }

    /** A block changed here: the level renderer hears of it (vanilla redraws the block's section). */
    @Override
    protected void onBlockChanged(BlockPos pos, BlockState old, BlockState now) {
        Minecraft.getInstance().levelRenderer.blockChanged(this, pos, old, now, 3);
    }

    public float getSkyDarken(float partialTick) { return getSkyDarken() / 11.0f; }

    @Override
    public void addParticle(ParticleOptions type, double x, double y, double z, double dx, double dy, double dz) {
        particles.add(new Particle(type, x, y, z, dx, dy, dz));
        Minecraft.getInstance().particleEngine.createParticle(this, type, x, y, z, dx, dy, dz);
    }

    public void tick() {
        gameTime++;
        dayTime++;
    }
}
