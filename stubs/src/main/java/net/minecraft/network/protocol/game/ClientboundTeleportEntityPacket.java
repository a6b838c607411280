// Stand-in for Minecraft's ClientboundTeleportEntityPacket (not served by Maven Central): where another
// player now is and which way it faces.
package net.minecraft.network.protocol.game;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.Packet;

public record ClientboundTeleportEntityPacket(int id, double x, double y, double z, float yRot, float xRot)
        implements Packet<ClientPacketListener> {
    @Override public void handle(ClientPacketListener listener) { listener.handleTeleportEntity(this); }
}
