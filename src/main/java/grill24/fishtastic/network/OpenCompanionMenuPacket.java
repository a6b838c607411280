/*
 * Handles a client request to open the companion menu, optionally with a species given as an item
 * stack. On the server, the handler opens a menu whose factory builds a CompanionMenu, passing the
 * stack's item or null when the stack is empty. It then tells CompanionTutorialManager that the
 * companions tab was opened.
 */
package grill24.fishtastic.network;

import grill24.fishtastic.Fishtastic;
import grill24.fishtastic.menu.CompanionMenu;
import grill24.fishtastic.tutorial.CompanionTutorialManager;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** C2S: opens the companion menu, optionally for the given species (empty stack for none). */
public record OpenCompanionMenuPacket(ItemStack species) implements CustomPacketPayload {

    public static final Type<OpenCompanionMenuPacket> TYPE = new Type<>(Fishtastic.id("open_companion_menu"));

    /**
     * OPTIONAL_STREAM_CODEC accepts an empty stack, which is how "no species" is sent. The plain
     * ItemStack codec rejects empty stacks.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenCompanionMenuPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ItemStack.OPTIONAL_STREAM_CODEC, OpenCompanionMenuPacket::species,
                    OpenCompanionMenuPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handleClientToServer(OpenCompanionMenuPacket packet, FishtasticPackets.IPacketContext ctx) {
        ctx.enqueueWork(() -> {
            Player sender = ctx.getPlayer();
            if (!(sender instanceof ServerPlayer player)) return;
            // openMenu calls this factory with the container id and the player's inventory. Only
            // the stack's item is used, and its count and components are ignored.
            player.openMenu(new SimpleMenuProvider(
                    (id, inventory, opener) -> new CompanionMenu(
                            id, inventory, packet.species.isEmpty() ? null : packet.species.getItem()),
                    Component.translatable("screen.fishtastic.companion.title")));
            CompanionTutorialManager.onCompanionsTabOpened(player);
        });
    }
}
