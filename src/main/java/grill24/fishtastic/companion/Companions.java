package grill24.fishtastic.companion;

import grill24.fishtastic.FishtasticItemData;
import grill24.fishtastic.FishtasticItemTags;
import grill24.fishtastic.FishtasticItems;
import grill24.fishtastic.network.RemoveTankEntryPacket;
import grill24.fishtastic.network.RenameCompanionPacket;
import grill24.fishtastic.tutorial.CompanionTutorialManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BundleContents;

/**
 * Entry points for changing a player's companion party.
 */
public final class Companions {

    /**
     * Sentinel for "use the first empty slot". It is also compared against the result of
     * firstEmpty(), so that result must use the same value when the party is full.
     */
    public static final int FIRST_EMPTY = -1;

    private Companions() {
    }

    /**
     * Menu action: put {@code fish} in {@code slot}, or empty it when
     * {@code fish} is blank. Tutorial hooks fire only when a fish is placed.
     */
    public static void setFromMenu(ServerPlayer player, int slot, ItemStack fish) {
        // Only one fish is stored, whatever the stack count. The caller's stack is not shrunk
        // here.
        CompanionStorage.set(player, slot, fish.isEmpty() ? ItemStack.EMPTY : fish.copyWithCount(1));
        if (!fish.isEmpty()) {
            if (slot == 0) {
                CompanionTutorialManager.onLeadSelected(player);
            }
            CompanionTutorialManager.onEquipped(player);
        }
    }

    /**
     * Outcome of a slotting attempt — the caller picks the right feedback for
     * each, and nothing moves unless it reports {@link #BONDED}.
     */
    public enum BondResult {
        BONDED,
        NOT_A_FISH,
        LOCKED,
        NOT_CARRIED,
        INVENTORY_FULL,
        PARTY_FULL
    }

    /**
     * Bond a carried fish into the first empty slot when {@code slot} is
     * {@link #FIRST_EMPTY}, or into a specific slot, returning any displaced
     * companion to the player. Failure cases are refused before anything moves.
     */
    public static BondResult bond(ServerPlayer player, ItemStack wanted) {
        return bond(player, wanted, FIRST_EMPTY);
    }

