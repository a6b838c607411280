// Stand-in for Minecraft's ServerLevel (not served by Maven Central): written from this project's callers.
package net.minecraft.server.level;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundBlockEventPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundLevelEventPacket;
import net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.DimensionDataStorage;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.world.level.block.entity.BlockEntity;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The server's copy of a dimension. The stand-in world is flat: stone up to y=62 with a grass top,
 * and a pond (water y=60..62) at x,z 4..11 beside spawn. Each player is sent the chunks within
 * {@link #VIEW_DISTANCE} and every block change in them.
 */
public class ServerLevel extends Level {
    public static final int VIEW_DISTANCE = 3;
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<ServerPlayer, Set<Long>> sentChunks = new HashMap<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(false, dimension, server.registryAccess());
        this.server = server;
        this.dataStorage = new DimensionDataStorage(server.getWorldPath().resolve("data"), server.registryAccess());
        try {
            if (Files.exists(blockEntitiesFile())) {
                for (JsonElement saved : JsonParser.parseString(Files.readString(blockEntitiesFile())).getAsJsonArray()) {
                    JsonObject tag = saved.getAsJsonObject();
                    BlockPos pos = new BlockPos(tag.get("x").getAsInt(), tag.get("y").getAsInt(), tag.get("z").getAsInt());
                    BlockEntity entity = BlockEntity.loadStatic(pos, getBlockState(pos), tag, registryAccess());
                    if (entity != null) setBlockEntity(entity);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** This dimension's saved data (the overworld's is the world's), written when the server stops. */
    public DimensionDataStorage getDataStorage() { return dataStorage; }

    /** The stand-in saves no blocks, but keeps the block entities, in {@code <world>/block_entities.json}. */
    private Path blockEntitiesFile() { return server.getWorldPath().resolve("block_entities.json"); }

    /** Writes the saved data and the block entities. */
    public void save() {
        dataStorage.save();
        JsonArray saved = new JsonArray();
        for (BlockEntity entity : blockEntities.values()) saved.add(entity.saveWithFullMetadata(registryAccess()));
        try {
            Files.createDirectories(server.getWorldPath());
            Files.writeString(blockEntitiesFile(), saved.toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override public MinecraftServer getServer() { return server; }

    @Override public List<ServerPlayer> players() { return players; }

    public void addNewPlayer(ServerPlayer player) { players.add(player); }

    public void removePlayer(ServerPlayer player) {
        players.remove(player);
        sentChunks.remove(player);
    }

    /** Server chunks are generated when first asked for. */
    @Override
    public LevelChunk chunkAt(int chunkX, int chunkZ) {
        return chunks.computeIfAbsent(ChunkPos.asLong(chunkX, chunkZ), k -> generate(new ChunkPos(chunkX, chunkZ)));
    }

    private static LevelChunk generate(ChunkPos pos) {
        LevelChunk chunk = new LevelChunk(pos, MIN_Y, HEIGHT);
        for (int x = pos.getMinBlockX(); x < pos.getMinBlockX() + 16; x++) {
            for (int z = pos.getMinBlockZ(); z < pos.getMinBlockZ() + 16; z++) {
                boolean pond = x >= 4 && x <= 11 && z >= 4 && z <= 11;
                for (int y = 40; y <= 62; y++) {
                    BlockState state = pond && y >= 60 ? Blocks.WATER.defaultBlockState()
                            : y == 62 ? Blocks.GRASS_BLOCK.defaultBlockState() : Blocks.STONE.defaultBlockState();
                    chunk.setBlockState(new BlockPos(x, y, z), state);
                }
            }
        }
        return chunk;
    }

    /** Runs the block event here; if it did something, clients within 64 blocks run it too. */
    @Override
    public void blockEvent(BlockPos pos, Block block, int b0, int b1) {
        // The game queues block events and runs them later in its tick; here the event runs at
        // once, inside the caller's call.
        BlockState state = getBlockState(pos);
        if (!state.is(block) || !block.triggerEvent(state, this, pos, b0, b1)) return;
        for (ServerPlayer player : players) {
            if (player.connection != null && player.blockPosition().distSqr(pos) <= 64 * 64) {
                player.connection.send(new ClientboundBlockEventPacket(pos, block, b0, b1));
            }
        }
    }

    public void levelEvent(Player except, int type, BlockPos pos, int data) {
        for (ServerPlayer player : players) {
            if (player != except && player.connection != null && player.blockPosition().distSqr(pos) <= 64 * 64) {
                player.connection.send(new ClientboundLevelEventPacket(type, pos, data));
            }
        }
    }

    @Override
    protected void onBlockChanged(BlockPos pos, BlockState old, BlockState now) {
        // Each change goes out at once as its own packet, while the game gathers a tick's changes
        // per chunk section and may send several together.
        long chunk = ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4);
        sentChunks.forEach((player, sent) -> {
            if (sent.contains(chunk) && player.connection != null) player.connection.send(new ClientboundBlockUpdatePacket(pos, now));
        });
    }

    /** Sends the chunks that came into a player's view and forgets the ones that left it. */
    private void updateChunks(ServerPlayer player) {
        if (player.connection == null) return;
        Set<Long> sent = sentChunks.computeIfAbsent(player, p -> new HashSet<>());
        int cx = player.blockPosition().getX() >> 4, cz = player.blockPosition().getZ() >> 4;
        Set<Long> wanted = new HashSet<>();
        for (int x = cx - VIEW_DISTANCE; x <= cx + VIEW_DISTANCE; x++) {
            for (int z = cz - VIEW_DISTANCE; z <= cz + VIEW_DISTANCE; z++) {
                long key = ChunkPos.asLong(x, z);
                wanted.add(key);
                // The game batches chunk sends and paces them over ticks; here every newly wanted
                // chunk is sent in full at once, as a copy.
                if (sent.add(key)) player.connection.send(new ClientboundLevelChunkPacket(chunkAt(x, z).copy()));
            }
        }
        for (Long key : List.copyOf(sent)) {
            if (!wanted.contains(key)) {
                sent.remove(key);
                player.connection.send(new ClientboundForgetLevelChunkPacket(new ChunkPos((int) (long) key, (int) (key >> 32))));
            }
        }
    }

    public void tick() {
        // Day time here always advances with game time, while the game holds it still when the
        // daylight-cycle rule is off.
        gameTime++;
        dayTime++;
        for (ServerPlayer p : List.copyOf(players)) {
            p.tick();
            updateChunks(p);
        }
        for (Entity e : List.copyOf(entities)) {
            if (e.isRemoved()) entities.remove(e);
            else e.tick();
        }
    }
}
