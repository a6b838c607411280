package grill24.fishsim.companion;

import grill24.fishsim.core.Locomotion;

/**
 * A grounded animal's body: a walk / crouch / air / land state machine. It walks to a target
 * over the floor read from the local voxels, steps up small rises, hops larger ones (either
 * from a crouch or straight out of a moving stride), and falls or flies ballistically until
 * it lands again.
 */
final class GroundBody extends Motor {

    /**
     * WALK and LAND both run the stride; CROUCH brakes and winds up a hop; AIR flies until a floor
     * is met.
     */
    enum Phase { WALK, CROUCH, AIR, LAND }

    /** The leg tempo. */
    enum Rhythm { AMBLE, TROT, SCURRY }

    /** The strides' wiring; {@link GroundGait#RIPPLE RIPPLE} walks a little slower and crouches shorter. */
    final GroundGait gait;
    /** Linear scale from the body length ({@code sqrt(length / 0.3)}). */
    final double pace;
    /** Tempo multiplier on the cruise speed. */
    double tempo = 1.0;

    /** Gravity, blocks/s². */
    static final double GRAVITY = 22.0;
    /** Cruise speed before pace. */
    static final double BASE_CRUISE = 3.6;
    /** Max rise walked onto without a hop. */
    static final double STEP_SMOOTH = 0.13;
    static final double STEP_HOP = 1.0;
    static final double STEP_MOVING = 0.55;
    /** Gap kept in front of a riser, blocks. */
    static final double STANDOFF = 0.12;
    static final double MOVING_CLEAR = 0.15;
    /** Longest deliberate drop. */
    static final double MAX_DROP = 3.0;

    private static final double ACCEL = 9.0;
    /** Braking authority, blocks/s². */
    private static final double DECEL = 11.0;
    /** Accel-rate change, blocks/s³: the body eases into and out of full speed. */
    private static final double JERK = 90.0;
    /** Yaw rate cap, degrees per tick. */
    private static final float TURN_RATE = 6.5f;
    /** Yaw-rate change per tick. */
    private static final float TURN_ACCEL = 1.2f;
    private static final double LATERAL_ACCEL = 9.0;
    /** Below this speed the turn rate is no longer reduced by speed. */
    private static final double PIVOT_SPEED = 0.6;
    /** Heading-error gain toward TURN_RATE. */
    private static final float HEADING_GAIN = 0.2f;

    /** Ticks spent in LAND before walking again. */
    private static final int LAND_TICKS = 4;
    /** Hop anticipation ticks, scaled by pace. */
    private static final int CROUCH_TICKS = 4;

    private static final float WANDER_SIGMA = 0.25f;
    private static final float WANDER_THETA = 1.2f;
    private static final float WANDER_CLAMP = 2.5f;
    /**
     * Uniform noise in [-1, 1) has variance 1/3; scaling by √3 gives unit variance.
     */
    private static final float SQRT3 = 1.7320508f;

    /**
     * When on foot, pos.y is floorY + radius + GROUND_LIFT.
     */
    double floorY;

    Phase phase = Phase.WALK;
    /**
     * Reset by enter and counted once per walk tick.
     */
    int phaseTicks;

    /** Forward acceleration, held across ticks to ease the speed in and out (see {@link #JERK}). */
    private double forwardAccel;

    /** Flight: landing point and the rise to it. */
    private Vec hopLanding;
    private double hopRise;
    /** Ticks before a blocked climb is reattempted. */
    private int stepCooldown;

    float squash;
    float shape;

    /** Slow follower of {@link #drive}, used by {@link #updateShape}. */
    private float driveSlow;
    /** The rhythm envelope: a dwell oscillator eased through separate attack/decay rates. */
    private float drive = 0.0f;
    /** The dwell-oscillator phase in [0,1). */
    private float dwellPhase;
    /** Per-animal jitter on the dwell period so a group never pulses in unison. */
    private final float dwellJitter;
    private float wander;
    /**
     * The xorshift state; a nonzero start never reaches zero.
     */
    private long noise;

    /**
     * True only on a tick whose velocity jumped; cleared at the start of each walk.
     */
    boolean impulse;
    double lastImpulse;

    /** Lowest floor the walker may step down to this tick. */
    private double dropFloor;
    /** A point the body must not land near when walking off a drop. */
    Vec keepClear;
    /** When set, the walker never lowers {@link #dropFloor} on its own. */
    boolean preventUnplannedDrop;
    /** Lets a SCURRY keep at least a 1.4 envelope. */
    boolean urgent;
    /** Whisker memory: the side last steered to, 0 when free. */
    private int whiskerSide;

    GroundBody(Locomotion locomotion, GroundGait gait, Vec pos, float yaw, double radius, float length, long seed) {
        super(locomotion, null, pos, radius);
        this.gait = gait;
        this.yaw = yaw;
        double len = Math.max(0.1, Math.min(0.8, length));
        // Length is clamped to [0.1, 0.8], so pace lies in about [0.58, 1.63]; length 0.3 gives
        // pace 1.
        this.pace = Math.sqrt(len / 0.3);
        // xorshift must not start from a zero state
        this.noise = (seed == 0L ? 0x9E3779B97F4A7C15L : seed);
        // Each draw advances the noise state, so the order of these two draws fixes the per-seed
        // jitter in [0.75, 1.25) and start phase in [0, 1).
        this.dwellJitter = 1f + 0.25f * nextSigned();
        this.dwellPhase = (nextSigned() + 1f) * 0.5f;
    }

    @Override
    void step(Vec desired, double wanderScale, Vec extraAvoid, LocalVoxels voxels, Capsule body) {
        throw new UnsupportedOperationException("a ground body walks to a target: use walk(...)");
    }

    // ---- walk ----

    /** Top speed: pace × tempo × gait flavour. */
    double cruise() {
        // Example: pace 1 and tempo 1 give 3.6, or 3.06 for RIPPLE.
        return BASE_CRUISE * pace * tempo * (gait == GroundGait.RIPPLE ? 0.85 : 1.0);
    }

    /** Base speed for a rhythm; a scurry never drops below the untempoed cruise. */
    double rhythmBase(Rhythm r) {
        // With tempo 0.5, pace 1 and no RIPPLE, cruise is 1.8 but a SCURRY still gets 3.6.
        return r == Rhythm.SCURRY ? cruise() / tempo * Math.max(1.0, tempo) : cruise();
    }

    /** The floor point under this body's column. */
    Vec standing() {
        return new Vec(pos.x(), floorY, pos.z());
    }

