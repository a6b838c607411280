/*
 * Reads client-side encyclopedia data from the registry access. It lists fish profiles sorted by
 * id and looks up each fish's encyclopedia entry under the same location. It checks cached catch
 * counts against each reward section's threshold, and searches every quest for the one that
 * unlocks a species' companion. When the entry or quest registry is absent, those lookups fall
 * back to the default entry or null.
 */
package grill24.fishtastic.client;

import grill24.FishtasticRegistries;
import grill24.fishtastic.data.EncyclopediaRewardSection;
import grill24.fishtastic.data.EncyclopediaTiers;
import grill24.fishtastic.data.FishEncyclopediaEntry;
import grill24.fishtastic.data.FishProfile;
import grill24.fishtastic.data.Quest;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class FishEncyclopediaClientHelper {
    private FishEncyclopediaClientHelper() {}

    public static List<Map.Entry<ResourceKey<FishProfile>, FishProfile>> getAllFishProfilesSorted(RegistryAccess registryAccess) {
        Registry<FishProfile> registry = registryAccess.registryOrThrow(FishtasticRegistries.FISH_PROFILE_REGISTRY_KEY);
        var list = new ArrayList<>(registry.entrySet());
        // Sorting on the key's resource location makes the order independent of registry iteration
        // order.
        list.sort(Comparator.comparing(e -> e.getKey().location()));
        return list;
    }

    public static FishEncyclopediaEntry getEncyclopediaEntry(RegistryAccess registryAccess,
                                                             ResourceKey<FishProfile> fishKey) {
        Registry<FishEncyclopediaEntry> registry;
        try {
            registry = registryAccess.registryOrThrow(FishtasticRegistries.FISH_ENCYCLOPEDIA_ENTRY_REGISTRY_KEY);
        } catch (Exception e) {
            // If the entry registry is absent, registryOrThrow throws and callers get the default
            // entry instead of an exception.
            return FishEncyclopediaEntry.DEFAULT;
        }

        // Entries are keyed by the fish profile's own location, so the profile id is reused under
        // the entry registry key.
        ResourceKey<FishEncyclopediaEntry> entryKey = ResourceKey.create(
                FishtasticRegistries.FISH_ENCYCLOPEDIA_ENTRY_REGISTRY_KEY, fishKey.location());

        return registry.getOptional(entryKey).orElse(FishEncyclopediaEntry.DEFAULT);
    }

    public static boolean fishHasUnclaimedReward(RegistryAccess registryAccess,
                                                 ResourceKey<FishProfile> fishKey,
                                                 ResourceLocation fishId) {
        FishEncyclopediaEntry.UnlockThresholds thresholds = EncyclopediaTiers.thresholdsFor(registryAccess, fishKey);
        int catchCount = FishEncyclopediaClientCache.getCatchCount(fishId);
        for (EncyclopediaRewardSection section : EncyclopediaRewardSection.values()) {
            // A section is ready once the catch count reaches its threshold. With 12 catches and a
            // threshold of 10, an unclaimed section makes this return true at once, and later
            // sections are not checked.
            if (catchCount >= section.threshold(thresholds)
                    && !FishEncyclopediaClientCache.isRewardClaimed(fishId, section)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The quest that unlocks this species' companion, or {@code null} if none does. The
     * mapping lives on the quest, so every quest is searched.
     */
    public static ResourceKey<Quest> findCompanionUnlockQuest(RegistryAccess registryAccess, ResourceLocation speciesId) {
        Registry<Quest> registry;
        try {
            registry = registryAccess.registryOrThrow(FishtasticRegistries.QUEST_REGISTRY_KEY);
        } catch (Exception e) {
            return null;
        }

        for (var entry : registry.entrySet()) {
            // The first quest whose optional companion id equals the species is returned, so
            // registry iteration order decides when several quests match.
            if (entry.getValue().unlocksCompanion().filter(speciesId::equals).isPresent()) {
                return entry.getKey();
            }
        }
        return null;
    }
}
