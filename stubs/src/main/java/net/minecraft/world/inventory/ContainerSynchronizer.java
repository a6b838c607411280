// Stand-in for Minecraft's ContainerSynchronizer (not served by Maven Central): how a server menu tells
// its client what changed (the server player sends these as packets).
package net.minecraft.world.inventory;

import net.minecraft.world.item.ItemStack;

import java.util.List;

public interface ContainerSynchronizer {
    void sendInitialData(AbstractContainerMenu menu, List<ItemStack> items, ItemStack carried, int[] data);

    void sendSlotChange(AbstractContainerMenu menu, int slot, ItemStack stack);

    void sendCarriedChange(AbstractContainerMenu menu, ItemStack stack);

    void sendDataChange(AbstractContainerMenu menu, int id, int value);
}
