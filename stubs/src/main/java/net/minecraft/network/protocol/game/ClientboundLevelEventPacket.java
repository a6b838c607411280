// Stand-in for Minecraft's ClientboundLevelEventPacket (not served by Maven Central).
package net.minecraft.network.protocol.game;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;

/** A level event at a block (1010 a jukebox starts the song {@code data}, 1011 it stops, ...). */
public record ClientboundLevelEventPacket(int type, BlockPos pos, int data) implements Packet<ClientPacketListener> {
    @Override public void handle(ClientPacketListener listener) { listener.handleLevelEvent(this); }
}
