/*
 * Declares keys for four data pack registries and hands them to NeoForge in its new-registry
 * event, passing each type's codec twice. The key names come from Fishtastic.id with a fixed
 * suffix. Other code looks entries up through these same key constants.
 */
package grill24;

import grill24.fishtastic.Fishtastic;
import grill24.fishtastic.data.FishEncyclopediaEntry;
import grill24.fishtastic.data.FishProfile;
import grill24.fishtastic.data.Quest;
import grill24.fishtastic.data.Temperament;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.neoforged.neoforge.registries.DataPackRegistryEvent;

/**
 * The mod's data pack registries, read from {@code data/<ns>/fishtastic/<name>/}. The client reads
 * all four, so each is synced with its own codec.
 */
public final class FishtasticRegistries {
    public static final ResourceKey<Registry<FishProfile>> FISH_PROFILE_REGISTRY_KEY =
            ResourceKey.createRegistryKey(Fishtastic.id("fish_profile"));
    public static final ResourceKey<Registry<Quest>> QUEST_REGISTRY_KEY =
            ResourceKey.createRegistryKey(Fishtastic.id("quest"));
    public static final ResourceKey<Registry<FishEncyclopediaEntry>> FISH_ENCYCLOPEDIA_ENTRY_REGISTRY_KEY =
            ResourceKey.createRegistryKey(Fishtastic.id("fish_encyclopedia_entry"));
    public static final ResourceKey<Registry<Temperament>> TEMPERAMENT_REGISTRY_KEY =
            ResourceKey.createRegistryKey(Fishtastic.id("temperament"));

    private FishtasticRegistries() {
    }

    /**
     * Registers only when called from a DataPackRegistryEvent.NewRegistry listener. The second
     * codec argument is the network codec. Passing a non-null one makes each registry sync to
     * clients, so changing either codec changes what clients must decode.
     */
    public static void register(DataPackRegistryEvent.NewRegistry event) {
        event.dataPackRegistry(TEMPERAMENT_REGISTRY_KEY, Temperament.CODEC, Temperament.CODEC);
        event.dataPackRegistry(FISH_PROFILE_REGISTRY_KEY, FishProfile.CODEC, FishProfile.CODEC);
        event.dataPackRegistry(FISH_ENCYCLOPEDIA_ENTRY_REGISTRY_KEY, FishEncyclopediaEntry.CODEC, FishEncyclopediaEntry.CODEC);
        event.dataPackRegistry(QUEST_REGISTRY_KEY, Quest.CODEC, Quest.CODEC);
    }
}
