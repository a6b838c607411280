package grill24.fishtastic;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BundleContents;
import net.neoforged.neoforge.registries.DeferredHolder;

/** Item-data helpers shared by the platforms. */
public final class FishtasticItemData {
    private FishtasticItemData() {
    }

    /** Same item, count and components. */
    public static boolean matches(ItemStack a, ItemStack b) {
        return ItemStack.matches(a, b);
    }

    /** Same item and components, whatever the counts. */
    public static boolean isSameItemSameData(ItemStack a, ItemStack b) {
        return ItemStack.isSameItemSameComponents(a, b);
    }

    /** The stacks held inside a bundle-like stack (a pile of fish), empty when it holds none. */
    public static BundleContents bundleContentsOrEmpty(ItemStack stack) {
        return stack.getOrDefault(DataComponents.BUNDLE_CONTENTS, BundleContents.EMPTY);
    }

    public static void setBundleContents(ItemStack stack, BundleContents contents) {
        stack.set(DataComponents.BUNDLE_CONTENTS, contents);
    }

    /** The stack's custom name, or null when it has none. */
    public static Component customName(ItemStack stack) {
        return stack.get(DataComponents.CUSTOM_NAME);
    }

    /** Names the stack; null removes the name. */
    public static void setCustomName(ItemStack stack, Component name) {
        if (name == null) {
            stack.remove(DataComponents.CUSTOM_NAME);
        } else {
            stack.set(DataComponents.CUSTOM_NAME, name);
        }
    }

    /** Whether the stack can be eaten. */
    public static boolean isFood(ItemStack stack) {
        return stack.has(DataComponents.FOOD);
    }

    /** The stack's value of one of the mod's components, or null when it has none. */
    public static <T> T get(ItemStack stack, DeferredHolder<DataComponentType<?>, DataComponentType<T>> component) {
        return stack.get(component.value());
    }
}