    public static BondResult bond(ServerPlayer player, ItemStack wanted, int slot) {
        if (wanted.isEmpty() || !wanted.is(FishtasticItemTags.FISH)) {
            return BondResult.NOT_A_FISH;
        }
        // An out-of-range explicit slot is turned away before the lock check or any storage read.
        if (slot != FIRST_EMPTY && !CompanionParty.validSlot(slot)) {
            return BondResult.NOT_A_FISH;
        }
        if (!CompanionBondGate.isUnlocked(player, wanted)) {
            return BondResult.LOCKED;
        }
        // Only FIRST_EMPTY can end in PARTY_FULL. An explicit slot always replaces what is there.
        int target = slot == FIRST_EMPTY ? CompanionStorage.party(player).firstEmpty() : slot;
        if (target == FIRST_EMPTY) {
            return BondResult.PARTY_FULL;
        }
        ItemStack previous = CompanionStorage.get(player, target);
        // The displaced companion must fit in the main inventory, because hasRoomToReturn looks
        // only at main slots.
        if (!previous.isEmpty() && !hasRoomToReturn(player, previous)) {
            // A full inventory may still pass when taking the wanted fish frees
            // room for the displaced companion.
            boolean freesSlot = false;
            // The first match is the one that decides. This is the same scan order takeOneMatching
            // uses, so the fish checked here is the fish that gets taken.
            for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                ItemStack carried = player.getInventory().getItem(i);
                if (sameFish(carried, wanted)) {
                    // A fish in a slot beyond the main inventory, such as armor or offhand, frees
                    // no main slot. A count of 2 in a main slot leaves that slot occupied.
                    freesSlot = i < Inventory.INVENTORY_SIZE && carried.getCount() == 1 // taking it empties a main slot
                            || sameFish(previous, wanted); // displaced companion stacks with the carried fish
                    break;
                }
            }
            if (!freesSlot) {
                return BondResult.INVENTORY_FULL;
            }
        }
        // Taking the fish comes only after every refusal check. Those checks change nothing, so a
        // refused bond moves no items.
        ItemStack taken = takeOneMatching(player, wanted);
        if (taken.isEmpty()) {
            return BondResult.NOT_CARRIED; // not found in the inventory or any pile
        }
        equip(player, target, taken);
        return BondResult.BONDED;
    }

    /**
     * Return the companion in {@code slot} to the player, dropping it if it
     * doesn't fit. Returns false when the slot is empty.
     */
    public static boolean unequip(ServerPlayer player, int slot) {
        ItemStack current = CompanionStorage.get(player, slot);
        if (current.isEmpty()) {
            return false;
        }
        // The stack is copied before the slot is cleared, so the returned stack does not depend on
        // what storage holds.
        ItemStack returned = current.copy();
        CompanionStorage.set(player, slot, ItemStack.EMPTY);
        RemoveTankEntryPacket.giveOrDrop(player, returned);
        CompanionTutorialManager.onReturned(player);
        return true;
    }

    /**
     * Whether {@code fish} fits in the main inventory: an empty slot, or a
     * matching stack below its max size (capped at 64).
     */
    public static boolean hasRoomToReturn(Player player, ItemStack fish) {
        if (fish.isEmpty()) {
            return true;
        }
        for (int i = 0; i < Inventory.INVENTORY_SIZE; i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack.isEmpty()) {
                return true;
            }
            // A matching stack only counts while it sits below both its own maximum and 64.
            if (sameFish(stack, fish) && stack.getCount() < Math.min(stack.getMaxStackSize(), 64)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Nickname a companion: the name is trimmed and capped at 32 characters,
     * and a blank name clears it. Returns false when the slot is empty.
     */
    public static boolean rename(ServerPlayer player, int slot, String name) {
        ItemStack current = CompanionStorage.get(player, slot);
        if (current.isEmpty()) {
            return false;
        }
        // A copy is edited and then written back through set, rather than changing the stored
        // stack in place.
        ItemStack renamed = current.copy();
        // A null name is handled like a blank one and clears the nickname.
        String trimmed = name == null ? "" : name.trim();
        if (trimmed.isEmpty()) {
            FishtasticItemData.setCustomName(renamed, null);
        } else {
            // Truncation happens after trimming. The cut can therefore leave whitespace at the
            // end.
            if (trimmed.length() > RenameCompanionPacket.MAX_NAME_LENGTH) {
                trimmed = trimmed.substring(0, RenameCompanionPacket.MAX_NAME_LENGTH);
            }
            FishtasticItemData.setCustomName(renamed, Component.literal(trimmed));
        }
        CompanionStorage.set(player, slot, renamed);
        CompanionTutorialManager.onRenamed(player);
        return true;
    }

    /**
     * Put one of {@code fish} into a slot, returning the displaced companion
     * to the player.
     */
    public static void equip(ServerPlayer player, int slot, ItemStack fish) {
        // Copy the displaced fish before the slot is overwritten so it can be handed back.
        ItemStack previous = CompanionStorage.get(player, slot).copy();
        // The stored companion always has a count of one, whatever size stack is passed in.
        CompanionStorage.set(player, slot, fish.copyWithCount(1));
        RemoveTankEntryPacket.giveOrDrop(player, previous);
        if (slot == 0) {
            CompanionTutorialManager.onLeadSelected(player);
        }
        CompanionTutorialManager.onEquipped(player);
    }

    /**
     * Remove one of {@code wanted} from the player's inventory, falling back to
     * piles of fish. Returns a single-count copy, or empty when none is carried.
     */
    static ItemStack takeOneMatching(ServerPlayer player, ItemStack wanted) {
        Inventory inventory = player.getInventory();
        // Every container slot is scanned, not only main slots. The first non-empty match wins.
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (sameFish(stack, wanted)) {
                // The copy is made before shrink, because shrinking a count of 1 leaves the slot's
                // stack empty.
                ItemStack one = stack.copyWithCount(1);
                stack.shrink(1);
                inventory.setChanged();
                return one;
            }
        }
        // Piles are searched only when no loose stack matches.
        return takeOneFromPiles(player, wanted);
    }

    /**
     * Extract one of {@code wanted} from inside a pile of fish. The contents
     * are copied out, one is taken, and the rest written back; a pile left with
     * a single stack becomes that stack, and an emptied pile is cleared.
     */
    public static ItemStack takeOneFromPiles(ServerPlayer player, ItemStack wanted) {
        Inventory inventory = player.getInventory();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack pile = inventory.getItem(i);
            if (!pile.is(FishtasticItems.PILE_OF_FISH.value())) {
                continue;
            }
            // The contents are copied so the pile's own stacks stay untouched until the remainder
            // is written back.
            List<ItemStack> items = new ArrayList<>();
            for (ItemStack inside : FishtasticItemData.bundleContentsOrEmpty(pile).items()) {
                items.add(inside.copy());
            }
            for (int j = 0; j < items.size(); j++) {
                ItemStack fish = items.get(j);
                if (!sameFish(fish, wanted)) {
                    continue;
                }
                ItemStack one = fish.copyWithCount(1);
                List<ItemStack> rest = new ArrayList<>(items);
                if (fish.getCount() > 1) {
                    rest.set(j, fish.copyWithCount(fish.getCount() - 1));
                } else {
                    rest.remove(j);
                }
                if (rest.isEmpty()) {
                    inventory.setItem(i, ItemStack.EMPTY);
                } else if (rest.size() == 1) {
                    inventory.setItem(i, rest.get(0));
                } else {
                    // The pile stack already in slot i is updated in place.
                    FishtasticItemData.setBundleContents(pile, new BundleContents(rest));
                }
                inventory.setChanged();
                return one;
            }
        }
        return ItemStack.EMPTY;
    }

    /**
     * An empty stack never matches, so empty slots and empty wanted stacks are passed over.
     */
    static boolean sameFish(ItemStack candidate, ItemStack wanted) {
        return !candidate.isEmpty() && FishtasticItemData.isSameItemSameData(candidate, wanted);
    }
}