    /** Whether the body is on foot. */
    boolean onFloor() {
        return phase == Phase.WALK || phase == Phase.LAND;
    }

    /** Whether the body is not airborne. */
    boolean grounded() {
        return phase != Phase.AIR;
    }

    /**
     * Walk to {@code target} at up to {@code wantSpeed}.
     *
     * @param pushVel non-null to add a free push on top of the heading to the target.
     * @param faceYaw where to face once the target is reached (NaN = keep heading).
     */
    void walk(Vec target, double wantSpeed, Rhythm rhythm, Vec pushVel, float faceYaw, LocalVoxels v) {
        phaseTicks++;
        impulse = false;
        waterSplash = false;
        lastImpulse = 0;
        backstopLastStep = false;
        lastImpact = 0;
        Vec v0 = vel;

        // A pending note pulse hops in place, higher for a higher pitch.
        if (notePitch >= 0) {
            // A pitch in [0,1] gives an apex of 0.15 to 0.55 blocks.
            double apex = 0.15 + 0.4 * notePitch;
            notePitch = -1f;
            // From pos back to pos the flight time is 2√(2·apex/g). Apex 0.15 gives ≈ 0.23 s. A
            // blocked arc drops the pulse, because notePitch is already reset.
            double T = arcTime(pos, pos, apex, v);
            if (T > 0) {
                hopLanding = pos;
                hopRise = 0;
                launchArc(T, apex);
            }
        }

        advanceRhythm(rhythm);
        advanceWander();
        switch (phase) {
            case WALK, LAND -> stride(target, wantSpeed, rhythm, pushVel, faceYaw, v);
            case CROUCH -> crouch(v);
            case AIR -> fly(v);
        }

        // The velocity change over one 0.05 s tick, expressed per second.
        acc = vel.sub(v0).scale(20.0);
        // Stride rate for the leg cycle.
        double hz = gait == GroundGait.RIPPLE
                ? 0.9 + 1.4 * speed / Math.max(0.2, pace)
                : speed / (0.25 * pace);
        // Leg frequency is capped at 6 Hz. Non-RIPPLE at speed 3.6 and pace 1 would otherwise be
        // 14.4 Hz.
        tailPhase += (float) (Math.min(hz, 6.0) * 2 * Math.PI * 0.05);
        if (tailPhase > 2 * Math.PI) tailPhase -= (float) (2 * Math.PI);
    }

    /** A floor reading usable as a walking surface. */
    private boolean floorOk(double f) {
        // NaN means a footprint column has no floor in the search window.
        return !Double.isNaN(f) && f >= dropFloor;
    }

    /** True when stepping off at {@code p} onto the lower floor {@code f} would land near {@code keepClear}. */
    private boolean landsUnderfoot(Vec p, Vec fwd, double f) {
        if (keepClear == null || f >= floorY - STEP_SMOOTH) return false;
        // Free-fall time from rest over the drop. A 1-block drop takes √(2/22) ≈ 0.30 s.
        double air = Math.sqrt(2 * (floorY - f) / GRAVITY);
        return p.add(fwd.scale(speed * air)).sub(keepClear).horizontalLength() < radius + 0.45;
    }

