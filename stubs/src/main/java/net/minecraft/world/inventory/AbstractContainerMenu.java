// Stand-in for Minecraft's AbstractContainerMenu (not served by Maven Central): written from this project's
// callers. The server side runs the clicks; broadcastChanges sends what changed to the client, whose side
// of the menu only shows what the server sent.
package net.minecraft.world.inventory;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractContainerMenu {
    /** The slot id of a click outside the window. */
    public static final int SLOT_CLICKED_OUTSIDE = -999;

    private final MenuType<?> menuType;
    public final int containerId;
    public final List<Slot> slots = new ArrayList<>();
    private final List<ItemStack> remoteSlots = new ArrayList<>();
    private final List<DataSlot> dataSlots = new ArrayList<>();
    private final List<Integer> remoteDataSlots = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;
    private ItemStack remoteCarried = ItemStack.EMPTY;
    private ContainerSynchronizer synchronizer;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() { return menuType; }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        remoteSlots.add(ItemStack.EMPTY);
        return slot;
    }

    protected DataSlot addDataSlot(DataSlot dataSlot) {
        dataSlots.add(dataSlot);
        remoteDataSlots.add(0);
        return dataSlot;
    }

    public Slot getSlot(int index) { return slots.get(index); }

    public ItemStack getCarried() { return carried; }

    public void setCarried(ItemStack stack) { this.carried = stack; }

    public abstract boolean stillValid(Player player);

    /** Shift-click on a slot: moves its stack elsewhere and returns what was there, or empty to stop. */
    public abstract ItemStack quickMoveStack(Player player, int index);

    public boolean canTakeItemForPickAll(ItemStack carried, Slot slot) { return true; }

    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        doClick(slotId, button, clickType, player);
    }

    private void doClick(int slotId, int button, ClickType clickType, Player player) {
        Inventory inventory = player.getInventory();
        if ((clickType == ClickType.PICKUP || clickType == ClickType.QUICK_MOVE) && (button == 0 || button == 1)) {
            if (slotId == SLOT_CLICKED_OUTSIDE) {
                if (!carried.isEmpty()) {
                    // Left throws the whole stack, right one item.
                    player.drop(button == 0 ? carried : carried.split(1), true);
                    if (button == 0) setCarried(ItemStack.EMPTY);
                }
            } else if (clickType == ClickType.QUICK_MOVE) {
                if (slotId < 0) return;
                Slot slot = slots.get(slotId);
                if (!slot.mayPickup(player)) return;
                ItemStack moved = quickMoveStack(player, slotId);
                while (!moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved)) {
                    moved = quickMoveStack(player, slotId);
                }
            } else if (slotId >= 0) {
                pickup(slots.get(slotId), button, player);
            }
        } else if (clickType == ClickType.SWAP && slotId >= 0
                && (button >= 0 && button < 9 || button == Inventory.SLOT_OFFHAND)) {
            swap(slots.get(slotId), inventory, button, player);
        } else if (clickType == ClickType.PICKUP_ALL && slotId >= 0) {
            Slot slot = slots.get(slotId);
            if (!carried.isEmpty() && (!slot.hasItem() || !slot.mayPickup(player))) {
                collect(button, player);
            }
        }
    }

    /** A plain click: take, place, merge or swap with the cursor (button 1 halves or moves one item). */
    private void pickup(Slot slot, int button, Player player) {
        ItemStack here = slot.getItem();
        ItemStack held = getCarried();
        if (here.isEmpty()) {
            if (!held.isEmpty()) setCarried(slot.safeInsert(held, button == 0 ? held.getCount() : 1));
        } else if (slot.mayPickup(player)) {
            if (held.isEmpty()) {
                int n = button == 0 ? here.getCount() : (here.getCount() + 1) / 2;
                slot.tryRemove(n, Integer.MAX_VALUE, player).ifPresent(taken -> {
                    setCarried(taken);
                    slot.onTake(player, taken);
                });
            } else if (slot.mayPlace(held)) {
                if (ItemStack.isSameItemSameComponents(here, held)) {
                    setCarried(slot.safeInsert(held, button == 0 ? held.getCount() : 1));
                } else if (held.getCount() <= slot.getMaxStackSize(held)) {
                    setCarried(here);
                    slot.setByPlayer(held);
                }
            } else if (ItemStack.isSameItemSameComponents(here, held)) {
                // The slot takes nothing in (an output): top the cursor up from it.
                slot.tryRemove(here.getCount(), held.getMaxStackSize() - held.getCount(), player).ifPresent(taken -> {
                    held.grow(taken.getCount());
                    slot.onTake(player, taken);
                });
            }
        }
        slot.setChanged();
    }

    /** A number key over a slot: swaps it with that hotbar slot (or the offhand). */
    private void swap(Slot slot, Inventory inventory, int button, Player player) {
        ItemStack hot = inventory.getItem(button);
        ItemStack here = slot.getItem();
        if (hot.isEmpty() && here.isEmpty()) return;
        if (hot.isEmpty()) {
            if (slot.mayPickup(player)) {
                inventory.setItem(button, here);
                slot.setByPlayer(ItemStack.EMPTY);
                slot.onTake(player, here);
            }
        } else if (here.isEmpty()) {
            if (slot.mayPlace(hot)) {
                int max = slot.getMaxStackSize(hot);
                if (hot.getCount() > max) {
                    slot.setByPlayer(hot.split(max));
                } else {
                    inventory.setItem(button, ItemStack.EMPTY);
                    slot.setByPlayer(hot);
                }
            }
        } else if (slot.mayPickup(player) && slot.mayPlace(hot)) {
            int max = slot.getMaxStackSize(hot);
            if (hot.getCount() > max) {
                slot.setByPlayer(hot.split(max));
                slot.onTake(player, here);
                if (!inventory.add(here)) player.drop(here, true);
            } else {
                inventory.setItem(button, here);
                slot.setByPlayer(hot);
                slot.onTake(player, here);
            }
        }
        inventory.setChanged();
    }

    /**
     * A double-click with something on the cursor: gathers matching items from the slots (button 0
     * from the first slot on, else from the last), part stacks before full ones.
     */
    private void collect(int button, Player player) {
        int start = button == 0 ? 0 : slots.size() - 1;
        int step = button == 0 ? 1 : -1;
        for (int pass = 0; pass < 2; pass++) {
            for (int i = start; i >= 0 && i < slots.size() && carried.getCount() < carried.getMaxStackSize(); i += step) {
                Slot slot = slots.get(i);
                ItemStack there = slot.getItem();
                if (there.isEmpty() || !ItemStack.isSameItemSameComponents(there, carried)
                        || !slot.mayPickup(player) || !canTakeItemForPickAll(carried, slot)) {
                    continue;
                }
                if (pass == 0 && there.getCount() == there.getMaxStackSize()) continue;
                ItemStack taken = slot.safeTake(there.getCount(), carried.getMaxStackSize() - carried.getCount(), player);
                carried.grow(taken.getCount());
            }
        }
    }

    /**
     * Moves {@code stack} into the slots from {@code start} (inclusive) to {@code end} (exclusive), last
     * first when {@code reverse}: first onto matching stacks, then into one empty slot that takes it.
     * Returns whether anything moved; what is left stays in {@code stack}.
     */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.isStackable()) {
            for (int k = 0; k < end - start && !stack.isEmpty(); k++) {
                Slot slot = slots.get(reverse ? end - 1 - k : start + k);
                ItemStack here = slot.getItem();
                if (here.isEmpty() || !ItemStack.isSameItemSameComponents(stack, here)) continue;
                int n = Math.min(stack.getCount(), slot.getMaxStackSize(here) - here.getCount());
                if (n > 0) {
                    stack.shrink(n);
                    here.grow(n);
                    slot.setChanged();
                    moved = true;
                }
            }
        }
        for (int k = 0; k < end - start && !stack.isEmpty(); k++) {
            Slot slot = slots.get(reverse ? end - 1 - k : start + k);
            if (slot.hasItem() || !slot.mayPlace(stack)) continue;
            slot.setByPlayer(stack.split(slot.getMaxStackSize(stack)));
            slot.setChanged();
            moved = true;
            break;
        }
        return moved;
    }

    /** The menu was closed: what the cursor holds goes back to the player, or is dropped. */
    public void removed(Player player) {
        if (player instanceof ServerPlayer && !carried.isEmpty()) {
            ItemStack held = carried;
            setCarried(ItemStack.EMPTY);
            if (player.isRemoved() || !player.getInventory().add(held)) player.drop(held, false);
        }
    }

    // --- keeping the client in step ---

    public void setSynchronizer(ContainerSynchronizer synchronizer) {
        this.synchronizer = synchronizer;
        sendAllDataToRemote();
    }

    /** Sends every slot, the cursor and the data slots. */
    public void sendAllDataToRemote() {
        List<ItemStack> items = new ArrayList<>();
        for (int i = 0; i < slots.size(); i++) {
            ItemStack now = slots.get(i).getItem().copy();
            remoteSlots.set(i, now);
            items.add(now.copy());
        }
        remoteCarried = carried.copy();
        int[] data = new int[dataSlots.size()];
        for (int i = 0; i < data.length; i++) {
            data[i] = dataSlots.get(i).get();
            remoteDataSlots.set(i, data[i]);
        }
        if (synchronizer != null) synchronizer.sendInitialData(this, items, carried.copy(), data);
    }

    /** Sends what changed since the last call. */
    public void broadcastChanges() {
        for (int i = 0; i < slots.size(); i++) {
            ItemStack now = slots.get(i).getItem();
            if (!ItemStack.matches(remoteSlots.get(i), now)) {
                remoteSlots.set(i, now.copy());
                if (synchronizer != null) synchronizer.sendSlotChange(this, i, now.copy());
            }
        }
        if (!ItemStack.matches(remoteCarried, carried)) {
            remoteCarried = carried.copy();
            if (synchronizer != null) synchronizer.sendCarriedChange(this, carried.copy());
        }
        for (int i = 0; i < dataSlots.size(); i++) {
            int now = dataSlots.get(i).get();
            if (remoteDataSlots.get(i) != now) {
                remoteDataSlots.set(i, now);
                if (synchronizer != null) synchronizer.sendDataChange(this, i, now);
            }
        }
    }

    /** Client side: a slot's stack as the server sent it. */
    public void setItem(int slot, ItemStack stack) {
        getSlot(slot).set(stack);
    }

    /** Client side: every slot and the cursor as the server sent them. */
    public void initializeContents(List<ItemStack> items, ItemStack carried) {
        for (int i = 0; i < items.size() && i < slots.size(); i++) getSlot(i).set(items.get(i));
        this.carried = carried;
    }

    /** Client side: a data slot's value as the server sent it. */
    public void setData(int id, int value) {
        dataSlots.get(id).set(value);
    }
}
