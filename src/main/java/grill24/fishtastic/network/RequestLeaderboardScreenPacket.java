/*
 * Asks the server to open the Fishtastic menu for the sending player; the packet carries no data.
 */
package grill24.fishtastic.network;

import grill24.fishtastic.compat.GelatinOpenMenuCompat;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/**
 * C2S: a request for the leaderboard screen, opened through the {@link GelatinOpenMenuCompat}
 * Fishtastic menu.
 */
public record RequestLeaderboardScreenPacket() implements CustomPacketPayload {
    public static final Type<RequestLeaderboardScreenPacket> TYPE = new Type<>(FishtasticPackets.REQUEST_LEADERBOARD_SCREEN_ID);
    /**
     * The unit codec writes no bytes, and decoding always yields this one shared instance.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestLeaderboardScreenPacket> STREAM_CODEC =
            StreamCodec.unit(new RequestLeaderboardScreenPacket());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handleClientToServer(RequestLeaderboardScreenPacket packet, FishtasticPackets.IPacketContext ctx) {
        ctx.enqueueWork(() -> {
            // Contexts whose player is not a server player are ignored.
            if (ctx.getPlayer() instanceof ServerPlayer serverPlayer) {
                GelatinOpenMenuCompat.openFishtasticMenu(serverPlayer);
            }
        });
    }
}
