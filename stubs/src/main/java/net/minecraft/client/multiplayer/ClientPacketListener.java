// Stand-in for Minecraft's ClientPacketListener (not served by Maven Central): the client end of the connection.
package net.minecraft.client.multiplayer;

import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundBlockEventPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundLevelEventPacket;
import net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacket;
import net.minecraft.network.protocol.game.ClientboundLoginPacket;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.network.protocol.game.ClientboundSyncAttachmentPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.network.protocol.game.ClientboundAddPlayerPacket;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import java.util.concurrent.CompletableFuture;

/**
 * Registers itself as the listener of the client end of the loopback connection and applies each
 * packet straight to the client's level, player and open menu, with no thread check, unlike
 * Minecraft, whose handlers first hand the packet over to the client's main thread.
 */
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

            // Returns a future that is already complete whether or not the client has run the work
            // yet, unlike NeoForge, whose future completes only once the queued work has run.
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
        minecraft.levelRenderer.setLevel(level);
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

    public void handleLevelEvent(ClientboundLevelEventPacket packet) {
        minecraft.levelRenderer.levelEvent(packet.type(), packet.pos(), packet.data());
    }

    /** Runs a block event on the client's copy of the block, if the block is still there. */
    public void handleBlockEvent(ClientboundBlockEventPacket packet) {
        if (minecraft.level == null) return;
        var state = minecraft.level.getBlockState(packet.pos());
        if (state.is(packet.block())) packet.block().triggerEvent(state, minecraft.level, packet.pos(), packet.b0(), packet.b1());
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

    // --- menus: the client's side shows what the server sent ---

    /** The server opened a menu: the client builds its side with the menu type's factory, on its screen if one is registered. */
    public void handleOpenScreen(ClientboundOpenScreenPacket packet) {
        if (minecraft.player == null || packet.type() == null) return;
        MenuScreens.create(packet.type(), minecraft, packet.containerId(), packet.title());
    }

    private AbstractContainerMenu menu(int containerId) {
        if (minecraft.player == null) return null;
        if (containerId == 0) return minecraft.player.inventoryMenu;
        return minecraft.player.containerMenu.containerId == containerId ? minecraft.player.containerMenu : null;
    }

    public void handleContainerContent(ClientboundContainerSetContentPacket packet) {
        AbstractContainerMenu menu = menu(packet.containerId());
        if (menu != null) menu.initializeContents(packet.items().stream().map(s -> s.copy()).toList(), packet.carriedItem().copy());
    }

    public void handleContainerSetSlot(ClientboundContainerSetSlotPacket packet) {
        if (minecraft.player == null) return;
        if (packet.containerId() == -1) {
            minecraft.player.containerMenu.setCarried(packet.item().copy());
            return;
        }
        AbstractContainerMenu menu = menu(packet.containerId());
        if (menu != null && packet.slot() >= 0 && packet.slot() < menu.slots.size()) menu.setItem(packet.slot(), packet.item().copy());
    }

    public void handleContainerSetData(ClientboundContainerSetDataPacket packet) {
        AbstractContainerMenu menu = menu(packet.containerId());
        if (menu != null) menu.setData(packet.id(), packet.value());
    }

    public void handleContainerClose(ClientboundContainerClosePacket packet) {
        if (minecraft.player != null) minecraft.player.clientSideCloseContainer();
    }

    // --- the other players in the level ---

    public void handleAddPlayer(ClientboundAddPlayerPacket packet) {
        if (minecraft.level == null) return;
        RemotePlayer player = new RemotePlayer(minecraft.level, packet.profile());
        player.setId(packet.entityId());
        player.moveTo(packet.x(), packet.y(), packet.z(), packet.yRot(), packet.xRot());
        player.setYHeadRot(packet.yRot());
        player.setYBodyRot(packet.yRot());
        minecraft.level.players().removeIf(p -> p.getId() == packet.entityId());
        minecraft.level.players().add(player);
    }

    public void handleRemoveEntities(ClientboundRemoveEntitiesPacket packet) {
        if (minecraft.level == null) return;
        for (int id : packet.entityIds()) {
            minecraft.level.players().removeIf(p -> p.getId() == id && p != minecraft.player);
        }
    }

    public void handleTeleportEntity(ClientboundTeleportEntityPacket packet) {
        if (minecraft.level == null) return;
        for (Player p : minecraft.level.players()) {
            if (p.getId() != packet.id() || p == minecraft.player) continue;
            p.xo = p.getX();
            p.yo = p.getY();
            p.zo = p.getZ();
            p.setPos(packet.x(), packet.y(), packet.z());
            p.setYRot(packet.yRot());
            p.setXRot(packet.xRot());
            p.setYHeadRot(packet.yRot());
            p.setYBodyRot(packet.yRot());
        }
    }
}