    private void stride(Vec target, double wantSpeed, Rhythm rhythm, Vec pushVel, float faceYaw, LocalVoxels v) {
        // A target well below allows a deliberate drop; otherwise only small step-downs.
        dropFloor = target.y() < floorY - 0.25
                ? floorY - MAX_DROP - 0.04 : floorY - STEP_SMOOTH - 0.02;

        if (phase == Phase.LAND) {
            // LAND keeps striding but unwinds squash faster, and returns to WALK after 4 ticks.
            squash = Math.max(0, squash - 0.25f);
            if (phaseTicks >= LAND_TICKS) enter(Phase.WALK);
        } else {
            squash = Math.max(0, squash - 0.2f);
        }
        Vec toT = new Vec(target.x() - pos.x(), 0, target.z() - pos.z());
        double dist = toT.length();
        // Path irregularity: a gentle sideways bias off the straight line (AMBLE meanders more),
        // gated off near the target.
        Vec toward = dist > 1e-6 ? toT.scale(1 / dist) : Vec.ZERO;
        if (dist > 0.3 && wantSpeed > 0.3) {
            Vec side = new Vec(-toward.z(), 0, toward.x());
            // At the wander clamp of 2.5 the sideways bias is 0.45 for AMBLE, about 24° off the
            // line, and 0.3, about 17°, for other rhythms.
            toward = toward.add(side.scale(wander * 0.12 * (rhythm == Rhythm.AMBLE ? 1.5 : 1)));
        }
        // Scaling the heading by at least 0.5 keeps the target's pull comparable to the push
        // before the two are summed.
        Vec dir = (pushVel != null && pushVel.lengthSqr() > 1e-9)
                ? toward.scale(Math.max(wantSpeed, 0.5)).add(pushVel)
                : toward;
        double dl = dir.horizontalLength();

        // Heading: along motion, or the requested face angle when idle.
        float want = yaw;
        boolean moving = (dist > 0.08 && wantSpeed > 0.05)
                || (pushVel != null && pushVel.lengthSqr() > 0.04);
        if (moving && dl > 1e-6) want = (float) dir.yawDeg();
        else if (!Float.isNaN(faceYaw)) want = faceYaw;
        if (moving) want = clearYaw(want, v);
        turnToward(want);

        Vec fwd = Vec.fromYawPitch(yaw, 0);
        double cmd;
        if (!moving) {
            cmd = 0;
        } else {
            double env = envelope(rhythm);
            double targetSpeed = rhythmBase(rhythm) * env;
            // Arrival braking: never command more speed than can stop in the remaining distance.
            double braking = Math.sqrt(13.2 * Math.max(0, dist - 0.05));
            targetSpeed = Math.min(Math.min(wantSpeed, targetSpeed), braking);
            if (pushVel != null && pushVel.lengthSqr() > 0.04) {
                targetSpeed = Math.max(targetSpeed, Math.min(cruise(), pushVel.length()));
            }
            // Turn rolloff: a hard corner bleeds speed.
            double err = Math.abs(Body.wrap(want - yaw));
            // A 60° error halves the speed. The angle is capped at 85° and the factor floored at
            // 0.1, so a hard turn never stops the body outright.
            if (err > 30) targetSpeed *= Math.max(0.1, Math.cos(Math.toRadians(Math.min(err, 85))));
            cmd = targetSpeed;
        }

        // Look-ahead terrain governor, along the heading and along the turn.
        cmd = Math.min(cmd, aheadLimit(fwd, v));
        if (Math.abs(yawRate) > 0.5f) {
            // Also probe the heading the body will have after 4 more ticks at the current yaw
            // rate.
            cmd = Math.min(cmd, aheadLimit(Vec.fromYawPitch(yaw + yawRate * 4f, 0), v));
        }
        if (stepCooldown > 0) stepCooldown--;
        // Scan ahead for the first riser too tall to walk onto.
        double scan = radius + standoff(1) + speed * speed / 13.2 + speed * 0.25 + 0.10;
        double riser = Double.NaN, riserFloor = Double.NaN;
        if (moving && (phase == Phase.WALK || phase == Phase.LAND)) {
            // An unusable column before any riser ends the scan with no riser; that case is
            // handled by aheadLimit and the drop logic.
            for (double d = 0.04; d <= scan + 1e-9; d += 0.04) {
                Vec pp = pos.add(fwd.scale(d));
                double f = footprintFloor(v, pp.x(), pp.z());
                if (!floorOk(f)) break;
                if (f - floorY > STEP_SMOOTH) {
                    riser = d;
                    riserFloor = f;
                    break;
                }
            }
        }
        if (!Double.isNaN(riser)) {
            double rise = riserFloor - floorY;
            double gap = riser - standoff(rise);
            boolean lined = Math.abs(Body.wrap(want - yaw)) < 20;
            // A fast, lined-up body tries to hop the riser without stopping.
            boolean hopNow = speed > 0.8 && stepCooldown == 0 && lined;
            if (hopNow) {
                double launchGap = movingLaunchGap(rise);
                double toLaunch = riser - launchGap;
                // The launch point is within one tick's travel, so hop now. Farther out, only
                // check that a hop from the future launch point exists and keep walking toward it.
                if (toLaunch <= speed * 0.05) {
                    // A committed hop has already entered AIR, so the rest of the walk step is
                    // skipped.
                    if (tryMovingHop(pos, fwd, riser, riserFloor, v, true)) return;
                    hopNow = false;
                } else if (!tryMovingHop(pos.add(fwd.scale(toLaunch)), fwd, launchGap, riserFloor, v, false)) {
                    hopNow = false;
                }
            }
            if (!hopNow) {
                // Stop short of the riser, then crouch and hop from a standstill.
                cmd = Math.min(cmd, stopSpeed(gap));
                if (gap < 0.04 && speed < 0.3 && stepCooldown == 0 && lined) {
                    // The landing sits 2·radius + 0.06 past the riser edge so the whole footprint
                    // rests on the tread. The tread must match within 0.02.
                    Vec launch = pos.add(fwd.scale(riser + 2 * radius + 0.06));
                    double lf = footprintFloor(v, launch.x(), launch.z());
                    if (!Double.isNaN(lf) && Math.abs(lf - riserFloor) < 0.02) {
                        hopLanding = new Vec(launch.x(), lf + radius + LocalVoxels.GROUND_LIFT, launch.z());
                        hopRise = rise;
                        enter(Phase.CROUCH);
                        squash = Math.max(squash, 0.1f);
                        return;
                    }
                    // No landing: back off this heading for a while.
                    stepCooldown = 20;
                    avoid(yaw);
                }
            }
        }

        // Jerk-limited acceleration; no reversing.
        double targetAccel = Body.clamp((cmd - speed) * 6.0, -DECEL, ACCEL);
        // The acceleration changes by at most 4.5 blocks/s² per tick, so going from rest to full
        // ACCEL takes 2 ticks.
        forwardAccel += Body.clamp(targetAccel - forwardAccel, -JERK * 0.05, JERK * 0.05);
        speed += forwardAccel * 0.05;
        // Speed never goes negative, and a negative acceleration is dropped at zero so it cannot
        // carry into the next tick.
        if (speed < 0) { speed = 0; forwardAccel = Math.max(0, forwardAccel); }

        Vec next = pos.add(fwd.scale(speed * 0.05));
        double fNext = footprintFloor(v, next.x(), next.z());
        // Backstop: a riser just past the next step stops the body while the next step itself is still walkable.
        Vec guard = next.add(fwd.scale(0.06));
        double fGuard = footprintFloor(v, guard.x(), guard.z());
        boolean guardRiser = !Double.isNaN(fGuard) && fGuard - floorY > STEP_SMOOTH;
        if (guardRiser && !Double.isNaN(fNext) && fNext - floorY <= STEP_SMOOTH) {
            avoid(yaw);
            if (speed > 0.3) { backstops++; backstopLastStep = true; lastImpact = speed; }
            speed = 0; forwardAccel = 0; vel = Vec.ZERO;
            return;
        }
        // A body moving too fast to stop commits to a drop it is already running into.
        if (!preventUnplannedDrop && !Double.isNaN(fNext) && fNext < dropFloor && fNext >= floorY - MAX_DROP - 0.04
                && speed > stopSpeed(0.1)) dropFloor = fNext;
        if (floorOk(fNext) && !(fNext - floorY > STEP_SMOOTH)) {
            if (fNext < floorY - STEP_SMOOTH && keepClear != null) {
                // A slow walker does not drop onto keepClear.
                double airSeconds = Math.sqrt(2 * (floorY - fNext) / GRAVITY);
                Vec land = next.add(fwd.scale(speed * airSeconds));
                // Only a walker slow enough to stop within 0.1 refuses this drop; a faster one
                // carries on over the edge.
                if (land.sub(keepClear).horizontalLength() < radius + 0.45 && speed <= stopSpeed(0.1)) {
                    speed = 0; forwardAccel = 0; vel = Vec.ZERO;
                    return;
                }
            }
            if (fNext < floorY - STEP_SMOOTH) {
                // Walk off the edge with the carried speed.
                pos = next; vel = fwd.scale(speed); hopLanding = null;
                enter(Phase.AIR);
            } else {
                Vec placed = new Vec(next.x(), fNext + radius + LocalVoxels.GROUND_LIFT, next.z());
                if (!v.sphereClear(placed, radius)) {
                    if (speed > 0.3) { backstops++; backstopLastStep = true; lastImpact = speed; }
                    speed = 0; forwardAccel = 0; vel = Vec.ZERO;
                    return;
                }
                Vec vPrev = vel;
                // The velocity comes from the actual displacement, so steps up or down show up as
                // a vertical component.
                vel = placed.sub(pos).scale(20.0);
                // Any change in floor height counts as an impulse, sized by the velocity jump.
                if (Math.abs(fNext - floorY) > 1e-3) {
                    impulse = true;
                    lastImpulse = Math.max(lastImpulse, vel.sub(vPrev).length());
                }
                pos = placed;
                floorY = fNext;
                updateShape();
            }
        } else {
            // Blocked: dead stop. Only a real impact counts as a backstop.
            if (speed > 0.3) { backstops++; backstopLastStep = true; lastImpact = speed; }
            speed = 0;
            forwardAccel = 0;
            vel = Vec.ZERO;
        }
    }

