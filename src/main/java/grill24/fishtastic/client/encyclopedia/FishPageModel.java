/*
 * Builds an immutable snapshot of everything the encyclopedia page shows for one fish, drawing on
 * the fish profile registry, the client-side catch cache and the item registry. The build method
 * reads the catch count and claimed rewards, derives milestone progress and per-section unlock
 * flags, copies the profile's spawn weights into per-dimension maps, and hands rarity, records,
 * fight and bait lookups to private helpers. A section opens either by reaching its catch
 * threshold or by having its reward claimed, and most sections also require at least one catch.
 */
package grill24.fishtastic.client.encyclopedia;

import grill24.FishtasticRegistries;
import grill24.fishtastic.FishtasticDataComponents;
import grill24.fishtastic.client.FishEncyclopediaClientCache;
import grill24.fishtastic.client.FishEncyclopediaClientHelper;
import grill24.fishtastic.component.BaitEffect;
import grill24.fishtastic.data.EncyclopediaRewardSection;
import grill24.fishtastic.data.EncyclopediaTiers;
import grill24.fishtastic.data.FishEncyclopediaEntry;
import grill24.fishtastic.data.FishMoonPhase;
import grill24.fishtastic.data.FishProfile;
import grill24.fishtastic.data.Temperament;
import grill24.fishtastic.network.LeaderboardEntry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Everything the fish page tile needs, resolved up front so the tile layer is dumb rendering.
 */
