// Stand-in for Minecraft's ClientboundRemoveEntitiesPacket (not served by Maven Central): entities (here
// other players) that left the client's level.
package net.minecraft.network.protocol.game;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.Packet;

public record ClientboundRemoveEntitiesPacket(int... entityIds) implements Packet<ClientPacketListener> {
    @Override public void handle(ClientPacketListener listener) { listener.handleRemoveEntities(this); }
}
