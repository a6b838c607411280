package grill24.fishsim.companion;

/**
 * A shared path-dance between two dancers, one per owner.
 *
 * <p>Two shapes:
 * <ul>
 *   <li><b>RING</b> — both dancers circle a common centre above the owners,
 *       half a lap apart.</li>
 *   <li><b>EIGHT</b> — a figure-eight with one lobe around each owner; the
 *       dancers are split vertically ({@code EIGHT_CROSS_SPLIT}) near the
 *       crossing.</li>
 * </ul>
 *
 * <p>Pure state: roles, clock, end conditions, geometry.
 */
public final class CrossScene {

    public static final int GREET_TICKS = 50;        // 2.5s greeting
    public static final int LINGER_TICKS = 20;       // ~1s at the end of a ring
    public static final int EIGHT_MAX_TICKS = 600;   // cap on an EIGHT scene's length
    public static final double PATH_SPEED = 1.43;    // blocks/s along the circuit
    public static final double LEAD_SECONDS = 0.4;
    public static final double RING_RADIUS = 1.1;
    public static final double RING_ABOVE_EYE = 0.6;
    // Minimum ring radius and the clearance kept from each owner when the
    // ring is resized.
    public static final double RING_MIN_RADIUS = 0.9;
    public static final double RING_OWNER_CLEARANCE = 0.5;
    /** Minimum lobe radius, and how far below eye height the figure-eight flies. */
    public static final double EIGHT_MIN_RADIUS = 0.85;
    public static final double EIGHT_BELOW_EYE = 0.25;
    /** Vertical split (blocks, up or down by role) between the dancers at
     *  the crossing. */
    public static final double EIGHT_CROSS_SPLIT = 0.35;

    /** How far either owner may move from the scene's starting centre
     *  before the scene ends. */
    public static final double LEAVE_DISTANCE = 9.0;
    /** Consecutive walking ticks by either owner that end the scene. */
    public static final int WALK_OFF_TICKS = 30;
    public static final double WALKING_SPEED = 1.0;

    public enum Kind {
        RING(240),
        EIGHT(320);

        public final int durationTicks;
        Kind(int durationTicks) { this.durationTicks = durationTicks; }
    }

    public final Kind kind;
    public final int role;
    public final int durationTicks;
    private int endTicks;  // recomputed during the greeting, then fixed

    /**
     * -1 means update has not run yet. active() stays false until the first update.
     */
    int ticks = -1;
    Vec firstFeet, secondFeet, partner;
    private Vec startCentre;
    private Vec prevFirst, prevSecond;
    private int firstWalking, secondWalking;
    private String endReason;

    public CrossScene(Kind kind, int role) {
        this.kind = kind;
        this.role = role;
        this.durationTicks = kind.durationTicks;
    }

    public void update(int ticksSinceStart, Vec firstFeet, Vec secondFeet, Vec partner) {
        this.ticks = ticksSinceStart;
        this.firstFeet = firstFeet;
        this.secondFeet = secondFeet;
        this.partner = partner;
        // Once ended, positions still refresh but no end checks run and the reason stays fixed.
        if (endReason != null) return;
        // The leave check measures from this midpoint, taken once on the first update.
        if (startCentre == null) startCentre = firstFeet.lerp(secondFeet, 0.5);

        // Recomputed on every greeting tick, so an EIGHT's length follows the owners' gap. The
        // zero check covers a first update that arrives after the greeting. For a gap of 4, the
        // lobe radius is 2 and the eight is 8π ≈ 25.13 blocks. That is 352 ticks at 1.43 blocks/s,
        // plus 50 for the greeting, giving 402, which lies within 320..600.
        if (ticksSinceStart <= GREET_TICKS || endTicks == 0) {
            endTicks = durationTicks;
            if (kind == Kind.EIGHT) {
                // Long enough for one full figure-eight (two lobes) after the greeting.
                double eight = 4 * Math.PI * lobeRadius(secondFeet.sub(firstFeet).horizontalLength());
                int full = GREET_TICKS + (int) Math.ceil(eight / PATH_SPEED * 20.0);
                endTicks = Math.min(EIGHT_MAX_TICKS, Math.max(durationTicks, full));
            }
        }
        if (ticksSinceStart >= endTicks) { end("done"); return; }

        // Either owner moved too far from where the scene began.
        if (firstFeet.distanceTo(startCentre) > LEAVE_DISTANCE
                || secondFeet.distanceTo(startCentre) > LEAVE_DISTANCE) {
            end("owner left"); return;
        }

        // Either owner walking for long enough ends the scene.
        firstWalking = walking(prevFirst, firstFeet) ? firstWalking + 1 : 0;
        secondWalking = walking(prevSecond, secondFeet) ? secondWalking + 1 : 0;
        prevFirst = firstFeet;
        prevSecond = secondFeet;
        if (firstWalking >= WALK_OFF_TICKS || secondWalking >= WALK_OFF_TICKS)
            end("owner walked off");
    }

