package grill24.fishsim.companion;

import java.util.List;

/**
 * The companions' tuning knobs. Distances are in blocks, speeds in blocks per second, angles in
 * degrees and times in seconds. Fields are public and live: a host may change them while running.
 */
public final class CompanionTunables {

    /** Fields the dev command may flip live: booleans, or float seconds. */
    public static final List<String> DEV_SWITCHES = List.of("partySwimSeparation", "anchoredPredatorDuckSeconds");

    /** A fresh set of the shipped defaults. */
    public static CompanionTunables defaults() {
        return new CompanionTunables();
    }

    // ─── free swim ───
    public float cruiseSpeed = 2.0f;
    public float catchUpSpeed = 6.0f;
    public float maxSpeed = 8.0f;
    /** Speed error to acceleration, 1/s. */
    public float steeringGain = 3.0f;
    /** Acceleration and braking cap, blocks/s². */
    public float maxForce = 8.0f;
    public float maxLateralAccel = 10.0f;
    public float maxJerk = 40.0f;
    public float turnRateDegPerTick = 12.0f;
    public float pitchMaxDeg = 45.0f;
    public float pitchRateDegPerTick = 6.0f;
    public float bankMaxDeg = 30.0f;
    public float wanderSigma = 0.6f;
    public float wanderTheta = 0.8f;
    public float wanderAuthority = 0.35f;
    public float wanderVertical = 0.25f;
    public float burstPeriodSeconds = 2.4f;
    public float burstDuty = 0.35f;
    public float burstThrust = 1.3f;
    public float burstCoast = 0.85f;

    // ─── glide ───
    public float glideCruiseSpeed = 1.8f;
    public float glideLateralAccel = 5.0f;
    public float glideTurnRateDegPerTick = 6.0f;
    public float glidePitchMaxDeg = 25.0f;
    public float glidePitchRateDegPerTick = 3.0f;
    public float glideBankMaxDeg = 28.0f;
    public float glideWanderSigma = 0.4f;
    public float glideWanderTheta = 0.5f;
    public float glideBurstPeriodSeconds = 4.0f;
    public float glideBurstDuty = 0.25f;
    public float glideBurstThrust = 1.15f;
    public float glideBurstCoast = 0.95f;
    public float glideRideHeight = 0.6f;
    public float glideBandScale = 1.3f;
    /** Wall distance at which a glider tucks toward the free-swim gait; 0 turns it off. */
    public float glideTuckMargin = 0.8f;

    // ─── drift ───
    public float driftCruiseSpeed = 0.9f;
    public float driftTopSpeed = 3.0f;
    public float driftRideHeight = 0.3f;

    // ─── walls and leash ───
    public float wallMargin = 0.6f;
    /** Minimum gain of the wall push, blocks/s. */
    public float wallAvoidSpeed = 1.5f;
    /** Beyond this distance from the owner's chest the companion fades out. */
    public float leashGap = 12.0f;

    // ─── perch ───
    /** Unseen time drawn before seeking attention; also the peek cooldown. */
    public float attentionMinSeconds = 20.0f;
    public float attentionMaxSeconds = 45.0f;
    /** Gap between hand visits. */
    public float handGapMinSeconds = 30.0f;
    public float handGapMaxSeconds = 90.0f;
    /** Divisor on the ground beat's wait outside a group. */
    public float groundBeatSooner = 1.5f;
    /** Seconds an anchored fish ducks from a distant predator before watching it; 0 never watches. */
    public float anchoredPredatorDuckSeconds = 2.0f;

    // ─── party ───
    /** Free swimmers of different units push each other apart. */
    public boolean partySwimSeparation = true;
    public float predatorSceneFirstMinSeconds = 30.0f;
    public float predatorSceneFirstMaxSeconds = 60.0f;
    public float predatorSceneGapMinSeconds = 90.0f;
    public float predatorSceneGapMaxSeconds = 240.0f;
}
