package grill24.fishsim.companion;

import grill24.fishsim.core.Locomotion;

/**
 * How a companion moves: the integrator's speed, force and turn limits, its wander and burst rhythm,
 * and the height and spacing it keeps around the owner.
 */
record Gait(
        float cruiseSpeed,
        float catchUpSpeed,
        float maxSpeed,
        float steeringGain,
        float maxForce,
        /** Lateral-acceleration budget, so the companion arcs rather than turns on the spot. */
        float maxLateralAccel,
        /** Acceleration rate limit per tick. */
        float maxJerk,
        /** Yaw authority, deg/tick: the heading may only turn this fast toward the steered bearing. */
        float turnRateDegPerTick,
        float pitchMaxDeg,
        float pitchRateDegPerTick,
        /** Fully banked lean, degrees. */
        float bankMaxDeg,
        float wanderSigma,
        float wanderTheta,
        float wanderAuthority,
        float wanderVertical,
        /** Burst rhythm period in seconds. */
        float burstPeriodSeconds,
        /** Dash portion of the burst cycle. */
        float burstDuty,
        float burstThrust,
        float burstCoast,
        double rideHeight,
        double heightSpread,
        double bandScale,
        double hopMin,
        double hopMax,
        double lateralScale,
        double alongOffset) {

    /**
     * Anything other than GLIDE and DRIFT takes the default gait. The trailing literals fill
     * heightSpread, bandScale, hopMin, hopMax, lateralScale and alongOffset, in that order.
     */
    static Gait of(Locomotion c, CompanionTunables t) {
        if (c == Locomotion.GLIDE) {
            return new Gait(t.glideCruiseSpeed, t.catchUpSpeed, t.maxSpeed, t.steeringGain, t.maxForce,
                    t.glideLateralAccel, t.maxJerk, t.glideTurnRateDegPerTick,
                    t.glidePitchMaxDeg, t.glidePitchRateDegPerTick,
                    t.glideBankMaxDeg, t.glideWanderSigma, t.glideWanderTheta, t.wanderAuthority,
                    t.wanderVertical, t.glideBurstPeriodSeconds, t.glideBurstDuty, t.glideBurstThrust,
                    t.glideBurstCoast, t.glideRideHeight, 0.5d, t.glideBandScale, 2.0, 5.0, 1.4, 0.0);
        }
        // Drift puts its top speed in the catchUpSpeed slot. maxSpeed stays the shared one.
        if (c == Locomotion.DRIFT) {
            // Drift: its own cruise and top speed and ride height over the shared limits.
            return new Gait(t.driftCruiseSpeed, t.driftTopSpeed, t.maxSpeed, t.steeringGain, t.maxForce,
                    t.maxLateralAccel, t.maxJerk, t.turnRateDegPerTick,
                    t.pitchMaxDeg, t.pitchRateDegPerTick,
                    t.bankMaxDeg, t.wanderSigma, t.wanderTheta, t.wanderAuthority, t.wanderVertical,
                    t.burstPeriodSeconds, t.burstDuty, t.burstThrust, t.burstCoast,
                    t.driftRideHeight, 0.6d, 0.9, 0.5, 2.0, 0.55, -0.7);
        }
        return new Gait(t.cruiseSpeed, t.catchUpSpeed, t.maxSpeed, t.steeringGain, t.maxForce,
                t.maxLateralAccel, t.maxJerk, t.turnRateDegPerTick, t.pitchMaxDeg, t.pitchRateDegPerTick,
                t.bankMaxDeg, t.wanderSigma, t.wanderTheta, t.wanderAuthority, t.wanderVertical,
                t.burstPeriodSeconds, t.burstDuty, t.burstThrust, t.burstCoast,
                // No ride height.
                0.0, 1.0, 1.0, 0.7, 3.2, 1.0, 0.0);
    }

    /**
     * Blends the lateral acceleration, turn rate and pitch limits toward {@code agile} by {@code k}
     * (clamped to 1); everything else is kept. {@code k <= 0} returns this gait unchanged.
     */
    Gait tucked(Gait agile, double k) {
        // Nothing is blended at or below zero, and the same instance comes back.
        if (k <= 0) return this;
        return new Gait(cruiseSpeed, catchUpSpeed, maxSpeed,
                steeringGain,
                maxForce, lerp(maxLateralAccel, agile.maxLateralAccel, k),
                maxJerk, lerp(turnRateDegPerTick, agile.turnRateDegPerTick, k),
                lerp(pitchMaxDeg, agile.pitchMaxDeg, k), lerp(pitchRateDegPerTick, agile.pitchRateDegPerTick, k),
                bankMaxDeg, wanderSigma, wanderTheta, wanderAuthority, wanderVertical,
                burstPeriodSeconds, burstDuty, burstThrust, burstCoast,
                rideHeight, heightSpread, bandScale, hopMin, hopMax,
                lateralScale, alongOffset);
    }

    /** Scales the cruise speed only. */
    Gait paced(double k) {

        // k is not clamped. At 0 cruising stops, and above 1 cruise can pass catchUpSpeed or
        // maxSpeed, which stay as they are.
        return new Gait((float) (cruiseSpeed * k), catchUpSpeed, maxSpeed, steeringGain, maxForce, maxLateralAccel,
                maxJerk, turnRateDegPerTick, pitchMaxDeg, pitchRateDegPerTick, bankMaxDeg, wanderSigma, wanderTheta,
                wanderAuthority, wanderVertical, burstPeriodSeconds, burstDuty, burstThrust, burstCoast, rideHeight,
                heightSpread, bandScale, hopMin, hopMax, lateralScale, alongOffset);
    }

    private static float lerp(float a, float b, double k) {
        // Only the upper end is clamped; tucked has already returned early for k at or below 0.
        return (float) (a + (b - a) * Math.min(1, k));
    }
}