public record FishPageModel(
        ResourceLocation fishId,
        ItemStack stack,
        boolean caught,
        boolean nameRevealed,
        Component displayName,
        int catches,
        FishEncyclopediaEntry.UnlockThresholds thresholds,
        List<Milestone> milestones,
        int unclaimedCoins,
        boolean complete,
        Rarity rarity,
        float sizeMean,
        float sizeStdDev,
        boolean sizeUnlocked,
        Optional<PersonalBest> personalBest,
        Optional<ServerBest> serverBest,
        Optional<Fight> fight,
        List<ItemStack> baits,
        boolean baitUnlocked,
        boolean habitsUnlocked,
        List<BiomeCondition> biomes,
        Map<FishProfile.TimeOfDay, Condition> times,
        Map<FishProfile.WeatherCondition, Condition> weathers,
        Map<FishMoonPhase, Condition> moons,
        Optional<String> lore,
        boolean loreUnlocked,
        List<FishProfile.Zone> zones,
        FishProfile.Zone themeZone
) {
    /** One milestone row: its threshold, coin reward and whether it is reached or claimed. */
    public record Milestone(EncyclopediaRewardSection section, int threshold, Component label, int coins, boolean reached, boolean claimed) {}
    /**
     * The gem count falls as the rarity tier's ordinal rises, and oneInN is the rounded reciprocal
     * of the fish's share of its pool.
     */
    public record Rarity(int gems, int oneInN, Component pool) {}
    public record PersonalBest(float size, Component quality) {}
    public record ServerBest(float size, Component holder) {}
    /**
     * The difficulty is the midpoint of the temperament's minimum and maximum, not a sampled
     * value.
     */
    public record Fight(Component temperament, float difficulty) {}
    public record BiomeCondition(Component name, float multiplier, FishProfile.ConditionTier tier) {}
    public record Condition(float multiplier, FishProfile.ConditionTier tier) {}

    /** Resolves the page from registries and the client cache, or null when the fish has no profile. */
    public static FishPageModel build(RegistryAccess access, ResourceKey<FishProfile> key) {
        // A missing profile gives null rather than an exception, but registryOrThrow still throws
        // if the registry itself is absent.
        FishProfile profile = access.registryOrThrow(FishtasticRegistries.FISH_PROFILE_REGISTRY_KEY).getOptional(key).orElse(null);
        if (profile == null) return null;
        ResourceLocation fishId = key.location();
        // Falls back to cod when no item shares the profile's id, so the page always has an icon
        // and a hover name.
        Item item = BuiltInRegistries.ITEM.getOptional(fishId).orElse(Items.COD);
        ItemStack stack = new ItemStack(item);

        // The catch count comes only from the client cache, so it reflects the last synced state.
        int catches = FishEncyclopediaClientCache.getCatchCount(fishId);
        boolean caught = catches > 0;
        FishEncyclopediaEntry.UnlockThresholds thresholds = EncyclopediaTiers.thresholdsFor(access, key);

        List<Milestone> milestones = new ArrayList<>();
        int unclaimedCoins = 0;
        // Starts true and is cleared by the first unreached milestone.
        boolean complete = true;
        for (EncyclopediaRewardSection section : unlockOrder(thresholds)) {
            boolean claimed = FishEncyclopediaClientCache.isRewardClaimed(fishId, section);
            // A claimed reward counts as reached even when the catch count is below the threshold.
            boolean reached = catches >= section.threshold(thresholds) || claimed;
            milestones.add(new Milestone(section, section.threshold(thresholds),
                    Component.translatable(milestoneKey(section)), section.coinReward(), reached, claimed));
            // Only reached but unclaimed milestones add coins; for example, unclaimed rewards of
            // 10 and 20 give 30.
            if (reached && !claimed) unclaimedCoins += section.coinReward();
            if (!reached) complete = false;
        }

        // Revealing the name needs an actual catch, so a claimed reward alone with zero catches
        // keeps the placeholder.
        boolean nameRevealed = caught && unlocked(fishId, EncyclopediaRewardSection.NAME_REVEAL, catches, thresholds);
        Component displayName = nameRevealed ? stack.getHoverName()
                : Component.translatable("screen.fishtastic.encyclopedia.locked_placeholder");

        boolean statsOpen = unlocked(fishId, EncyclopediaRewardSection.STATS, catches, thresholds);
        boolean sizeUnlocked = statsOpen && caught;
        boolean baitUnlocked = unlocked(fishId, EncyclopediaRewardSection.TYPES, catches, thresholds) && caught;
        boolean habitsUnlocked = unlocked(fishId, EncyclopediaRewardSection.SPAWN_CONDITIONS, catches, thresholds) && caught;
        // Unlike the other sections, lore does not also require a catch.
        boolean loreUnlocked = unlocked(fishId, EncyclopediaRewardSection.LORE, catches, thresholds);

        Map<FishProfile.TimeOfDay, Condition> times = new EnumMap<>(FishProfile.TimeOfDay.class);
        // putIfAbsent keeps the first weight listed for each value and ignores later duplicates,
        // and the EnumMap iterates in enum order.
        for (FishProfile.TimeWeight w : profile.timeWeights()) times.putIfAbsent(w.time(), new Condition(w.multiplier(), w.tier()));
        Map<FishProfile.WeatherCondition, Condition> weathers = new EnumMap<>(FishProfile.WeatherCondition.class);
        for (FishProfile.WeatherWeight w : profile.weatherWeights()) weathers.putIfAbsent(w.weather(), new Condition(w.multiplier(), w.tier()));
        Map<FishMoonPhase, Condition> moons = new EnumMap<>(FishMoonPhase.class);
        for (FishProfile.MoonWeight w : profile.moonWeights()) moons.putIfAbsent(w.phase(), new Condition(w.multiplier(), w.tier()));
        List<BiomeCondition> biomes = new ArrayList<>();
        // Biomes keep every entry in profile order, duplicates included, unlike the enum maps
        // above.
        for (FishProfile.BiomeWeight w : profile.biomeWeights()) biomes.add(new BiomeCondition(biomeName(w), w.multiplier(), w.tier()));

        // The fight is resolved only when the size section is open, and the theme zone is the
        // first listed zone, or RIVER when the profile lists none.
        return new FishPageModel(
                fishId, stack, caught, nameRevealed, displayName, catches, thresholds,
                List.copyOf(milestones), unclaimedCoins, complete,
                rarity(access, fishId), profile.size().mean(), profile.size().stdDev(), sizeUnlocked,
                personalBest(fishId), serverBest(fishId),
                sizeUnlocked ? fight(access, profile) : Optional.empty(),
                baitsFor(item), baitUnlocked,
                habitsUnlocked,
                List.copyOf(biomes), times, weathers, moons,
                FishEncyclopediaClientHelper.getEncyclopediaEntry(access, key).lore(), loreUnlocked,
                List.copyOf(profile.zones()),
                profile.zones().isEmpty() ? FishProfile.Zone.RIVER : profile.zones().get(0)
        );
    }

    /** The milestones sorted by their catch threshold. */
    public static List<EncyclopediaRewardSection> unlockOrder(FishEncyclopediaEntry.UnlockThresholds thresholds) {
        // Copies the values into an ArrayList because List.of is immutable and cannot be sorted in
        // place.
        List<EncyclopediaRewardSection> order = new ArrayList<>(List.of(EncyclopediaRewardSection.values()));
        // List.sort is stable, so sections with equal thresholds keep their enum declaration
        // order.
        order.sort(Comparator.comparingInt(section -> section.threshold(thresholds)));
        return order;
    }

    /** The most specific zone in the pool, or null when it holds none of the known zones. */
    public static FishProfile.Zone poolZone(Set<FishProfile.Zone> pool) {
        // Checks the specific zones in this fixed priority before the broad ones; a pool of OCEAN
        // and CAVE yields CAVE, and a pool of RIVER and OCEAN yields OCEAN.
        for (FishProfile.Zone specific : List.of(FishProfile.Zone.DEEP_OCEAN, FishProfile.Zone.CAVE, FishProfile.Zone.HIGH_ALTITUDE, FishProfile.Zone.NETHER)) {
            if (pool.contains(specific)) return specific;
        }
        if (pool.contains(FishProfile.Zone.OCEAN)) return FishProfile.Zone.OCEAN;
        if (pool.contains(FishProfile.Zone.RIVER)) return FishProfile.Zone.RIVER;
        return null;
    }

    /** Readable name for a biome weight: its first member biome, or the condition tag's translation. */
    public static Component biomeName(FishProfile.BiomeWeight weight) {
        // The left side is a biome tag and maps to a key built from its namespace and path, so the
        // tag minecraft:is_ocean becomes fishtastic.biome_tag.minecraft.is_ocean.
        return weight.biome().unwrap().map(
                tag -> Component.translatable("fishtastic.biome_tag." + tag.location().getNamespace() + "." + tag.location().getPath()),
                list -> {
                    // Holders without a registry key are skipped, and the first keyed biome names
                    // the whole weight.
                    for (Holder<?> holder : list) {
                        Optional<? extends ResourceKey<?>> biomeKey = holder.unwrapKey();
                        if (biomeKey.isPresent()) {
                            ResourceLocation id = biomeKey.get().location();
                            return (Component) Component.translatable("biome." + id.getNamespace() + "." + id.getPath());
                        }
                    }
                    // Reached when the list is empty or none of its holders has a key.
                    return Component.literal("?");
                });
    }

    /**
     * Maps each reward section to the suffix of its milestone translation key.
     */
    private static String milestoneKey(EncyclopediaRewardSection section) {
        // The switch covers every section, so adding a section makes this fail to compile until a
        // suffix is given.
        String name = switch (section) {
            case NAME_REVEAL -> "name";
            case STATS -> "size";
            case TYPES -> "bait";
            case SPAWN_CONDITIONS -> "habits";
            case LORE -> "notes";
        };
        return "screen.fishtastic.encyclopedia.milestone." + name;
    }

    /**
     * Applies the same reached-or-claimed rule as the milestone loop in build.
     */
    private static boolean unlocked(ResourceLocation fishId, EncyclopediaRewardSection section, int catches, FishEncyclopediaEntry.UnlockThresholds thresholds) {
        return catches >= section.threshold(thresholds) || FishEncyclopediaClientCache.isRewardClaimed(fishId, section);
    }

    /**
     * Returns null rather than an empty Optional when no usable rarity exists.
     */
    private static Rarity rarity(RegistryAccess access, ResourceLocation fishId) {
        EncyclopediaTiers.Rarity rarity = EncyclopediaTiers.rarities(access).get(fishId);
        // The positive-share check also prevents a division by zero in the reciprocal below.
        if (rarity == null || rarity.pool() == null || rarity.share() <= 0F) return null;
        FishProfile.Zone zone = poolZone(rarity.pool());
        if (zone == null) return null;
        // Tier ordinal 0 gives 5 gems and ordinal 2 gives 3; a share of 0.04 gives one in 25, and
        // a share of 0.3 gives 3.33, which rounds to one in 3.
        return new Rarity(5 - rarity.tier().ordinal(), Math.round(1F / rarity.share()),
                Component.translatable("screen.fishtastic.encyclopedia.pool." + zone.getSerializedName()));
    }

    /**
     * Empty when the cache holds no personal record for this fish.
     */
    private static Optional<PersonalBest> personalBest(ResourceLocation fishId) {
        LeaderboardEntry best = FishEncyclopediaClientCache.getPersonalBest(fishId);
        return best == null ? Optional.empty()
                : Optional.of(new PersonalBest(best.size(), best.quality().getTranslatableName()));
    }

    private static Optional<ServerBest> serverBest(ResourceLocation fishId) {
        LeaderboardEntry best = FishEncyclopediaClientCache.getGlobalBest(fishId);
        if (best == null) return Optional.empty();
        // A record without a player name shows the translated unknown-player label instead.
        Component holder = best.playerName().map(Component::literal)
                .orElseGet(() -> Component.translatable("screen.fishtastic.encyclopedia.unknown_player"));
        return Optional.of(new ServerBest(best.size(), holder));
    }

    /**
     * The temperament's label and the midpoint of its difficulty range.
     * Returns empty rather than throwing when the temperament registry cannot be looked up.
     */
    private static Optional<Fight> fight(RegistryAccess access, FishProfile profile) {
        // A fish without a temperament has no fight row.
        if (profile.temperament().isEmpty()) return Optional.empty();
        ResourceKey<Temperament> temperamentKey = profile.temperament().get();
        Registry<Temperament> registry;
        try {
            registry = access.registryOrThrow(FishtasticRegistries.TEMPERAMENT_REGISTRY_KEY);
        } catch (Exception e) {
            return Optional.empty();
        }
        // An unknown temperament key also yields empty; a range of 2 to 6 gives a difficulty of 4.
        return registry.getOptional(temperamentKey).map(t -> new Fight(
                Component.translatable("screen.fishtastic.encyclopedia.temperament." + temperamentKey.location().getPath()),
                (t.difficultyMin() + t.difficultyMax()) / 2F));
    }

    /** Baits whose exclusive pool or a boosting group affinity includes this fish. */
    private static List<ItemStack> baitsFor(Item fish) {
        List<ItemStack> baits = new ArrayList<>();
        // Scans every registered item on each build, so the cost grows with the size of the item
        // registry.
        for (Item candidate : BuiltInRegistries.ITEM) {
            BaitEffect effect = candidate.components().get(FishtasticDataComponents.BAIT_EFFECT.value());
            if (effect == null) continue;
            // The exclusive pool helps only when the fish's holder is in the pool's tag, and a
            // bait without a pool starts as not helping.
            boolean helps = effect.exclusiveFishPool().map(tag -> fish.builtInRegistryHolder().is(tag)).orElse(false);
            for (BaitEffect.FishGroupAffinity affinity : effect.fishGroupAffinities()) {
                // Only affinities with a multiplier strictly above 1 count, so neutral or reducing
                // affinities never list the bait.
                if (affinity.multiplier() > 1F && fish.builtInRegistryHolder().is(affinity.group())) helps = true;
            }
            // Each bait is added at most once, even when both its pool and an affinity match.
            if (helps) baits.add(new ItemStack(candidate));
        }
        return List.copyOf(baits);
    }
}
