/*
 * Builds fish stacks by species id, wraps stacks into a pile-of-fish item, unlocks bonds and
 * counts loose fish. The companion test classes use all of these through a static import.
 */
package grill24.fishtastic.companion;

import grill24.fishtastic.Fishtastic;
import grill24.fishtastic.FishtasticItemData;
import grill24.fishtastic.FishtasticItems;
import grill24.fishtastic.server.FishCatchSavedData;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BundleContents;

/** Fish, piles and bond unlocks for the companion tests. */
final class CompanionGame {
    private CompanionGame() {
    }

    /**
     * Species names are resolved under the mod's namespace through Fishtastic.id before the
     * registry lookup.
     */
    static ItemStack fish(String species, int count) {
        return new ItemStack(BuiltInRegistries.ITEM.get(Fishtastic.id(species)), count);
    }

    /**
     * The given stacks become the pile's bundle contents in argument order.
     */
    static ItemStack pile(ItemStack... fish) {
        ItemStack pile = new ItemStack(FishtasticItems.PILE_OF_FISH.value());
        FishtasticItemData.setBundleContents(pile, new BundleContents(List.of(fish)));
        return pile;
    }

    /**
     * Unlocks are written into the player's quest state, which sits in the server-wide catch saved
     * data.
     */
    static void unlock(ServerPlayer player, String... species) {
        FishCatchSavedData data = FishCatchSavedData.getOrCreate(player.getServer());
        for (String s : species) {
            data.getOrCreateQuestState(player).unlockCompanionBond(Fishtastic.id(s));
        }
    }

    /** How many of a species the player carries loose in the inventory. */
    static int carried(ServerPlayer player, String species) {
        int n = 0;
        // Inventory.items holds only the main slots, so armour, offhand, party slots and fish
        // inside piles are not counted.
        for (ItemStack stack : player.getInventory().items) {
            if (stack.is(BuiltInRegistries.ITEM.get(Fishtastic.id(species)))) n += stack.getCount();
        }
        return n;
    }
}
