// Stand-in for Minecraft's ServerGamePacketListenerImpl (not served by Maven Central): the server end of a player's connection.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.network.protocol.game.ServerboundChatPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import java.util.concurrent.CompletableFuture;

public class ServerGamePacketListenerImpl implements PacketListener {
    public ServerPlayer player;
    public final Connection connection;
    private final MinecraftServer server;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player) {
        this.server = server;
        this.connection = connection;
        this.player = player;
        connection.setListener(this);
    }

    public void send(Packet<?> packet) {
        connection.send(packet);
    }

    @Override
    public void handleCustomPayload(net.minecraft.network.protocol.common.custom.CustomPacketPayload payload) {
        NetworkRegistry.handle(payload, PacketFlow.SERVERBOUND, new IPayloadContext() {
            @Override public Player player() { return player; }

            @Override public CompletableFuture<Void> enqueueWork(Runnable work) { return server.submit(work); }
        });
    }

    public void handleChatCommand(ServerboundChatCommandPacket packet) {
        server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), packet.command());
    }

    public void handleMovePlayer(ServerboundMovePlayerPacket packet) {
        // The position and rotation are taken as sent, with none of the movement checks Minecraft
        // makes.
        player.setPos(packet.x(), packet.y(), packet.z());
        player.setYRot(packet.yRot());
        player.setXRot(packet.xRot());
        player.setShiftKeyDown(packet.crouching());
        player.setSprinting(packet.sprinting());
    }

    /** The player uses the item in that hand; what the use leaves becomes the hand's stack. */
    public void handleUseItem(ServerboundUseItemPacket packet) {
        ItemStack stack = player.getItemInHand(packet.hand());
        player.setItemInHand(packet.hand(), stack.getItem().use(player.level(), player, packet.hand()).getObject());
    }

    /** The player used a block: the block does what it does when used. */
    public void handleUseItemOn(ServerboundUseItemOnPacket packet) {
        var level = player.level();
        var state = level.getBlockState(packet.pos());
        // Only the block's own use runs, without Minecraft's reach check or the held item's use on
        // the block.
        state.getBlock().use(state, level, packet.pos(), player);
    }

    public void handleChat(ServerboundChatPacket packet) {
        // Chat goes out as a system line built from the name, not as a signed player chat message
        // as in Minecraft.
        Component line = Component.literal("<" + player.getGameProfile().getName() + "> " + packet.message());
        for (ServerPlayer p : server.getPlayerList().getPlayers()) p.connection.send(new ClientboundSystemChatPacket(line));
    }

    /** A click in the open menu: run by the menu, then what changed goes back to the client. */
    public void handleContainerClick(ServerboundContainerClickPacket packet) {
        var menu = player.containerMenu;
        if (menu.containerId != packet.containerId() || !menu.stillValid(player)) return;
        int slot = packet.slotNum();
        if (slot != net.minecraft.world.inventory.AbstractContainerMenu.SLOT_CLICKED_OUTSIDE && (slot < -1 || slot >= menu.slots.size())) return;
        menu.clicked(slot, packet.buttonNum(), packet.clickType(), player);
        menu.broadcastChanges();
    }

    public void handleContainerClose(ServerboundContainerClosePacket packet) {
        if (player.containerMenu.containerId == packet.containerId()) player.doCloseContainer();
    }
}
