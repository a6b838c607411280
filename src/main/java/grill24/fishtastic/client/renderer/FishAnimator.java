package grill24.fishtastic.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import grill24.fishtastic.data.FishAnimationConfig;

import java.util.Random;

import net.minecraft.util.Mth;

/**
 * Procedural fish poses. Each {@code apply*} poses the stack in the body's own frame (forward +Z, up +Y)
 * before the caller scales and draws the flat item: {@code nose} turns the sprite so its nose leads
 * (90 in the world, 0 on a perch), then the body holds itself as its config says and moves with time
 * {@code t} (ticks). Offsets are in blocks for a body of length {@code scale}; the {@link Random},
 * reseeded per draw by the caller, gives each fish its own phase.
 */
public final class FishAnimator {
    private FishAnimator() {
    }

    /**
     * A full turn in radians, so a random phase can fall anywhere in one sine period.
     */
    private static final float TWO_PI = (float) (Math.PI * 2.0);

    /** How far a body of this length is raised to rest on the floor in its config's posture. */
    public static float floorPoseLift(FishAnimationConfig anim, float length) {
        // The switch has no default, so a new config type will not compile until it gets a lift
        // here. For example, a body of length 2 in UprightSit is raised 0.9 blocks.
        return switch (anim) {
            case FishAnimationConfig.FloorSit ignored -> 0.06f * length;
            case FishAnimationConfig.BellyDown ignored -> 0.06f * length;
            case FishAnimationConfig.UprightSit ignored -> 0.45f * length;
            case FishAnimationConfig.Planted ignored -> 0.45f * length;
            case FishAnimationConfig.UprightFloat ignored -> 0.5f * length;
            case FishAnimationConfig.HorizontalSwim ignored -> 0.25f * length;
        };
    }

    /** The idle pose for any config: its posture, a slow bob and a gentle tail sway. */
    public static void apply(PoseStack pose, FishAnimationConfig anim, Random random, float t, float nose,
                             float scale, boolean mirror) {
        // Draw the phase first. Because the caller reseeds the Random before every draw, the same
        // fish gets the same phase each frame.
        float phase = random.nextFloat() * TWO_PI;
        nose(pose, nose, mirror);
        posture(pose, anim);
        // Bob of ±0.03 blocks per unit of scale, with a period of 2π/0.12 ≈ 52 ticks.
        pose.translate(0.0f, Mth.sin(t * 0.12f + phase) * 0.03f * scale, 0.0f);
        // Tail sway of ±6°, with a period of about 21 ticks.
        pose.mulPose(Axis.YP.rotationDegrees(Mth.sin(t * 0.3f + phase) * 6.0f));
    }

    /**
     * A swimmer: banked into its turn (no more than {@code maxBankDeg}), its tail beating on the swim
     * {@code clock} (which the caller runs faster as the fish speeds up), wider as {@code speedFactor}
     * (0 idle .. 1 flat out) rises.
     */
    public static void applySwimming(PoseStack pose, FishAnimationConfig.HorizontalSwim anim, Random random,
                                     float clock, float nose, boolean mirror, float speedFactor, float bankDeg,
                                     float maxBankDeg, float scale) {
        float phase = random.nextFloat() * TWO_PI;
        float speed = Mth.clamp(speedFactor, 0.0f, 1.0f);
        float bank = Math.max(-maxBankDeg, Math.min(maxBankDeg, bankDeg));
        // The bank is pushed before nose, so it rolls about the body's forward axis whichever way
        // the sprite is then turned.
        if (bank != 0.0f) {
            pose.mulPose(Axis.ZP.rotationDegrees(bank));
        }
        nose(pose, nose, mirror);
        float beat = Mth.sin(clock + phase);
        // The tail beat widens from ±4° at rest to ±14° flat out.
        pose.mulPose(Axis.YP.rotationDegrees(beat * (4.0f + 10.0f * speed)));
        pose.translate(0.0f, Mth.sin(clock * 0.5f + phase) * 0.02f * scale, 0.0f);
    }

    /** A glider flat on its belly: rolled by {@code bank} (-1..1) with its wings rippling. */
    public static void applyGliding(PoseStack pose, FishAnimationConfig anim, Random random, float t, float nose,
                                    float bank, float wingNose, float scale, boolean mirror) {
        float phase = random.nextFloat() * TWO_PI;
        // A bank of -1..1 becomes a roll of ±28°, applied before nose for the same reason as in
        // applySwimming.
        pose.mulPose(Axis.ZP.rotationDegrees(Mth.clamp(bank, -1.0f, 1.0f) * 28.0f));
        nose(pose, nose, mirror);
        // This quarter turn lays the sprite on its belly.
        pose.mulPose(Axis.XP.rotationDegrees(90.0f));
        pose.mulPose(Axis.XP.rotationDegrees(Mth.sin(t * 0.2f + phase) * 5.0f));
        // After the quarter turn about X, an offset along Z moves the body up and down.
        pose.translate(0.0f, 0.0f, Mth.sin(t * 0.1f + phase) * 0.02f * scale);
    }

