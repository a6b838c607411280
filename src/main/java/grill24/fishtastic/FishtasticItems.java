package grill24.fishtastic;

import grill24.fishtastic.item.CopperFishingRod;
import grill24.fishtastic.item.FishtasticFishItem;
import grill24.fishtastic.item.PileOfFishItem;
import grill24.fishtastic.item.TestItem;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.component.BundleContents;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The mod's items: one fish item per species. */
public final class FishtasticItems {
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, Fishtastic.MOD_ID);

    /** The species the mod ships. */
    public static final List<String> SPECIES = List.of("bluegill", "betta", "lionfish", "arctic_char", "discus");

    public static final Map<String, DeferredHolder<Item, FishtasticFishItem>> FISH = new LinkedHashMap<>();

    static {
        for (String species : SPECIES) {
            FISH.put(species, ITEMS.register(species, () -> new FishtasticFishItem(new Item.Properties())));
        }
    }

    /** The mod's rod; bait and a charm are loaded on it. */
    public static final DeferredHolder<Item, CopperFishingRod> COPPER_FISHING_ROD = ITEMS.register("copper_fishing_rod",
            () -> new CopperFishingRod(new Item.Properties().stacksTo(1)));

    /** A pile of fish carried as one stack; the fish are its bundle contents. */
    public static final DeferredHolder<Item, PileOfFishItem> PILE_OF_FISH = ITEMS.register("pile_of_fish",
            () -> new PileOfFishItem(new Item.Properties().stacksTo(1).component(DataComponents.BUNDLE_CONTENTS, BundleContents.EMPTY)));

    /** The Fishopedia, the encyclopedia book the companion tutorial hands out. */
    public static final DeferredHolder<Item, Item> FISHOPEDIA = ITEMS.register("fishopedia",
            () -> new Item(new Item.Properties().stacksTo(1)));

    /** A dev item: using it opens a fishing minigame session, and nudges the open minigame on the client. */
    public static final DeferredHolder<Item, TestItem> TEST_ITEM = ITEMS.register("test_item", () -> new TestItem(new Item.Properties()));

    private FishtasticItems() {
    }
}
