/*
 * Sends a fish item stack and an optional inventory slot from client to server, where
 * Companions.bond tries to bond it as a companion and the server answers with a
 * CompanionFeedbackPacket built from the bond result.
 */
package grill24.fishtastic.network;

import grill24.fishtastic.companion.Companions;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** C→S: the player asks to bond the fish described by {@code fish}; {@code slot} is -1 when not given. */
public record BondCompanionPacket(ItemStack fish, int slot) implements CustomPacketPayload {

    public BondCompanionPacket(ItemStack fish) {
        this(fish, -1);
    }

    public static final CustomPacketPayload.Type<BondCompanionPacket> TYPE =
            new CustomPacketPayload.Type<>(FishtasticPackets.BOND_COMPANION_ID);

    /**
     * OPTIONAL_STREAM_CODEC accepts an empty stack, so an empty fish reaches Companions.bond
     * rather than failing to decode.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BondCompanionPacket> STREAM_CODEC = StreamCodec.composite(
            ItemStack.OPTIONAL_STREAM_CODEC, BondCompanionPacket::fish,
            ByteBufCodecs.VAR_INT, BondCompanionPacket::slot,
            BondCompanionPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handleClientToServer(BondCompanionPacket packet, FishtasticPackets.IPacketContext ctx) {
        ctx.enqueueWork(() -> {
            Player player = ctx.getPlayer();
            if (!(player instanceof ServerPlayer serverPlayer)) return;
            // Feedback is sent for every result, success or not, once the sender is a server
            // player.
            Companions.BondResult result = Companions.bond(serverPlayer, packet.fish(), packet.slot());
            FishtasticTransport.sendToPlayer(serverPlayer,
                    new CompanionFeedbackPacket(CompanionFeedbackPacket.of(result)));
        });
    }
}
