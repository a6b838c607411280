/*
 * Checks the resolver that turns an environment and a set of fishing inputs into weighted species
 * candidates, and its cut to the heaviest entries. The game test reads the item and fish-profile
 * registries from a running overworld and resolves pools under hand-built environments. These
 * cover worms by day and by night, a rod carrying bait and a charm, and the ocean and nether
 * zones. For the rod, the environment comes from resolveEnvironment. Expected weights are products
 * of multipliers rounded to the nearest integer. The unit test feeds 120 synthetic items to
 * topWeighted and checks the descending order, the dropped zero weights and the order kept among
 * ties.
 */
package grill24.fishtastic.ambient;

import grill24.FishtasticRegistries;
import grill24.fishtastic.FishtasticDataComponents;
import grill24.fishtastic.FishtasticItemTags;
import grill24.fishtastic.FishtasticItems;
import grill24.fishtastic.component.BaitEffect;
import grill24.fishtastic.component.CharmEffect;
import grill24.fishtastic.data.FishMoonPhase;
import grill24.fishtastic.data.FishProfile;
import grill24.fishtastic.server.FishingPoolResolver;
import grill24.fishtastic.server.FishingPoolResolver.EnvironmentContext;
import grill24.fishtastic.server.FishingPoolResolver.Inputs;
import grill24.fishtastic.server.FishingPoolResolver.WeightedFish;

