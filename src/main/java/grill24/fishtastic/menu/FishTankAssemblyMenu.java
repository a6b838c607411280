/*
 * Holds the fish tank shape being chosen in a menu that has no item slots. The shape is stored as
 * the enum's ordinal in a data slot, which the menu framework syncs to the client. It is read back
 * by indexing the enum's values.
 */
package grill24.fishtastic.menu;

import grill24.fishtastic.FishtasticMenuTypes;
import grill24.fishtastic.fishtank.FishTankShape;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.item.ItemStack;

/** Assembling a fish tank: the chosen shape, kept in step with the client. */
public final class FishTankAssemblyMenu extends AbstractContainerMenu {
    // Synced to the client as the shape's ordinal.
    private final DataSlot shape = DataSlot.standalone();

    public FishTankAssemblyMenu(int containerId, Inventory inventory) {
        super(FishtasticMenuTypes.FISH_TANK_ASSEMBLY.value(), containerId);
        // Registering the data slot is what syncs it; a standalone slot starts at 0, which is
        // CUBE.
        addDataSlot(shape);
    }

    public FishTankShape getShape() {
        return FishTankShape.values()[shape.get()];
    }

    public void setShape(FishTankShape shape) {
        this.shape.set(shape.ordinal());
    }

    @Override
    public boolean stillValid(Player player) {
        return player.isAlive();
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // The menu adds no slots, so a shift-click moves nothing.
        return ItemStack.EMPTY;
    }
}
