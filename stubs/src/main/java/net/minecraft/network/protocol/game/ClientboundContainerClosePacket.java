// Stand-in for Minecraft's ClientboundContainerClosePacket (not served by Maven Central): the server closed a menu.
package net.minecraft.network.protocol.game;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.Packet;

public record ClientboundContainerClosePacket(int containerId) implements Packet<ClientPacketListener> {
    @Override public void handle(ClientPacketListener listener) { listener.handleContainerClose(this); }
}
