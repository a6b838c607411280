// Stand-in for Minecraft's ClientPacketListener (not served by Maven Central): the client end of the connection.
package net.minecraft.client.multiplayer;

import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacket;
import net.minecraft.network.protocol.game.ClientboundLoginPacket;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.network.protocol.game.ClientboundSyncAttachmentPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import java.util.concurrent.CompletableFuture;

public class ClientPacketListener implements PacketListener {
    private final Minecraft minecraft;
    private final Connection connection;
    private final RegistryAccess registryAccess;

    public ClientPacketListener(Minecraft minecraft, Connection connection, RegistryAccess registryAccess) {
        this.minecraft = minecraft;
        this.connection = connection;
        this.registryAccess = registryAccess;
        connection.setListener(this);
    }

    public Connection getConnection() { return connection; }

    public void send(Packet<?> packet) { connection.send(packet); }

    @Override
    public void handleCustomPayload(CustomPacketPayload payload) {
        NetworkRegistry.handle(payload, PacketFlow.CLIENTBOUND, new IPayloadContext() {
            @Override public Player player() { return minecraft.player; }

            @Override public CompletableFuture<Void> enqueueWork(Runnable work) {
                minecraft.execute(work);
                return CompletableFuture.completedFuture(null);
            }
        });
    }

    public void handleLogin(ClientboundLoginPacket packet) {
        ClientLevel level = new ClientLevel(Level.OVERWORLD, registryAccess);
        LocalPlayer player = new LocalPlayer(level, packet.profile());
        player.setId(packet.playerId());
        player.moveTo(packet.x(), packet.y(), packet.z(), packet.yRot(), packet.xRot());
        level.players().add(player);
        minecraft.level = level;
        minecraft.player = player;
    }

    public void handleLevelChunk(ClientboundLevelChunkPacket packet) {
        if (minecraft.level != null) minecraft.level.addChunk(packet.chunk());
    }

    public void handleForgetLevelChunk(ClientboundForgetLevelChunkPacket packet) {
        if (minecraft.level == null) return;
        LevelChunk chunk = minecraft.level.chunkAt(packet.pos().x, packet.pos().z);
        if (chunk != null) minecraft.level.unload(chunk);
    }

    public void handleBlockUpdate(ClientboundBlockUpdatePacket packet) {
        if (minecraft.level != null) minecraft.level.setBlock(packet.pos(), packet.state(), 3);
    }

    public void handleSystemChat(ClientboundSystemChatPacket packet) {
        minecraft.addChat(packet.content());
    }

    public void handleSyncAttachment(ClientboundSyncAttachmentPacket packet) {
        if (minecraft.level == null) return;
        for (Player p : minecraft.level.players()) {
            if (p.getId() != packet.entityId()) continue;
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(packet.data()), registryAccess);
            p.decodeAttachment(NeoForgeRegistries.ATTACHMENT_TYPES.get(packet.type()), buf);
            buf.release();
        }
    }
}
