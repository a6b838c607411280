package grill24.fishtastic.companion;

import grill24.FishtasticRegistries;
import grill24.fishsim.companion.BenthicGroup;
import grill24.fishsim.companion.GroundGait;
import grill24.fishsim.companion.PartyGrouping;
import grill24.fishsim.core.Locomotion;
import grill24.fishtastic.FishtasticItemTags;
import grill24.fishtastic.data.FishAnimationConfig;
import grill24.fishtastic.data.FishProfile;
import grill24.fishtastic.util.ItemSizeHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.ToDoubleFunction;
import java.util.function.ToLongFunction;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Splits a perched {@link CompanionParty} into groups, keyed to the party's slot indices,
 * based on {@link PartyGrouping}'s result.
 */
public final class CompanionGroups {
    private CompanionGroups() {}

    /** The shape of a group. */
    public enum Kind { SOLO, PAIR, SCHOOL, SHOAL, LINE, CROWD, SEPARATE }

    /**
     * A perched group: the leader's species, the group kind, the leader's locomotion, and the
     * slots it owns — {@code slots.get(0)} is the LEADER.
     */
    public record Group(Item species, Kind kind, Locomotion locomotion, List<Integer> slots) {
        public int leader() { return slots.get(0); }
        public int count() { return slots.size(); }
    }

    /** Perched party → groups. */
    public static List<Group> of(CompanionParty party, RegistryAccess registries) {
        // Every member gets stack seed 0, and length comes from renderedLength.
        List<PartyGrouping.Group> grouped = PartyGrouping.group(members(
                party, registries, stack -> renderedLength(registries, stack), stack -> 0L));
        List<Group> out = new ArrayList<>();
        // Marks solo groups already folded into an earlier solo of the same species, so they
        // produce no group of their own.
        boolean[] used = new boolean[grouped.size()];
        for (int i = 0; i < grouped.size(); i++) {
            if (used[i]) continue;
            PartyGrouping.Group g = grouped.get(i);
            // The group's species is the item in the leader's party slot.
            ItemStack lead = party.get(g.leader().slot());
            List<Integer> slots = new ArrayList<>();
            for (int s : g.slots()) slots.add(s);
            Kind kind;
            if (g.kind() == PartyGrouping.Kind.SOLO) {
                // Later solos of the same species join this one as separate fish.
                for (int j = i + 1; j < grouped.size(); j++) {
                    PartyGrouping.Group other = grouped.get(j);
                    if (!used[j] && other.kind() == PartyGrouping.Kind.SOLO
                            && other.leader().species().equals(g.leader().species())) {
                        slots.add(other.leader().slot());
                        used[j] = true;
                    }
                }
                // A lone fish stays SOLO. Several same-species solos become one SEPARATE group
                // rather than a school.
                kind = slots.size() == 1 ? Kind.SOLO : Kind.SEPARATE;
            } else if (g.members().size() == 2 && !mixed(g)) {
                // Two members of one species form a pair.
                kind = Kind.PAIR;
            } else if (g.kind() == PartyGrouping.Kind.SCHOOL) {
                // A school with more than one species is a shoal.
                kind = mixed(g) ? Kind.SHOAL : Kind.SCHOOL;
            } else {
                // Benthic groups: crowd or line, by formation.
                kind = g.formation() == BenthicGroup.Formation.CROWD ? Kind.CROWD : Kind.LINE;
            }
            // Slots are copied to an immutable list, with the leader's slot first.
            out.add(new Group(lead.getItem(), kind, g.leader().locomotion(), List.copyOf(slots)));
        }
        return out;
    }

    /** A genuine MIXED group: any member species besides the leader's. */
    private static boolean mixed(PartyGrouping.Group g) {
        for (PartyGrouping.Member m : g.members()) {
            // Species are compared as item id strings, as built in members().
            if (!m.species().equals(g.leader().species())) return true;
        }
        return false;
    }

    /**
     * Rendered length of a carried stack: its size scaled by the profile's render calibration
     * (0.8 without a profile); 0.5 for stacks without a size.
     */
    public static float renderedLength(RegistryAccess registries, ItemStack fish) {
        // Stacks without a size all share one fixed length.
        if (!ItemSizeHelper.hasSize(fish)) return 0.5f;
        float calibration = profileOf(registries, fish).map(FishProfile::renderCalibration).orElse(0.8f);
        // For example, size 150 with no profile gives 1.5 × 0.8 = 1.2. Size 50 with calibration
        // 1.0 gives 0.5.
        return (ItemSizeHelper.getSize(fish) / 100f) * calibration;
    }

