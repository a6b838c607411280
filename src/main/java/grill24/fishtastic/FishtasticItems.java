package grill24.fishtastic;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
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

    public static final Map<String, DeferredHolder<Item, Item>> FISH = new LinkedHashMap<>();

    static {
        for (String species : SPECIES) {
            FISH.put(species, ITEMS.register(species, () -> new Item(new Item.Properties())));
        }
    }

    private FishtasticItems() {
    }
}
