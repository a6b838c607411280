package grill24.fishtastic.menu;

import grill24.fishtastic.FishtasticItemData;
import grill24.fishtastic.FishtasticItemTags;
import grill24.fishtastic.FishtasticMenuTypes;
import grill24.fishtastic.companion.CompanionBondGate;
import grill24.fishtastic.companion.CompanionStorage;
import grill24.fishtastic.companion.Companions;
import grill24.fishtastic.tutorial.CompanionTutorialManager;

import java.util.function.Predicate;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The Companions screen: three party slots above the player's inventory. On the server the party
 * mirrors the player's companion storage, which stays the source of truth.
 */
public final class CompanionMenu extends AbstractContainerMenu {

    /**
     * Client-side check used by the party slots' {@code mayPlace}. The default lets everything through.
     */
    public static Predicate<ItemStack> clientEligibility = stack -> true;

    public static final int PARTY_SLOTS = 3;
    public static final int INVENTORY_START = PARTY_SLOTS;
    /**
     * Exclusive end: 3 + 36 = 39, so menu slots 3 to 38 are the player's 27 main and 9 hotbar
     * slots.
     */
    public static final int INVENTORY_END = INVENTORY_START + 9 + 27;

    public static final int[] PARTY_SLOT_X = {54, 80, 106};
    public static final int PARTY_SLOT_Y = 34;

    private final Player owner;
    /**
     * Party container whose changes on the server are written back to companion storage.
     */
    private final SimpleContainer party = new SimpleContainer(PARTY_SLOTS) {
        @Override
        public void setChanged() {
            super.setChanged();
            // Server only, and not while pullStorage is copying storage in: write every slot that
            // differs from storage back through Companions.setFromMenu.
            if (!readingStorage && owner instanceof ServerPlayer player) {
                for (int i = 0; i < PARTY_SLOTS; i++) {
                    // Only slots that differ from storage are written, so unchanged slots never
                    // reach Companions.setFromMenu.
                    if (!FishtasticItemData.matches(getItem(i), CompanionStorage.get(player, i))) {
                        Companions.setFromMenu(player, i, getItem(i));
                    }
                }
            }
        }
    };
    private final DataSlot species = DataSlot.standalone();

    /**
     * True while storage is copied into the party, so setChanged does not write those same items
     * back.
     */
    private boolean readingStorage;

    /**
     * A fish just taken out of a party slot that is still on the cursor. It is tracked until it is put
     * into the inventory, so the tutorial can count it as returned.
     */
    private ItemStack returningFish = ItemStack.EMPTY;