    /** Grouping inputs for every non-empty slot of a perched party. */
    public static List<PartyGrouping.Member> members(
            CompanionParty party, RegistryAccess registries,
            ToDoubleFunction<ItemStack> length,
            ToLongFunction<ItemStack> stackSeed) {
        List<PartyGrouping.Member> members = new ArrayList<>();
        // Members follow slot order and empty slots are skipped, so slot numbers may have gaps.
        for (int slot = 0; slot < CompanionParty.SIZE; slot++) {
            ItemStack fish = party.get(slot);
            if (fish.isEmpty()) continue;
            Optional<FishProfile> profile = profileOf(registries, fish);
            Locomotion locomotion = locomotionOf(profile);
            members.add(new PartyGrouping.Member(
                    BuiltInRegistries.ITEM.getKey(fish.getItem()).toString(), locomotion,
                    gaitOf(locomotion, profile), formationOf(locomotion, profile),
                    (float) length.applyAsDouble(fish), stackSeed.applyAsLong(fish), slot,
                    fish.is(FishtasticItemTags.PREDATOR_FISH)));
        }
        return members;
    }

    /**
     * Ground gait from the species profile; crawl when there is no profile. Non-benthic kinds
     * carry none.
     */
    public static GroundGait gaitOf(Locomotion locomotion, Optional<FishProfile> profile) {
        // Callers must accept null for every locomotion but BENTHIC.
        if (locomotion != Locomotion.BENTHIC) return null;
        // Every gait other than RIPPLE maps to CRAWL, including a missing profile.
        return profile.map(FishProfile::companionGait)
                .orElse(FishProfile.CompanionGait.CRAWL) == FishProfile.CompanionGait.RIPPLE
                ? GroundGait.RIPPLE : GroundGait.CRAWL;
    }

    /**
     * Group formation from the species profile's companion group config; LINE when there is
     * none. Non-benthic kinds carry none.
     */
    public static BenthicGroup.Formation formationOf(Locomotion locomotion, Optional<FishProfile> profile) {
        if (locomotion != Locomotion.BENTHIC) return null;
        return profile.flatMap(FishProfile::companionGroup)
                .map(c -> c.formation() == FishProfile.CompanionGroupConfig.Formation.CROWD
                        ? BenthicGroup.Formation.CROWD : BenthicGroup.Formation.LINE)
                .orElse(BenthicGroup.Formation.LINE);
    }

    /** The fish profile registered under the stack's item id, if any. */
    public static Optional<FishProfile> profileOf(RegistryAccess registries, ItemStack fish) {
        // The profile is looked up under the item's own id. An item with no matching profile gives
        // empty. registryOrThrow throws if the profile registry itself is absent.
        return BuiltInRegistries.ITEM.getResourceKey(fish.getItem())
                .flatMap(key -> registries
                        .registryOrThrow(FishtasticRegistries.FISH_PROFILE_REGISTRY_KEY)
                        .getOptional(ResourceKey.create(
                                FishtasticRegistries.FISH_PROFILE_REGISTRY_KEY, key.location())));
    }

    public static Locomotion locomotionOf(RegistryAccess registries, ItemStack fish) {
        return locomotionOf(profileOf(registries, fish));
    }

    private static Locomotion locomotionOf(Optional<FishProfile> profile) {
        // With no profile or no animation, the default horizontal swim is used, giving FREE_SWIM.
        FishAnimationConfig animation = profile
                .map(p -> p.animation().orElse(FishAnimationConfig.HorizontalSwim.DEFAULT))
                .orElse(FishAnimationConfig.HorizontalSwim.DEFAULT);
        // Each animation type maps to exactly one locomotion. Both sitting poses are BENTHIC.
        return switch (animation) {
            case FishAnimationConfig.HorizontalSwim ignored -> Locomotion.FREE_SWIM;
            case FishAnimationConfig.BellyDown ignored -> Locomotion.GLIDE;
            case FishAnimationConfig.UprightFloat ignored -> Locomotion.DRIFT;
            case FishAnimationConfig.FloorSit ignored -> Locomotion.BENTHIC;
            case FishAnimationConfig.UprightSit ignored -> Locomotion.BENTHIC;
            case FishAnimationConfig.Planted ignored -> Locomotion.ANCHORED;
        };
    }
}
