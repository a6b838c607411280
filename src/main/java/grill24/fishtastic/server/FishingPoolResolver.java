package grill24.fishtastic.server;

import grill24.fishtastic.FishtasticDataComponents;
import grill24.fishtastic.FishtasticItemData;
import grill24.fishtastic.component.BaitEffect;
import grill24.fishtastic.component.CharmEffect;
import grill24.fishtastic.data.FishMoonPhase;
import grill24.fishtastic.data.FishProfile;
import grill24.fishtastic.item.CopperFishingRod;
import grill24.fishtastic.item.FishtasticFishItem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Resolves which fish may be caught at a fishing spot and with which loot weights, from the
 * environment and the vessel inputs (bait, charm, personal equipment), together with a stable
 * fingerprint of the resolved pool.
 */
public final class FishingPoolResolver {

    private FishingPoolResolver() {}

    /**
     * The inherent environment of a session, resolved from a world position: everything about the
     * fishing spot that is not a vessel input.
     */
    public record EnvironmentContext(
            Holder<Biome> biome,
            FishProfile.TimeOfDay timeOfDay,
            FishProfile.WeatherCondition weather,
            FishMoonPhase moonPhase,
            Set<FishProfile.Zone> zones
    ) {}

    /**
     * Equipment read from one player's own inventory that affects loot weights.
     *
     * <p>{@link #NEUTRAL} is the zero-diamond baseline.
     */
    public record PersonalEquipment(int inventoryDiamonds) {

        public static final PersonalEquipment NEUTRAL = new PersonalEquipment(0);

        /** Counts the diamonds in the player's main inventory. */
        public static PersonalEquipment fromInventory(Player player) {
            int diamonds = 0;
            // Only the main inventory list is counted. Diamonds in the offhand or armor slots do
            // not count.
            for (ItemStack s : player.getInventory().items) {
                if (s.is(Items.DIAMOND)) {
                    diamonds += s.getCount();
                }
            }
            return new PersonalEquipment(diamonds);
        }

        /**
         * Personal equipment of a hook's owner, or {@link #NEUTRAL} when there is no hook or its owner
         * is not a player.
         */
        public static PersonalEquipment fromHookOwner(@Nullable FishingHook hook) {
            // A missing hook or a non-player owner both yield NEUTRAL.
            return hook != null && hook.getOwner() instanceof Player owner ? fromInventory(owner)
                    : PersonalEquipment.NEUTRAL;
        }
    }

    /** A candidate fish paired with the exact integer loot weight the game rolls for it. */
    public record WeightedFish(Holder<Item> item, int weight) {}

    /** Resolver inputs — an immutable snapshot of bait, charm and personal equipment. */
    public record Inputs(
            @Nullable BaitEffect baitEffect,
            @Nullable CharmEffect charmEffect,
            PersonalEquipment personalEquipment
    ) {
        public Inputs {
            // A null equipment value is rejected here, so resolve and fingerprint can read
            // inventoryDiamonds without a null check.
            Objects.requireNonNull(personalEquipment,
                    "personal equipment is always explicit — use PersonalEquipment.NEUTRAL for the neutral baseline");
        }

        public static Inputs of(@Nullable BaitEffect baitEffect, @Nullable CharmEffect charmEffect, PersonalEquipment personalEquipment) {
            return new Inputs(baitEffect, charmEffect, personalEquipment);
        }

        /** The standard worms rig: worms bait, no charm, neutral equipment. */
        public static Inputs standardWormsBaseline() {
            return new Inputs(BaitEffect.WORMS, null, PersonalEquipment.NEUTRAL);
        }

        /**
         * Inputs from the bait and charm loaded on a rod. A rod without bait counts as
         * {@link BaitEffect#NO_BAIT}; a rod without a charm has no charm effect.
         */
        public static Inputs heldRodPreview(ItemStack rod, PersonalEquipment personalEquipment) {
            ItemStack bait = CopperFishingRod.getBait(rod);
            // A rod with no bait yields NO_BAIT, not null. vanillaAllowed treats both the same,
            // but the fingerprint records them differently.
            BaitEffect baitEffect = bait.isEmpty() ? BaitEffect.NO_BAIT : BaitEffect.fromStack(bait);
            ItemStack charmStack = CopperFishingRod.getCharm(rod);
            CharmEffect charmEffect = charmStack.isEmpty() ? null
                    : FishtasticItemData.get(charmStack, FishtasticDataComponents.CHARM_EFFECT);
            return new Inputs(baitEffect, charmEffect, personalEquipment);
        }

        /** {@link #heldRodPreview(ItemStack, PersonalEquipment)} with equipment read from
         * the player's own inventory. */
        public static Inputs heldRodPreview(ItemStack rod, Player holder) {
            return heldRodPreview(rod, PersonalEquipment.fromInventory(holder));
        }

        /** Whether vanilla fish may be caught with this bait. */
        public boolean vanillaAllowed() {
            return FishingPoolResolver.vanillaAllowed(baitEffect);
        }

        /** Bait effect (may be absent). */
        @Nullable
        public BaitEffect baitEffect() {
            return baitEffect;
        }

        /** Charm effect (may be absent). */
        @Nullable
        public CharmEffect charmEffect() {
            return charmEffect;
        }
    }

