// Stand-in for Minecraft's player spawn packet (not served by Maven Central): another player came into the
// client's level.
package net.minecraft.network.protocol.game;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.Packet;

public record ClientboundAddPlayerPacket(int entityId, GameProfile profile, double x, double y, double z, float yRot, float xRot)
        implements Packet<ClientPacketListener> {
    @Override public void handle(ClientPacketListener listener) { listener.handleAddPlayer(this); }
}
