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
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** A player on the server, with its connection. */
public class ServerPlayer extends Player {
    private final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation information) {
        super(level, profile);
        this.server = server;
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }

    @Override public MinecraftServer getServer() { return server; }

    @Override public void sendSystemMessage(Component message) {
        if (connection != null) connection.send(new ClientboundSystemChatPacket(message));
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
