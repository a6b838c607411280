// Stand-in for NeoForge's attachment sync payload (not served by Maven Central): one entity's synced
// attachment, as the bytes its stream codec wrote.
package net.minecraft.network.protocol.game;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;

public record ClientboundSyncAttachmentPacket(int entityId, ResourceLocation type, byte[] data) implements Packet<ClientPacketListener> {
    @Override public void handle(ClientPacketListener listener) { listener.handleSyncAttachment(this); }
}
