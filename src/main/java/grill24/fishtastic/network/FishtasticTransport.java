/*
 * Thin wrappers over the platform PacketDistributor, so every packet class sends through one
 * place: sendToServer goes from a client to the server, and sendToPlayer goes from the server to
 * one player.
 */
package grill24.fishtastic.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/** Sends the mod's payloads. */
public final class FishtasticTransport {
    private FishtasticTransport() {
    }

    public static void sendToServer(CustomPacketPayload payload) {
        PacketDistributor.sendToServer(payload);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        PacketDistributor.sendToPlayer(player, payload);
    }
}