    /** Terrain governor: the speed ceiling that still stops before the first unwalkable column ahead. */
    private double aheadLimit(Vec fwd, LocalVoxels v) {
        double reach = radius + 0.2 + speed * speed / GRAVITY + speed * 0.1;
        double step = 0.15;
        for (double d = step; d <= reach + 1e-9; d += step) {
            Vec pp = pos.add(fwd.scale(d));
            double f = footprintFloor(v, pp.x(), pp.z());
            // Stops 0.15 plus half a radius short of the first bad column. Long drops that
            // keepClear forbids count as bad columns too.
            if (!floorOk(f) || landsUnderfoot(pp, fwd, f)) return stopSpeed(Math.max(0, d - 0.15 - radius * 0.5));
        }
        // Nothing unwalkable in reach: no ceiling.
        return Double.MAX_VALUE;
    }

    /** Heading memory: a recently-blocked heading is struck from the candidates. */
    private float avoidYaw = Float.NaN;
    private int avoidTicks;

    /**
     * 20 ticks at 20 ticks/s.
     */
    private void avoid(float yaw) { avoidYaw = yaw; avoidTicks = 20; } // ~1 s
    private boolean avoided(float cand) {
        // A candidate within 25° of the blocked heading is struck.
        return avoidTicks > 0 && Math.abs(Body.wrap(cand - avoidYaw)) < 25;
    }

    /** Whiskers: when the wanted heading is not walkable, steer to the nearest heading that is. */
    private float clearYaw(float wantYaw, LocalVoxels v) {
        if (avoidTicks > 0) avoidTicks--;
        if (!avoided(wantYaw) && walkableFor(wantYaw, 0.9, v)) { whiskerSide = 0; return wantYaw; }
        // The side remembered from last tick is tried first, so the body keeps steering the same
        // way instead of flipping between sides.
        int first = whiskerSide != 0 ? whiskerSide
                : (Body.wrap(wantYaw - yaw) >= 0 ? 1 : -1);         // first whisk toward intent
        // Candidates are ±20° to ±140° in 20° steps. If none is clear and unavoided, the wanted
        // heading stands and the stride logic stops the body.
        for (int a = 20; a <= 140; a += 20) {
            for (int k = 0; k < 2; k++) {
                int side = (k == 0 ? first : -first);
                float cand = Body.wrap(wantYaw + side * a);
                if (!avoided(cand) && walkableFor(cand, 0.9, v)) { whiskerSide = side; return cand; }
            }
        }
        return wantYaw;
    }

    /** Whether walking {@code dist} blocks along {@code yawDeg} stays on usable floor;
     *  {@code level} additionally refuses any step over {@link #STEP_SMOOTH}. */
    private boolean walkableFor(float yawDeg, double dist, LocalVoxels v, boolean level) {
        Vec d = Vec.fromYawPitch(yawDeg, 0);
        double prev = floorY;
        for (double s = 0.05; s <= dist + 1e-9; s += s < 0.4 ? 0.05 : 0.15) {
            Vec p = pos.add(d.scale(s));
            // Each sample is read relative to the previous floor, so a path that climbs or
            // descends in small steps is followed.
            double f = footprintFloorFrom(v, p.x(), p.z(), prev);
            if (!floorOk(f)) return false;
            if (level && Math.abs(f - prev) > STEP_SMOOTH) return false;
            prev = f;
        }
        return true;
    }

    private boolean walkableFor(float yawDeg, double dist, LocalVoxels v) {
        return walkableFor(yawDeg, dist, v, false);
    }

    private void turnToward(float want) {
        // The turn rate shrinks with speed; below PIVOT_SPEED it stays at the cap.
        double turnRadians = 0.45 / Math.max(speed, PIVOT_SPEED);
        float rateMax = Math.min(TURN_RATE, (float) Math.toDegrees(turnRadians));
        // A 30° error asks for 6°/tick; TURN_ACCEL then limits how fast the rate itself changes.
        float rate = Body.clamp(Body.wrap(want - yaw) * HEADING_GAIN, -rateMax, rateMax);
        yawRate += Body.clamp(rate - yawRate, -TURN_ACCEL, TURN_ACCEL);
        yawRate = Body.clamp(yawRate, -rateMax, rateMax);
        yaw = Body.wrap(yaw + yawRate);
        // Ground steers with yaw alone.
        pitch = 0;
        bank = 0;
    }

    /** Speed from which {@code room} blocks of braking (with a reaction lag) stop the body. */
    private static double stopSpeed(double room) {
        double a = 6.6, lag = 0.25;
        // Solves room = v·lag + v²/(2a) for v. Example: room 1 gives 6.6 × (√(0.0625 + 0.303) -
        // 0.25) ≈ 2.34 blocks/s.
        return a * (-lag + Math.sqrt(lag * lag + 2 * Math.max(0, room) / a));
    }

    /** Distance kept in front of a riser of height {@code rise}. */
    private static double standoff(double rise) {
        return STANDOFF + 0.2 * rise;
    }

    /** How far before a {@code rise}-tall riser a moving hop must take off. */
    private double movingLaunchGap(double rise) {
        // v0 crests 0.15 above the rise, and tUp is the time to pass rise + 0.02 on the way up.
        // Example: rise 0.5 gives v0 ≈ 5.35 and tUp ≈ 0.134 s; at speed 2 the gap is ≈ 0.32.
        double v0 = Math.sqrt(2 * GRAVITY * (rise + 0.15));
        double disc = v0 * v0 - 2 * GRAVITY * (rise + 0.02);
        double tUp = (v0 - Math.sqrt(Math.max(0, disc))) / GRAVITY; // time to the crest's rise
        return speed * tUp + 0.05;
    }

