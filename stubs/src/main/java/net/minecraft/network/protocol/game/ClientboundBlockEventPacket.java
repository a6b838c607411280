// Stand-in for Minecraft's ClientboundBlockEventPacket (not served by Maven Central).
package net.minecraft.network.protocol.game;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.Block;

/** A block event (a note block's note, a piston's push) for clients to run on their side. */
public record ClientboundBlockEventPacket(BlockPos pos, Block block, int b0, int b1) implements Packet<ClientPacketListener> {
    @Override public void handle(ClientPacketListener listener) { listener.handleBlockEvent(this); }
}