    /** Vanilla fish are allowed with no bait effect or with {@link BaitEffect#NO_BAIT}. */
    public static boolean vanillaAllowed(@Nullable BaitEffect baitEffect) {
        // A null bait and NO_BAIT both allow vanilla fish. Any other bait restricts the pool to
        // FishtasticFishItem entries.
        return baitEffect == null || baitEffect.equals(BaitEffect.NO_BAIT);
    }

    /** The resolved candidate pool for an environment, with its fingerprint. */
    public record SpeciesContext(EnvironmentContext environment, List<WeightedFish> candidates, long fingerprint) {}

    // --- Snapshot + candidate pool ---

    /**
     * Resolves the environment at a fishing position. A charm that forces night fishing makes the
     * time of day night.
     */
    public static EnvironmentContext resolveEnvironment(Level level, BlockPos pos, @Nullable CharmEffect charmEffect) {
        Holder<Biome> biome = level.getBiome(pos);
        // Forced night replaces the time derived from day time. Weather and moon phase are still
        // read from the level.
        FishProfile.TimeOfDay timeOfDay = charmEffect != null && charmEffect.forceNightFishing()
                ? FishProfile.TimeOfDay.NIGHT
                : FishProfile.TimeOfDay.fromGameTime(level.getDayTime());
        FishProfile.WeatherCondition weather = FishProfile.WeatherCondition.fromLevel(level, pos);
        FishMoonPhase moonPhase = FishMoonPhase.at(level, pos);
        Set<FishProfile.Zone> zones = FishProfile.Zone.resolve(biome, pos.getY(), level.getSeaLevel());
        return new EnvironmentContext(biome, timeOfDay, weather, moonPhase, zones);
    }

    /**
     * Fishing selection candidates: {@link ItemTags#FISHES}, then the exclusive-pool narrowing, then the
     * bait-controlled vanilla filter, then the zone-eligibility predicate — in that order.
     */
    public static List<Holder<Item>> candidatePool(
            Registry<Item> itemRegistry,
            Registry<FishProfile> fishProfileRegistry,
            EnvironmentContext environment,
            @Nullable BaitEffect baitEffect
    ) {
        // With no bait there is no exclusive pool, so every item in the FISHES tag can pass the
        // first filter.
        Optional<TagKey<Item>> exclusivePool = baitEffect != null
                ? baitEffect.exclusiveFishPool()
                : Optional.empty();
        boolean allowVanilla = vanillaAllowed(baitEffect);
        List<Holder<Item>> pool = new ArrayList<>();
        for (Holder<Item> holder : itemRegistry.getTagOrEmpty(ItemTags.FISHES)) {
            // The exclusive pool only narrows the FISHES tag. Items in the exclusive tag but
            // outside FISHES are never candidates.
            if (exclusivePool.isPresent() && !holder.is(exclusivePool.get())) {
                continue;
            }
            if (!allowVanilla && !(holder.value() instanceof FishtasticFishItem)) {
                continue;
            }
            if (!FishtasticFishItem.isZoneEligible(holder, fishProfileRegistry, environment.zones())) {
                continue;
            }
            pool.add(holder);
        }
        // The pool keeps the tag's enumeration order. The fingerprint and the topWeighted
        // tie-breaking both depend on that order.
        return List.copyOf(pool);
    }

    /** Builds the immutable {@link SpeciesContext} for one fishing session snapshot. */
    public static SpeciesContext resolve(
            Registry<Item> itemRegistry,
            Registry<FishProfile> fishProfileRegistry,
            EnvironmentContext environment,
            Inputs inputs
    ) {
        List<Holder<Item>> pool = candidatePool(itemRegistry, fishProfileRegistry, environment, inputs.baitEffect());
        List<WeightedFish> candidates = new ArrayList<>(pool.size());
        for (Holder<Item> item : pool) {
            int weight = FishtasticFishItem.getFishingLootWeight(
                    item,
                    fishProfileRegistry,
                    environment,
                    inputs.baitEffect(),
                    inputs.charmEffect(),
                    inputs.personalEquipment().inventoryDiamonds()
            );
            candidates.add(new WeightedFish(item, weight));
        }
        // The candidate order is the pool order, one weight per item. An empty pool still yields a
        // context and a fingerprint.
        List<WeightedFish> ordered = List.copyOf(candidates);
        return new SpeciesContext(environment, ordered, fingerprint(environment, inputs, ordered));
    }