    /**
     * Try to clear the riser ahead without stopping, launching from {@code from}. Tries the
     * carried-speed reach first, then the shortest reach onto the riser's tread. When
     * {@code go}, commits the hop; otherwise only reports whether one exists.
     */
    private boolean tryMovingHop(Vec from, Vec fwd, double riser, double riserFloor, LocalVoxels v, boolean go) {
        double rise = riserFloor - floorY;
        double v0 = Math.sqrt(2 * GRAVITY * (rise + 0.15));
        // T is the time to come back down to the tread height, on the falling side of the arc.
        // Example: rise 0.5 gives T ≈ (5.35 + 2.57) / 22 ≈ 0.36 s.
        double T = (v0 + Math.sqrt(Math.max(0, v0 * v0 - 2 * GRAVITY * rise))) / GRAVITY;
        double[] tries = {
                Math.max(speed * T, riser + 2 * radius + 0.06),
                riser + 2 * radius + 0.06
        };
        for (int k = 0; k < tries.length; k++) {
            double reach = tries[k];
            Vec landing = from.add(fwd.scale(reach));
            double lf = footprintFloorFrom(v, landing.x(), landing.z(), floorY);
            if (Double.isNaN(lf) || Math.abs(lf - riserFloor) > 0.02) continue;
            // The long reach also needs level floor just beyond the landing.
            if (k == 0) {
                Vec plant = from.add(fwd.scale(reach + standoff(1) + 0.10));
                double pf = footprintFloorFrom(v, plant.x(), plant.z(), lf);
                if (Double.isNaN(pf) || Math.abs(pf - lf) > STEP_SMOOTH) continue;
            }
            Vec land = new Vec(landing.x(), lf + radius + LocalVoxels.GROUND_LIFT, landing.z());
            Vec start = new Vec(from.x(), pos.y(), from.z());
            double t = arcTime(start, land, rise + 0.15, v);
            if (t >= 0) {
                if (go) {
                    hopLanding = land;
                    hopRise = rise;
                    launchArc(t, rise + 0.15);
                }
                return true;
            }
        }
        return false;
    }

    // ---- crouch ----

    /** Hop to {@code landing} from a crouch, if the body is on foot, the landing is near
     *  and not too high, and the arc is clear. */
    boolean hopTo(Vec landing, LocalVoxels v) {
        // Only from foot, within 3.5 blocks and at most 1.05 above. The pre-check apex of rise +
        // 0.35 is higher than launch's first try.
        if (!onFloor() || landing.distanceTo(pos) > 3.5) return false;
        double rise = landing.y() - pos.y();
        if (rise > 1.05) return false;
        if (arcTime(pos, landing, Math.max(0, rise) + 0.35, v) < 0) return false;
        hopLanding = landing;
        hopRise = rise;
        enter(Phase.CROUCH);
        return true;
    }

    private void crouch(LocalVoxels v) {
        // Brake to a standstill while turning toward the landing.
        double targetAccel = Body.clamp(-speed * 6.0, -DECEL, ACCEL);
        forwardAccel += Body.clamp(targetAccel - forwardAccel, -JERK * 0.05, JERK * 0.05);
        speed = Math.max(0, speed + forwardAccel * 0.05);
        Vec to = hopLanding.sub(pos);
        if (to.horizontalLength() > 1e-3) turnToward((float) to.yawDeg());
        Vec fwd = Vec.fromYawPitch(yaw, 0);
        Vec next = pos.add(fwd.scale(speed * 0.05));
        double fNext = footprintFloor(v, next.x(), next.z());
        if (!Double.isNaN(fNext) && Math.abs(fNext - floorY) <= STEP_SMOOTH) {
            pos = new Vec(next.x(), fNext + radius + LocalVoxels.GROUND_LIFT, next.z());
            floorY = fNext;
            vel = fwd.scale(speed);
        } else { speed = 0; vel = Vec.ZERO; }
        // Non-RIPPLE crouches round(4 × pace) ticks: 2 for the smallest body and 7 for the
        // largest. RIPPLE always crouches 2.
        int ticks = gait == GroundGait.RIPPLE ? 2 : (int) Math.round(CROUCH_TICKS * pace);
        // Squash ramps to 1 over the crouch ticks.
        squash = Math.min(1f, squash + 1f / Math.max(1, ticks));
        // Launch once wound up, slowed, and facing the landing (within 4°).
        float err = Math.abs(Body.wrap((float) to.yawDeg() - yaw));
        if (phaseTicks >= ticks && speed < 0.4 && (to.horizontalLength() < 1e-3 || err < 4f)) {
            launch(v);
            return;
        }
        // Give up a crouch that never gets to launch.
        if (phaseTicks > 40) { waterReturn = null; hopLanding = null; enter(Phase.WALK); }
    }

    private void launch(LocalVoxels v) {
        // Raise the apex until the arc is clear, up to four tries.
        double apex = Math.max(0, hopRise) + 0.3;
        double T = -1;
        // The for-update adds 0.25 once more after a clear arc is found, so the apex that produced
        // T is apex - 0.25. The apexes tried are rise + 0.3, 0.55, 0.8 and 1.05.
        for (int k = 0; k < 4 && T < 0; k++, apex += 0.25) {
            T = arcTime(pos, hopLanding, apex, v);
        }
        if (T < 0) {
            // No clear arc: try a straight-up climb that drifts onto the landing past the lip.
            for (double extra : new double[]{0.35, 0.6}) {
                // Vertical speed to rise 0.35 or 0.6 above the lip.
                double vy = Math.sqrt(2 * GRAVITY * (Math.max(0, hopRise) + extra));
                if (climbReaches(vy, v)) {
                    Vec vPrev = vel;
                    climb = true;
                    // The climb goes straight up until 0.03 above the lip before drifting forward.
                    climbClearY = pos.y() + Math.max(0, hopRise) + 0.03;
                    vel = new Vec(0, vy, 0);
                    speed = 0;
                    yawRate = 0;
                    lastImpulse = vel.sub(vPrev).length();
                    impulse = true;
                    squash = 0.2f;
                    enter(Phase.AIR);
                    return;
                }
            }
        }
        if (T < 0) {
            waterReturn = null;
            hopLanding = null;
            enter(Phase.WALK);
            stepCooldown = 20; // don't re-try this rise immediately
            speed = 0;
            vel = Vec.ZERO;
            return;
        }
        // apex - 0.25 undoes the loop's last increment; it is the apex that arcTime accepted.
        launchArc(T, apex - 0.25);
    }

