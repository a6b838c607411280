// Stand-in for Minecraft's ClientboundContainerSetDataPacket (not served by Maven Central): one data slot of a menu.
package net.minecraft.network.protocol.game;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.Packet;

public record ClientboundContainerSetDataPacket(int containerId, int id, int value) implements Packet<ClientPacketListener> {
    @Override public void handle(ClientPacketListener listener) { listener.handleContainerSetData(this); }
}
