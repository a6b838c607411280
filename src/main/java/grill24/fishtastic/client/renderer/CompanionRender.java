/*
 * Holds the smoothed pose state for one companion fish and draws up to three instances of it.
 * tick, called once per game tick, saves the current values as previous, advances the reaction
 * clock, and eases tilt, pitch, retract and shiver toward targets set by the pose hint and
 * temperament. The read methods blend previous and current values by partial tick. submit places
 * one instance relative to the camera, applies yaw, pitch, an optional lean toward the watch
 * direction, shiver and roll, then the locomotion-specific animator, and renders the item.
 * uprightSwell and driftSqueeze are mutable statics shared by every instance.
 */
package grill24.fishtastic.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import grill24.fishsim.companion.CompanionAgent;
import grill24.fishsim.companion.PoseHint;
import grill24.fishsim.companion.Temperament;
import grill24.fishsim.companion.Vec;
import grill24.fishsim.core.Locomotion;
import grill24.fishtastic.data.FishAnimationConfig;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class CompanionRender {

    public static final float SWIM_CLOCK_RATE = 0.55F;
    public static final float IDLE_CLOCK_RATE = 0.6F;
    public static final float DEFAULT_UPRIGHT_SWELL = 2.5F;
    public static float uprightSwell = DEFAULT_UPRIGHT_SWELL;
    public static final float DEFAULT_DRIFT_SQUEEZE = 3.0F;
    public static float driftSqueeze = DEFAULT_DRIFT_SQUEEZE;

    /**
     * submit divides a forward tail-phase step by this value to turn it into tail-clock ticks.
     */
    private static final float PHASE_PER_TICK = 0.50265485F;
    private static final float GLIDE_BANK_MAX = 28.0F;
    private static final float NOSE_FORWARD = 90.0F;

    private static final float TILT_DEG = 25.0F;
    private static final float TILT_RATE = 2.5F;
    private static final float BEG_PITCH = -15.0F;
    private static final float MILD_PITCH = -5.0F;
    private static final float PITCH_RATE = 1.5F;
    private static final float RETRACT_RATE = 0.15F;
    private static final float MOON_PITCH = -28.0F;
    private static final float SHIVER_ROLL_DEG = 5.0F;
    private static final float SHIVER_YAW_DEG = 2.5F;
    private static final float SHIVER_RATE = 2.2F;
    private static final float SHIVER_EASE = 0.1F;

    private final ItemStack stack;
    private final FishAnimationConfig anim;
    private final Locomotion locomotion;
    private final float length;
    private final long seed;
    private final Random random = new Random();

    /**
     * Both arrays have three slots, so submit's index must be 0, 1 or 2. A NaN in lastPhase means
     * no phase has been seen yet for that index.
     */
    private final float[] tailClock = new float[3];
    private final float[] lastPhase = {Float.NaN, Float.NaN, Float.NaN};

    private float tilt, prevTilt;
    private float hintPitch, prevHintPitch;
    private float retract, prevRetract;
    private float shiver, prevShiver;
    private float reactionClock;
    private Temperament temperament = Temperament.BASELINE;
    private Vec watchDirection;
    private boolean watching;

    public CompanionRender(final ItemStack fish, final Level level) {
        final FishVisuals.ResolvedFishRender render = FishVisuals.resolve(fish, level);
        this.stack = fish.copyWithCount(1);
        this.anim = render.animation();
        this.length = FishVisuals.renderedLength(fish, render.renderCalibration());
        this.locomotion = FishVisuals.locomotionOf(this.anim);
        this.seed = FishVisuals.speciesId(fish);
    }

    public Locomotion locomotion() {
        return this.locomotion;
    }

    public float length() {
        return this.length;
    }

    public void tick(final CompanionAgent agent) {
        // The watch direction is the look target minus the agent's position, or null when there is
        // no target.
        this.tick(agent.poseHint(), agent.temperament(),
                agent.lookTarget() == null ? null : agent.lookTarget().sub(agent.position()));
    }

    public void tick(final PoseHint hint, final Temperament temperament, final Vec watchDirection) {
        this.temperament = temperament;
        this.watchDirection = watchDirection;
        this.tick(hint);
    }

    public void tick(final PoseHint hint) {
        // Previous values must be saved before any update, so the partial-tick blend spans exactly
        // the last tick.
        this.prevTilt = this.tilt;
        this.prevHintPitch = this.hintPitch;
        this.prevRetract = this.retract;
        this.prevShiver = this.shiver;
        this.reactionClock += 1.0F;
        this.watching = hint == PoseHint.WATCH;

        // The dance rhythm advances by 0.11 rad per tick for very still temperaments, 0.17 for
        // nuzzling ones and 0.25 otherwise. Irregular, jittery temperaments add a wobble of up to
        // ±0.6 rad.
        float rhythm = this.reactionClock * (this.temperament.stillness() > 0.8F ? 0.11F :
                this.temperament.nuzzle() ? 0.17F : 0.25F);
        if (this.temperament.regular() < 1.0F && this.temperament.jitter() > 1.3F) {
            rhythm += 0.6F * Mth.sin(this.reactionClock * 0.47F);
        }
        // The roll amplitude is picked in priority order: guard 7, very still 29, nuzzle 12,
        // otherwise 20 degrees. Pitch swings at twice the roll frequency.
        final float danceRoll = (this.temperament.guard() ? 7.0F :
                this.temperament.stillness() > 0.8F ? 29.0F :
                        this.temperament.nuzzle() ? 12.0F : 20.0F) * Mth.sin(rhythm);
        final float dancePitch = (this.temperament.guard() ? 30.0F : this.temperament.nuzzle() ? 5.0F : 12.0F)
                * Mth.sin(rhythm * 2.0F);

        // Hints not listed here target 0, so the fish eases back upright at 2.5 degrees per tick.
        // From 25 degrees that takes 10 ticks.
        final float tiltTarget = hint == PoseHint.TILT ? TILT_DEG :
                hint == PoseHint.WATCH ? 12.0F :
                        hint == PoseHint.DANCE ? danceRoll :
                                hint == PoseHint.GLEE ? 28.0F * Mth.sin(this.reactionClock * 0.18F) :
                                        hint == PoseHint.SLEEPY ? 9.0F + 4.0F * Mth.sin(this.reactionClock * 0.045F) : 0.0F;
        this.tilt = approach(this.tilt, tiltTarget, TILT_RATE);
        // Pitch eases at 1.5 degrees per tick, so a shift from 0 to the moon-gaze angle of -28
        // takes about 19 ticks.
        final float pitchTarget = hint == PoseHint.BEG ? BEG_PITCH :
                hint == PoseHint.MILD ? MILD_PITCH :
                        hint == PoseHint.MOON_GAZE ? MOON_PITCH :
                                hint == PoseHint.DIP ? 32.0F :
                                        hint == PoseHint.DROOP ? 22.0F :
                                                hint == PoseHint.SLEEPY ? 18.0F + 5.0F * Mth.sin(this.reactionClock * 0.06F) :
                                                        hint == PoseHint.WATCH ? -12.0F :
                                                                hint == PoseHint.DANCE ? dancePitch : 0.0F;
        // Shiver eases toward 1 at 0.1 per tick, reaching full in 10 ticks. Retract eases at 0.15
        // per tick, reaching full in 7 ticks.
        this.shiver = approach(this.shiver, hint == PoseHint.SHIVER ? 1.0F : 0.0F, SHIVER_EASE);
        this.hintPitch = approach(this.hintPitch, pitchTarget, PITCH_RATE);
        this.retract = approach(this.retract, hint == PoseHint.DUCK ? 1.0F : 0.0F, RETRACT_RATE);
    }

    public float hintTilt(final float partialTick) {
        return Mth.lerp(partialTick, this.prevTilt, this.tilt);
    }

    public float hintPitch(final float partialTick) {
        return Mth.lerp(partialTick, this.prevHintPitch, this.hintPitch);
    }

    public float retract(final float partialTick) {
        return Mth.lerp(partialTick, this.prevRetract, this.retract);
    }

    public float shiver(final float partialTick) {
        return Mth.lerp(partialTick, this.prevShiver, this.shiver);
    }

    public float shiverRoll(final float partialTick, final float gameTime, final int index) {
        final float cold = shiver(partialTick);
        // A shiver value of 0 or below returns 0 early, so nothing is applied until shivering
        // starts.
        return cold <= 0.0F ? 0.0F : cold * SHIVER_ROLL_DEG * Mth.sin(shiverPhase(gameTime, index));
    }

    public float shiverYaw(final float partialTick, final float gameTime, final int index) {
        final float cold = shiver(partialTick);
        // Running the yaw at 1.37 times the roll frequency, with a 0.8 rad offset, keeps the two
        // shiver axes out of step.
        return cold <= 0.0F ? 0.0F : cold * SHIVER_YAW_DEG * Mth.sin(shiverPhase(gameTime, index) * 1.37F + 0.8F);
    }

    private static float shiverPhase(final float gameTime, final int index) {
        // The 1.9 rad offset per index keeps several instances from shivering in sync.
        return gameTime * SHIVER_RATE + index * 1.9F;
    }

    public boolean submit(final PoseStack poseStack, final MultiBufferSource buffers, final Vec3 cam,
                          final int index, final Vec pos, final float yawDeg, final float faceDeg, final float pitchDeg,
                          final float bankDeg, final float appear, final float tailPhase, final float speedFactor,
                          final float pulse, final float squash, final boolean riding, final float gameTime,
                          final int light, final boolean onFloor, final boolean ripple) {
        // The tail phase is tracked before the visibility check, so an invisible instance still
        // records its phase and shows no jump when it reappears. The method returns false when
        // nothing is drawn.
        final float clock = advanceTail(index, tailPhase);
        if (appear <= 0.0F) return false;

        final float scale = Math.max(this.length, 0.001F) * appear;
        final float t = gameTime * IDLE_CLOCK_RATE;
        // The fractional part of gameTime serves as the partial tick for the blended hint values.
        // For example, 120.25 gives 0.25.
        final float partial = gameTime - (float) Math.floor(gameTime);
        // The floor lift uses the appear-scaled size, so a fish that is still appearing sits
        // lower.
        final double lift = onFloor ? FishAnimator.floorPoseLift(this.anim, scale) : 0.0;

        poseStack.pushPose();
        // The translation is camera-relative, matching a pose stack whose origin is at the camera.
        poseStack.translate(pos.x() - cam.x, pos.y() + lift - cam.y, pos.z() - cam.z);
        poseStack.mulPose(Axis.YP.rotationDegrees(-yawDeg));
        final float tiltDeg = this.locomotion == Locomotion.DRIFT ? pitchDeg + 90.0F : pitchDeg;
        // While riding and watching a known direction, the lean replaces the hint pitch and hint
        // tilt. It is computed from the matrix after yaw and pitch, so it is expressed in the
        // fish's own frame.
        final boolean sourceLean = riding && this.watching && this.watchDirection != null;
        poseStack.mulPose(Axis.XP.rotationDegrees(tiltDeg + (sourceLean ? 0.0F : hintPitch(partial))));
        if (sourceLean) {
            final CompanionFeatureLean.Lean lean = CompanionFeatureLean.toward(poseStack.last().pose(), this.watchDirection);
            poseStack.mulPose(Axis.XP.rotationDegrees(lean.pitch()));
            poseStack.mulPose(Axis.ZP.rotationDegrees(lean.roll()));
        }
        final float tremor = shiverYaw(partial, gameTime, index);
        if (tremor != 0.0F) poseStack.mulPose(Axis.YP.rotationDegrees(tremor));
        final float roll = (sourceLean ? 0.0F : hintTilt(partial)) + shiverRoll(partial, gameTime, index);
        if (roll != 0.0F) poseStack.mulPose(Axis.ZP.rotationDegrees(roll));
        // A drifting fish is turned back by the wrapped gap between its movement yaw and its
        // facing, so it faces faceDeg while moving along yawDeg.
        if (this.locomotion == Locomotion.DRIFT) {
            poseStack.mulPose(Axis.YP.rotationDegrees(Mth.wrapDegrees(yawDeg - faceDeg)));
        }

        // Mixing the index into the seed gives each instance different but stable random offsets.
        this.random.setSeed(this.seed * 31L + index);
        // A horizontal swimmer that is not riding is driven by its own tail clock. When riding, it
        // falls through to the locomotion branches below.
        if (!riding && this.anim instanceof FishAnimationConfig.HorizontalSwim swim) {
            FishAnimator.applySwimming(poseStack, swim, this.random, clock * SWIM_CLOCK_RATE, NOSE_FORWARD,
                    false, speedFactor, bankDeg, Float.POSITIVE_INFINITY, scale);
        } else if (this.locomotion == Locomotion.GLIDE) {
            FishAnimator.applyGliding(poseStack, this.anim, this.random, t, NOSE_FORWARD,
                    Mth.clamp(bankDeg / GLIDE_BANK_MAX, -1.0F, 1.0F), NOSE_FORWARD, scale, false);
        } else if (this.locomotion == Locomotion.DRIFT) {
            FishAnimator.applyDrifting(poseStack, this.anim, this.random, t, NOSE_FORWARD,
                    scale, false, pulse * driftSqueeze);
        } else if (this.locomotion == Locomotion.BENTHIC) {
            // Upright sitters have their squash amplified by the shared uprightSwell factor.
            final float swell = this.anim instanceof FishAnimationConfig.UprightSit ?
                    squash * uprightSwell : squash;
            FishAnimator.applyBenthic(poseStack, this.anim, this.random, t, NOSE_FORWARD,
                    NOSE_FORWARD, scale, false, swell, ripple ? tailPhase : Float.NaN);
        } else if (this.locomotion == Locomotion.ANCHORED) {
            FishAnimator.applyAnchored(poseStack, this.anim, this.random, t, NOSE_FORWARD,
                    scale, false, retract(partial));
        } else {
            FishAnimator.apply(poseStack, this.anim, this.random, t, NOSE_FORWARD, scale, false);
        }

        poseStack.scale(scale, scale, scale);
        final Minecraft mc = Minecraft.getInstance();
        mc.getItemRenderer().renderStatic(this.stack, ItemDisplayContext.FIXED, light,
                OverlayTexture.NO_OVERLAY, poseStack, buffers, mc.level, 0);
        poseStack.popPose();
        return true;
    }

    /**
     * Only forward steps smaller than π advance the clock, with a wrap from near 2π back to near 0
     * counted as forward. For example, last 6.0 and phase 0.2 give d = -5.8, which becomes about
     * 0.48 after adding 2π, so the clock gains about 0.96 ticks. Backward steps and jumps of π or
     * more add nothing. The first call for an index only records the phase.
     */
    private float advanceTail(final int index, final float phase) {
        final float last = this.lastPhase[index];
        this.lastPhase[index] = phase;
        if (Float.isNaN(last)) return this.tailClock[index];
        float d = phase - last;
        if (d < -Math.PI) d += 2.0F * (float) Math.PI;
        if (d > 0.0F && d < Math.PI) this.tailClock[index] += d / PHASE_PER_TICK;
        return this.tailClock[index];
    }

    private static float approach(final float value, final float target, final float speed) {
        // Moves value toward target by at most speed without overshooting. For example, 0 toward
        // 25 at rate 2.5 gives 2.5.
        return value < target ? Math.min(target, value + speed) : Math.max(target, value - speed);
    }
}
