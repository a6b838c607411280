// Stand-in for Minecraft's ClientboundBlockUpdatePacket (not served by Maven Central).
package net.minecraft.network.protocol.game;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.state.BlockState;

public record ClientboundBlockUpdatePacket(BlockPos pos, BlockState state) implements Packet<ClientPacketListener> {
    @Override public void handle(ClientPacketListener listener) { listener.handleBlockUpdate(this); }
}
