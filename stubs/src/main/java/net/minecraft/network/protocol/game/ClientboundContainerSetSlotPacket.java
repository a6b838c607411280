// Stand-in for Minecraft's ClientboundContainerSetSlotPacket (not served by Maven Central): one slot of a
// menu; container id -1 with slot -1 is the cursor.
package net.minecraft.network.protocol.game;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

/**
 * No state id here, unlike Minecraft's packet.
 */
public record ClientboundContainerSetSlotPacket(int containerId, int slot, ItemStack item) implements Packet<ClientPacketListener> {
    public static final int CARRIED_ITEM = -1;

    public ClientboundContainerSetSlotPacket {
        item = item.copy();
    }

    @Override public void handle(ClientPacketListener listener) { listener.handleContainerSetSlot(this); }
}
