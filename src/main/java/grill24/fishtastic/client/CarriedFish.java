package grill24.fishtastic.client;

import grill24.fishtastic.FishtasticItemData;
import grill24.fishtastic.FishtasticItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Groups the fish a player carries, both loose in the inventory and inside piles of fish,
 * by item and components.
 */
public final class CarriedFish {
    private CarriedFish() {}

    /** One distinct stack (item plus components) and the total count held of it. */
    public record Group(ItemStack representative, int count) {}

    /**
     * Counts only the given species. Piles of fish are opened one level deep, and a pile with
     * other species adds nothing. An empty inventory gives an empty list.
     */
    public static List<Group> groupsOf(Player player, Item species) {
        var groups = new ArrayList<Group>();
        var inventory = player.getInventory();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            var stack = inventory.getItem(i);
            if (stack.isEmpty()) {
                continue;
            }
            if (stack.is(species)) {
                add(groups, stack);
            } else if (stack.is(FishtasticItems.PILE_OF_FISH.value())) {
                for (var fish : FishtasticItemData.bundleContentsOrEmpty(stack).items()) {
                    if (fish.is(species)) {
                        add(groups, fish);
                    }
                }
            }
        }
        return groups;
    }

    /**
     * Merges into the first group with equal item and components, or else starts a new group, so
     * groups stay in first-seen order. The representative is a copy, so later changes to the
     * source stack don't alter it.
     */
    private static void add(List<Group> groups, ItemStack stack) {
        for (int i = 0; i < groups.size(); i++) {
            var group = groups.get(i);
            if (ItemStack.isSameItemSameComponents(group.representative(), stack)) {
                // Group is a record, so a count is raised by replacing the entry.
                groups.set(i, new Group(group.representative(), group.count() + stack.getCount()));
                return;
            }
        }
        groups.add(new Group(stack.copy(), stack.getCount()));
    }

    /** Groups already-gathered fish stacks, with no player involved. */
    public static List<Group> group(List<ItemStack> stacks) {
        var groups = new ArrayList<Group>();
        for (var stack : stacks) {
            if (!stack.isEmpty()) {
                add(groups, stack);
            }
        }
        return groups;
    }
}
