// Stand-in for Minecraft's ServerboundUseItemOnPacket (not served by Maven Central).
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

/** The player used (right-clicked) a block. */
public record ServerboundUseItemOnPacket(BlockPos pos) implements Packet<ServerGamePacketListenerImpl> {
    @Override public void handle(ServerGamePacketListenerImpl listener) { listener.handleUseItemOn(this); }
}
