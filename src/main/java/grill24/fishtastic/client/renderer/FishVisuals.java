package grill24.fishtastic.client.renderer;

import grill24.fishsim.core.FishSpec;
import grill24.fishsim.core.Locomotion;
import grill24.fishtastic.companion.CompanionGroups;
import grill24.fishtastic.data.FishAnimationConfig;
import grill24.fishtastic.data.FishProfile;
import grill24.fishtastic.util.ItemSizeHelper;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * How a fish stack is drawn: its animation config and render calibration, read from the species'
 * profile. {@link #resolve} gives a {@link ResolvedFishRender}, which is itself a FishVisuals.
 */
public sealed interface FishVisuals permits FishVisuals.ResolvedFishRender {

    /** Calibration for a fish without a profile (as {@link CompanionGroups#renderedLength}). */
    float DEFAULT_CALIBRATION = 0.8f;

    FishAnimationConfig animation();

    float renderCalibration();

    /** One stack's resolved render config. */
    record ResolvedFishRender(FishAnimationConfig animation, float renderCalibration) implements FishVisuals {
    }

    /** The stack's config from its profile; a fish without one swims level at the default calibration. */
    static ResolvedFishRender resolve(ItemStack fish, Level level) {
        Optional<FishProfile> profile = CompanionGroups.profileOf(level.registryAccess(), fish);
        return new ResolvedFishRender(
                profile.flatMap(FishProfile::animation).orElse(FishAnimationConfig.HorizontalSwim.DEFAULT),
                profile.map(FishProfile::renderCalibration).orElse(DEFAULT_CALIBRATION));
    }

    /**
     * Drawn length in blocks: the size (cm) over 100 times the calibration, 0.5 for a stack without a
     * size, so client and server ({@link CompanionGroups#renderedLength}) agree.
     */
    static float renderedLength(ItemStack fish, float calibration) {
        if (!ItemSizeHelper.hasSize(fish)) {
            return 0.5f;
        }
        return ItemSizeHelper.getSize(fish) / 100f * calibration;
    }

    /** The simulated locomotion for an animation config (the same mapping as the server's grouping). */
    static Locomotion locomotionOf(FishAnimationConfig animation) {
        return switch (animation) {
            case FishAnimationConfig.HorizontalSwim ignored -> Locomotion.FREE_SWIM;
            case FishAnimationConfig.BellyDown ignored -> Locomotion.GLIDE;
            case FishAnimationConfig.UprightFloat ignored -> Locomotion.DRIFT;
            case FishAnimationConfig.FloorSit ignored -> Locomotion.BENTHIC;
            case FishAnimationConfig.UprightSit ignored -> Locomotion.BENTHIC;
            case FishAnimationConfig.Planted ignored -> Locomotion.ANCHORED;
        };
    }

    /** The fish as the simulation sees it: its drawn length (blocks), its locomotion and its species id. */
    static FishSpec descriptor(ItemStack fish, Level level, boolean mirrored) {
        ResolvedFishRender render = resolve(fish, level);
        return new FishSpec(renderedLength(fish, render.renderCalibration()), locomotionOf(render.animation()),
                mirrored, (int) speciesId(fish));
    }

    /** The species' registry id: the same for every stack of one species, used to seed its motion. */
    static long speciesId(ItemStack fish) {
        return BuiltInRegistries.ITEM.getId(fish.getItem());
    }
}
