// Stand-in for Minecraft's chunk data packet (not served by Maven Central): a copy of one chunk.
package net.minecraft.network.protocol.game;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.chunk.LevelChunk;

public record ClientboundLevelChunkPacket(LevelChunk chunk) implements Packet<ClientPacketListener> {
    @Override public void handle(ClientPacketListener listener) { listener.handleLevelChunk(this); }
}
