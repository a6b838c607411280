// Stand-in for Minecraft's PlayerList (not served by Maven Central): joins, leaves, respawns, and each
// player's saved attachments (playerdata/<uuid>.json in the world folder).
package net.minecraft.server.players;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundAddPlayerPacket;
import net.minecraft.network.protocol.game.ClientboundLoginPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> getPlayers() { return players; }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.getGameProfile().getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    private Path dataFile(UUID id) {
        return server.getWorldPath().resolve("playerdata").resolve(id + ".json");
    }

    public void placeNewPlayer(Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        Path file = dataFile(player.getUUID());
        if (Files.exists(file)) {
            try {
                // Only attachments and the x, y, z position are read back, and the rotation starts
                // at zero, whereas Minecraft restores the player's full saved state from its own
                // player data format.
                JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
                player.loadAttachments(json.getAsJsonObject("attachments"));
                JsonObject pos = json.getAsJsonObject("pos");
                player.moveTo(pos.get("x").getAsDouble(), pos.get("y").getAsDouble(), pos.get("z").getAsDouble(), 0, 0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        player.connection = new ServerGamePacketListenerImpl(server, connection, player);
        connection.setRegistryAccess(server.registryAccess());
        players.add(player);
        player.serverLevel().addNewPlayer(player);
        player.connection.send(new ClientboundLoginPacket(player.getId(), player.getGameProfile(),
                player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot()));
        player.initInventoryMenu();
        // The players in the level see each other.
        for (ServerPlayer other : player.serverLevel().players()) {
            if (other == player) continue;
            player.connection.send(addPacket(other));
            if (other.connection != null) other.connection.send(addPacket(player));
        }
        for (ServerPlayer p : player.serverLevel().players()) p.syncAttachments();
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    public void save(ServerPlayer player) {
        JsonObject json = new JsonObject();
        json.add("attachments", player.saveAttachments());
        JsonObject pos = new JsonObject();
        pos.addProperty("x", player.getX());
        pos.addProperty("y", player.getY());
        pos.addProperty("z", player.getZ());
        json.add("pos", pos);
        try {
            Files.createDirectories(dataFile(player.getUUID()).getParent());
            Files.writeString(dataFile(player.getUUID()), json.toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void remove(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        save(player);
        players.remove(player);
        player.serverLevel().removePlayer(player);
        player.discard();
        for (ServerPlayer other : player.serverLevel().players()) {
            if (other.connection != null) other.connection.send(new ClientboundRemoveEntitiesPacket(player.getId()));
        }
    }

    private static ClientboundAddPlayerPacket addPacket(ServerPlayer p) {
        return new ClientboundAddPlayerPacket(p.getId(), p.getGameProfile(), p.getX(), p.getY(), p.getZ(), p.getYRot(), p.getXRot());
    }

    /** A new body for the player; after a death only the attachments marked copyOnDeath come along. */
    public ServerPlayer respawn(ServerPlayer old, boolean keepAll) {
        ServerPlayer fresh = new ServerPlayer(server, old.serverLevel(), old.getGameProfile(), ClientInformation.createDefault());
        fresh.setId(old.getId());
        fresh.connection = old.connection;
        fresh.connection.player = fresh;
        // Only attachments pass to the new body; Minecraft's respawn also carries over the
        // inventory and other player data when all of it is kept.
        old.copyAttachmentsTo(fresh, !keepAll);
        // The new body stays where the old one stood, whereas Minecraft moves a respawned player
        // to its respawn point.
        fresh.moveTo(old.getX(), old.getY(), old.getZ(), old.getYRot(), old.getXRot());
        players.set(players.indexOf(old), fresh);
        old.serverLevel().removePlayer(old);
        old.discard();
        fresh.serverLevel().addNewPlayer(fresh);
        fresh.initInventoryMenu();
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(fresh, old, !keepAll));
        return fresh;
    }
}
