package grill24.fishtastic;

import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

public final class FishtasticItemTags {
    /** Every fish the mod knows as a fish (data/fishtastic/tags/item/fish.json). */
    public static final TagKey<Item> FISH = TagKey.create(Registries.ITEM, Fishtastic.id("fish"));
    /** Fish that other fish shy away from (data/fishtastic/tags/item/predator_fish.json). */
    public static final TagKey<Item> PREDATOR_FISH = TagKey.create(Registries.ITEM, Fishtastic.id("predator_fish"));

    /** Fish kept out of the encyclopedia's rarity and bond unlocks. */
    public static final TagKey<Item> UNLISTED_FISH = TagKey.create(Registries.ITEM, Fishtastic.id("unlisted_fish"));

    private FishtasticItemTags() {
    }
}
