package grill24.fishtastic.util;

import grill24.fishtastic.FishtasticDataComponents;

import net.minecraft.world.item.ItemStack;

/** A fish stack's length in centimetres, kept in its size component. */
public final class ItemSizeHelper {
    private ItemSizeHelper() {
    }

    public static boolean hasSize(ItemStack stack) {
        return stack.has(FishtasticDataComponents.SIZE.value());
    }

    /** The length in cm, 0 when the stack has none. */
    public static float getSize(ItemStack stack) {
        return stack.getOrDefault(FishtasticDataComponents.SIZE.value(), 0f);
    }

    public static void setSize(ItemStack stack, float cm) {
        stack.set(FishtasticDataComponents.SIZE.value(), cm);
    }
}
