// Stand-in for Minecraft's ServerPlayer (not served by Maven Central): written from this project's callers.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import io.netty.buffer.Unpooled;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSyncAttachmentPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** A player on the server, with its connection. */
public class ServerPlayer extends Player {
    private final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    private int containerCounter;
    /** Where the other players' clients last saw this one (x, y, z, yaw, pitch). */
    private double[] lastSentPlace = new double[0];

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation information) {
        super(level, profile);
        this.server = server;
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }

    public MinecraftServer getServer() { return server; }

    @Override public void sendSystemMessage(Component message) {
        if (connection != null) connection.send(new ClientboundSystemChatPacket(message));
    }

    // --- menus: the server side runs them, the client is sent what they show ---

    /** Opens a menu for this player (closing any other) and tells the client to open its side; empty when none was made. */
    public java.util.OptionalInt openMenu(MenuProvider provider) {
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return java.util.OptionalInt.empty();
        connection.send(new ClientboundOpenScreenPacket(menu.containerId, menu.getType(), provider.getDisplayName()));
        initMenu(menu);
        containerMenu = menu;
        return java.util.OptionalInt.of(containerCounter);
    }

    /** Starts keeping the client's inventory menu in step (on joining). */
    public void initInventoryMenu() { initMenu(inventoryMenu); }

    private void initMenu(AbstractContainerMenu menu) {
        menu.setSynchronizer(new ContainerSynchronizer() {
            @Override public void sendInitialData(AbstractContainerMenu m, java.util.List<ItemStack> items, ItemStack carried, int[] data) {
                connection.send(new ClientboundContainerSetContentPacket(m.containerId, items, carried));
                for (int i = 0; i < data.length; i++) sendDataChange(m, i, data[i]);
            }

            @Override public void sendSlotChange(AbstractContainerMenu m, int slot, ItemStack stack) {
                connection.send(new ClientboundContainerSetSlotPacket(m.containerId, slot, stack));
            }

            @Override public void sendCarriedChange(AbstractContainerMenu m, ItemStack stack) {
                connection.send(new ClientboundContainerSetSlotPacket(-1, ClientboundContainerSetSlotPacket.CARRIED_ITEM, stack));
            }

            @Override public void sendDataChange(AbstractContainerMenu m, int id, int value) {
                connection.send(new ClientboundContainerSetDataPacket(m.containerId, id, value));
            }
        });
    }

    /** Closes the open menu on both sides. */
    @Override public void closeContainer() {
        connection.send(new ClientboundContainerClosePacket(containerMenu.containerId));
        doCloseContainer();
    }

    /** The client closed its menu (or the server did): the menu is told, and the inventory menu is open again. */
    public void doCloseContainer() {
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    /** Each tick: the open menu sends its changes (and closes if no longer valid); other players see where this one is. */
    @Override public void tick() {
        super.tick();
        containerMenu.broadcastChanges();
        if (!containerMenu.stillValid(this)) closeContainer();
        double[] place = {getX(), getY(), getZ(), getYRot(), getXRot()};
        if (!java.util.Arrays.equals(place, lastSentPlace)) {
            lastSentPlace = place;
            var packet = new ClientboundTeleportEntityPacket(getId(), getX(), getY(), getZ(), getYRot(), getXRot());
            for (ServerPlayer p : serverLevel().players()) if (p != this && p.connection != null) p.connection.send(packet);
        }
    }

    /** Commands run as this player; in single player the owner may use every command. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, server, serverLevel(), server.isSingleplayerOwner(getGameProfile()) ? 4 : 0);
    }

    /** A synced attachment changed: every player in the level receives it. */
    @Override protected void syncAttachment(AttachmentType<?> type) {
        if (connection == null || level() == null) return;
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), server.registryAccess());
        encodeAttachment(type, buf);
        byte[] data = new byte[buf.readableBytes()];
        buf.readBytes(data);
        buf.release();
        var packet = new ClientboundSyncAttachmentPacket(getId(), NeoForgeRegistries.ATTACHMENT_TYPES.getKey(type), data);
        for (ServerPlayer p : serverLevel().players()) if (p.connection != null) p.connection.send(packet);
    }
}
