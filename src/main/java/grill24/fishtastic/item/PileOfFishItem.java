package grill24.fishtastic.item;

import grill24.fishtastic.FishtasticItemData;
import grill24.fishtastic.FishtasticItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BundleContents;

/**
 * A pile of fish: several fish carried as one stack, held as its bundle contents.
 */
public class PileOfFishItem extends Item {

    public PileOfFishItem(Properties properties) {
        super(properties);
    }

    /**
     * Double-click with a pile on the cursor: every slot the menu lets a double-click collect from
     * gives up the fish that match a stack already in the pile (button 0 from the first slot on,
     * otherwise from the last). Returns true when the pile took anything; false leaves the click to
     * the menu.
     */
    public static boolean tryQuickCollectIntoPile(AbstractContainerMenu menu, Player player, int button) {
        ItemStack pile = menu.getCarried();
        if (!pile.is(FishtasticItems.PILE_OF_FISH.value())) {
            return false;
        }
        List<ItemStack> contents = new ArrayList<>();
        for (ItemStack fish : FishtasticItemData.bundleContentsOrEmpty(pile).items()) {
            contents.add(fish.copy());
        }
        boolean collected = false;
        int start = button == 0 ? 0 : menu.slots.size() - 1;
        int step = button == 0 ? 1 : -1;
        for (int i = start; i >= 0 && i < menu.slots.size(); i += step) {
            Slot slot = menu.slots.get(i);
            ItemStack there = slot.getItem();
            if (there.isEmpty() || indexOf(contents, there) < 0
                    || !slot.mayPickup(player) || !menu.canTakeItemForPickAll(pile, slot)) {
                continue;
            }
            ItemStack taken = slot.safeTake(there.getCount(), Integer.MAX_VALUE, player);
            if (!taken.isEmpty()) {
                add(contents, taken);
                collected = true;
            }
        }
        if (collected) {
            FishtasticItemData.setBundleContents(pile, new BundleContents(contents));
        }
        return collected;
    }

    private static int indexOf(List<ItemStack> contents, ItemStack fish) {
        for (int i = 0; i < contents.size(); i++) {
            if (FishtasticItemData.isSameItemSameData(contents.get(i), fish)) {
                return i;
            }
        }
        return -1;
    }

    /** Tops up the matching stacks to their stack size, then adds what is left as a new stack. */
    private static void add(List<ItemStack> contents, ItemStack fish) {
        for (ItemStack held : contents) {
            if (fish.isEmpty()) {
                return;
            }
            if (FishtasticItemData.isSameItemSameData(held, fish)) {
                int moved = Math.min(fish.getCount(), held.getMaxStackSize() - held.getCount());
                if (moved > 0) {
                    held.grow(moved);
                    fish.shrink(moved);
                }
            }
        }
        if (!fish.isEmpty()) {
            contents.add(fish);
        }
    }
}