    /**
     * Heaviest {@code count} weighted candidates, ranked descending by weight. The sort is STABLE over the
     * candidate enumeration order, so ties break deterministically with no randomness. Zero/negative-weight
     * candidates are dropped and the slice is clamped to what remains, so the result is always at most the
     * positive-weight candidate count.
     */
    public static List<WeightedFish> topWeighted(SpeciesContext context, int count) {
        // A count of zero or less returns an empty list without sorting.
        if (count <= 0) {
            return List.of();
        }
        List<WeightedFish> ranked = new ArrayList<>(context.candidates());
        ranked.removeIf(candidate -> candidate.weight() <= 0);
        // Java's List#sort is a stable merge sort and comparingInt/reversed is deterministic, so equal-weight
        // candidates keep their enumeration order — no secondary comparator needed.
        ranked.sort(Comparator.comparingInt(WeightedFish::weight).reversed());
        // Example: with five positive-weight candidates, a count of 3 returns three and a count of
        // 8 returns five.
        return List.copyOf(ranked.subList(0, Math.min(count, ranked.size())));
    }

    /**
     * Capture of a fishing session's origin, rod, inputs and the {@link SpeciesContext} resolved
     * from them.
     */
    public record SessionSnapshot(Vec3 origin, @Nullable ResourceLocation rodId, Inputs inputs,
                                  SpeciesContext species) {

        /** {@code null} means the session has no rod. */
        @Nullable public ResourceLocation rodId() { return rodId; }
    }

    // --- Fingerprint ---

    /**
     * FNV-1a 64 fingerprint of the resolved pool inputs + candidate set. Uses a fixed FNV offset basis
     * and prime, so the same inputs always fingerprint identically.
     */
    private static long fingerprint(EnvironmentContext environment, Inputs inputs, List<WeightedFish> candidates) {
        StringBuilder canonical = new StringBuilder(256);
        // Biome identity is its registry key. A direct-holder biome has no key, so it is tagged by
        // identity hash instead.
        canonical.append("biome=").append(environment.biome().unwrapKey()
                .map(key -> key.location().toString())
                .orElseGet(() -> "<direct:" + System.identityHashCode(environment.biome()) + ">"));
        canonical.append("|time=").append(environment.timeOfDay());
        canonical.append("|weather=").append(environment.weather());
        canonical.append("|moon=").append(environment.moonPhase());
        canonical.append("|zones=");
        // Zone names are sorted so that set iteration order cannot change the fingerprint.
        environment.zones().stream().map(Enum::name).sorted()
                .forEach(zone -> canonical.append(zone).append(','));
        canonical.append("|bait=").append(baitFields(inputs.baitEffect()));
        canonical.append("|charm=").append(charmFields(inputs.charmEffect()));
        canonical.append("|diamonds=").append(inputs.personalEquipment().inventoryDiamonds());
        canonical.append("|pool=");
        // Candidates are not sorted, so the same items and weights in a different order
        // fingerprint differently.
        for (WeightedFish candidate : candidates) {
            canonical.append(candidate.item().unwrapKey()
                    .map(key -> key.location().toString()).orElse("<unknown>"))
                    .append(':').append(candidate.weight())
                    .append(',');
        }
        return fnv1a64(canonical);
    }

    /**
     * The weight-affecting {@link BaitEffect} fields as a canonical string (zero values included);
     * {@link #charmFields} does the same for {@link CharmEffect}.
     */
    private static String baitFields(@Nullable BaitEffect bait) {
        // "<null>" keeps an absent bait distinct from NO_BAIT, whose fields are written out in
        // full.
        if (bait == null) return "<null>";
        StringBuilder fields = new StringBuilder(128);
        // "-" marks a bait with no exclusive pool.
        fields.append(bait.exclusiveFishPool().map(TagKey::location)
                .map(Object::toString).orElse("-"));
        appendFloat(fields, bait.modFishMultiplier());
        appendFloat(fields, bait.rarityFlattening());
        appendAffinities(fields, bait.fishGroupAffinities());
        return fields.toString();
    }

    private static String charmFields(@Nullable CharmEffect charm) {
        if (charm == null) return "<null>";
        StringBuilder fields = new StringBuilder(128);
        appendFloat(fields, charm.nightMultiplierBonus());
        appendAffinities(fields, charm.fishGroupAffinities());
        return fields.toString();
    }

    private static void appendAffinities(StringBuilder out,
                                         List<BaitEffect.FishGroupAffinity> affinities) {
        for (BaitEffect.FishGroupAffinity affinity : affinities) {
            out.append(';').append(affinity.group().location());
            appendFloat(out, affinity.multiplier());
            appendFloat(out, affinity.nonMemberMultiplier());
            appendFloat(out, affinity.rarityExponent());
        }
    }

    private static void appendFloat(StringBuilder out, float value) {
        // Raw float bits make the text exact, so 0.0 and -0.0 produce different fingerprints.
        // floatToIntBits maps every NaN to the same bits.
        out.append(';').append(Integer.toHexString(Float.floatToIntBits(value)));
    }

    /** FNV-1a 64 over a char sequence, one char at a time. */
    private static long fnv1a64(CharSequence input) {
        // Each 16-bit char is XORed in whole rather than as UTF-8 bytes, so non-ASCII text hashes
        // differently from byte-wise FNV-1a. The multiply wraps modulo 2^64.
        long hash = 0xcbf29ce484222325L;
        for (int i = 0; i < input.length(); i++) {
            hash ^= input.charAt(i);
            hash *= 0x100000001b3L;
        }
        return hash;
    }
}