import net.minecraft.client.main.GameSession;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.level.biome.Biome;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class FishingPoolResolverTest {
    @TempDir
    Path dir;

    /**
     * Entries are inserted in candidate order into a LinkedHashMap keyed by registry id; equality
     * with Map.of ignores that order.
     */
    static Map<String, Integer> weights(FishingPoolResolver.SpeciesContext context) {
        Map<String, Integer> out = new LinkedHashMap<>();
        // unwrapKey fails with orElseThrow for a direct holder, so only registered items can pass
        // through this helper.
        for (WeightedFish f : context.candidates()) out.put(f.item().unwrapKey().orElseThrow().location().toString(), f.weight());
        return out;
    }

    @Test
    void weightsFollowBaitCharmTimeAndZones() {
        try (GameSession game = GameSession.start(dir, "Dev")) {
            ServerLevel level = game.server().overworld();
            Registry<Item> items = level.registryAccess().registryOrThrow(Registries.ITEM);
            Registry<FishProfile> profiles = level.registryAccess().registryOrThrow(FishtasticRegistries.FISH_PROFILE_REGISTRY_KEY);
            Holder<Biome> plains = level.getBiome(BlockPos.ZERO);
            // The plains biome is the biome found at the origin of this world.
            EnvironmentContext day = new EnvironmentContext(plains, FishProfile.TimeOfDay.DAY, FishProfile.WeatherCondition.CLEAR,
                    FishMoonPhase.FULL_MOON, Set.of(FishProfile.Zone.RIVER));

            // Worms: only the mod's river fish; bluegill 60 x1.5 (day) x1.1 (clear, secondary) x1.5 (plains) x1.5 (worms).
            assertEquals(Map.of("fishtastic:bluegill", 223, "fishtastic:betta", 30, "fishtastic:arctic_char", 38),
                    weights(FishingPoolResolver.resolve(items, profiles, day, Inputs.standardWormsBaseline())));

            // Night: bluegill loses its day bonus.
            EnvironmentContext night = new EnvironmentContext(plains, FishProfile.TimeOfDay.NIGHT, FishProfile.WeatherCondition.CLEAR,
                    FishMoonPhase.FULL_MOON, Set.of(FishProfile.Zone.RIVER));
            // With the day x1.5 removed: 60 x1.1 x1.5 x1.5 = 148.5, which rounds to 149; by day
            // the same product times 1.5 is 222.75, giving the 223 above.
            assertEquals(149, weights(FishingPoolResolver.resolve(items, profiles, night, Inputs.standardWormsBaseline())).get("fishtastic:bluegill"));

            // A rod with a flattening bait (x2 for the mod's fish) and a night charm that favours predators:
            // the charm makes the day night, each weight is square-rooted, x2, x2 at night, x0.5 as a non-predator
            // (x3 for the betta, a predator).
            ItemStack bait = new ItemStack(Items.NAME_TAG);
            // A name tag is enough to carry the component; the rod reads the effects from the
            // stacks it holds, not from the item type.
            bait.set(FishtasticDataComponents.BAIT_EFFECT.value(), new BaitEffect(Optional.empty(), 2.0f, 0.5f, List.of()));
            ItemStack charm = new ItemStack(Items.NAME_TAG);
            charm.set(FishtasticDataComponents.CHARM_EFFECT.value(), new CharmEffect(true, 1.0f,
                    List.of(new BaitEffect.FishGroupAffinity(FishtasticItemTags.PREDATOR_FISH, 3.0f, 0.5f, 1.0f))));
            ItemStack rod = new ItemStack(FishtasticItems.COPPER_FISHING_ROD.value());
            // The rod's bundle contents hold the charm and the bait, and heldRodPreview draws both
            // effects from there.
            rod.set(DataComponents.BUNDLE_CONTENTS, new BundleContents(List.of(charm, bait)));
            Inputs rigged = Inputs.heldRodPreview(rod, FishingPoolResolver.PersonalEquipment.NEUTRAL);
            assertEquals(0.5f, rigged.baitEffect().rarityFlattening());
            // The charm's first argument forces night here, whatever the level's actual time at
            // this position.
            EnvironmentContext forced = FishingPoolResolver.resolveEnvironment(level, new BlockPos(6, 62, 6), rigged.charmEffect());
            assertEquals(FishProfile.TimeOfDay.NIGHT, forced.timeOfDay());
            // Traced from the no-worms night weights: bluegill 60 x1.1 x1.5 = 99, √99 ≈ 9.95, x2
            // x2 x0.5 ≈ 19.9 → 20; betta 20, √20 ≈ 4.47 x2 x2 x3 ≈ 53.7 → 54; arctic char 25, √25
            // = 5 x2 x2 x0.5 = 10.
            assertEquals(Map.of("fishtastic:bluegill", 20, "fishtastic:betta", 54, "fishtastic:arctic_char", 10),
                    weights(FishingPoolResolver.resolve(items, profiles, forced, rigged)));

            // Zones: the ocean has the lionfish (15 x1.5 at night x1.5 worms), the nether the discus.
            EnvironmentContext ocean = new EnvironmentContext(plains, FishProfile.TimeOfDay.NIGHT, FishProfile.WeatherCondition.CLEAR,
                    FishMoonPhase.NEW_MOON, Set.of(FishProfile.Zone.OCEAN));
            // 15 x1.5 x1.5 = 33.75, which rounds to 34; the moon phase changes nothing for these
            // species.
            assertEquals(Map.of("fishtastic:lionfish", 34), weights(FishingPoolResolver.resolve(items, profiles, ocean, Inputs.standardWormsBaseline())));
            EnvironmentContext nether = new EnvironmentContext(plains, FishProfile.TimeOfDay.NIGHT, FishProfile.WeatherCondition.CLEAR,
                    FishMoonPhase.NEW_MOON, Set.of(FishProfile.Zone.NETHER));
            assertEquals(Map.of("fishtastic:discus", 15), weights(FishingPoolResolver.resolve(items, profiles, nether, Inputs.standardWormsBaseline())));
        }
    }

    @Test
    void topWeightedKeepsTheHeaviestStablyAndDropsEmptyWeights() {
        List<WeightedFish> candidates = new ArrayList<>();
        // Weights cycle 0 to 6; 120 = 17 x 7 + 1, so weight 0 occurs 18 times and each of weights
        // 1 to 6 occurs 17 times, giving 102 positive entries.
        for (int i = 0; i < 120; i++) candidates.add(new WeightedFish(Holder.direct(new Item(new Item.Properties())), i % 7));
        // Only the candidate list matters to topWeighted here, so the other fields get null and
        // zero.
        FishingPoolResolver.SpeciesContext context = new FishingPoolResolver.SpeciesContext(null, candidates, 0L);
        List<WeightedFish> top = FishingPoolResolver.topWeighted(context, 96);
        assertEquals(96, top.size());
        // Each entry must weigh at least as much as the one after it.
        for (int i = 1; i < top.size(); i++) assertTrue(top.get(i - 1).weight() >= top.get(i).weight());
        // 102 positive weights: the six lightest (weight 1) that come last are cut; the ties keep their order.
        List<WeightedFish> ones = candidates.stream().filter(f -> f.weight() == 1).toList();
        // Of the 17 weight-1 entries, 102 - 96 = 6 are cut, so the first 11 have to fill slots 85
        // to 95 in their input order.
        assertEquals(ones.subList(0, ones.size() - 6), top.subList(96 - (ones.size() - 6), 96));
    }
}
