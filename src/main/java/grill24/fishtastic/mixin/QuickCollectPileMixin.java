package grill24.fishtastic.mixin;

import grill24.fishtastic.item.PileOfFishItem;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Double-click ({@code ClickType.PICKUP_ALL}) while holding something: lets a pile of fish collect
 * matching fish. If the pile handles it, the vanilla collect is cancelled.
 */
@Mixin(AbstractContainerMenu.class)
public class QuickCollectPileMixin {

    @Inject(method = "doClick", at = @At("HEAD"), cancellable = true)
    private void fishtastic$quickCollectIntoPile(int slotId, int button, ClickType clickType, Player player, CallbackInfo ci) {
        // Rejects negative ids before slots.get, for example clicks outside the window.
        if (clickType != ClickType.PICKUP_ALL || slotId < 0) {
            return;
        }
        AbstractContainerMenu menu = (AbstractContainerMenu) (Object) this;
        Slot slot = menu.slots.get(slotId);
        ItemStack carried = menu.getCarried();
        // Empty cursor, or a slot whose item can be picked up: leave it to vanilla.
        if (carried.isEmpty() || slot.hasItem() && slot.mayPickup(player)) {
            return;
        }
        // Cancelled only if the pile handled the click. Otherwise vanilla's collect still runs.
        if (PileOfFishItem.tryQuickCollectIntoPile(menu, player, button)) {
            ci.cancel();
        }
    }
}
