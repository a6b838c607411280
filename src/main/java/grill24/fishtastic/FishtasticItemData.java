package grill24.fishtastic;

import net.minecraft.world.item.ItemStack;

/** Item-data helpers shared by the platforms. */
public final class FishtasticItemData {
    private FishtasticItemData() {
    }

    /** Same item, count and components. */
    public static boolean matches(ItemStack a, ItemStack b) {
        return ItemStack.matches(a, b);
    }
}
