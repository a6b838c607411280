// Stand-in for Minecraft's ClientboundContainerSetContentPacket (not served by Maven Central): every slot
// of a menu and the cursor.
package net.minecraft.network.protocol.game;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

import java.util.List;

/**
 * Carries no state id, unlike Minecraft's packet.
 */
public record ClientboundContainerSetContentPacket(int containerId, List<ItemStack> items, ItemStack carriedItem)
        implements Packet<ClientPacketListener> {
    public ClientboundContainerSetContentPacket {
        items = items.stream().map(ItemStack::copy).toList();
        carriedItem = carriedItem.copy();
    }

    @Override public void handle(ClientPacketListener listener) { listener.handleContainerContent(this); }
}
