/*
 * Carries one encyclopedia tutorial step from the server to a single client. The server builds and
 * sends it through sendToPlayer. On arrival, handleServerToClient wraps the registered client
 * handler in work queued through the packet context, so the handler does not run inside the
 * network callback.
 */
package grill24.fishtastic.network;

import grill24.fishtastic.tutorial.EncyclopediaTutorialStep;

import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/** S2C: the player's encyclopedia tutorial step. */
public record EncyclopediaTutorialSyncPacket(EncyclopediaTutorialStep step) implements CustomPacketPayload {
    public static final Type<EncyclopediaTutorialSyncPacket> TYPE = new Type<>(FishtasticPackets.ENCYCLOPEDIA_TUTORIAL_SYNC_ID);
    public static final StreamCodec<RegistryFriendlyByteBuf, EncyclopediaTutorialSyncPacket> STREAM_CODEC = StreamCodec.composite(
            EncyclopediaTutorialStep.STREAM_CODEC, EncyclopediaTutorialSyncPacket::step,
            EncyclopediaTutorialSyncPacket::new);

    /**
     * Defaults to a no-op, so a packet that arrives before registerClientHandler is called is
     * silently dropped; each registration replaces the previous handler.
     */
    private static Consumer<EncyclopediaTutorialSyncPacket> clientHandler = packet -> {};

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void registerClientHandler(Consumer<EncyclopediaTutorialSyncPacket> handler) {
        clientHandler = handler;
    }

    public static void handleServerToClient(EncyclopediaTutorialSyncPacket packet, FishtasticPackets.IPacketContext ctx) {
        // The lambda reads the static clientHandler when the queued work runs, not when the packet
        // arrives.
        ctx.enqueueWork(() -> clientHandler.accept(packet));
    }

    public static void sendToPlayer(ServerPlayer player, EncyclopediaTutorialStep step) {
        FishtasticTransport.sendToPlayer(player, new EncyclopediaTutorialSyncPacket(step));
    }
}
