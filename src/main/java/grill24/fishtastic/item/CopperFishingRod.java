package grill24.fishtastic.item;

import grill24.fishtastic.FishtasticDataComponents;
import grill24.fishtastic.FishtasticItemData;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The mod's fishing rod. What is loaded on it (a bait and a charm) is kept in its contents; the bait
 * is the loaded stack with a bait effect, the charm the one with a charm effect.
 */
public class CopperFishingRod extends Item {
    public CopperFishingRod(Properties properties) {
        super(properties);
    }

    /** The bait loaded on the rod, or an empty stack. */
    public static ItemStack getBait(ItemStack rod) {
        for (ItemStack loaded : FishtasticItemData.bundleContentsOrEmpty(rod).items()) {
            if (loaded.has(FishtasticDataComponents.BAIT_EFFECT.value())) return loaded;
        }
        return ItemStack.EMPTY;
    }

    /** The charm loaded on the rod, or an empty stack. */
    public static ItemStack getCharm(ItemStack rod) {
        for (ItemStack loaded : FishtasticItemData.bundleContentsOrEmpty(rod).items()) {
            if (loaded.has(FishtasticDataComponents.CHARM_EFFECT.value())) return loaded;
        }
        return ItemStack.EMPTY;
    }
}
