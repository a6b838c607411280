/*
 * Carries the player's main tutorial step from the server to that client, encoded with
 * TutorialStep's own stream codec. sendToPlayer wraps the step and sends it. On arrival,
 * handleServerToClient runs the registered client handler inside work queued through the packet
 * context.
 */
package grill24.fishtastic.network;

import grill24.fishtastic.tutorial.TutorialStep;

import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/** S2C: the player's main (fishing) tutorial step. */
public record TutorialSyncPacket(TutorialStep step) implements CustomPacketPayload {
    public static final Type<TutorialSyncPacket> TYPE = new Type<>(FishtasticPackets.TUTORIAL_SYNC_ID);
    /**
     * A single-field composite, so the wire form is exactly TutorialStep's encoding.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TutorialSyncPacket> STREAM_CODEC = StreamCodec.composite(
            TutorialStep.STREAM_CODEC, TutorialSyncPacket::step,
            TutorialSyncPacket::new);

    /**
     * Packets are dropped until registerClientHandler installs a handler; each registration
     * replaces the last.
     */
    private static Consumer<TutorialSyncPacket> clientHandler = packet -> {};

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void registerClientHandler(Consumer<TutorialSyncPacket> handler) {
        clientHandler = handler;
    }

    public static void handleServerToClient(TutorialSyncPacket packet, FishtasticPackets.IPacketContext ctx) {
        ctx.enqueueWork(() -> clientHandler.accept(packet));
    }

    public static void sendToPlayer(ServerPlayer player, TutorialStep step) {
        FishtasticTransport.sendToPlayer(player, new TutorialSyncPacket(step));
    }
}
