// Stand-in for Minecraft's ServerboundContainerClickPacket (not served by Maven Central): a click in the
// menu open on the client, run by the server.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.inventory.ClickType;

/**
 * No state id, changed slots or carried item here, unlike Minecraft's packet.
 */
public record ServerboundContainerClickPacket(int containerId, int slotNum, int buttonNum, ClickType clickType)
        implements Packet<ServerGamePacketListenerImpl> {
    @Override public void handle(ServerGamePacketListenerImpl listener) { listener.handleContainerClick(this); }
}