    private void launchArc(double T, double apex) {
        // Ballistic launch that reaches hopLanding after T seconds under GRAVITY.
        Vec d = hopLanding.sub(pos);
        Vec horiz = d.horizontal().scale(1 / T);
        // From d.y = v0·T − ½gT², solved for the launch vertical speed.
        double v0 = (d.y() + 0.5 * GRAVITY * T * T) / T;
        Vec vPrev = vel;
        vel = new Vec(horiz.x(), v0, horiz.z());
        if (horiz.length() > 0.05) yaw = (float) horiz.yawDeg();
        yawRate = 0;
        speed = horiz.length();
        lastImpulse = vel.sub(vPrev).length();
        impulse = true;
        squash = 0.2f;
        enter(Phase.AIR);
    }

    /** Flight time of an arc from {@code a} to {@code b} topping out at least {@code apex}
     *  above {@code a}, or -1 when the arc is blocked. */
    private double arcTime(Vec a, Vec b, double apex, LocalVoxels v) {
        // The arc tops out at least 0.1 above the end point; T is the descending root.
        double top = Math.max(apex, b.y() - a.y() + 0.1);
        double vy = Math.sqrt(2 * GRAVITY * top);
        double disc = vy * vy - 2 * GRAVITY * (b.y() - a.y());
        if (disc < 0) return -1;
        double T = (vy + Math.sqrt(disc)) / GRAVITY;
        Vec h = b.sub(a).horizontal().scale(1 / T);
        // Sample the arc about every 0.03 blocks of path.
        double path = b.sub(a).horizontalLength() + 2 * top + Math.abs(b.y() - a.y());
        int n = Math.max(12, (int) Math.ceil(path / 0.03));
        for (int i = 1; i <= n; i++) {
            double s = T * i / n;
            Vec p = a.add(h.scale(s)).add(0, vy * s - 0.5 * GRAVITY * s * s, 0);
            if (!v.sphereClear(p, radius)) return -1;
        }
        return T;
    }

    private float notePitch = -1f;
    /** Shore to hop back to after a dip into water. */
    private Vec waterReturn;
    boolean waterSplash;
    private static final double AIR_CONTROL = 10.0;
    private boolean climb;
    private double climbClearY;

    /** Queue a small hop in place, its height set by {@code pitch} in [0,1]. */
    boolean notePulse(float pitch) {
        if (!onFloor()) return false;
        notePitch = Math.max(0f, Math.min(1f, pitch));
        return true;
    }

    /** Hop into nearby water and, once sinking in it, back to where the body stood. */
    boolean dipTo(Vec water, LocalVoxels v) {
        if (!onFloor() || waterReturn != null || water.distanceTo(pos) > 2.0) return false;
        Vec shore = pos;
        double out = arcTime(shore, water, 0.4, v);
        // Both arcs are checked before leaving, so the body does not enter water it cannot hop out
        // of.
        double back = arcTime(water, shore, Math.max(0, shore.y() - water.y()) + 0.4, v);
        if (out < 0 || back < 0 || !v.water(water)) return false;
        if (!hopTo(water, v)) return false;
        waterReturn = shore;
        return true;
    }

    private void fly(LocalVoxels v) {
        // The return hop fires only once the body is sinking inside the water.
        if (waterReturn != null && vel.y() < 0 && v.water(pos)) {
            Vec shore = waterReturn;
            waterReturn = null;
            double apex = Math.max(0, shore.y() - pos.y()) + 0.4;
            double T = arcTime(pos, shore, apex, v);
            if (T > 0) {
                hopLanding = shore;
                hopRise = shore.y() - pos.y();
                launchArc(T, apex);
                waterSplash = true;
                return;
            }
        }
        if (climb && hopLanding != null) {
            Vec[] next = climbStep(pos, vel, hopLanding);
            vel = next[1];
            moveAir(v, vel);
        } else {
            // Midpoint velocity for the position step.
            Vec mid = vel.add(0, -0.5 * GRAVITY * 0.05, 0);
            vel = vel.add(0, -GRAVITY * 0.05, 0);
            moveAir(v, mid);
        }
    }

    /** One tick of a climb: straight up until clear of the lip, then forward speed eased to reach the landing. */
    private Vec[] climbStep(Vec p, Vec vel, Vec landing) {
        Vec fwd = Vec.fromYawPitch(yaw, 0);
        double h = Math.max(0, vel.horizontal().dot(fwd));
        double vy = vel.y() - GRAVITY * 0.05;
        if (p.y() >= climbClearY) {
            double dh = Math.max(0, landing.sub(p).horizontal().dot(fwd));
            double drop = p.y() - landing.y();
            // Time left to fall from here to the landing height.
            double tLeft = (vy + Math.sqrt(Math.max(0, vy * vy + 2 * GRAVITY * drop))) / GRAVITY;
            double want = dh / Math.max(tLeft, 0.05);
            // Forward speed changes by at most 0.5 blocks/s per tick (10 blocks/s²) and never goes
            // backward.
            h += Body.clamp(want - h, -0.5, 0.5);
            h = Math.max(0, h);
        }
        Vec nv = fwd.scale(h).add(0, vy, 0);
        return new Vec[]{p.add(nv.scale(0.05)), nv};
    }

    /** Simulates a climb launched at {@code vy} and reports whether it comes down on the landing. */
    private boolean climbReaches(double vy, LocalVoxels v) {
        // climbStep reads the climbClearY field, so the dry run sets it for this climb and then
        // restores it. The run gives up after 40 ticks (2 s).
        double saveClear = climbClearY;
        climbClearY = pos.y() + Math.max(0, hopRise) + 0.03;
        Vec p = pos;
        Vec vel0 = new Vec(0, vy, 0);
        boolean ok = false;
        for (int i = 0; i < 40; i++) {
            Vec[] n = climbStep(p, vel0, hopLanding);
            // Success means coming down to within 0.05 of the landing height and within 0.15 of it
            // horizontally.
            if (n[1].y() < 0 && n[0].y() <= hopLanding.y() + 0.05) {
                ok = n[0].horizontal().sub(hopLanding.horizontal()).length() < 0.15;
                break;
            }
            if (!v.sphereClear(n[0], radius)) break;
            p = n[0];
            vel0 = n[1];
        }
        climbClearY = saveClear;
        return ok;
    }

