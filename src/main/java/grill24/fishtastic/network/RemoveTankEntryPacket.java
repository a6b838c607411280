package grill24.fishtastic.network;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Taking an entry out of a fish tank. Its helper for handing a stack back to a player is shared
 * with the companion code.
 */
public final class RemoveTankEntryPacket {
    private RemoveTankEntryPacket() {
    }

    /** Puts {@code stack} into the player's inventory and drops whatever does not fit; an empty stack is ignored. */
    public static void giveOrDrop(ServerPlayer player, ItemStack stack) {
        if (stack.isEmpty()) {
            return;
        }
        if (!player.getInventory().add(stack)) {
            player.drop(stack, false);
        }
    }
}
