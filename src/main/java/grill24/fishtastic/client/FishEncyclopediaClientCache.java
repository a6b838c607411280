/*
 * Holds static client-side maps of per-fish catch counts, claimed reward sections and best
 * entries, which the sync packet fills and the lookups read. Lookups for an unknown fish return
 * zero, false or null. The maps are concurrent, so apply and reads need no extra locking.
 */
package grill24.fishtastic.client;

import grill24.fishtastic.data.EncyclopediaRewardSection;
import grill24.fishtastic.network.FishEncyclopediaSyncPacket;
import grill24.fishtastic.network.LeaderboardEntry;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/** The client's copy of the player's encyclopedia, from {@link FishEncyclopediaSyncPacket}. */
public final class FishEncyclopediaClientCache {
    private static final Map<ResourceLocation, Integer> CATCHES = new ConcurrentHashMap<>();
    private static final Map<ResourceLocation, Set<EncyclopediaRewardSection>> CLAIMED = new ConcurrentHashMap<>();
    /**
     * apply never writes either best-entry map, so they keep whatever they hold until reset
     * empties them.
     */
    private static final Map<ResourceLocation, LeaderboardEntry> PERSONAL_BESTS = new ConcurrentHashMap<>();
    private static final Map<ResourceLocation, LeaderboardEntry> GLOBAL_BESTS = new ConcurrentHashMap<>();

    private FishEncyclopediaClientCache() {
    }

    /** Replaces the cache with the packet's contents. */
    public static void apply(FishEncyclopediaSyncPacket packet) {
        // Clearing before refilling drops fish the packet no longer lists; a fish listed twice
        // keeps its last entry.
        CATCHES.clear();
        CLAIMED.clear();
        for (FishEncyclopediaSyncPacket.Entry entry : packet.entries()) {
            CATCHES.put(entry.fish(), entry.catches());
            // Set.copyOf stores an immutable copy, so later changes to the packet's list do not
            // reach the cache.
            CLAIMED.put(entry.fish(), Set.copyOf(entry.claimed()));
        }
    }

    public static int getCatchCount(ResourceLocation fish) {
        return CATCHES.getOrDefault(fish, 0);
    }

    public static boolean isRewardClaimed(ResourceLocation fish, EncyclopediaRewardSection section) {
        // A fish with no claimed set counts as having nothing claimed.
        return CLAIMED.getOrDefault(fish, Set.of()).contains(section);
    }

    /** The player's best of this fish; none are recorded yet (sizes come with the catch path). */
    @Nullable
    public static LeaderboardEntry getPersonalBest(ResourceLocation fish) {
        return PERSONAL_BESTS.get(fish);
    }

    @Nullable
    public static LeaderboardEntry getGlobalBest(ResourceLocation fish) {
        return GLOBAL_BESTS.get(fish);
    }

    /**
     * Unlike apply, this also empties the two best-entry maps.
     */
    public static void reset() {
        CATCHES.clear();
        CLAIMED.clear();
        PERSONAL_BESTS.clear();
        GLOBAL_BESTS.clear();
    }
}
