/*
 * Renders one fish item as a companion pose at the current pose-stack origin. Visuals, animation
 * config, locomotion and length are resolved once in the constructor. Each submit reseeds the
 * random source from the same seed, so the animator's random draws, and thus the procedural motion
 * offsets, repeat identically every frame. The animator is chosen by locomotion: anchored,
 * drifting or the general one.
 */
package grill24.fishtastic.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import grill24.fishsim.core.Locomotion;
import grill24.fishtastic.data.FishAnimationConfig;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class CompanionFishPose {

    private final ItemStack stack;
    private final FishAnimationConfig anim;
    private final Locomotion locomotion;
    private final float length;
    private final long seed;
    private final Random random = new Random();

    public CompanionFishPose(final ItemStack fish, final Level level, final float minLength) {
        final FishVisuals.ResolvedFishRender render = FishVisuals.resolve(fish, level);
        this.stack = fish.copyWithCount(1);
        this.anim = render.animation();
        // The rendered length never drops below minLength, so tiny fish are still drawn at a
        // usable size.
        this.length = Math.max(FishVisuals.renderedLength(fish, render.renderCalibration()), minLength);
        this.locomotion = FishVisuals.locomotionOf(this.anim);
        this.seed = fish.hashCode();
    }

    public float floorLift() {
        return FishAnimator.floorPoseLift(this.anim, this.length);
    }

    public float baseX() {
        return this.anim instanceof FishAnimationConfig.Planted p ? p.baseX() : 0.0F;
    }

    public float length() {
        return this.length;
    }

    public void submit(final PoseStack poseStack, final MultiBufferSource buffers, final int light,
                       final float gameTimeTicks, final float extraYawDeg, final float tiltDeg, final float retract) {
        // The 0.001 floor keeps the scale above zero even if the length is zero or negative.
        final float scale = Math.max(this.length, 0.001F);
        // Reseeding on every call keeps each frame's random offsets identical, so the pose does
        // not flicker between frames.
        this.random.setSeed(this.seed);

        poseStack.pushPose();
        // Yaw is applied before tilt, so the tilt happens about the already-turned X axis.
        if (extraYawDeg != 0.0F) poseStack.mulPose(Axis.YP.rotationDegrees(extraYawDeg));
        if (tiltDeg != 0.0F) poseStack.mulPose(Axis.XP.rotationDegrees(tiltDeg));

        final float t = gameTimeTicks * CompanionRender.IDLE_CLOCK_RATE;
        if (this.locomotion == Locomotion.ANCHORED) {
            // Only the anchored branch uses retract. The drifting branch passes a squeeze of 0, so
            // there is no pulse here.
            FishAnimator.applyAnchored(poseStack, this.anim, this.random, t, 0.0F, scale, false, retract, true);
        } else if (this.locomotion == Locomotion.DRIFT) {
            FishAnimator.applyDrifting(poseStack, this.anim, this.random, t, 0.0F, scale, false, 0.0F);
        } else {
            FishAnimator.apply(poseStack, this.anim, this.random, t, 0.0F, scale, false);
        }

        // The model is scaled to the fish length after the animator's transforms. popPose then
        // undoes every change made since pushPose.
        poseStack.scale(scale, scale, scale);
        final Minecraft mc = Minecraft.getInstance();
        mc.getItemRenderer().renderStatic(this.stack, ItemDisplayContext.FIXED, light,
                OverlayTexture.NO_OVERLAY, poseStack, buffers, mc.level, 0);
        poseStack.popPose();
    }
}
