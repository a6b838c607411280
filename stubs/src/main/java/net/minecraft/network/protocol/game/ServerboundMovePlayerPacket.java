// Stand-in for Minecraft's ServerboundMovePlayerPacket (not served by Maven Central): where the client moved its player.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

/**
 * Minecraft's move packet has no crouch or sprint flags.
 */
public record ServerboundMovePlayerPacket(double x, double y, double z, float yRot, float xRot, boolean crouching, boolean sprinting)
        implements Packet<ServerGamePacketListenerImpl> {
    @Override public void handle(ServerGamePacketListenerImpl listener) { listener.handleMovePlayer(this); }
}
