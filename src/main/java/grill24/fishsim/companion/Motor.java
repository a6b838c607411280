package grill24.fishsim.companion;

import grill24.fishsim.core.Locomotion;

/**
 * One body's steering state and motion integrator, shared by every body form.
 */
abstract class Motor {
    static final double DT = 0.05;

    final Locomotion locomotion;
    Gait g;
    final double radius;

    Vec pos, vel = Vec.ZERO, acc = Vec.ZERO;
    double speed;
    float yaw, pitch, yawRate, pitchRate, bank;
    /** Burst output multiplier. */
    float burstDrive = 1f;
    boolean idling;
    /** Tail-beat clock. */
    float tailPhase;
    /** Wall contacts so far. */
    long backstops;
    /** Did this step hit a wall? */
    boolean backstopLastStep;
    /** Speed lost against the wall this step. */
    double lastImpact;

    Motor(Locomotion locomotion, Gait g, Vec pos, double radius) {
        this.locomotion = locomotion;
        this.g = g;
        this.pos = pos;
        this.radius = radius;
    }

    /** Advance one tick. */
    abstract void step(Vec desired, double wanderScale, Vec extraAvoid, LocalVoxels voxels, Capsule body);

    long backstopCount() {
        return backstops;
    }

    /** Multiplier on the gait's speed. */
    abstract float speedFactor();

    /** Teleport rebase: drop all carried momentum (a frame shift is not real motion). */
    void placeAt(Vec p, float facingYaw) {
        // Tail phase and burst drive are kept; only motion state is dropped.
        pos = p;
        vel = Vec.ZERO;
        acc = Vec.ZERO;
        speed = 0;
        yaw = facingYaw;
        pitch = 0;
        pitchRate = 0;
        yawRate = 0;
        bank = 0;
    }

    /**
     * Integrate one step. If the next position is blocked while the current one is clear, slide
     * instead: each axis is tried alone, blocked axes lose their velocity, and free axes keep
     * moving.
     */
    void move(LocalVoxels voxels, Vec fwd) {
        backstopLastStep = false;
        lastImpact = 0;
        Vec next = pos.add(vel.scale(DT));
        // If the body already overlaps a solid block it moves freely, so it can leave instead of
        // freezing in place.
        if (voxels.sphereClear(next, radius) || !voxels.sphereClear(pos, radius)) {
            pos = next;
            return;
        }
        backstops++;
        backstopLastStep = true;
        Vec hit = vel;
        double x = pos.x(), y = pos.y(), z = pos.z();
        double vx = vel.x(), vy = vel.y(), vz = vel.z();
        // Axes are resolved in x, y, z order, each using the axes already accepted, so x wins a
        // corner.
        if (voxels.sphereClear(new Vec(next.x(), y, z), radius)) x = next.x(); else vx = 0;
        if (voxels.sphereClear(new Vec(x, next.y(), z), radius)) y = next.y(); else vy = 0;
        if (voxels.sphereClear(new Vec(x, y, next.z()), radius)) z = next.z(); else vz = 0;
        pos = new Vec(x, y, z);
        vel = new Vec(vx, vy, vz);
        // The speed removed by the wall. For example, vel (2, 0, 1) with x blocked becomes (0, 0,
        // 1), an impact of 2.
        lastImpact = hit.sub(vel).length();
        // vy is the vertical velocity after the slide, 0 if y was blocked.
        afterBackstop(fwd, vy);
    }

    /**
     * Per-form consequences of a wall contact, given the pre-contact forward axis. By default
     * the speed is re-synced to the remaining velocity.
     */
    void afterBackstop(Vec fwd, double vy) {
        speed = vel.length();
    }
}
