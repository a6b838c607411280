/*
 * Sends the outcome of a companion action from server to client as a single enum value, which the
 * client passes to a handler registered through registerClientHandler.
 */
package grill24.fishtastic.network;

import grill24.fishtastic.companion.Companions;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * S→C feedback for a companion action.
 */
public record CompanionFeedbackPacket(CompanionFeedbackPacket.Outcome outcome) implements CustomPacketPayload {

    /**
     * Outcomes are encoded by ordinal, so constant order must match on both sides.
     */
    public enum Outcome {
        BONDED, NOT_A_FISH, LOCKED, NOT_CARRIED, RENAMED, NOTHING_TO_RENAME, INVENTORY_FULL, PARTY_FULL;
    }

    public interface ClientHandler {
        void handle(CompanionFeedbackPacket packet);
    }

    /**
     * Each bond result maps to the outcome of the same name; RENAMED and NOTHING_TO_RENAME never
     * come from this mapping.
     */
    public static Outcome of(Companions.BondResult result) {
        return switch (result) {
            case BONDED -> Outcome.BONDED;
            case NOT_A_FISH -> Outcome.NOT_A_FISH;
            case LOCKED -> Outcome.LOCKED;
            case NOT_CARRIED -> Outcome.NOT_CARRIED;
            case INVENTORY_FULL -> Outcome.INVENTORY_FULL;
            case PARTY_FULL -> Outcome.PARTY_FULL;
        };
    }

    public static final CustomPacketPayload.Type<CompanionFeedbackPacket> TYPE =
            new CustomPacketPayload.Type<>(FishtasticPackets.COMPANION_FEEDBACK_ID);

    public static final StreamCodec<RegistryFriendlyByteBuf, CompanionFeedbackPacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT.map(i -> Outcome.values()[i], Enum::ordinal), CompanionFeedbackPacket::outcome,
            CompanionFeedbackPacket::new);

    /**
     * Public and static, so it can also be set directly; it is null until a handler is registered.
     */
    public static ClientHandler clientHandler;

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void registerClientHandler(ClientHandler handler) {
        clientHandler = handler;
    }

    public static void handleServerToClient(CompanionFeedbackPacket packet, FishtasticPackets.IPacketContext ctx) {
        ctx.enqueueWork(() -> {
            // With no handler registered the packet is dropped without logging.
            if (clientHandler != null) clientHandler.handle(packet);
        });
    }
}
