package grill24.fishtastic.network;

import grill24.fishtastic.server.AmbientContextServer;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * C2S: client asks the server for the ambient context of a set of water-patch origins.
 *
 * <p>Each origin is identified by {@code dimension + patchKey + pos} together with the generations
 * the client currently holds for it.
 */
public record AmbientContextRequestPacket(long session, int requestGeneration, List<AmbientContextRequestPacket.Origin> origins) implements CustomPacketPayload {

    /** Cap on the number of origins per request. */
    public static final int MAX_ORIGINS = 4;

    /**
     * Field order here is the wire order; both sides must agree, and any added field changes the
     * packet layout.
     */
    public record Origin(ResourceLocation dimension, long patchKey, int geometryGeneration, int contextGeneration, BlockPos pos) {
        public static final StreamCodec<RegistryFriendlyByteBuf, Origin> STREAM_CODEC = StreamCodec.composite(
                ResourceLocation.STREAM_CODEC, Origin::dimension,
                ByteBufCodecs.VAR_LONG, Origin::patchKey,
                ByteBufCodecs.VAR_INT, Origin::geometryGeneration,
                ByteBufCodecs.VAR_INT, Origin::contextGeneration,
                BlockPos.STREAM_CODEC, Origin::pos,
                Origin::new);
    }

    public static final CustomPacketPayload.Type<AmbientContextRequestPacket> TYPE =
            new CustomPacketPayload.Type<>(FishtasticPackets.AMBIENT_CONTEXT_REQUEST_ID);

    /**
     * ByteBufCodecs.list(MAX_ORIGINS) rejects a list longer than four, so senders must split
     * larger origin sets across requests.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AmbientContextRequestPacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_LONG, AmbientContextRequestPacket::session,
            ByteBufCodecs.VAR_INT, AmbientContextRequestPacket::requestGeneration,
            Origin.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_ORIGINS)), AmbientContextRequestPacket::origins,
            AmbientContextRequestPacket::new);

    /**
     * List.copyOf also throws on a null list or null origin, so a packet never holds nulls.
     */
    public AmbientContextRequestPacket {
        // Keep the record immutable.
        origins = List.copyOf(origins);
    }

    @Override public Type<AmbientContextRequestPacket> type() { return TYPE; }

    /**
     * Server-side handler: forwards the request to {@link AmbientContextServer} for server players.
     */
    public static void handleClientToServer(AmbientContextRequestPacket packet, FishtasticPackets.IPacketContext ctx) {
        // Handling goes through the context's work queue, not the network callback, before
        // touching server state.
        ctx.enqueueWork(() -> {
            Player player = ctx.getPlayer();
            // Anything other than a server player is dropped without a reply.
            if (!(player instanceof ServerPlayer serverPlayer)) {
                return;
            }
            AmbientContextServer.handle(serverPlayer, packet);
        });
    }
}