    /**
     * @param highlightedSpecies the species to highlight in the screen, or null for none
     */
    public CompanionMenu(int containerId, Inventory inventory, Item highlightedSpecies) {
        super(FishtasticMenuTypes.COMPANION.value(), containerId);
        this.owner = inventory.player;
        // Synced to the client as an item registry id, -1 for none.
        this.species.set(highlightedSpecies == null ? -1 : BuiltInRegistries.ITEM.getId(highlightedSpecies));
        addDataSlot(this.species);

        // Fill the party from storage without writing it back.
        readingStorage = true;
        try {
            for (int i = 0; i < PARTY_SLOTS; i++) {
                // Copied so the party slot never shares a stack instance with storage.
                party.setItem(i, CompanionStorage.get(owner, i).copy());
            }
        } finally {
            readingStorage = false;
        }

        for (int i = 0; i < PARTY_SLOTS; i++) {
            addSlot(new Slot(party, i, PARTY_SLOT_X[i], PARTY_SLOT_Y) {
                @Override
                public int getMaxStackSize() {
                    // One fish per party slot.
                    return 1;
                }

                @Override
                public boolean mayPlace(ItemStack stack) {
                    if (!stack.is(FishtasticItemTags.FISH)) {
                        return false;
                    }
                    // The server asks the bond gate; the client uses its own predicate.
                    return owner instanceof ServerPlayer player
                            ? CompanionBondGate.isUnlocked(player, stack)
                            : clientEligibility.test(stack);
                }
            });
        }

        // The player's slots, where the screen expects them.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Main inventory starts at inventory index 9. For example, row 1, col 2 is index
                // 20, drawn at x 44, y 138. These become menu slots 3 to 29.
                addSlot(new Slot(inventory, col + row * 9 + 9, 8 + col * 18, 120 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            // Hotbar inventory indices 0 to 8 become menu slots 30 to 38.
            addSlot(new Slot(inventory, col, 8 + col * 18, 178));
        }
    }

    /**
     * Opens the menu with no highlighted species.
     */
    public CompanionMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, null);
    }

    /** @return the highlighted species, or null if there is none. */
    public Item highlightedSpecies() {
        int id = species.get();
        return id < 0 ? null : BuiltInRegistries.ITEM.byId(id);
    }

    /**
     * Whether the menu slot index is one of the party slots.
     */
    public static boolean isPartySlot(int slotId) {
        return slotId >= 0 && slotId < PARTY_SLOTS;
    }

    /**
     * Server only. Reloads the party from storage so changes made outside this menu show up before
     * each click and each broadcast.
     */
    private void pullStorage() {
        if (!(owner instanceof ServerPlayer)) {
            return;
        }
        readingStorage = true;
        try {
            for (int i = 0; i < PARTY_SLOTS; i++) {
                // Only overwrite slots that differ from storage.
                ItemStack fromStorage = CompanionStorage.get(owner, i);
                if (!FishtasticItemData.matches(fromStorage, party.getItem(i))) {
                    party.setItem(i, fromStorage.copy());
                }
            }
        } finally {
            readingStorage = false;
        }
    }

    @Override
    public void broadcastChanges() {
        // Pulled first so the client is sent the current storage state.
        pullStorage();
        super.broadcastChanges();
    }

    @Override
    public boolean stillValid(Player player) {
        return player == owner && player.isAlive();
    }

    @Override
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        // Pulled first so the click acts on current storage, not on a stale party.
        pullStorage();
        // Snapshots of the clicked party slot and the cursor, to see afterwards what the click did.
        ItemStack beforeInParty = isPartySlot(slotId) ? getSlot(slotId).getItem().copy() : ItemStack.EMPTY;
        ItemStack carriedBefore = getCarried().copy();
        // Shift-clicks go through our own quickMoveStack.
        boolean shiftClick = clickType == ClickType.QUICK_MOVE && (button == 0 || button == 1);
        // Plain clicks on a party slot go through clickCompanion.
        boolean partyClick = isPartySlot(slotId) && clickType == ClickType.PICKUP && (button == 0 || button == 1);
        try {
            if (shiftClick) {
                quickMoveStack(player, slotId);
            } else if (partyClick) {
                clickCompanion(player, slotId);
            } else {
                super.clicked(slotId, button, clickType, player);
            }
        } finally {
            if (player instanceof ServerPlayer server) {
                // A fish left its party slot and is now on the cursor: remember it.
                if (!beforeInParty.isEmpty()
                        && !FishtasticItemData.matches(beforeInParty, getSlot(slotId).getItem())
                        && FishtasticItemData.isSameItemSameData(beforeInParty, getCarried())) {
                    // Kept at count 1 because a party slot holds one fish.
                    returningFish = beforeInParty.copyWithCount(1);
                }

                // The remembered fish was put down into the player's inventory.
                boolean placed = slotId >= INVENTORY_START && slotId < INVENTORY_END
                        && !returningFish.isEmpty()
                        && FishtasticItemData.isSameItemSameData(returningFish, carriedBefore)
                        && (!FishtasticItemData.isSameItemSameData(carriedBefore, getCarried())
                        || getCarried().getCount() < carriedBefore.getCount());

                // A party fish swapped straight into the hotbar.
                boolean grabbed = isPartySlot(slotId) && !beforeInParty.isEmpty()
                        && clickType == ClickType.SWAP
                        && !FishtasticItemData.matches(beforeInParty, getSlot(slotId).getItem());
                if (placed || grabbed) {
                    CompanionTutorialManager.onReturned(server);
                    // Cleared so one returned fish is counted only once.
                    returningFish = ItemStack.EMPTY;
                } else if (!returningFish.isEmpty()
                        && !FishtasticItemData.isSameItemSameData(returningFish, getCarried())) {
                    // The cursor no longer holds the remembered fish.
                    returningFish = ItemStack.EMPTY;
                }
            }
        }
    }

    @Override
    public void removed(Player player) {
        // Decide before super.removed clears the cursor whether the carried fish goes back to the player.
        boolean returned = !returningFish.isEmpty()
                && FishtasticItemData.isSameItemSameData(returningFish, getCarried())
                && Companions.hasRoomToReturn(player, returningFish);
        super.removed(player);
        if (returned && player instanceof ServerPlayer server) {
            CompanionTutorialManager.onReturned(server);
        }
    }

    /**
     * A plain click on a party slot. Everything goes through the slot's own checks; a swap only
     * happens when exactly one fish is carried.
     */
    private void clickCompanion(Player player, int slotId) {
        Slot slot = slots.get(slotId);
        ItemStack carried = getCarried();
        ItemStack inSlot = slot.getItem();
        if (carried.isEmpty()) {
            if (!inSlot.isEmpty()) {
                // Takes the whole slot onto the cursor.
                setCarried(slot.safeTake(inSlot.getCount(), Integer.MAX_VALUE, player));
            }
        } else if (slot.mayPlace(carried)) {
            if (inSlot.isEmpty()) {
                // Only one fish goes in.
                setCarried(slot.safeInsert(carried, 1));
            } else if (carried.getCount() == 1) {
                // Swap the carried fish with the one in the slot.
                ItemStack taken = inSlot.copy();
                slot.setByPlayer(carried);
                slot.onTake(player, taken);
                setCarried(taken);
            }
        }
        // This reaches the party's setChanged, which writes the result to storage on the server.
        slot.setChanged();
    }

    /**
     * Outcome of taking one fish from the player's piles onto the cursor.
     */
    public enum PileTake {TAKEN, CURSOR_BUSY, NOT_A_FISH, NOT_CARRIED}

    /**
     * Checks run in order: busy cursor, then a stack that is not a fish, then nothing taken from
     * the piles.
     */
    public PileTake takeFromPile(ServerPlayer player, ItemStack ofKind) {
        if (!getCarried().isEmpty()) {
            return PileTake.CURSOR_BUSY;
        }
        if (ofKind.isEmpty() || !ofKind.is(FishtasticItemTags.FISH)) {
            return PileTake.NOT_A_FISH;
        }
        ItemStack taken = Companions.takeOneFromPiles(player, ofKind);
        if (taken.isEmpty()) {
            return PileTake.NOT_CARRIED;
        }
        setCarried(taken);
        return PileTake.TAKEN;
    }

    /**
     * Double-click collecting never pulls from the party slots.
     */
    @Override
    public boolean canTakeItemForPickAll(ItemStack carried, Slot slot) {
        return !isPartySlot(slot.index);
    }

    /**
     * Shift-click: from the inventory, one fish moves into the first empty party slot; from a party
     * slot, the fish moves back into the inventory.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        // clicked sends shift-clicks straight here, so a negative or out-of-range id must be
        // rejected in this method.
        if (slotIndex < 0 || slotIndex >= slots.size()) {
            return ItemStack.EMPTY;
        }
        Slot slot = slots.get(slotIndex);
        if (!slot.hasItem() || !slot.mayPickup(player)) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        if (!isPartySlot(slotIndex)) {
            // Move a single fish into the first empty party slot.
            Slot target = null;
            for (int i = 0; i < PARTY_SLOTS; i++) {
                Slot s = slots.get(i);
                if (!s.hasItem()) {
                    target = s;
                    break;
                }
            }
            // All party slots share the same mayPlace, so checking only the first empty one is
            // enough.
            if (target != null && target.mayPlace(stack)) {
                ItemStack one = stack.copyWithCount(1);
                stack.shrink(1);
                slot.setByPlayer(stack.isEmpty() ? ItemStack.EMPTY : stack);
                target.setByPlayer(one);
            } else {
                return ItemStack.EMPTY;
            }
        } else {
            // Out of a party slot into the inventory.
            if (!moveItemStackTo(stack, INVENTORY_START, INVENTORY_END, true)) {
                return ItemStack.EMPTY;
            }
            slot.setByPlayer(stack.isEmpty() ? ItemStack.EMPTY : stack);
            if (player instanceof ServerPlayer server) {
                CompanionTutorialManager.onReturned(server);
            }
        }
        slot.onTake(player, original);
        // clicked calls this only once per shift-click, so at most one fish moves per click.
        return original;
    }
}
