// Stand-in for Minecraft's ServerboundCustomPayloadPacket (not served by Maven Central): written from this project's callers.
package net.minecraft.network.protocol.common;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ServerboundCustomPayloadPacket(CustomPacketPayload payload) implements Packet<PacketListener> {
    @Override public void handle(PacketListener listener) { listener.handleCustomPayload(payload); }
}
