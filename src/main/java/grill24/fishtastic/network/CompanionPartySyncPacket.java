package grill24.fishtastic.network;

import grill24.fishtastic.companion.CompanionParty;
import grill24.fishtastic.companion.CompanionPartyClientCache;
import grill24.fishtastic.companion.CompanionStorage;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * S2C: syncs a (possibly other) player's companion party to a client.
 * Also sent to a player about themselves.
 */
public record CompanionPartySyncPacket(UUID owner, CompanionParty party) implements CustomPacketPayload {
    public static final Type<CompanionPartySyncPacket> TYPE = new Type<>(FishtasticPackets.COMPANION_PARTY_SYNC_ID);

    /**
     * Wire order is owner UUID, then party. Both sides use this one codec, so reordering the
     * fields changes the format for client and server together.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CompanionPartySyncPacket> STREAM_CODEC =
            StreamCodec.composite(
                    UUIDUtil.STREAM_CODEC, CompanionPartySyncPacket::owner,
                    CompanionParty.STREAM_CODEC, CompanionPartySyncPacket::party,
                    CompanionPartySyncPacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * The cache update is deferred through enqueueWork rather than applied on the thread that
     * decoded the packet.
     */
    public static void handleServerToClient(CompanionPartySyncPacket packet, FishtasticPackets.IPacketContext ctx) {
        // Only populates the client-side cache.
        ctx.enqueueWork(() -> CompanionPartyClientCache.apply(packet.owner(), packet.party()));
    }

    /** Sends one player's party data to one recipient. */
    public static void sendToPlayer(ServerPlayer to, UUID owner, CompanionParty party) {
        FishtasticTransport.sendToPlayer(to, new CompanionPartySyncPacket(owner, party));
    }

    /** Syncs every online player's party to one recipient (e.g. when they join). */
    public static void syncAllTo(ServerPlayer to) {
        if (to.getServer() == null) return;
        // The recipient is in the player list too, so this also sends them their own party.
        for (ServerPlayer owner : to.getServer().getPlayerList().getPlayers()) {
            sendToPlayer(to, owner.getUUID(), CompanionStorage.party(owner));
        }
    }

    /**
     * Syncs all known parties both ways when a player joins: the joiner receives every online
     * player's companions, and every other online player receives the joiner's companions.
     */
    public static void onPlayerJoin(ServerPlayer joined) {
        // The joiner already receives their own party here, so the loop below skips them to avoid
        // sending it twice.
        syncAllTo(joined);

        MinecraftServer server = joined.level().getServer();
        if (server == null) return;
        // The party is looked up once and the same object is sent to every observer.
        CompanionParty party = CompanionStorage.party(joined);
        for (ServerPlayer observer : server.getPlayerList().getPlayers()) {
            if (observer != joined) {
                sendToPlayer(observer, joined.getUUID(), party);
            }
        }
    }
}
