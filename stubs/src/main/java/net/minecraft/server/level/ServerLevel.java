// Stand-in for Minecraft's ServerLevel (not served by Maven Central): written from this project's callers.
package net.minecraft.server.level;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

import java.util.ArrayList;
import java.util.List;

/** The server's copy of a dimension. */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(false, dimension, server.registryAccess());
        this.server = server;
    }

    @Override public MinecraftServer getServer() { return server; }

    @Override public List<ServerPlayer> players() { return players; }

    public void addNewPlayer(ServerPlayer player) { players.add(player); }

    public void removePlayer(ServerPlayer player) { players.remove(player); }

    public void tick() {
        gameTime++;
        dayTime++;
        for (ServerPlayer p : List.copyOf(players)) p.tick();
    }
}