    private void moveAir(LocalVoxels v, Vec step) {
        Vec next = pos.add(step.scale(0.05));
        // Landing is tested only while not rising, against floors below the body's bottom at the
        // start of the tick, so a floor crossed this tick is still found.
        if (vel.y() <= 0) {
            double f = landingFloor(v, next.x(), next.z(), pos.y() - radius);
            if (!Double.isNaN(f) && next.y() - radius - LocalVoxels.GROUND_LIFT <= f + 1e-9) {
                Vec at = new Vec(next.x(), f + radius + LocalVoxels.GROUND_LIFT, next.z());
                if (v.sphereClear(at, radius)) {
                    land(at, v);
                    return;
                }
            }
        }
        if (!v.sphereClear(next, radius)) {
            // Resolve the blocked move axis by axis.
            Vec hit = vel;
            double x = pos.x(), y = pos.y(), z = pos.z();
            double vx = vel.x(), vy = vel.y(), vz = vel.z();
            // Axes are tried in x, y, z order, each from the axes already accepted.
            if (v.sphereClear(new Vec(next.x(), y, z), radius)) x = next.x();
            else vx = 0;
            if (v.sphereClear(new Vec(x, next.y(), z), radius)) y = next.y();
            else vy = Math.min(0, vy);
            if (v.sphereClear(new Vec(x, y, next.z()), radius)) z = next.z();
            else vz = 0;
            // A horizontal hit stops all horizontal motion rather than sliding along the wall.
            if ((vx == 0 || vz == 0) && (vx == 0 && vel.x() != 0 || vz == 0 && vel.z() != 0)) {
                vx = 0;
                vz = 0;
                x = pos.x();
                z = pos.z();
            }
            // Blocked while falling with the vertical move refused: land if floor is within 0.2,
            // otherwise hang with vy 0 and count an impact.
            if (vy < 0 && y == pos.y()) {
                double f = landingFloor(v, x, z, y - radius);
                if (!Double.isNaN(f) && y - radius - LocalVoxels.GROUND_LIFT - f < 0.2
                        && v.sphereClear(new Vec(x, f + radius + LocalVoxels.GROUND_LIFT, z), radius)) {
                    land(new Vec(x, f + radius + LocalVoxels.GROUND_LIFT, z), v);
                    return;
                }
                vy = 0;
                backstops++;
                backstopLastStep = true;
                lastImpact = Math.max(lastImpact, -vel.y());
            }
            next = new Vec(x, y, z);
            vel = new Vec(vx, vy, vz);
            if (hit.horizontal().sub(vel.horizontal()).length() > 0.3) {
                backstops++;
                backstopLastStep = true;
                lastImpact = hit.sub(vel).length();
            }
        }
        // After resolving a blocked move, a landing is checked again at the resolved point.
        if (vel.y() <= 0) {
            double f = landingFloor(v, next.x(), next.z(), pos.y() - radius);
            if (!Double.isNaN(f) && next.y() - radius - LocalVoxels.GROUND_LIFT <= f + 1e-9) {
                land(new Vec(next.x(), f + radius + LocalVoxels.GROUND_LIFT, next.z()), v);
                return;
            }
        }
        pos = next;
        speed = vel.horizontalLength();
    }

    private void land(Vec at, LocalVoxels v) {
        Vec before = vel;
        pos = at;
        floorY = at.y() - radius - LocalVoxels.GROUND_LIFT;
        Vec fwd = Vec.fromYawPitch(yaw, 0);
        // Keep part of the forward speed; a harder landing keeps less.
        double keep = Body.clamp(0.85 - 0.03 * Math.max(0, -before.y()), 0.45, 0.85);
        // Only the part along the facing carries over; motion backward from the facing lands at
        // rest.
        speed = Math.max(0, before.horizontal().dot(fwd)) * keep;
        vel = fwd.scale(speed);
        forwardAccel = 0;
        lastImpulse = vel.sub(before).length();
        impulse = true;
        // Squash grows by 0.08 per block/s of fall over a 0.4 base and saturates at 7.5 blocks/s.
        squash = (float) Math.min(1.0, 0.4 + Math.max(0, -before.y()) * 0.08);
        hopLanding = null;
        waterReturn = null;
        climb = false;
        enter(Phase.LAND);
    }

    /** Whether moving from {@code from} to {@code next} would reach a floor the body can stand on. */
    boolean crossesFloor(Vec from, Vec next, LocalVoxels v) {
        double f = landingFloor(v, next.x(), next.z(), from.y() - radius);
        return !Double.isNaN(f) && next.y() - radius - LocalVoxels.GROUND_LIFT <= f
                && v.sphereClear(new Vec(next.x(), f + radius + LocalVoxels.GROUND_LIFT, next.z()), radius);
    }

    /** Highest floor below {@code bottom} under the footprint, or NaN. */
    private double landingFloor(LocalVoxels v, double x, double z, double bottom) {
        double best = Double.NEGATIVE_INFINITY;
        for (int bx = LocalVoxels.floor(x - radius); bx <= LocalVoxels.floor(x + radius); bx++) {
            for (int bz = LocalVoxels.floor(z - radius); bz <= LocalVoxels.floor(z + radius); bz++) {
                double f = v.columnFloor(bx, bz, bottom + 0.02, 24.0);
                if (!Double.isNaN(f)) best = Math.max(best, f);
            }
        }
        // Unlike footprintFloorFrom, columns with no floor are skipped; NaN only when all are
        // empty.
        return best == Double.NEGATIVE_INFINITY ? Double.NaN : best;
    }

    double footprintFloor(LocalVoxels v, double x, double z) {
        return footprintFloorFrom(v, x, z, floorY);
    }

    /** Highest floor under the footprint near {@code fromFloor}; NaN if any column has none. */
    double footprintFloorFrom(LocalVoxels v, double x, double z, double fromFloor) {
        // The window given to columnFloor starts 1.02 above fromFloor and spans 4.04 blocks.
        double from = fromFloor + 1.0 + 0.02;
        double depth = 4.04;
        int x0 = LocalVoxels.floor(x - radius);
        int x1 = LocalVoxels.floor(x + radius);
        int z0 = LocalVoxels.floor(z - radius);
        int z1 = LocalVoxels.floor(z + radius);
        double best = Double.NEGATIVE_INFINITY;
        for (int bx = x0; bx <= x1; bx++) {
            for (int bz = z0; bz <= z1; bz++) {
                double f = v.columnFloor(bx, bz, from, depth);
                // One column with no floor makes the whole footprint unusable.
                if (Double.isNaN(f)) return f;
                best = Math.max(best, f);
            }
        }
        return best;
    }

