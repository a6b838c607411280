// Stand-in for Minecraft's PacketListener (not served by Maven Central): written from this project's callers.
package net.minecraft.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** The side that handles what a connection receives. */
public interface PacketListener {
    void handleCustomPayload(CustomPacketPayload payload);
}
