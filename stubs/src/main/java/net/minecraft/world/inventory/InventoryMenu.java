// Stand-in for Minecraft's InventoryMenu (not served by Maven Central): the menu of the player's own
// inventory, always open under any other. The stand-in has no armour or crafting grid: slots 0-26 are
// the main inventory (inventory slots 9-35), 27-35 the hotbar (0-8), 36 the offhand.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu extends AbstractContainerMenu {
    public static final int CONTAINER_ID = 0;
    private static final int HOTBAR_START = 27, OFFHAND = 36;

    public InventoryMenu(Inventory inventory, Player owner) {
        super(null, CONTAINER_ID);
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, 9 + row * 9 + col, 8 + col * 18, 84 + row * 18));
        }
        for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col, 8 + col * 18, 142));
        addSlot(new Slot(inventory, Inventory.SLOT_OFFHAND, 77, 62));
    }

    @Override public boolean stillValid(Player player) { return true; }

    /** Main inventory to hotbar and back; the offhand empties into either. */
    @Override public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        boolean moved = index < HOTBAR_START ? moveItemStackTo(stack, HOTBAR_START, OFFHAND, false)
                : index < OFFHAND ? moveItemStackTo(stack, 0, HOTBAR_START, false)
                : moveItemStackTo(stack, 0, OFFHAND, false);
        if (!moved) return ItemStack.EMPTY;
        slot.setByPlayer(stack.isEmpty() ? ItemStack.EMPTY : stack);
        slot.onTake(player, original);
        return original;
    }
}
