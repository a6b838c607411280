/*
 * Pushes a player's current companion tutorial step to that player's client. sendToPlayer wraps
 * the step in a packet and sends it through FishtasticTransport. On the client, the queued work
 * forwards the packet to the registered ClientHandler, or drops it if none is set.
 */
package grill24.fishtastic.network;

import grill24.fishtastic.Fishtastic;
import grill24.fishtastic.tutorial.CompanionTutorialStep;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/**
 * S2C: syncs the player's current companion tutorial step to the client.
 */
public record CompanionTutorialSyncPacket(CompanionTutorialStep step) implements CustomPacketPayload {
    public static final Type<CompanionTutorialSyncPacket> TYPE =
            new Type<>(Fishtastic.id("companion_tutorial_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, CompanionTutorialSyncPacket> STREAM_CODEC =
            StreamCodec.composite(
                    CompanionTutorialStep.STREAM_CODEC, CompanionTutorialSyncPacket::step,
                    CompanionTutorialSyncPacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /** Client-side handler, set through {@link #registerClientHandler}. */
    public interface ClientHandler {
        void handle(CompanionTutorialSyncPacket packet);
    }

    /**
     * This is a single static slot for the client handler, and the last call to
     * registerClientHandler wins.
     */
    public static ClientHandler clientHandler;

    public static void registerClientHandler(ClientHandler handler) {
        clientHandler = handler;
    }

    public static void handleServerToClient(CompanionTutorialSyncPacket packet, FishtasticPackets.IPacketContext ctx) {
        ctx.enqueueWork(() -> {
            // The handler is read when the queued work runs, not when the packet arrives.
            if (clientHandler != null) {
                clientHandler.handle(packet);
            }
        });
    }

    public static void sendToPlayer(ServerPlayer player, CompanionTutorialStep step) {
        FishtasticTransport.sendToPlayer(player, new CompanionTutorialSyncPacket(step));
    }
}
