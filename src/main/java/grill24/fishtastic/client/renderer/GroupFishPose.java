package grill24.fishtastic.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import grill24.fishsim.core.FlockEngine;
import grill24.fishsim.core.Locomotion;
import grill24.fishtastic.data.FishAnimationConfig;

import java.util.Random;

/**
 * The pose of one fish of an ambient flock, in the domain's frame: moved to the fish's interpolated
 * position, turned to swim along its velocity (pitched by its climb, at most {@link #MAX_PITCH_DEG}),
 * animated as its config says and scaled to its length, ready to draw the flat item.
 */
public final class GroupFishPose {
    public static final float MAX_PITCH_DEG = 30.0f;
    /** Tail-beat speed at full speed; the flock's top speed in blocks per tick. */
    private static final float FULL_SPEED = 0.09f;

    private GroupFishPose() {
    }

    /**
     * Multiplies fish {@code index}'s transform onto {@code poses} (the translation first, so it can be
     * read back from the matrix). {@code extraYawDeg}, {@code tiltDeg} and {@code retract} add a turn,
     * a lean and (for rooted bodies) a draw-in, as for companions; {@code random} is reseeded per fish.
     */
    public static void apply(PoseStack poses, FlockEngine engine, FishAnimationConfig anim, int index, float timeTicks,
                             float extraYawDeg, float tiltDeg, float retract, Random random) {
        float length = Math.max(engine.lengths[index], 0.001f);
        poses.translate(engine.renderX[index], engine.renderY[index], engine.renderZ[index]);
        float vl = engine.velL()[index], vy = engine.velY()[index], vd = engine.velD()[index];
        float horizontal = (float) Math.sqrt(vl * vl + vd * vd);
        if (horizontal > 1e-6f) poses.mulPose(Axis.YP.rotation((float) Math.atan2(vl, vd)));
        float pitch = (float) Math.toDegrees(Math.atan2(vy, horizontal));
        pitch = Math.max(-MAX_PITCH_DEG, Math.min(MAX_PITCH_DEG, pitch));
        if (pitch != 0.0f) poses.mulPose(Axis.XP.rotationDegrees(-pitch));
        if (extraYawDeg != 0.0f) poses.mulPose(Axis.YP.rotationDegrees(extraYawDeg));
        if (tiltDeg != 0.0f) poses.mulPose(Axis.XP.rotationDegrees(tiltDeg));

        random.setSeed(31L * index + Float.floatToIntBits(length));
        float t = timeTicks * 0.6f;
        float speed = (float) Math.sqrt(vl * vl + vy * vy + vd * vd) / FULL_SPEED;
        Locomotion locomotion = FishVisuals.locomotionOf(anim);
        if (locomotion == Locomotion.ANCHORED) {
            FishAnimator.applyAnchored(poses, anim, random, t, 90.0f, length, false, retract);
        } else if (locomotion == Locomotion.DRIFT) {
            FishAnimator.applyDrifting(poses, anim, random, t, 90.0f, length, false, 0.0f);
        } else if (locomotion == Locomotion.BENTHIC) {
            FishAnimator.applyBenthic(poses, anim, random, t, 90.0f, 0.0f, length, false, 1.0f, Float.NaN);
        } else if (locomotion == Locomotion.GLIDE) {
            FishAnimator.applyGliding(poses, anim, random, t, 90.0f, 0.0f, 0.0f, length, false);
        } else if (anim instanceof FishAnimationConfig.HorizontalSwim swim) {
            FishAnimator.applySwimming(poses, swim, random, t, 90.0f, false, speed, 0.0f, 0.0f, length);
        } else {
            FishAnimator.apply(poses, anim, random, t, 90.0f, length, false);
        }
        poses.scale(length, length, length);
    }
}
