// Stand-in for Minecraft's ClientboundLoginPacket (not served by Maven Central): the joining player's id, profile and place.
package net.minecraft.network.protocol.game;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.Packet;

public record ClientboundLoginPacket(int playerId, GameProfile profile, double x, double y, double z, float yRot, float xRot) implements Packet<ClientPacketListener> {
    @Override public void handle(ClientPacketListener listener) { listener.handleLogin(this); }
}
