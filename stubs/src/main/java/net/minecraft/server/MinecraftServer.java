// Stand-in for Minecraft's integrated server (not served by Maven Central): one overworld, the
// players, the command tree, and the registries (built-in ones plus the data pack registries and
// tags read from data/ on the class path).
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.serialization.JsonOps;
import net.minecraft.commands.Commands;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.item.JukeboxSong;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.ResourceScan;
import net.minecraft.server.players.PlayerList;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.DataPackRegistryEvent;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class MinecraftServer {
    private final Path worldPath;
    private final GameProfile owner;
    private final RegistryAccess registryAccess;
    private final PlayerList playerList = new PlayerList(this);
    private final ServerLevel overworld;
    private final Commands commands;
    private int tickCount;

    /**
     * Of the game's data pack registries, only biomes, jukebox songs and those listed in
     * DataPackRegistryEvent.REGISTRIES are built here; the game loads many more, such as damage
     * types and dimension types.
     */
    public MinecraftServer(Path worldPath, GameProfile owner) {
        this.worldPath = worldPath;
        this.owner = owner;
        bootstrap();
        List<Registry<?>> registries = new ArrayList<>(BuiltInRegistries.REGISTRY.values());
        registries.add(loadDataRegistry(new DataPackRegistryEvent.Entry<>(Registries.BIOME, Biome.DIRECT_CODEC, Biome.DIRECT_CODEC), registries));
        registries.add(loadDataRegistry(new DataPackRegistryEvent.Entry<>(Registries.JUKEBOX_SONG, JukeboxSong.DIRECT_CODEC, JukeboxSong.DIRECT_CODEC), registries));
        for (DataPackRegistryEvent.Entry<?> e : DataPackRegistryEvent.REGISTRIES) registries.add(loadDataRegistry(e, registries));
        registries.forEach(MinecraftServer::loadTags);
        this.registryAccess = new RegistryAccess.ImmutableRegistryAccess(registries);
        this.overworld = new ServerLevel(this, Level.OVERWORLD);
        this.commands = new Commands();
    }

    /** Vanilla's blocks, fluids and items register as their classes load: load them before the tags are read (the game's Bootstrap). */
    private static void bootstrap() {
        try {
            for (String name : List.of("net.minecraft.world.level.block.Blocks", "net.minecraft.world.item.Items")) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String folder(ResourceKey<? extends Registry<?>> key) {
        ResourceLocation id = key.location();
        return id.getNamespace().equals("minecraft") ? id.getPath() : id.getNamespace() + "/" + id.getPath();
    }

    private static JsonElement read(URL url) {
        try (Reader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static ResourceLocation idOf(String key, String suffix) {
        int slash = key.indexOf('/');
        return ResourceLocation.fromNamespaceAndPath(key.substring(0, slash), key.substring(slash + 1, key.length() - suffix.length()));
    }

    /** A data pack registry; its entries may refer to entries of the registries loaded before it. */
    private static <T> Registry<T> loadDataRegistry(DataPackRegistryEvent.Entry<T> entry, List<Registry<?>> loaded) {
        MappedRegistry<T> registry = new MappedRegistry<>(entry.key());
        RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, new RegistryAccess.ImmutableRegistryAccess(loaded));
        ResourceScan.list("data", folder(entry.key()), ".json").forEach((key, url) -> {
            ResourceLocation id = idOf(key, ".json");
            T value = entry.codec().parse(ops, read(url))
                    .mapError(m -> "Couldn't parse " + id + " in " + entry.key().location() + ": " + m).getOrThrow();
            registry.register(ResourceKey.create(entry.key(), id), value);
        });
        return registry;
    }

    /** Tags: data/<ns>/tags/<registry>/<name>.json, {"values": ["ns:id", ...]}; unknown ids are skipped. */
    private static <T> void loadTags(Registry<T> registry) {
        if (!(registry instanceof MappedRegistry<T> mapped)) return;
        Map<TagKey<T>, List<Holder<T>>> tags = new HashMap<>();
        ResourceScan.list("data", "tags/" + folder(registry.key()), ".json").forEach((key, url) -> {
            List<Holder<T>> members = tags.computeIfAbsent(TagKey.create(registry.key(), idOf(key, ".json")), k -> new ArrayList<>());
            // A tag's files in every pack add up (the mods' add to vanilla's).
            for (java.net.URL copy : ResourceScan.copies("data/" + key.replaceFirst("/", "/tags/" + folder(registry.key()) + "/")))
            read(copy).getAsJsonObject().getAsJsonArray("values").forEach(v -> {
                T value = registry.get(ResourceLocation.parse(v.getAsString()));
                if (value != null && registry.containsKey(ResourceLocation.parse(v.getAsString()))) members.add(registry.wrapAsHolder(value));
            });
        });
        mapped.bindTags(tags);
    }

    public RegistryAccess registryAccess() { return registryAccess; }

    public PlayerList getPlayerList() { return playerList; }

    public ServerLevel overworld() { return overworld; }

    /**
     * Only the overworld exists here, while the game returns every loaded dimension, the nether
     * and the end among them.
     */
    public Iterable<ServerLevel> getAllLevels() { return List.of(overworld); }

    public boolean isSingleplayer() { return true; }

    public boolean isSingleplayerOwner(GameProfile profile) { return profile.getId().equals(owner.getId()); }

    public Commands getCommands() { return commands; }

    public Path getWorldPath() { return worldPath; }

    /** Work for the server thread; the stand-in has one thread, so it runs now. */
    public CompletableFuture<Void> submit(Runnable work) {
        work.run();
        return CompletableFuture.completedFuture(null);
    }

    /**
     * The game's tick takes a time-left check and also runs autosaves and ticks every level; here
     * one call bumps the counter, ticks each player's connection and the overworld, between the
     * Pre and Post events.
     */
    public void tickServer() {
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        for (ServerPlayer p : List.copyOf(playerList.getPlayers())) p.connection.connection.tick();
        overworld.tick();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    /** Saves every player and lets them go. */
    public void stopServer() {
        for (ServerPlayer p : List.copyOf(playerList.getPlayers())) playerList.remove(p);
        for (ServerLevel level : getAllLevels()) level.save();
    }
}
