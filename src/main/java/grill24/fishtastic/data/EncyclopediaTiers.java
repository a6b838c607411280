package grill24.fishtastic.data;

import grill24.FishtasticRegistries;
import grill24.fishtastic.FishtasticItemTags;
import grill24.fishtastic.data.FishEncyclopediaEntry.UnlockThresholds;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Derives each fish's rarity from the zones it spawns in and maps that to encyclopedia
 * {@link UnlockThresholds}.
 *
 * <p>Rarity is <b>relative</b>: per location pool, a fish's share is its weight over
 * the listed fish's total ({@code share = weight / total}). A fish is assessed against
 * every pool it spawns in and counts where its share is <b>highest</b>. {@link #forShare}
 * buckets a share into VERY_RARE → ABUNDANT (inclusive lower bounds).
 *
 * <p>Fish missing from the registry fall back to {@link #FALLBACK} (UNCOMMON).
 */
public final class EncyclopediaTiers {
    private EncyclopediaTiers() {
    }

    /**
     * Rarity tiers, each carrying its encyclopedia thresholds ({@link UnlockThresholds}).
     * {@link #forShare} buckets a relative share into the highest tier whose
     * {@code minShare} it meets.
     */
    public enum Tier {
        /**
         * Keep tiers in ascending minShare order: forShare walks values() in declaration order and
         * keeps the last tier met.
         */
        VERY_RARE(0.0f, new UnlockThresholds(1, 1, 1, 1, 3)),
        RARE(0.015f, new UnlockThresholds(1, 1, 2, 2, 6)),
        UNCOMMON(0.04f, new UnlockThresholds(1, 2, 4, 3, 15)),
        COMMON(0.12f, new UnlockThresholds(2, 3, 8, 4, 30)),
        ABUNDANT(0.3f, new UnlockThresholds(2, 4, 12, 6, 50));

        /** Minimum relative share (weight / pool total) to be bucketed into this tier. */
        public final float minShare;
        /** The encyclopedia unlock thresholds for an entry of this rarity. */
        public final UnlockThresholds thresholds;

        Tier(float minShare, UnlockThresholds thresholds) {
            this.minShare = minShare;
            this.thresholds = thresholds;
        }

        /** The highest tier whose {@link #minShare} the {@code share} meets. */
        public static Tier forShare(float share) {
            Tier result = VERY_RARE;
            // Example: a share of 0.05 meets VERY_RARE, RARE and UNCOMMON but not COMMON, so it
            // ends as UNCOMMON.
            for (Tier tier : values()) {
                if (share >= tier.minShare) {
                    result = tier;
                }
            }
            return result;
        }
    }

    /** Thresholds applied to fish that have no assessed rarity. */
    public static final UnlockThresholds FALLBACK = Tier.UNCOMMON.thresholds;

    /**
     * Location pools a fish can spawn in. A fish belongs to a pool when any of its zones
     * is in the pool.
     */
    public static final List<Set<FishProfile.Zone>> LOCATION_POOLS = List.of(
            EnumSet.of(FishProfile.Zone.NETHER),
            EnumSet.of(FishProfile.Zone.OCEAN),
            EnumSet.of(FishProfile.Zone.OCEAN, FishProfile.Zone.DEEP_OCEAN),
            EnumSet.of(FishProfile.Zone.RIVER),
            EnumSet.of(FishProfile.Zone.CAVE),
            EnumSet.of(FishProfile.Zone.RIVER, FishProfile.Zone.CAVE),
            EnumSet.of(FishProfile.Zone.RIVER, FishProfile.Zone.HIGH_ALTITUDE));

    /** A fish as the derivation sees it: its id, spawn weight, the zones it naturally spawns in, and whether it is unlisted. */
    public record Species(ResourceLocation id, int baseWeight, Collection<FishProfile.Zone> zones, boolean unlisted) {
    }

    /**
     * The assessed rarity of a fish.
     *
     * @param share        relative share in the pool where it is highest, else 0.
     * @param pool         that pool, or {@code null} when the fish spawns in no pool.
     * @param tier the rarity it falls in.
     */
    public record Rarity(float share, Set<FishProfile.Zone> pool, Tier tier) {
    }

    /**
     * Assesses every species against {@link #LOCATION_POOLS}. Pool totals count only listed
     * fish; an unlisted fish is measured against the listed total plus its own weight. Each
     * fish's {@code share} is taken in the pool where it is highest. A fish in no pool gets
     * share 0 and a {@code null} pool.
     */
    public static Map<ResourceLocation, Rarity> derive(Collection<Species> species) {
        // Total weight per pool from listed fish only.
        int[] poolTotal = new int[LOCATION_POOLS.size()];
        for (Species s : species) {
            if (s.unlisted()) {
                continue;
            }
            for (int p = 0; p < LOCATION_POOLS.size(); p++) {
                if (inPool(s, LOCATION_POOLS.get(p))) {
                    // Negative weights are clamped to 0 so they cannot shrink a pool total.
                    poolTotal[p] += Math.max(0, s.baseWeight());
                }
            }
        }

        // Assess each fish against every pool it spawns in, reported at its highest share.
        Map<ResourceLocation, Rarity> result = new HashMap<>();
        for (Species s : species) {
            // Clamped the same way as the totals, which keeps every share within 0..1.
            int w = Math.max(0, s.baseWeight());
            float bestShare = 0f;
            Set<FishProfile.Zone> bestPool = null;
            for (int p = 0; p < LOCATION_POOLS.size(); p++) {
                Set<FishProfile.Zone> pool = LOCATION_POOLS.get(p);
                if (!inPool(s, pool)) {
                    continue;
                }
                // An unlisted fish is measured as if it joined the pool. Example: listed total 90,
                // unlisted weight 10 gives 10 / 100 = 0.1, which is UNCOMMON.
                int denom = poolTotal[p] + (s.unlisted() ? w : 0);
                // A zero denominator (empty pool and zero weight) would give NaN, so the share is
                // forced to 0.
                float share = denom > 0 ? w / (float) denom : 0f;
                // The null check records the first matching pool even at share 0, so bestPool
                // stays null only when no pool matches.
                if (bestPool == null || share > bestShare) { // strict > keeps the first pool on a tie
                    bestShare = share;
                    bestPool = pool;
                }
            }
            // Species sharing an id overwrite each other; the last one in iteration order wins.
            result.put(s.id(), new Rarity(bestShare, bestPool, Tier.forShare(bestShare)));
        }
        return result;
    }

    private static boolean inPool(Species s, Set<FishProfile.Zone> pool) {
        for (FishProfile.Zone zone : s.zones()) {
            if (pool.contains(zone)) {
                return true;
            }
        }
        return false;
    }

    // --- Live-registry accessors (computed from the FishProfile registry) ---------------------

    /** RegistryAccess-keyed derivation cache with weak keys. */
    private record Cached(Set<ResourceLocation> unlisted, Map<ResourceLocation, Rarity> rarities) {
    }

    /**
     * Weak keys let an entry go once its RegistryAccess is unreachable. WeakHashMap is not
     * thread-safe, so it is only touched inside the synchronized rarities method.
     */
    private static final Map<RegistryAccess, Cached> CACHE = new WeakHashMap<>();

    /** Thresholds for one fish, or {@link #FALLBACK} when it is not in the registry / unassessed. */
    public static UnlockThresholds thresholdsFor(RegistryAccess access, ResourceLocation fishId) {
        Rarity rarity = rarities(access).get(fishId);
        return rarity != null ? rarity.tier().thresholds : FALLBACK;
    }

    public static UnlockThresholds thresholdsFor(RegistryAccess access, ResourceKey<FishProfile> fishKey) {
        return thresholdsFor(access, fishKey.location());
    }

    /**
     * Rarities for every registry fish, derived from the {@link FishProfile} registry's
     * weights and zones and the {@code fishtastic:unlisted_fish} tag membership of each
     * fish's item (see {@link #derive}). Cached per {@link RegistryAccess} and recomputed
     * when the set of unlisted fish changes. Returns an empty map when the
     * {@code FishProfile} registry is not available.
     */
    public static synchronized Map<ResourceLocation, Rarity> rarities(RegistryAccess access) {
        Registry<FishProfile> registry;
        try {
            registry = access.registryOrThrow(FishtasticRegistries.FISH_PROFILE_REGISTRY_KEY);
        } catch (Exception e) {
            // Any failure to get the registry counts as absent. The empty result is not cached, so
            // the lookup is retried on every call, and thresholdsFor falls back.
            return Map.of();
        }

        // Snapshot the unlisted partition, which depends on the tag, to validate the cache.
        Set<ResourceLocation> unlisted = new HashSet<>();
        // The tag is read from the built-in item registry, not from access, so it is rechecked on
        // every call instead of trusting the cache key.
        for (ResourceLocation id : registry.keySet()) {
            if (isUnlisted(id)) {
                unlisted.add(id);
            }
        }

        Cached cached = CACHE.get(access);
        // Only the unlisted set is compared. Weights and zones are taken as fixed for a given
        // access.
        if (cached != null && cached.unlisted().equals(unlisted)) {
            return cached.rarities();
        }
        List<Species> species = registry.entrySet().stream()
                .map(e -> new Species(e.getKey().location(), e.getValue().baseWeight(), e.getValue().zones(),
                        unlisted.contains(e.getKey().location())))
                .toList();
        // An immutable copy, because the same map is handed to every caller until the cache entry
        // is replaced.
        Map<ResourceLocation, Rarity> rarities = Map.copyOf(derive(species));
        CACHE.put(access, new Cached(unlisted, rarities));
        return rarities;
    }

    /**
     * Whether the item with the fish's id carries {@code fishtastic:unlisted_fish}. False
     * when no such item exists.
     */
    private static boolean isUnlisted(ResourceLocation fishId) {
        // Matches the item whose id equals the fish id.
        return BuiltInRegistries.ITEM.getOptional(fishId)
                .map(item -> item.builtInRegistryHolder().is(FishtasticItemTags.UNLISTED_FISH))
                .orElse(false);
    }

}
