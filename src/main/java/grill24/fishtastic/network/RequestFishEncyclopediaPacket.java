/*
 * Answers a client's request for its encyclopedia data on the server. The handler runs as queued
 * work and ignores a context whose player is not a ServerPlayer. It then replies with a
 * FishEncyclopediaSyncPacket built from the world's FishCatchSavedData. Only when openedBook is
 * true does it also notify the encyclopedia and companion tutorial managers.
 */
package grill24.fishtastic.network;

import grill24.fishtastic.server.FishCatchSavedData;
import grill24.fishtastic.tutorial.CompanionTutorialManager;
import grill24.fishtastic.tutorial.EncyclopediaTutorialManager;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/**
 * C2S: asks for the player's encyclopedia data, answered with a {@link FishEncyclopediaSyncPacket}.
 * {@code openedBook} says the encyclopedia itself was opened, which drives its tutorials.
 */
public record RequestFishEncyclopediaPacket(boolean openedBook) implements CustomPacketPayload {
    public static final Type<RequestFishEncyclopediaPacket> TYPE = new Type<>(FishtasticPackets.REQUEST_FISH_ENCYCLOPEDIA_ID);
    /**
     * The only field, written as a single boolean.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestFishEncyclopediaPacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, RequestFishEncyclopediaPacket::openedBook,
            RequestFishEncyclopediaPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handleClientToServer(RequestFishEncyclopediaPacket packet, FishtasticPackets.IPacketContext ctx) {
        ctx.enqueueWork(() -> {
            // The pattern check also binds player; a null or non-server player ends the work with
            // nothing sent.
            if (!(ctx.getPlayer() instanceof ServerPlayer player)) {
                return;
            }
            FishEncyclopediaSyncPacket.sendToPlayer(player, FishCatchSavedData.getOrCreate(player.level().getServer()));
            // The sync is sent first in either case. A plain data refresh, with openedBook false,
            // never reaches the tutorial managers.
            if (packet.openedBook()) {
                EncyclopediaTutorialManager.onEncyclopediaOpened(player);
                CompanionTutorialManager.onEncyclopediaOpened(player);
            }
        });
    }
}
