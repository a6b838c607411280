/*
 * Asks the server to move a fish from the open companion menu's pile into the player's inventory.
 * The only reply is feedback when the stack was not in the pile.
 */
package grill24.fishtastic.network;

import grill24.fishtastic.menu.CompanionMenu;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** Takes a carried fish OUT of the companion's pile into the player's inventory. */
public record TakePileFishPacket(ItemStack fish) implements CustomPacketPayload {
    public static final Type<TakePileFishPacket> TYPE = new Type<>(FishtasticPackets.TAKE_PILE_FISH_ID);
    /**
     * The optional codec lets an empty stack travel, so takeFromPile must cope with an empty
     * request.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TakePileFishPacket> STREAM_CODEC = StreamCodec.composite(
            ItemStack.OPTIONAL_STREAM_CODEC, TakePileFishPacket::fish,
            TakePileFishPacket::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handleClientToServer(TakePileFishPacket packet, FishtasticPackets.IPacketContext ctx) {
        ctx.enqueueWork(() -> {
            // Ignored unless the sender currently has a companion menu open.
            if (!(ctx.getPlayer() instanceof ServerPlayer player) || !(player.containerMenu instanceof CompanionMenu menu)) {
                return;
            }
            // A rejected take means the stack was never carried; tell the player.
            if (menu.takeFromPile(player, packet.fish()) == CompanionMenu.PileTake.NOT_CARRIED) {
                // Other take outcomes send no feedback from here.
                FishtasticTransport.sendToPlayer(player,
                        new CompanionFeedbackPacket(CompanionFeedbackPacket.Outcome.NOT_CARRIED));
            }
        });
    }
}