    /** Whether every column under the footprint has floor right at {@code level}. */
    boolean flatAt(LocalVoxels v, double x, double z, double level) {
        // The window is 0.04 deep, centred on level.
        double from = level + 0.02;
        double depth = 0.04;
        int x0 = LocalVoxels.floor(x - radius);
        int x1 = LocalVoxels.floor(x + radius);
        int z0 = LocalVoxels.floor(z - radius);
        int z1 = LocalVoxels.floor(z + radius);
        for (int bx = x0; bx <= x1; bx++) {
            for (int bz = z0; bz <= z1; bz++) {
                if (Double.isNaN(v.columnFloor(bx, bz, from, depth))) return false;
            }
        }
        return true;
    }

    boolean noOverhang(LocalVoxels v, double x, double z, double level) {
        int x0 = LocalVoxels.floor(x - radius);
        int x1 = LocalVoxels.floor(x + radius);
        int z0 = LocalVoxels.floor(z - radius);
        int z1 = LocalVoxels.floor(z + radius);
        for (int bx = x0; bx <= x1; bx++) {
            for (int bz = z0; bz <= z1; bz++) {
                int by = LocalVoxels.floor(level - 0.01);
                if (!v.solid(bx, by, bz) || !(by + v.top(bx, by, bz) >= level - 0.13)) {
                    double f = v.columnFloor(bx, bz, level + 0.02, 0.17);
                    if (Double.isNaN(f)) return false;
                }
            }
        }
        return true;
    }

    boolean placeOnFloor(Vec near, float facingYaw, LocalVoxels v) {
        // Searches as though the floor were half a block below near.
        double f = footprintFloorFrom(v, near.x(), near.z(), near.y() - 0.5);
        if (Double.isNaN(f)) return false;
        placeAt(new Vec(near.x(), f + radius + LocalVoxels.GROUND_LIFT, near.z()), facingYaw);
        floorY = f;
        enter(Phase.WALK);
        return true;
    }

    void placeFalling(Vec p, Vec v, float facingYaw) {
        placeAt(p, facingYaw);
        vel = v;
        if (v.horizontalLength() > 0.05) yaw = (float) v.yawDeg();
        speed = v.horizontalLength();
        hopLanding = null;
        enter(Phase.AIR);
    }

    /**
     * Unlike placeFalling, the facing is not turned toward the velocity.
     */
    void placeTumbling(Vec p, Vec v, float facingYaw) {
        placeAt(p, facingYaw);
        vel = v;
        speed = v.horizontalLength();
        enter(Phase.AIR);
    }

    @Override
    void placeAt(Vec p, float facingYaw) {
        // Clears crouch and flight state so no earlier hop resumes.
        super.placeAt(p, facingYaw);
        forwardAccel = 0;
        squash = 0f;
        hopLanding = null;
        waterReturn = null;
        climb = false;
    }

    private double envelope(Rhythm r) {
        return urgent && r == Rhythm.SCURRY ? Math.max(drive, 1.4) : drive;
    }

    /**
     * A square wave between hi and lo with the given duty, eased by attack and decay.
     */
    private void advanceRhythm(Rhythm r) {
        boolean ripple = gait == GroundGait.RIPPLE;
        float period, duty, hi, lo, attack, decay;
        switch (r) {
            case AMBLE -> {
                period = ripple ? 6f : 3.5f;
                duty = ripple ? 0.3f : 0.4f;
                hi = 0.45f;
                lo = 0f;
                attack = ripple ? 1.5f : 2.5f;
                decay = 2f;
            }
            case TROT -> {
                period = ripple ? 1.6f : 0.9f;
                duty = 0.6f;
                hi = ripple ? 1.05f : 1.15f;
                lo = ripple ? 0.85f : 0.7f;
                attack = ripple ? 1.5f : 3f;
                decay = ripple ? 1.5f : 2f;
            }
            default -> {
                period = ripple ? 1.2f : 0.7f;
                duty = 0.7f;
                hi = ripple ? 1.45f : 1.6f;
                lo = ripple ? 1.2f : 1.1f;
                attack = 3f;
                decay = 2f;
            }
        }
        // Cycle length in seconds is period × jitter × √pace at 20 ticks/s. Example: a TROT with
        // period 0.9, jitter 1 and pace 1 advances 0.056 per tick and repeats every 18 ticks.
        dwellPhase += (float) (0.05 / (period * dwellJitter * Math.sqrt(pace)));
        if (dwellPhase >= 1f) dwellPhase -= 1f;
        boolean up = dwellPhase < duty;
        float target = up ? hi : lo;
        float rate = target > drive ? attack : decay;
        // A first-order ease. A rate of 3 closes 15% of the gap per tick.
        drive += (target - drive) * Math.min(1f, rate * 0.05f);
        burstDrive = drive;
    }

    private void updateShape() {
        // A slow follower closing 7.5% per tick. Shape rises while the drive climbs faster than
        // its follower.
        driveSlow += (drive - driveSlow) * 0.075f;
        float target = Math.max(0f, Math.min(1f, (drive - driveSlow) * 3f));
        shape += (target - shape) * (target > shape ? 0.5f : 0.3f);
    }

    /** Ornstein-Uhlenbeck style wander, driven by uniform noise scaled to unit variance. */
    private void advanceWander() {
        // With unit-variance noise each tick adds variance 0.25² × 0.05 ≈ 0.0031 and keeps 94% of
        // the old value. The spread settles near 0.16, so the ±2.5 clamp almost never binds.
        float k = WANDER_SIGMA * (float) Math.sqrt(0.05) * SQRT3;
        wander = Body.clamp(wander - wander * WANDER_THETA * 0.05f + k * nextSigned(), -WANDER_CLAMP, WANDER_CLAMP);
    }

    /**
     * Every phase change restarts the tick count.
     */
    private void enter(Phase p) {
        phase = p;
        phaseTicks = 0;
    }

    @Override
    float speedFactor() {
        // Speed at twice cruise gives 1.5; the cap of 1.6 gives at most 2.04, and standing still
        // gives 0.6.
        double normalized = Math.min(speed / (2 * cruise()), 1.6);
        return (float) (0.6 + 0.9 * normalized);
    }

    /** Xorshift noise in [-1, 1). */
    float nextSigned() {
        long x = noise;
        x ^= x << 13;
        x ^= x >>> 7;
        x ^= x << 17;
        noise = x;
        // The top 24 bits times 2⁻²³ span [0, 2); subtracting 1 gives [-1, 1).
        return (x >>> 40) * 1.1920929e-07f - 1f;
    }
}
