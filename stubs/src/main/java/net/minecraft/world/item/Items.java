// Stand-in for Minecraft's Items (not served by Maven Central): written from this project's callers.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.food.FoodProperties;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** The vanilla items the mod names. */
public final class Items {
    public static final Item AIR = register("air", new Item(new Item.Properties()));
    public static final Item COD = register("cod", new Item(new Item.Properties()
            .component(DataComponents.FOOD, new FoodProperties(2, 0.4F))));
    public static final Item DIAMOND = register("diamond", new Item(new Item.Properties()));
    /**
     * Vanilla's fishing rod also has durability, with a max damage of 64 and a damage component;
     * here it only stacks to 1.
     */
    public static final Item FISHING_ROD = register("fishing_rod", new Item(new Item.Properties().stacksTo(1)));
    public static final Item NAME_TAG = register("name_tag", new Item(new Item.Properties()));

    private Items() {}

    private static Item register(String name, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(name), item);
    }
}