    private static boolean walking(Vec prev, Vec now) {
        // Per-tick horizontal movement times 20 gives blocks/s. For example, 0.06 per tick is 1.2
        // blocks/s, which counts as walking. With no previous position it is never walking.
        return prev != null && now.sub(prev).horizontalLength() * 20.0 > WALKING_SPEED;
    }

    /** Ends the scene with the given reason. */
    public void cancel(String reason) { end(reason); }

    /**
     * The first reason wins, so a later cancel cannot overwrite why the scene ended.
     */
    void end(String reason) { if (endReason == null) endReason = reason; }

    public boolean active() { return endReason == null && ticks >= 0; }

    public String endReason() { return endReason; }

    public int ticks() { return ticks; }

    /**
     * This is also true before the first update, while ticks is -1.
     */
    public boolean greeting() { return ticks < GREET_TICKS; }

    /** True during a ring's final {@code LINGER_TICKS}. */
    boolean lingering() { return kind == Kind.RING && ticks >= endTicks - LINGER_TICKS; }

    public int endTicks() { return endTicks; }

    /** The ring's centre, or for an eight the crossing point between the
     *  lobes just below eye height. */
    public Vec meetingPoint() {
        if (kind == Kind.RING) return ringCentre();
        double y = (firstFeet.y() + secondFeet.y()) / 2.0 + OwnerState.EYE_HEIGHT - EIGHT_BELOW_EYE;
        Vec mid = firstFeet.lerp(secondFeet, 0.5);
        return new Vec(mid.x(), y, mid.z());
    }

    /**
     * A point on the circuit at scene tick {@code tick}; the path starts
     * when the greeting ends. Role 1 runs half a ring lap, or one lobe,
     * apart from role 0.
     */
    public Vec pathPoint(double tick) {
        // This is negative during the greeting. ringPoint accepts that, and eightPoint wraps it
        // back into the circuit.
        double pathTick = tick - GREET_TICKS;
        return kind == Kind.RING ? ringPoint(pathTick) : eightPoint(pathTick);
    }

    /** Unit direction from the meeting point toward where the dancer starts. */
    public Vec startSide() {
        Vec meet = meetingPoint();
        if (kind == Kind.RING) {
            // horizontal direction to the ring's start point
            Vec out = pathPoint(GREET_TICKS).sub(meet).horizontal();
            return out.lengthSqr() < 1e-9 ? new Vec(1, 0, 0) : out.normalize();
        }
        // The eight's start side is taken LEAD_SECONDS (8 ticks) before the path begins.
        Vec back = pathPoint(GREET_TICKS - LEAD_SECONDS * 20.0).sub(meet);
        return back.lengthSqr() < 1e-9 ? new Vec(1, 0, 0) : back.normalize();
    }

    /** Ring radius for owners {@code gap} apart: {@code RING_RADIUS}
     *  unless that passes within 0.5 of an owner; then moved inside if
     *  that stays at least {@code RING_MIN_RADIUS}, otherwise outside. */
    static double ringRadius(double gap) {
        double half = gap / 2;
        // Gap 4: half 2, 0.9 clear, so 1.1. Gap 3: half 1.5, too close, inner 1.0, so 1.0. Gap 2:
        // inner 0.5 is below 0.9, so the ring goes outside at 1.5.
        if (Math.abs(RING_RADIUS - half) >= RING_OWNER_CLEARANCE) return RING_RADIUS;
        double inner = half - RING_OWNER_CLEARANCE;
        return inner >= RING_MIN_RADIUS ? inner : half + RING_OWNER_CLEARANCE;
    }

