package grill24.fishtastic.companion;

import grill24.FishtasticRegistries;
import grill24.fishtastic.FishtasticItemTags;
import grill24.fishtastic.data.EncyclopediaRewardSection;
import grill24.fishtastic.data.EncyclopediaTiers;
import grill24.fishtastic.data.FishEncyclopediaEntry;
import grill24.fishtastic.data.Quest;
import grill24.fishtastic.server.FishCatchSavedData;
import grill24.fishtastic.server.PlayerQuestState;
import grill24.fishtastic.tutorial.CompanionTutorialManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Derives Companion Bond unlocks from two earn paths and records them in
 * {@link PlayerQuestState}'s bond set:
 *
 * <ol>
 *   <li><b>Collection entry</b> — the player's catch count for a species passes every
 *       encyclopedia section threshold, using that species' own thresholds. Unlisted species
 *       are skipped.</li>
 *   <li><b>Quest reward</b> — a completed or claimed quest that unlocks a companion
 *       species.</li>
 * </ol>
 */
public final class CompanionBondUnlocks {
    private CompanionBondUnlocks() {}

    /**
     * Recompute the unlocks and persist newly-earned bonds; returns the species that newly
     * crossed the Companion Bond gate this call (empty when nothing changed).
     */
    public static List<ResourceLocation> refresh(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        // Without a server there is nothing to derive, so nothing is read or marked dirty.
        if (server == null) return List.of();
        FishCatchSavedData data = FishCatchSavedData.getOrCreate(server);
        PlayerQuestState state = data.getOrCreateQuestState(player);
        UUID key = data.resolvePlayerKey(player);
        List<ResourceLocation> newly = new ArrayList<>();

        // Collection path: every tier section complete for this species.
        for (FishCatchSavedData.PersonalCatchCountEntry entry :
                data.getPersonalCatchCounts(key, FishCatchSavedData.PERSONAL_CATCH_COUNT_DESC)) {
            ResourceLocation species = entry.fishType();
            // Unlisted species never earn a bond through catches. The quest path below has no such
            // check and can still bond them.
            if (state.isCompanionBondUnlocked(species) || isUnlisted(species)) continue;
            FishEncyclopediaEntry.UnlockThresholds thresholds =
                    EncyclopediaTiers.thresholdsFor(server.registryAccess(), species);
            // The && short-circuits, so the bond is only written once the entry is complete. Only
            // species whose unlock call returns true are reported.
            if (isEntryComplete(entry.totalCatches(), thresholds)
                    && state.unlockCompanionBond(species)) {
                newly.add(species);
            }
        }
        // Runs after the collection loop, so species bonded there are already in the set and the
        // quest path filters them out.
        for (ResourceLocation species : questUnlockedSpecies(server, state, key)) {
            if (state.unlockCompanionBond(species)) newly.add(species);
        }
        // Saved data is marked dirty and the tutorial hook fires only when this call added a bond.
        // A no-op gate check writes nothing.
        if (!newly.isEmpty()) {
            data.setDirty();
            CompanionTutorialManager.onBondUnlocked(player);
        }
        return newly;
    }

    /**
     * Quest-reward path against the server's quest registry, counting a quest as done once it
     * is completed or claimed. Returns nothing when the registry is unavailable.
     */
    private static List<ResourceLocation> questUnlockedSpecies(
            MinecraftServer server, PlayerQuestState state, UUID key) {
        Registry<Quest> questRegistry;
        // A missing quest registry yields no quest unlocks instead of failing the refresh.
        // Collection unlocks from this call are still kept.
        try {
            questRegistry = server.registryAccess().registryOrThrow(FishtasticRegistries.QUEST_REGISTRY_KEY);
        } catch (Exception e) {
            return List.of();
        }
        return questUnlockedSpecies(questRegistry,
                id -> {
                    PlayerQuestState.QuestProgress progress = state.getProgress(id);
                    // A claimed quest counts even if its completed flag is not set.
                    return progress.completed() || progress.claimed();
                },
                state::isCompanionBondUnlocked);
    }

    /**
     * The quest-reward path over an explicit registry and completion predicate: for every done
     * quest, the companion species it unlocks, minus already-unlocked ones.
     */
    public static List<ResourceLocation> questUnlockedSpecies(
            Registry<Quest> questRegistry,
            Predicate<ResourceKey<Quest>> done,
            Predicate<ResourceLocation> alreadyUnlocked) {
        List<ResourceLocation> newly = new ArrayList<>();
        for (Map.Entry<ResourceKey<Quest>, Quest> entry : questRegistry.entrySet()) {
            if (!done.test(entry.getKey())) continue;
            // Each quest contributes at most one species, since the result is an Optional.
            Quest.companionUnlockedBy(entry.getValue(), true, false)
                    .filter(species -> !alreadyUnlocked.test(species))
                    .ifPresent(newly::add);
        }
        return newly;
    }

    /** Whether the catch count passes the threshold of every encyclopedia reward section. */
    public static boolean isEntryComplete(int catchCount, FishEncyclopediaEntry.UnlockThresholds t) {
        for (EncyclopediaRewardSection section : EncyclopediaRewardSection.values()) {
            // The count must reach every section's threshold. For example, with thresholds 1, 10
            // and 25, a count of 25 completes the entry and 24 does not.
            if (catchCount < section.threshold(t)) return false;
        }
        return true;
    }

    /** Whether the species' item is tagged as unlisted fish (false for unknown ids). */
    public static boolean isUnlisted(ResourceLocation fishType) {
        // Ids with no item read as listed, so they are not skipped by the unlisted filter.
        return BuiltInRegistries.ITEM.getOptional(fishType)
                .map(item -> item.builtInRegistryHolder().is(FishtasticItemTags.UNLISTED_FISH))
                .orElse(false);
    }
}
