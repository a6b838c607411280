// Stand-in for Minecraft's ClientboundForgetLevelChunkPacket (not served by Maven Central).
package net.minecraft.network.protocol.game;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.ChunkPos;

public record ClientboundForgetLevelChunkPacket(ChunkPos pos) implements Packet<ClientPacketListener> {
    @Override public void handle(ClientPacketListener listener) { listener.handleForgetLevelChunk(this); }
}
