/*
 * Runs client-side self-checks and returns an ordered map from check name to an empty string on a
 * pass or a message on a failure. It first logs the habitat of every registered fish profile in id
 * order and checks the expected climate of five species. It then saves the states of scratch cells
 * at y=159 and sets them to air. After that it drives a WorldFeatureIndex through block edits,
 * calling changed then tick for each, and compares its features and warmth against
 * CompanionAmbient.scanWarmth. The finally block puts back every saved state and reports each cell
 * to ClientCompanions.
 */
package grill24.fishtastic.client.companion;

import grill24.FishtasticRegistries;
import grill24.fishsim.companion.Ambient;
import grill24.fishsim.companion.Habitat;
import grill24.fishsim.companion.Vec;
import grill24.fishsim.companion.WorldFeature;
import grill24.fishtastic.Fishtastic;
import grill24.fishtastic.companion.CompanionGroups;
import grill24.fishtastic.data.FishProfile;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Self-test predicates for {@link WorldFeatureIndex} and companion habitats. The index checks
 * edit scratch blocks at y=159 near the given position and restore them afterwards; the
 * habitat of every registered profile is logged in id order.
 */
public final class CompanionWorldIndexChecks {
    private CompanionWorldIndexChecks() {}

    public static Map<String, String> run(ClientLevel level, BlockPos near) {
        Map<String, String> results = new LinkedHashMap<>();
        var profiles = level.registryAccess().registryOrThrow(
                FishtasticRegistries.FISH_PROFILE_REGISTRY_KEY);
        // Ids are sorted by their string form so the log order is the same from run to run.
        profiles.keySet().stream().sorted(Comparator.comparing(Object::toString)).forEach(id -> {
            FishProfile profile = profiles.get(id);
            var h = CompanionAmbient.habitatOf(Optional.of(profile));
            Fishtastic.LOGGER.info("[selftest] companionhabitat species={} climate={} homes={} hours={} nightLights={}",
                    id, h.climate(), new TreeSet<>(h.homes()), h.hours(), h.nightActive());
        });
        for (String species : List.of("bluegill", "betta", "lionfish", "arctic_char", "discus")) {
            var item = BuiltInRegistries.ITEM.get(Fishtastic.id(species));
            var profile = CompanionGroups.profileOf(level.registryAccess(), new ItemStack(item));
            var habitat = CompanionAmbient.habitatOf(profile);
            // arctic_char expects COLD, discus HOT, and the other three TEMPERATE. A missing
            // profile fails even when the climate matches.
            Habitat.Climate expected = species.equals("arctic_char") ? Habitat.Climate.COLD
                    : species.equals("discus") ? Habitat.Climate.HOT : Habitat.Climate.TEMPERATE;
            results.put("habitat_" + species,
                    profile.isPresent() && habitat.climate() == expected
                            ? "" : "climate=" + habitat.climate() + " expected=" + expected);
        }

        // Save every scratch cell first so the finally block can restore it.
        BlockPos p = new BlockPos(near.getX(), 159, near.getZ());
        Map<BlockPos, BlockState> saved = new LinkedHashMap<>();
        // The four cells used by the light, water and cover checks: p, the cell above it, its +x
        // neighbour and the cell above that.
        for (BlockPos b : List.of(p, p.above(), p.offset(1, 0, 0), p.offset(1, 1, 0))) saved.put(b, level.getBlockState(b));
        // The centre of p's chunk column. For x=37, 37>>4=2 gives 40. For x=-5, the arithmetic
        // shift gives -1 and so -8.
        BlockPos warmOwner = new BlockPos((near.getX() >> 4) * 16 + 8, 159, (near.getZ() >> 4) * 16 + 8);
        List<BlockPos> warmFixtures = new ArrayList<>();
        // Four adjacent cells plus two cells at (-4,±4), followed by the 16 cells of the 2..5
        // square, 22 in all. The first six become campfires and the rest lava.
        for (BlockPos offset : List.of(
                new BlockPos(1, 0, 0), new BlockPos(0, 0, 1), new BlockPos(-1, 0, 0),
                new BlockPos(0, 0, -1), new BlockPos(-4, 0, -4), new BlockPos(-4, 0, 4))) {
            warmFixtures.add(warmOwner.offset(offset));
        }
        for (int x = 2; x <= 5; x++) {
            for (int z = 2; z <= 5; z++) warmFixtures.add(warmOwner.offset(x, 0, z));
        }
        // putIfAbsent keeps the state saved first if a fixture overlaps one of p's cells, so the
        // original is what gets restored.
        for (BlockPos b : warmFixtures) saved.putIfAbsent(b, level.getBlockState(b));
        WorldFeatureIndex index = new WorldFeatureIndex(level);
        try {
            // Flag 3 makes each edit update neighbours and send the change to clients, like every
            // other setBlock here.
            for (BlockPos b : saved.keySet()) level.setBlock(b, Blocks.AIR.defaultBlockState(), 3);
            // The index must finish its initial scan before the zero-read baseline means anything.
            settle(index, p, results);
            index.tick(List.of(p));
            results.put("empty_palette_zero", index.cost().reads() == 0 ? "" : index.cost().toString());

            level.setBlock(p, Blocks.TORCH.defaultBlockState(), 3);
            // Every edit is reported through changed and followed by tick, so the index takes in
            // the change before it is queried.
            index.changed(p);
            index.tick(List.of(p));
            results.put("delta_light_add", has(index, p, WorldFeature.Kind.LIGHT) ? "" : "light absent");
            var cached = index.features(p, 8.0);
            index.tick(List.of(p));
            // This is reference equality: a tick with no changes must return the same cached list
            // object.
            results.put("query_cache_standing", cached == index.features(p, 8.0)
                    ? "" : "standing query was rebuilt");
            level.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
            index.changed(p);
            index.tick(List.of(p));
            results.put("delta_light_remove", !has(index, p, WorldFeature.Kind.LIGHT) ? "" : "stale light");

            level.setBlock(p, Blocks.WATER.defaultBlockState(), 3);
            index.changed(p);
            index.tick(List.of(p));
            results.put("water_boundary_surface", has(index, p, WorldFeature.Kind.WATER_SURFACE) ? "" : "surface absent");
            // Eye heights for an owner standing knee-deep and chest-deep at the water cell.
            var kneeEye = new Vec3(p.getX() + .5, p.getY() + 1.62, p.getZ() + .5);
            var chestEye = new Vec3(p.getX() + .5, p.getY() + 1.40, p.getZ() + .5);
            // The ambient is computed with no companions, so only the water cell decides the place
            // tags.
            var kneeAmbient = CompanionAmbient.at(level, kneeEye, List.of());
            var chestAmbient = CompanionAmbient.at(level, chestEye, List.of());
            results.put("water_home_knee_dry", !waterHome(kneeAmbient) ? ""
                    : "knee-deep wrongly at water home " + kneeAmbient.place());
            results.put("water_home_chest_wet", waterHome(chestAmbient) ? ""
                    : "chest-deep missing water home " + chestAmbient.place());
            // Stone above the water cell covers it, so the surface feature must go away. The stone
            // is then removed again.
            level.setBlock(p.above(), Blocks.STONE.defaultBlockState(), 3);
            index.changed(p.above());
            index.tick(List.of(p));
            results.put("water_boundary_cover", !has(index, p, WorldFeature.Kind.WATER_SURFACE) ? "" : "covered surface remains");
            level.setBlock(p.above(), Blocks.AIR.defaultBlockState(), 3);
            index.changed(p.above());
            index.tick(List.of(p));
            // Add a neighbouring water cell, then remove the original: the surface must remain.
            level.setBlock(p.offset(1, 0, 0), Blocks.WATER.defaultBlockState(), 3);
            index.changed(p.offset(1, 0, 0));
            index.tick(List.of(p));
            // Removing the original water cell leaves only the +x neighbour, which must still
            // count as a water surface within 8 blocks of p.
            level.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
            index.changed(p);
            index.tick(List.of(p));
            results.put("water_representative_fallback", has(index, p, WorldFeature.Kind.WATER_SURFACE) ? "" : "alternate surface lost");

            level.setBlock(p, Blocks.CAMPFIRE.defaultBlockState(), 3);
            index.changed(p);
            index.tick(List.of(p));
            // A fresh scan is the reference, and the index's warmth points must equal it.
            var expected = CompanionAmbient.scanWarmth(level, p);
            results.put("warmth_parity", expected.equals(index.warmth(p))
                    ? "" : "old=" + expected + " index=" + index.warmth(p));
            // A chunk change must drop that chunk's features at once. The settle that follows must
            // find the campfire again.
            index.chunkChanged(new ChunkPos(p.getX() >> 4, p.getZ() >> 4));
            results.put("unload_drop", index.features(p, 8.0).isEmpty() ? "" : "stale unloaded features");
            settle(index, p, results);
            results.put("reload_discover", has(index, p, WorldFeature.Kind.WARMTH) ? "" : "warmth absent on reload");

            // Mark a whole chunk section changed; no tick may exceed the read budget.
            for (int x = 0; x < 16; x++) for (int y = 144; y < 160; y++) for (int z = 0; z < 16; z++)
                index.changed(new BlockPos((p.getX() >> 4) * 16 + x, y, (p.getZ() >> 4) * 16 + z));
            for (int t = 0; t < 40; t++) {
                index.tick(List.of(p));
                if (index.cost().reads() > WorldFeatureIndex.READ_BUDGET) results.put("delta_budget", "over budget " + index.cost());
            }
            // Records a pass only if no tick went over budget.
            results.putIfAbsent("delta_budget", "");
            // One more tick after the backlog must read nothing.
            index.tick(List.of(p));
            results.put("standing_zero", index.cost().reads() == 0 ? "" : index.cost().toString());

            // Multi-cell warmth parity: six campfires and a patch of lava cells must match a
            // fresh scan, and equidistant points must resolve in a fixed order.
            level.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
            index.changed(p);
            settle(index, warmOwner, results);
            for (int i = 0; i < warmFixtures.size(); i++) {
                BlockPos b = warmFixtures.get(i);
                // The first six fixtures become campfires and the other sixteen lava.
                level.setBlock(b, i < 6 ? Blocks.CAMPFIRE.defaultBlockState() : Blocks.LAVA.defaultBlockState(), 3);
                index.changed(b);
            }
            settle(index, warmOwner, results);
            var oldMulti = CompanionAmbient.scanWarmth(level, warmOwner);
            var newMulti = index.warmth(warmOwner);
            results.put("warmth_lava_cells_exact", oldMulti.equals(newMulti)
                    ? "" : "old=" + oldMulti + " new=" + newMulti);
            // Both tie cells are one block from warmOwner. The check expects the z-offset cell to
            // be kept and the x-offset cell to be left out.
            BlockPos firstTie = warmOwner.offset(0, 0, 1);
            BlockPos secondTie = warmOwner.offset(1, 0, 0);
            var firstVec = new Vec(firstTie.getX() + 0.5, firstTie.getY() + 0.5, firstTie.getZ() + 0.5);
            var secondVec = new Vec(secondTie.getX() + 0.5, secondTie.getY() + 0.5, secondTie.getZ() + 0.5);
            results.put("warmth_xyz_tie", newMulti.contains(firstVec) && !newMulti.contains(secondVec)
                    ? "" : "points=" + newMulti);

            // Cache a query, remove the chosen tie point without refreshing it, and check the
            // result matches a fresh scan and falls back to the other tie point.
            index.features(warmOwner, 10.0);
            level.setBlock(firstTie, Blocks.AIR.defaultBlockState(), 3);
            index.changed(firstTie);
            index.tick(List.of(warmOwner));
            var afterRemoval = CompanionAmbient.scanWarmth(level, warmOwner);
            results.put("warmth_cached_delta_fallback", afterRemoval.equals(index.warmth(warmOwner))
                    && index.warmth(warmOwner).contains(secondVec)
                    ? "" : "old=" + afterRemoval + " new=" + index.warmth(warmOwner));
        } finally {
            // Restores in saved order, then reports each cell so companion state built on the
            // scratch edits gets refreshed.
            saved.forEach((b, state) -> level.setBlock(b, state, 3));
            saved.keySet().forEach(ClientCompanions::onBlockChanged);
        }
        return results;
    }

    private static boolean waterHome(Ambient ambient) {
        // True when the ambient's place holds any of the river, ocean or deep-ocean zone tags.
        return ambient.place().stream().anyMatch(Set.of("zone:river", "zone:ocean", "zone:deep_ocean")::contains);
    }

    private static boolean has(WorldFeatureIndex i, BlockPos p, WorldFeature.Kind kind) {
        // Queries a radius of 8 around p.
        return i.features(p, 8.0).stream().anyMatch(f -> f.kind() == kind);
    }

    /**
     * Ticks up to 200 times and stops early once no sections are pending. Any tick over
     * READ_BUDGET writes scan_budget. Because that key is shared, a failure from an earlier call
     * stays unless a later one overwrites it.
     */
    private static void settle(WorldFeatureIndex i, BlockPos p, Map<String, String> results) {
        for (int t = 0; t < 200; t++) {
            i.tick(List.of(p));
            if (i.cost().reads() > WorldFeatureIndex.READ_BUDGET) results.put("scan_budget", "over budget " + i.cost());
            if (i.cost().pendingSections() == 0) break;
        }
        results.putIfAbsent("scan_budget", "");
    }
}
