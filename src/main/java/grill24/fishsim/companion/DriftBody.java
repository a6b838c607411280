package grill24.fishsim.companion;

import grill24.fishsim.core.Locomotion;

/**
 * A drifting body: it coasts under water drag and moves toward its goal in strokes, as its
 * {@link DriftStyle} says. A BELL contracts in regular pulses, a JET fills its mantle and expels
 * it in one hard push, a BOB paddles gently and rides a slow vertical bob.
 */
final class DriftBody extends Motor {

    /** Velocity drag, 1/s. */
    private static final double DRAG = 1.2;
    /**
     * A desired velocity at or below this length counts as holding still.
     */
    private static final double HOLD_SPEED = 0.05;
    /** How fast the heading and the facing chase the travel, per second. */
    private static final float TURN_RATE = 2.5f, FACE_RATE = 0.8f;
    private static final float TILT_MAX = 35f;

    private final CompanionTunables t;
    private final DriftStyle style;
    /** Stroke clock, 0..1. */
    private float phase;
    private float bob;

    /** Drift facing, degrees. */
    float face;
    /** The last velocity asked for. */
    Vec asked = Vec.ZERO;
    /** A stroke started on this tick. */
    boolean strokeStart;
    float flare, tilt, tiltStep, pulse, spin, squeeze;
    double lastThrust, mantleThrust;
    Vec propulsion = Vec.ZERO;

    DriftBody(CompanionTunables t, DriftStyle style, Vec pos, float yaw, double radius, long seed) {
        super(Locomotion.DRIFT, Gait.of(Locomotion.DRIFT, t), pos, radius);
        this.t = t;
        this.style = style;
        this.yaw = yaw;
        this.face = yaw;
        // Bits 40 to 55 of the seed give a phase in [0, 1), e.g. 0x8000 gives 0.5, so bodies with
        // different seeds stroke out of step.
        this.phase = (float) ((seed >>> 40) & 0xFFFF) / 0x10000;
    }

    @Override
    void step(Vec desired, double wanderScale, Vec extraAvoid, LocalVoxels voxels, Capsule ownerBody) {
        // The gait is re-read every step, so tunable changes apply at once.
        g = Gait.of(locomotion, t);
        asked = desired;
        boolean hold = desired.length() <= HOLD_SPEED;
        Vec avoid = voxels.avoidance(pos, t.wallMargin + radius).scale(Math.max(t.wallAvoidSpeed, speed));
        Vec want = (hold ? Vec.ZERO : desired).add(avoid).add(extraAvoid).clampLength(g.catchUpSpeed());
        // Owner ahead: do not stroke into their body.
        Vec towardOwner = ownerBody.nearest(pos).sub(pos);
        // Within 0.3 of the owner's surface, the part of want pointing at them is removed and the
        // rest kept.
        if (ownerBody.distance(pos) - radius < 0.3 && want.dot(towardOwner) > 0)
            want = want.sub(towardOwner.normalize().scale(want.dot(towardOwner.normalize())));

        // Each stroke must make up what drag takes between strokes: the rhythm quickens with the need.
        double need = Math.min(2.5, want.length() / Math.max(0.1, g.cruiseSpeed()));
        // need is clamped to 0..2.5, so a BELL's period runs from 1.1/0.6 ≈ 1.83 s down to 1.1/1.6
        // ≈ 0.69 s.
        double period = switch (style) { case BELL -> 1.1; case JET -> 1.8; case BOB -> 0.7; }
                / (0.6 + 0.4 * need);
        float before = phase;
        phase += (float) (DT / period);
        // A wrap while holding is not a stroke start.
        strokeStart = phase >= 1f && !hold;
        if (phase >= 1f) phase -= 1f;

        // Thrust envelope over the stroke, peaking early.
        double envelope = switch (style) {
            case BELL -> phase < 0.3f ? Math.sin(phase / 0.3 * Math.PI) : 0;
            case JET -> phase > 0.75f ? Math.sin((phase - 0.75) / 0.25 * Math.PI) : 0;
            case BOB -> 0.6 + 0.4 * Math.sin(phase * 2 * Math.PI);
        };
        // Scaled by the envelope's mean, so the stroke-averaged speed settles on the wanted one.
        double strength = DRAG / switch (style) { case BELL -> 0.6 / Math.PI; case JET -> 0.5 / Math.PI; case BOB -> 0.6; };
        lastThrust = hold ? 0 : envelope * strength * want.length();
        propulsion = want.normalize().scale(lastThrust);
        mantleThrust = style == DriftStyle.JET ? lastThrust : 0;
        squeeze = (float) (style == DriftStyle.JET ? 0.05 * Math.max(0, Math.sin(phase * Math.PI)) : 0.08 * envelope);
        flare = style == DriftStyle.BELL ? (float) (phase < 0.3f ? -envelope : Math.min(1, (phase - 0.3) / 0.4)) : 0f;
        pulse = (float) envelope;
        if (style == DriftStyle.BOB) bob = (float) Math.sin(phase * 2 * Math.PI);

        Vec beforeVel = vel;
        // Drag decays velocity exponentially, by exp(-1.2·DT) per step.
        vel = vel.scale(Math.exp(-DRAG * DT)).add(propulsion.scale(DT))
                .add(0, style == DriftStyle.BOB ? 0.25 * bob * DT * 4 : 0, 0);
        // Holding still, drag the rest away; the top speed is the gait's.
        if (hold) vel = vel.scale(0.9);
        vel = vel.clampLength(g.maxSpeed());
        Vec fwd = Vec.fromYawPitch(yaw, 0);
        move(voxels, fwd);
        speed = vel.length();
        acc = vel.sub(beforeVel).scale(1 / DT);

        // Heading chases the horizontal travel; the facing follows it slowly, and spins when still.
        if (vel.horizontalLength() > 0.05)
            yaw = Body.wrap(yaw + Body.wrap((float) vel.yawDeg() - yaw) * Math.min(1f, TURN_RATE * (float) DT));
        float spinRate = style == DriftStyle.BELL ? 6f : 2f;
        // Spin is spinRate at rest and falls linearly to 0 at speed 0.2.
        spin = speed < 0.2 ? spinRate * (1 - (float) speed / 0.2f) : 0f;
        face = Body.wrap(face + Body.wrap(yaw - face) * FACE_RATE * (float) DT + spin * (float) DT);
        // Lean into the travel, eased.
        float lean = (float) Math.min(TILT_MAX, speed / Math.max(0.1, g.catchUpSpeed()) * TILT_MAX);
        float was = tilt;
        // Tilt closes 15% of its gap to lean each step.
        tilt += (lean - tilt) * 0.15f;
        tiltStep = tilt - was;
        pitch = tilt;
        bank = 0f;
        burstDrive = 1f + pulse * 0.5f;
        // The tail advances by the phase gained, plus 1 on a wrap. From 0.9 to 0.1 is a 0.2 cycle,
        // or 0.4π.
        tailPhase += (float) ((phase - before + (phase < before ? 1 : 0)) * 2 * Math.PI);
        if (tailPhase > 2 * Math.PI) tailPhase -= (float) (2 * Math.PI);
    }

    @Override
    float speedFactor() {
        // The factor runs from 0.6 at rest to 0.6 + 0.9·1.6 = 2.04, which it reaches at 3.2 times
        // cruise speed.
        return (float) (0.6 + 0.9 * Math.min(speed / (2.0 * g.cruiseSpeed()), 1.6));
    }
}
