// Stand-in for Minecraft's Level (not served by Maven Central): a dimension's blocks in chunks, its
// entities, time, weather and light.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.TickRateManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public abstract class Level implements BlockAndTintGetter {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(
            ResourceKey.<Level>createRegistryKey(ResourceLocation.withDefaultNamespace("dimension")), ResourceLocation.withDefaultNamespace("overworld"));
    public static final int MIN_Y = -64, HEIGHT = 384;

    private final boolean clientSide;
    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;
    private final RandomSource random = RandomSource.create(0);
    private final TickRateManager tickRateManager = new TickRateManager();
    protected final Map<Long, LevelChunk> chunks = new HashMap<>();
    protected final List<Entity> entities = new ArrayList<>();
    protected final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    protected long gameTime;
    protected long dayTime;
    protected boolean raining, thundering;

    protected Level(boolean clientSide, ResourceKey<Level> dimension, RegistryAccess registryAccess) {
        this.clientSide = clientSide;
        this.dimension = dimension;
        this.registryAccess = registryAccess;
    }

    public boolean isClientSide() { return clientSide; }

    public ResourceKey<Level> dimension() { return dimension; }

    public RegistryAccess registryAccess() { return registryAccess; }

    public long getGameTime() { return gameTime; }

    public long getDayTime() { return dayTime; }

    public abstract MinecraftServer getServer();

    public abstract List<? extends Player> players();

    public RandomSource getRandom() { return random; }

    public TickRateManager tickRateManager() { return tickRateManager; }

    // --- blocks ---

    /** The chunk at chunk coordinates, or null when it is not loaded on this side. */
    public LevelChunk chunkAt(int chunkX, int chunkZ) {
        return chunks.get(ChunkPos.asLong(chunkX, chunkZ));
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        LevelChunk chunk = chunkAt(pos.getX() >> 4, pos.getZ() >> 4);
        return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        LevelChunk chunk = chunkAt(pos.getX() >> 4, pos.getZ() >> 4);
        if (chunk == null || pos.getY() < MIN_Y || pos.getY() >= MIN_Y + HEIGHT) return false;
        BlockState old = chunk.setBlockState(pos, state);
        if (old != state) {
            blockEntities.remove(pos);
            onBlockChanged(pos.immutable(), old, state);
        }
        return true;
    }

    /** A block event (note block notes and the like); the server runs it and tells the clients. */
    public void blockEvent(BlockPos pos, Block block, int b0, int b1) {}

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, 3); }

    /** Called after a block changed. */
    protected void onBlockChanged(BlockPos pos, BlockState old, BlockState now) {}

    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }

    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntity.setLevel(this);
        blockEntities.put(blockEntity.getBlockPos(), blockEntity);
    }

    public boolean isLoaded(BlockPos pos) { return chunkAt(pos.getX() >> 4, pos.getZ() >> 4) != null; }

    public boolean hasChunkAt(BlockPos pos) { return isLoaded(pos); }

    /** The biome at a position: the stand-in world has no biome map, so it is plains everywhere. */
    public Holder<Biome> getBiome(BlockPos pos) {
        return registryAccess.registryOrThrow(Registries.BIOME)
                .getHolder(ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace("plains")))
                .orElseThrow();
    }

    public int getSeaLevel() { return 63; }

    public int getMinBuildHeight() { return MIN_Y; }

    public int getMaxBuildHeight() { return MIN_Y + HEIGHT; }

    /** The first position above the highest block that blocks motion or holds fluid. */
    public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        for (int y = getMaxBuildHeight() - 1; y >= MIN_Y; y--) {
            BlockPos p = new BlockPos(pos.getX(), y, pos.getZ());
            BlockState state = getBlockState(p);
            if (!state.getCollisionShape(this, p).isEmpty() || !state.getFluidState().isEmpty()) return p.above();
        }
        return new BlockPos(pos.getX(), MIN_Y, pos.getZ());
    }

    // --- weather and light ---

    public boolean isRaining() { return raining; }

    public boolean isThundering() { return thundering; }

    /** Sky light reaches a position when no block from it up holds fluid or keeps sky light from passing down. */
    public boolean canSeeSky(BlockPos pos) {
        for (int y = getMaxBuildHeight() - 1; y >= pos.getY(); y--) {
            BlockState state = getBlockState(new BlockPos(pos.getX(), y, pos.getZ()));
            if (!state.getFluidState().isEmpty() || !state.getBlock().propagatesSkylightDown(state)) return false;
        }
        return true;
    }

    /** 0 at noon, 11 at midnight, easing over dusk and dawn. */
    public int getSkyDarken() {
        double t = (dayTime % 24000) / 24000.0;
        double daylight = Math.max(0, Math.min(1, Math.cos(2 * Math.PI * (t - 0.25)) * 2 + 0.5));
        return (int) Math.round((1 - daylight) * 11);
    }

    /** Sky light (less the darkening) where the sky is visible, or the block's own light if brighter. */
    public int getMaxLocalRawBrightness(BlockPos pos, int skyDarken) {
        int sky = canSeeSky(pos) ? 15 - skyDarken : 0;
        return Math.max(sky, getBlockState(pos).getLightEmission());
    }

    // --- entities and particles ---

    public void addFreshEntity(Entity entity) { entities.add(entity); }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        List<Entity> all = new ArrayList<>(players());
        all.addAll(entities);
        for (Entity e : all) {
            if (e != except && !e.isRemoved() && e.getBoundingBox().intersects(box) && filter.test(e)) out.add(e);
        }
        return out;
    }

    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}
}
