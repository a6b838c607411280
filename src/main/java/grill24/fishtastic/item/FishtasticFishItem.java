package grill24.fishtastic.item;

import grill24.FishtasticRegistries;
import grill24.fishtastic.component.BaitEffect;
import grill24.fishtastic.component.CharmEffect;
import grill24.fishtastic.data.FishProfile;
import grill24.fishtastic.server.FishingPoolResolver;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;

import org.jetbrains.annotations.Nullable;

/** A fish species of the mod; its fishing odds come from the species' {@link FishProfile}, keyed by the item id. */
public class FishtasticFishItem extends Item {
    /** Weight of a fish without a profile (the vanilla fish). */
    public static final int DEFAULT_WEIGHT = 10;
    /** Rarity flattening each carried diamond adds (64 diamonds: a tenth). */
    public static final float DIAMOND_FLATTENING = 0.1f / 64;

    public FishtasticFishItem(Properties properties) {
        super(properties);
    }

    /**
     * Whether the fish bites in water of these zones: a fish with listed zones needs one of them; a fish
     * without (or without a profile) bites anywhere but in the nether.
     */
    public static boolean isZoneEligible(Holder<Item> item, Registry<FishProfile> profiles, Set<FishProfile.Zone> zones) {
        List<FishProfile.Zone> own = profileOf(item, profiles).map(FishProfile::zones).orElse(List.of());
        if (own.isEmpty()) return !zones.contains(FishProfile.Zone.NETHER);
        for (FishProfile.Zone zone : own) {
            if (zones.contains(zone)) return true;
        }
        return false;
    }

    /**
     * The loot weight the game rolls for this fish here and now: the profile's base weight times each
     * matching time, weather, moon and biome multiplier (a secondary condition counts half), flattened
     * toward 1 by the bait's rarity flattening plus {@link #DIAMOND_FLATTENING} per diamond (up to 64),
     * times the bait's mod-fish multiplier for the mod's fish, times (1 + the charm's night bonus) at
     * night, then each bait and charm group affinity. At least 1 unless the base weight is 0 or less.
     */
    public static int getFishingLootWeight(Holder<Item> item, Registry<FishProfile> profiles,
                                           FishingPoolResolver.EnvironmentContext environment,
                                           @Nullable BaitEffect bait, @Nullable CharmEffect charm, int diamonds) {
        Optional<FishProfile> profile = profileOf(item, profiles);
        double weight = profile.map(FishProfile::baseWeight).orElse(DEFAULT_WEIGHT);
        if (weight <= 0) return 0;
        if (profile.isPresent()) {
            FishProfile p = profile.get();
            for (FishProfile.TimeWeight w : p.timeWeights()) {
                if (w.time() == environment.timeOfDay()) weight *= effective(w.multiplier(), w.tier());
            }
            for (FishProfile.WeatherWeight w : p.weatherWeights()) {
                if (w.weather() == environment.weather()) weight *= effective(w.multiplier(), w.tier());
            }
            for (FishProfile.MoonWeight w : p.moonWeights()) {
                if (w.phase() == environment.moonPhase()) weight *= effective(w.multiplier(), w.tier());
            }
            for (FishProfile.BiomeWeight w : p.biomeWeights()) {
                if (w.biome().contains(environment.biome())) weight *= effective(w.multiplier(), w.tier());
            }
        }
        float flattening = (bait != null ? bait.rarityFlattening() : 0f) + Math.min(Math.max(diamonds, 0), 64) * DIAMOND_FLATTENING;
        weight = Math.pow(weight, 1.0 - Math.max(0f, Math.min(1f, flattening)));
        if (bait != null && item.value() instanceof FishtasticFishItem) weight *= bait.modFishMultiplier();
        if (charm != null && environment.timeOfDay() == FishProfile.TimeOfDay.NIGHT) weight *= 1.0 + charm.nightMultiplierBonus();
        if (bait != null) weight = applyAffinities(item, weight, bait.fishGroupAffinities());
        if (charm != null) weight = applyAffinities(item, weight, charm.fishGroupAffinities());
        return (int) Math.max(1L, Math.round(weight));
    }

    private static double applyAffinities(Holder<Item> item, double weight, List<BaitEffect.FishGroupAffinity> affinities) {
        for (BaitEffect.FishGroupAffinity affinity : affinities) {
            weight = item.is(affinity.group())
                    ? Math.pow(weight, affinity.rarityExponent()) * affinity.multiplier()
                    : weight * affinity.nonMemberMultiplier();
        }
        return weight;
    }

    /** A primary condition's multiplier counts whole, a secondary one's half. */
    private static double effective(float multiplier, FishProfile.ConditionTier tier) {
        return tier == FishProfile.ConditionTier.PRIMARY ? multiplier : 1.0 + (multiplier - 1.0) / 2.0;
    }

    private static Optional<FishProfile> profileOf(Holder<Item> item, Registry<FishProfile> profiles) {
        return item.unwrapKey().flatMap(key -> profiles.getOptional(
                ResourceKey.create(FishtasticRegistries.FISH_PROFILE_REGISTRY_KEY, key.location())));
    }
}