    /** A drifter hanging upright, swaying, squashed and stretched by {@code squeeze} (a jet pulse). */
    public static void applyDrifting(PoseStack pose, FishAnimationConfig anim, Random random, float t, float nose,
                                     float scale, boolean mirror, float squeeze) {
        float phase = random.nextFloat() * TWO_PI;
        nose(pose, nose, mirror);
        pose.mulPose(Axis.ZP.rotationDegrees(Mth.sin(t * 0.05f + phase) * 4.0f));
        // Squeeze is capped at 8, so s is at most 0.4: the body is 1.4 wide and 0.6 tall.
        float s = Mth.clamp(squeeze, 0.0f, 8.0f) * 0.05f;
        if (s != 0.0f) {
            pose.scale(1.0f + s, 1.0f - s, 1.0f + s);
        }
    }

    /**
     * A floor dweller in its posture, breathing by {@code swell}; while walking ({@code tailPhase} not
     * NaN) it rocks with its steps.
     */
    public static void applyBenthic(PoseStack pose, FishAnimationConfig anim, Random random, float t, float nose,
                                    float headNose, float scale, boolean mirror, float swell, float tailPhase) {
        float phase = random.nextFloat() * TWO_PI;
        nose(pose, nose, mirror);
        posture(pose, anim);
        // NaN means the body is standing still. No step rock is added then.
        if (!Float.isNaN(tailPhase)) {
            pose.mulPose(Axis.ZP.rotationDegrees(Mth.sin(tailPhase) * 6.0f));
        }
        // Breath scales the body between 1 and 1 + 0.04·swell. With swell 1 it grows by up to 4%.
        float breath = 1.0f + 0.04f * swell * (0.5f + 0.5f * Mth.sin(t * 0.15f + phase));
        pose.scale(breath, breath, breath);
    }

    /** A rooted body swaying in the current, drawn down into itself by {@code retract} (0..1). */
    public static void applyAnchored(PoseStack pose, FishAnimationConfig anim, Random random, float t, float nose,
                                     float scale, boolean mirror, float retract) {
        applyAnchored(pose, anim, random, t, nose, scale, mirror, retract, false);
    }

    /** As above; a {@code perched} body (on its owner) sways half as far. */
    public static void applyAnchored(PoseStack pose, FishAnimationConfig anim, Random random, float t, float nose,
                                     float scale, boolean mirror, float retract, boolean perched) {
        float phase = random.nextFloat() * TWO_PI;
        nose(pose, nose, mirror);
        posture(pose, anim);
        float r = Mth.clamp(retract, 0.0f, 1.0f);
        // Sway shrinks to nothing as the body fully retracts.
        float sway = (perched ? 2.5f : 5.0f) * (1.0f - r);
        pose.mulPose(Axis.ZP.rotationDegrees(Mth.sin(t * 0.08f + phase) * sway));
        if (r > 0.0f) {
            // The body drops before it is squashed, so the drop itself is not scaled. At r = 1 it
            // sinks 0.3·scale and keeps 40% of its height.
            pose.translate(0.0f, -0.3f * r * scale, 0.0f);
            pose.scale(1.0f, 1.0f - 0.6f * r, 1.0f);
        }
    }

    /** Turns the flat sprite so its nose leads, mirrored if asked. */
    private static void nose(PoseStack pose, float nose, boolean mirror) {
        if (nose != 0.0f) {
            pose.mulPose(Axis.YP.rotationDegrees(nose));
        }
        if (mirror) {
            // Mirror after the turn, so the flip is across the sprite's own turned X.
            pose.scale(-1.0f, 1.0f, 1.0f);
        }
    }

    /** Stands the sprite up, lays it down, or leans it, as the config holds the body. */
    private static void posture(PoseStack pose, FishAnimationConfig anim) {
        switch (anim) {
            case FishAnimationConfig.BellyDown ignored -> pose.mulPose(Axis.XP.rotationDegrees(90.0f));
            case FishAnimationConfig.FloorSit ignored -> pose.mulPose(Axis.XP.rotationDegrees(90.0f));
            case FishAnimationConfig.UprightFloat ignored -> pose.mulPose(Axis.ZP.rotationDegrees(90.0f));
            case FishAnimationConfig.UprightSit ignored -> pose.mulPose(Axis.ZP.rotationDegrees(90.0f));
            // Planted stands up like the upright postures, then leans a further baseX degrees.
            case FishAnimationConfig.Planted p -> pose.mulPose(Axis.ZP.rotationDegrees(90.0f + p.baseX()));
            case FishAnimationConfig.HorizontalSwim ignored -> {
            }
        }
    }
}
