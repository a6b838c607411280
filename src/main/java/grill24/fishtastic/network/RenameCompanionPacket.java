package grill24.fishtastic.network;

import grill24.fishtastic.companion.CompanionParty;
import grill24.fishtastic.companion.Companions;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/**
 * Carries a rename request for the companion in one party slot. The server applies the rename
 * through {@link Companions#rename} and reports the outcome back to the client.
 */
public record RenameCompanionPacket(int slot, String name) implements CustomPacketPayload {
    public static final int MAX_NAME_LENGTH = 32;

    public static final Type<RenameCompanionPacket> TYPE = new Type<>(FishtasticPackets.RENAME_COMPANION_ID);
    public static final StreamCodec<RegistryFriendlyByteBuf, RenameCompanionPacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, RenameCompanionPacket::slot,
            ByteBufCodecs.STRING_UTF8, RenameCompanionPacket::name,
            RenameCompanionPacket::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Server-side handler. Checks the slot, applies the rename, then reports the outcome back so the
     * client can react rather than assuming the rename landed.
     */
    public static void handleClientToServer(RenameCompanionPacket packet, FishtasticPackets.IPacketContext ctx) {
        ctx.enqueueWork(() -> {
            // Non-server senders are ignored and get no feedback.
            if (!(ctx.getPlayer() instanceof ServerPlayer player)) {
                return;
            }
            // The slot is checked first, so rename never runs on an invalid slot. A bad slot and a
            // failed rename both report NOTHING_TO_RENAME.
            boolean renamed = CompanionParty.validSlot(packet.slot())
                    && Companions.rename(player, packet.slot(), packet.name());
            FishtasticTransport.sendToPlayer(player, new CompanionFeedbackPacket(
                    renamed ? CompanionFeedbackPacket.Outcome.RENAMED
                            : CompanionFeedbackPacket.Outcome.NOTHING_TO_RENAME));
        });
    }
}