    public Vec ringCentre() {
        Vec mid = firstFeet.lerp(secondFeet, 0.5);
        return mid.add(0, RING_ABOVE_EYE + OwnerState.EYE_HEIGHT, 0);
    }

    private Vec ringPoint(double tick) {
        Vec axis = secondFeet.sub(firstFeet).horizontal();
        double gap = axis.length();
        double radius = ringRadius(gap);
        // The ring starts on the axis toward the second owner, and role 1 starts opposite it.
        // Coincident owners start at angle 0.
        double entry = gap < 1e-6 ? 0 : Math.atan2(axis.z(), axis.x());
        // Dividing by the radius keeps the speed along the ring at PATH_SPEED for any radius.
        double theta = entry + PATH_SPEED * (tick / 20.0) / radius + role * Math.PI;
        return ringCentre().add(Math.cos(theta) * radius, 0, Math.sin(theta) * radius);
    }

    /** Lobe radius: half the owners' separation, at least {@code EIGHT_MIN_RADIUS}. */
    static double lobeRadius(double gap) { return Math.max(gap / 2, EIGHT_MIN_RADIUS); }

    private Vec eightPoint(double tick) {
        Vec axis = secondFeet.sub(firstFeet).horizontal();
        double gap = axis.length();
        // Coincident owners fall back to the x axis so u stays a unit vector.
        Vec u = gap < 1e-6 ? new Vec(1, 0, 0) : axis.scale(1.0 / gap);
        // n is u turned a quarter turn in the horizontal plane.
        Vec n = new Vec(-u.z(), 0, u.x());
        double radius = lobeRadius(gap);
        double lobe = 2 * Math.PI * radius;
        double total = 2 * lobe;
        // Distance along the two-lobe circuit; role 1 is one lobe ahead.
        double s = (PATH_SPEED * (tick / 20.0) + role * lobe) % total;
        if (s < 0) s += total;
        double y = (firstFeet.y() + secondFeet.y()) / 2.0 + OwnerState.EYE_HEIGHT - EIGHT_BELOW_EYE;
        Vec centre;
        Vec radial;
        double roleAngle;   // angle from the nearest crossing
        if (s < lobe) {
            // First lobe circles the second owner.
            double theta = Math.PI + s / radius;
            centre = secondFeet;
            radial = u.scale(Math.cos(theta)).add(n.scale(Math.sin(theta)));
            roleAngle = Math.min(s, lobe - s) / radius;
        } else {
            // Second lobe circles the first owner, the other way round.
            double theta = -(s - lobe) / radius;
            centre = firstFeet;
            radial = u.scale(Math.cos(theta)).add(n.scale(Math.sin(theta)));
            roleAngle = Math.min(s - lobe, total - s) / radius;
        }
        // Vertical split, full at the crossing and fading out a quarter turn away.
        double fade = roleAngle < Math.PI / 2 ? EIGHT_CROSS_SPLIT * (1 + Math.cos(2 * roleAngle)) / 2 : 0;
        Vec p = new Vec(centre.x(), y, centre.z()).add(radial.scale(radius));
        // Role 0 rises and role 1 drops, so the two pass each other vertically at the crossing.
        return p.add(0, role == 0 ? fade : -fade, 0);
    }

    /** Whether a sphere of {@code radius} plus margin stays clear at 24
     *  samples across one lap from the current tick. */
    boolean roomClear(LocalVoxels v, double radius) {
        // A ring lap is 2πr. An eight lap is both lobes, 4πr.
        double lap = kind == Kind.RING
                ? 2 * Math.PI * ringRadius(secondFeet.sub(firstFeet).horizontalLength())
                : 4 * Math.PI * lobeRadius(secondFeet.sub(firstFeet).horizontalLength());
        double lapTicks = lap / PATH_SPEED * 20.0;
        for (int k = 0; k < 24; k++) {
            // The samples start at the current tick and add 0.1 to the radius as margin.
            if (!v.sphereClear(pathPoint(ticks + lapTicks * k / 24.0), radius + 0.1)) return false;
        }
        return true;
    }
}
