// Stand-in for Minecraft's ServerboundChatPacket (not served by Maven Central): a typed chat line.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

/**
 * Text only here; Minecraft's packet also carries timestamp, salt and signature.
 */
public record ServerboundChatPacket(String message) implements Packet<ServerGamePacketListenerImpl> {
    @Override public void handle(ServerGamePacketListenerImpl listener) { listener.handleChat(this); }
}
