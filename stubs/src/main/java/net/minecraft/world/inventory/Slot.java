// Stand-in for Minecraft's Slot (not served by Maven Central): written from this project's callers.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import java.util.Optional;

/** One container slot shown in a menu, at a place on the screen. */
public class Slot {
    private final int slot;
    public final Container container;
    /** This slot's index in its menu. */
    public int index;
    public final int x;
    public final int y;

    public Slot(Container container, int slot, int x, int y) {
        this.container = container;
        this.slot = slot;
        this.x = x;
        this.y = y;
    }

    public int getContainerSlot() { return slot; }

    public ItemStack getItem() { return container.getItem(slot); }

    public boolean hasItem() { return !getItem().isEmpty(); }

    public boolean mayPlace(ItemStack stack) { return true; }

    public boolean mayPickup(Player player) { return true; }

    public int getMaxStackSize() { return 99; }

    public int getMaxStackSize(ItemStack stack) { return Math.min(getMaxStackSize(), stack.getMaxStackSize()); }

    /** Puts a stack here. */
    public void set(ItemStack stack) {
        container.setItem(slot, stack);
        setChanged();
    }

    /** Puts a stack here because the player moved it. */
    public void setByPlayer(ItemStack stack) { set(stack); }

    public void setChanged() { container.setChanged(); }

    /** Called after the player took {@code stack} out of this slot. */
    public void onTake(Player player, ItemStack stack) { setChanged(); }

    /** Splits up to {@code amount} off the stack here. */
    public ItemStack remove(int amount) {
        ItemStack here = getItem();
        if (here.isEmpty() || amount <= 0) return ItemStack.EMPTY;
        ItemStack taken = here.split(amount);
        set(here.isEmpty() ? ItemStack.EMPTY : here);
        return taken;
    }

    /** Takes {@code min(count, limit)} items out if the player may, or nothing. */
    public Optional<ItemStack> tryRemove(int count, int limit, Player player) {
        if (!mayPickup(player)) return Optional.empty();
        ItemStack taken = remove(Math.min(count, limit));
        return taken.isEmpty() ? Optional.empty() : Optional.of(taken);
    }

    /** Takes items out as the player, running {@link #onTake}; empty when nothing could be taken. */
    public ItemStack safeTake(int count, int limit, Player player) {
        Optional<ItemStack> taken = tryRemove(count, limit, player);
        taken.ifPresent(t -> onTake(player, t));
        return taken.orElse(ItemStack.EMPTY);
    }

    /** Moves up to {@code increment} items of {@code stack} in, as far as the slot takes them; returns what is left. */
    public ItemStack safeInsert(ItemStack stack, int increment) {
        if (stack.isEmpty() || !mayPlace(stack)) return stack;
        ItemStack here = getItem();
        int n = Math.min(Math.min(increment, stack.getCount()), getMaxStackSize(stack) - here.getCount());
        if (n <= 0) return stack;
        if (here.isEmpty()) {
            setByPlayer(stack.split(n));
        } else if (ItemStack.isSameItemSameComponents(here, stack)) {
            stack.shrink(n);
            here.grow(n);
            setByPlayer(here);
        }
        return stack;
    }
}
