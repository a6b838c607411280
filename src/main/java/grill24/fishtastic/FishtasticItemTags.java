package grill24.fishtastic;

import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

public final class FishtasticItemTags {
    /** Every fish the mod knows as a fish (data/fishtastic/tags/item/fish.json). */
    public static final TagKey<Item> FISH = TagKey.create(Registries.ITEM, Fishtastic.id("fish"));
    /** Fish that other fish shy away from (data/fishtastic/tags/item/predator_fish.json). */
    public static final TagKey<Item> PREDATOR_FISH = TagKey.create(Registries.ITEM, Fishtastic.id("predator_fish"));

    /** Modded fishing rods, which companions know as rods (data/fishtastic/tags/item/fishing_rods.json). */
    public static final TagKey<Item> FISHING_RODS = TagKey.create(Registries.ITEM, Fishtastic.id("fishing_rods"));
    /** Bait companions perk up at (data/fishtastic/tags/item/fishing_bait.json). */
    public static final TagKey<Item> FISHING_BAIT = TagKey.create(Registries.ITEM, Fishtastic.id("fishing_bait"));

    /** Fish kept out of the encyclopedia's rarity and bond unlocks. */
    public static final TagKey<Item> UNLISTED_FISH = TagKey.create(Registries.ITEM, Fishtastic.id("unlisted_fish"));

    private FishtasticItemTags() {
    }
}
