package grill24.fishsim.companion;

import java.util.List;

/**
 * The swimming companion's goal-driven steering. Each tick it reads the owner, its drives and the
 * features worth noticing, picks one {@link Goal} and turns it into a desired velocity (blocks/s)
 * for its motor; a length of 0.05 or less asks the body to hold.
 *
 * <p>Threats come first (hide behind the owner, or guard), then a crossing scene, a lagging owner,
 * a requested lap; otherwise the strongest of noticing, inspecting, showing off and nuzzling wins
 * over plain following, with a stickiness bonus for the goal already held.
 */
final class Mind {

    enum Goal { IDLE, FOLLOW, CATCH_UP, INSPECT, NOTICE, HIDE, GUARD, SHOW_OFF, NUZZLE, LAP, SCENE }

    /**
     * A destination for the ground body: {@code target} is re-snapped to the floor, {@code hurry}
     * scurries, {@code face} is the yaw to hold there (NaN keeps the heading).
     */
    record GroundIntent(Vec target, boolean hurry, float face) {}

    private static final int TPS = 20;
    /** Catch-up starts past this distance from the chest and ends inside {@link #CAUGHT_UP}. */
    private static final double CATCH_UP = 5.0, CAUGHT_UP = 2.2;
    /** The owner counts as moving above this horizontal speed, and as still below {@link #STILL_SPEED}. */
    private static final double MOVING_SPEED = 1.0, STILL_SPEED = 0.4;
    /** Wariness at which the companion takes cover. */
    private static final float COVER = 0.4f;
    /** Curiosity at which an interest is inspected. */
    private static final float INSPECT_AT = 0.3f;
    /** Ticks a discretionary goal is kept before another may replace it. */
    private static final int MIN_GOAL_TICKS = 10;
    /** Lap radius beyond the owner's body and this body's radius, blocks. */
    private static final double LAP_GAP = 1.1;
    private static final int LAP_MAX_TICKS = 20 * TPS;
    private static final int SHOW_OFF_MAX_TICKS = 8 * TPS, SHOW_OFF_HOLD = 30;
    private static final int NUZZLE_HOLD = 20;

    private final CompanionTunables t;
    private final Motor body;
    private final Drives drives;
    private final Temperament temperament;
    final Notice notice;
    private long rng;

    // Written by the host before each think.
    boolean noticeWatching, noticeGround, noticeGroundReachable, indexedWarmthPresent;

    double wanderScale = 1;
    PoseHint pose = PoseHint.NONE;
    Goal goal = Goal.FOLLOW;
    Vec target;
    int stillTicks;
    int scenesPlayed;
    String sceneLeft;
    int laps, lapsCompleted;
    int goalTicks, goalSwitches, showOffs;
    float proximity, attention;
    float uBase, uCatch, uShow;
    boolean seen;
    int unseenTicks;
    double ownerDist;
    boolean ownerMoving;
    int hides, nuzzles, inspections;

    private int slowTicks;
    /** Which side of the owner the companion keeps, ±1. */
    private final double side;
    /** The idle station, relative to the owner's chest, and the ticks left to dwell there. */
    private Vec station;
    private int dwell;
    /** Unseen ticks toward the next show-off, and the count that triggers it. */
    private int ignored, attentionTicks;
    private int nuzzleWait;
    private int arrivedTicks, travelTicks;
    // Lap state: ticks left for a requested lap to begin, progress and direction of a running one.
    private int lapRequest;
    private double lapDone, lapLast, lapDir;
    // The crossing scene, whether this dancer has joined its path, and a tick counter for room checks.
    private CrossScene scene;
    private boolean onPath;

    Mind(CompanionTunables t, Motor body, long seed, Drives drives, Temperament temperament) {
        this.t = t;
        this.body = body;
        this.drives = drives;
        this.temperament = temperament;
        this.notice = new Notice(temperament, drives.mood);
        this.rng = seed * 0x9E3779B97F4A7C15L + 0x632BE59BD9B4E019L;
        if (rng == 0) rng = 1;
        this.side = (seed & 1) == 0 ? 1 : -1;
        this.attentionTicks = drawAttention();
        this.nuzzleWait = draw(10 * TPS, 25 * TPS);
    }

    // --- the swim goal ----------------------------------------------------------------------

    /** The desired swim velocity for this tick, blocks/s. */
    Vec think(OwnerState o, LocalVoxels v, Breadcrumbs crumbs) {
        Vec pos = body.pos, chest = o.chest();
        sense(o, v, pos);
        Goal next = choose(o, v);
        switchTo(next);
        Gait g = body.g;
        Vec ownerVel = ownerMoving ? o.velocity() : Vec.ZERO;
        double cruise = g.cruiseSpeed();
        double cap = g.catchUpSpeed();
        double boost = 1;
        wanderScale = (1 - 0.6 * temperament.stillness()) * drives.mood.jitter * temperament.jitter();
        pose = PoseHint.NONE;
        Vec desired;
        switch (goal) {
            case HIDE, GUARD -> {
                Vec away = chest.sub(drives.threatPos).horizontal().normalize();
                if (away.lengthSqr() < 1e-8) away = o.flatForward().scale(-1);
                // Hide: tucked behind the owner, low. Guard: between the owner and the threat.
                target = goal == Goal.HIDE ? chest.add(away.scale(0.5 + body.radius + 0.4)).add(0, -0.3, 0)
                        : chest.sub(away.scale(1.3)).add(0, 0.2, 0);
                desired = seek(pos, target, ownerVel, 3.0, cap);
                pose = goal == Goal.GUARD ? drives.sinceHurt < 14 ? PoseHint.BITE : PoseHint.PUFF
                        : temperament.tremble() ? PoseHint.TREMBLE : PoseHint.HIDE;
                wanderScale *= 0.3;
            }
            case SCENE -> desired = sceneStep(o, v, ownerVel);
            case CATCH_UP -> {
                // Straight at the chest when the line is open, else the newest trail point in reach.
                target = v.segmentClear(pos, chest, body.radius) ? chest : crumbs.newestReachable(pos, v, body.radius);
                if (target == null) target = chest;
                double ownerSpeed = o.velocity().length();
                boost = Math.max(1, (ownerSpeed + 2) / g.maxSpeed());
                desired = seek(pos, target, ownerVel, 2.0, Math.max(cap, ownerSpeed + 2));
                wanderScale *= 0.3;
            }
            case LAP -> desired = lapStep(o, ownerVel, cruise);
            case NOTICE -> {
                Drives.Interest warm = warmthTarget();
                if (warm != null) {
                    target = standOff(pos, warm.pos, warm.radius);
                    drives.engage(warm, pos.distanceTo(warm.pos), warm.radius + body.radius);
                    pose = pos.distanceTo(target) < 0.6 ? PoseHint.NOSE : PoseHint.NONE;
                } else {
                    Vec dest = notice.destination(o, pos);
                    target = noticeWatching ? station(o) : dest;
                    pose = notice.perform(pos, dest, noticeWatching);
                }
                desired = seek(pos, target, ownerVel, 1.6, cap);
            }
            case INSPECT -> {
                Drives.Interest it = drives.target;
                double hold = (it.radius + body.radius + 0.4) * temperament.inspectSpacing();
                target = standOff(pos, it.pos, hold);
                double d = pos.distanceTo(it.pos);
                drives.engage(it, d, hold);
                boolean close = d < hold + 0.6;
                pose = !close ? PoseHint.WATCH : it.isHeld() ? poseFor(it) : PoseHint.NOSE;
                desired = seek(pos, target, ownerVel, 1.6, cap);
            }
            case SHOW_OFF -> {
                // Into the middle of the owner's view, a little off-centre.
                Vec front = o.eye().add(o.look().scale(2.2)).add(o.flatRight().scale(0.4 * side));
                if (!Visibility.inFrustum(o, front) || !v.sphereClear(front, body.radius))
                    front = chest.add(o.flatForward().scale(1.8));
                target = front;
                pose = PoseHint.EXCITED;
                desired = seek(pos, target, ownerVel, 2.0, cap);
            }
            case NUZZLE -> {
                Vec in = pos.sub(chest).normalize();
                if (in.lengthSqr() < 1e-8) in = o.flatForward();
                target = chest.add(in.scale(OwnerState.BODY_RADIUS + body.radius + 0.05));
                boolean touching = pos.distanceTo(target) < 0.25;
                arrivedTicks = touching ? arrivedTicks + 1 : 0;
                pose = touching ? PoseHint.NUZZLE : PoseHint.NONE;
                desired = seek(pos, target, ownerVel, 1.2, cruise);
            }
            case FOLLOW -> {
                target = follow(o, v, crumbs);
                desired = seek(pos, target, ownerVel, 1.8, cap);
            }
            default -> desired = idle(o, v, cruise);
        }
        if (body instanceof Body b) b.speedBoost = boost;
        // Arrived and nobody moving: hold.
        if (desired.length() < 0.12 && !ownerMoving) desired = desired.scale(0.3);
        return desired;
    }

    /** Owner, visibility and utility bookkeeping for this tick. */
    private void sense(OwnerState o, LocalVoxels v, Vec pos) {
        double hs = o.horizontalSpeed();
        if (hs > MOVING_SPEED) { ownerMoving = true; slowTicks = 0; }
        else {
            slowTicks = hs < STILL_SPEED ? slowTicks + 1 : 0;
            if (slowTicks > 15) ownerMoving = false;
        }
        stillTicks = hs < STILL_SPEED ? stillTicks + 1 : 0;
        ownerDist = pos.distanceTo(o.chest());
        seen = Visibility.visible(o, pos, v);
        unseenTicks = seen ? 0 : unseenTicks + 1;
        ignored = seen ? 0 : ignored + 1;
        proximity = (float) smoothstep(6.0, 1.5, ownerDist);
        attention = Math.min(1f, ignored / (float) attentionTicks);
        uBase = 0.3f;
        uCatch = (float) smoothstep(CAUGHT_UP, CATCH_UP, ownerDist);
        uShow = ownerMoving || drives.resting ? 0f : attention * (temperament.raceAhead() ? 0.95f : 0.85f);
        if (lapRequest > 0) lapRequest--;
        if (nuzzleWait > 0) nuzzleWait--;
        if (scene != null && scene.endReason() != null) { scene = null; onPath = false; }
    }

    private Goal choose(OwnerState o, LocalVoxels v) {
        // Threats first: a guardian faces a hostile, everyone else hides behind the owner.
        if (drives.wariness >= COVER && drives.threatPos != null)
            return temperament.guard() && drives.threat == Drives.Threat.HOSTILE ? Goal.GUARD : Goal.HIDE;
        if (scene != null && scene.active() && sceneLeft == null) {
            if (goal != Goal.SCENE || goalTicks % TPS == 0) {
                // Join only with room for a lap along the path; leave when the room closes.
                if (!scene.greeting() && !scene.roomClear(v, body.radius)) {
                    sceneLeft = "no room";
                    scene = null;
                    onPath = false;
                } else return Goal.SCENE;
            } else return Goal.SCENE;
        }
        boolean catching = goal == Goal.CATCH_UP;
        if (ownerDist > CATCH_UP || catching && ownerDist > CAUGHT_UP) return Goal.CATCH_UP;
        if (goal == Goal.LAP) {
            if (lapDone < 2 * Math.PI && goalTicks < LAP_MAX_TICKS) return Goal.LAP;
            lapsCompleted += lapDone >= 2 * Math.PI ? 1 : 0;
        } else if (lapRequest > 0 && lapRoom(o, v)) {
            lapRequest = 0;
            laps++;
            lapDone = 0;
            lapLast = angleAround(o);
            lapDir = next() < 0.5 ? 1 : -1;
            return Goal.LAP;
        }
        // Discretionary goals keep their hold for a moment, and the held one gets a bonus.
        boolean sticky = goalTicks < MIN_GOAL_TICKS * temperament.commitment() / temperament.decisions();
        if (sticky && (goal == Goal.NOTICE || goal == Goal.INSPECT || goal == Goal.SHOW_OFF || goal == Goal.NUZZLE)
                && stillValid(goal)) return goal;
        float bonus = 0.1f * temperament.commitment();
        Goal best = ownerMoving ? Goal.FOLLOW : Goal.IDLE;
        float top = uBase + (goal == best ? bonus : 0);
        float uNotice = warmthTarget() != null ? drives.curiosity : noticeWatchable() ? notice.utility : 0f;
        if (uNotice > top - (goal == Goal.NOTICE ? bonus : 0)) { best = Goal.NOTICE; top = uNotice; }
        float uInspect = drives.target != null && drives.curiosity >= INSPECT_AT && warmthTarget() == null
                ? drives.curiosity : 0f;
        if (uInspect > top - (goal == Goal.INSPECT ? bonus : 0)) { best = Goal.INSPECT; top = uInspect; }
        if (goal == Goal.SHOW_OFF) {
            if (!showOffDone(o) && goalTicks < SHOW_OFF_MAX_TICKS) return Goal.SHOW_OFF;
            attentionTicks = drawAttention();
            ignored = 0;
        } else if (uShow >= 0.85f && uShow > top) { best = Goal.SHOW_OFF; top = uShow; }
        if (goal == Goal.NUZZLE) {
            boolean done = arrivedTicks >= NUZZLE_HOLD;
            if (!done && !ownerMoving && goalTicks < 6 * TPS && top <= uBase + bonus) return Goal.NUZZLE;
            if (done) nuzzles++;
            nuzzleWait = draw(15 * TPS, 40 * TPS);
        } else if (temperament.nuzzle() && nuzzleWait == 0 && !ownerMoving && stillTicks > 3 * TPS
                && top <= uBase + bonus) best = Goal.NUZZLE;
        return best;
    }

    private boolean stillValid(Goal g) {
        return switch (g) {
            case NOTICE -> warmthTarget() != null || noticeWatchable();
            case INSPECT -> drives.target != null && drives.curiosity > 0f;
            case SHOW_OFF, NUZZLE -> !ownerMoving;
            default -> false;
        };
    }

    private boolean noticeWatchable() {
        return notice.utility > 0f && notice.feature != null && drives.wariness < 0.3f;
    }

    /** A warmth interest to bask at: reported as noticing when the world index holds the warm spot. */
    private Drives.Interest warmthTarget() {
        Drives.Interest i = drives.target;
        return i != null && i.kind == PointOfInterest.Kind.WARMTH && indexedWarmthPresent
                && drives.curiosity >= INSPECT_AT ? i : null;
    }

    private void switchTo(Goal next) {
        if (next == goal) { goalTicks++; return; }
        goal = next;
        goalTicks = 0;
        goalSwitches++;
        arrivedTicks = 0;
        if (next == Goal.HIDE) hides++;
        if (next == Goal.INSPECT) inspections++;
    }

    /** Velocity toward {@code to}: the owner's travel fed forward plus {@code gain} per block of gap. */
    private static Vec seek(Vec from, Vec to, Vec carry, double gain, double cap) {
        return carry.add(to.sub(from).scale(gain)).clampLength(cap);
    }

    /** A point {@code hold} short of {@code p} on the side this body approaches from. */
    private static Vec standOff(Vec from, Vec p, double hold) {
        Vec back = from.sub(p).normalize();
        return back.lengthSqr() < 1e-8 ? p : p.add(back.scale(hold));
    }

    // --- following and idling -----------------------------------------------------------

    /** The travelling station beside the owner, or the trail when the way there is blocked. */
    private Vec follow(OwnerState o, LocalVoxels v, Breadcrumbs crumbs) {
        Vec s = station(o);
        if (v.sphereClear(s, body.radius) && v.segmentClear(body.pos, s, body.radius)) return s;
        Vec crumb = crumbs.newestReachable(body.pos, v, body.radius);
        return crumb != null ? crumb : o.chest();
    }

    /** The side station the gait keeps around the owner. */
    private Vec station(OwnerState o) {
        Gait g = body.g;
        Vec right = o.flatRight(), fwd = o.flatForward();
        double lift = g.rideHeight() + 0.3 * drives.mood.lift;
        return o.chest().add(right.scale(side * 1.1 * g.lateralScale()))
                .add(fwd.scale(g.alongOffset() - 0.3)).add(0, lift, 0);
    }

    /** Owner still: dwell at a station near them, pick another now and then. */
    private Vec idle(OwnerState o, LocalVoxels v, double cruise) {
        Gait g = body.g;
        if (station == null) {
            station = pickStation(o, v, g);
            dwell = -1;
            travelTicks = 0;
        }
        Vec at = o.chest().add(station);
        double d = body.pos.distanceTo(at);
        if (dwell < 0 && d < 0.4) {
            // Arrived: dwell a while; longer with a dwelling temperament, calm mood or rest.
            double secs = (3 + 5 * next()) * temperament.dwell() * drives.mood.dwell * (drives.resting ? 3 : 1);
            dwell = Math.max(1, (int) (secs * TPS));
        } else if (dwell > 0 && --dwell == 0 || dwell < 0 && ++travelTicks > 10 * TPS
                || !v.sphereClear(at, body.radius)) {
            station = null; // another station next tick
        }
        target = at;
        if (drives.resting) { pose = PoseHint.SLEEPY; wanderScale *= 0.2; }
        else if (drives.mood.moonstruck() && idleDwelling()) pose = PoseHint.MOON_GAZE;
        else if (temperament.peekOut() && seen && Visibility.angleFromCenterDeg(o, body.pos) < 15) pose = PoseHint.PEEK;
        wanderScale *= idleDwelling() ? 0.5 : 1;
        return seek(body.pos, at, Vec.ZERO, 1.2, cruise);
    }

    private Vec pickStation(OwnerState o, LocalVoxels v, Gait g) {
        double spread = g.heightSpread() * g.bandScale() * temperament.band() * drives.mood.band;
        for (int k = 0; k < 6; k++) {
            double r = (g.hopMin() + next() * (g.hopMax() - g.hopMin())) * (drives.resting ? 0.5 : 1);
            double a = next() * 2 * Math.PI;
            Vec off = new Vec(Math.cos(a) * r, g.rideHeight() + (next() - 0.5) * spread + 0.3 * drives.mood.lift,
                    Math.sin(a) * r);
            Vec p = o.chest().add(off);
            if (!insideOwner(o, p, body.radius + 0.1) && v.sphereClear(p, body.radius + 0.1)) return off;
        }
        return station(o).sub(o.chest());
    }

    /** Dwelling at an idle station. */
    boolean idleDwelling() {
        return goal == Goal.IDLE && dwell > 0;
    }

    // --- showing off, laps and scenes --------------------------------------------------------

    /** In view near the centre for long enough, or given up. */
    private boolean showOffDone(OwnerState o) {
        arrivedTicks = seen && Visibility.angleFromCenterDeg(o, body.pos) < 25 ? arrivedTicks + 1 : 0;
        if (arrivedTicks >= SHOW_OFF_HOLD) showOffs++;
        return arrivedTicks >= SHOW_OFF_HOLD || ownerMoving;
    }

    private int drawAttention() {
        int ticks = draw((int) (t.attentionMinSeconds * TPS), (int) (t.attentionMaxSeconds * TPS));
        return Math.max(1, temperament.raceAhead() ? ticks / 2 : ticks);
    }

    /** Ask for a lap around the owner, to begin within {@code ticks}. */
    void requestLap(int ticks) {
        lapRequest = Math.max(lapRequest, ticks);
    }

    boolean lapping() {
        return goal == Goal.LAP;
    }

    private double lapRadius() {
        return OwnerState.BODY_RADIUS + body.radius + LAP_GAP;
    }

    /** Twelve clear probes on the lap circle. */
    private boolean lapRoom(OwnerState o, LocalVoxels v) {
        Vec c = o.chest().add(0, 0.2, 0);
        for (int k = 0; k < 12; k++) {
            double a = k * Math.PI / 6;
            if (!v.sphereClear(c.add(Math.cos(a) * lapRadius(), 0, Math.sin(a) * lapRadius()), body.radius + 0.1))
                return false;
        }
        return true;
    }

    private double angleAround(OwnerState o) {
        Vec d = body.pos.sub(o.chest());
        return Math.atan2(d.z(), d.x());
    }

    /** Chase a point a little ahead on the circle; progress is the angle actually swept. */
    private Vec lapStep(OwnerState o, Vec ownerVel, double cruise) {
        double a = angleAround(o);
        double swept = a - lapLast;
        if (swept > Math.PI) swept -= 2 * Math.PI;
        if (swept < -Math.PI) swept += 2 * Math.PI;
        lapDone = Math.max(0, lapDone + swept * lapDir);
        lapLast = a;
        double ahead = a + lapDir * 0.7;
        target = o.chest().add(Math.cos(ahead) * lapRadius(), 0.2, Math.sin(ahead) * lapRadius());
        wanderScale *= 0.3;
        return seek(body.pos, target, ownerVel, 2.5, cruise * 1.5);
    }

    /** Take part in a crossing scene; the host keeps it updated. */
    void requestScene(CrossScene scene) {
        this.scene = scene;
        onPath = false;
        sceneLeft = null;
    }

    /** On the scene's path right now. */
    boolean inScene() {
        return scene != null && onPath && scene.active() && goal == Goal.SCENE;
    }

    /**
     * Greeting: wait on the start side of the meeting point, facing the partner. Then join the
     * path and ride just ahead on it; at the end of a ring, linger on the final point.
     */
    private Vec sceneStep(OwnerState o, LocalVoxels v, Vec ownerVel) {
        Vec meet = scene.meetingPoint();
        Vec pos = body.pos;
        if (scene.greeting()) {
            double out = Math.max(0.6, meet.distanceTo(scene.pathPoint(CrossScene.GREET_TICKS)));
            target = roundOwner(o, pos, meet.add(scene.startSide().scale(out)));
            pose = PoseHint.EXCITED;
            return seek(pos, target, ownerVel, 1.5, body.g.cruiseSpeed());
        }
        double lead = CrossScene.LEAD_SECONDS * TPS;
        target = roundOwner(o, pos, scene.lingering() ? scene.pathPoint(scene.endTicks() - CrossScene.LINGER_TICKS)
                : scene.pathPoint(scene.ticks() + lead));
        if (!onPath && pos.distanceTo(scene.pathPoint(scene.ticks())) < 0.8) {
            onPath = true;
            scenesPlayed++;
        }
        pose = scene.lingering() ? PoseHint.GLEE : PoseHint.NONE;
        Vec desired = seek(pos, target, Vec.ZERO, 2.0, body.g.catchUpSpeed());
        // Keep off the partner dancer.
        if (scene.partner != null) {
            Vec away = pos.sub(scene.partner);
            double d = away.length(), range = 2 * body.radius + 0.3;
            if (d < range) desired = desired.add(away.normalize().scale(2.0 * (1 - d / range)));
        }
        return desired;
    }

    /**
     * {@code to}, or while the owner's body stands on the straight way there, a point over their
     * head, just toward {@code to} and clear of {@link #ownerAvoidance}, so the dancer goes round.
     */
    private Vec roundOwner(OwnerState o, Vec from, Vec to) {
        Capsule c = Capsule.ownerBody(o);
        Vec way = to.sub(from);
        double len = way.length(), start = c.distance(from);
        for (double d = 0.1; d < len; d += 0.1) {
            double gap = c.distance(from.add(way.scale(d / len)));
            if (gap >= 0 || gap >= start) continue;
            double over = c.b().y() + c.radius() + body.radius + 0.5;
            Vec head = c.b().add(way.horizontal().normalize().scale(c.radius()));
            return new Vec(head.x(), over, head.z());
        }
        return to;
    }

    // --- the ground body --------------------------------------------------------------------

    /**
     * Where the ground body should go on its own account, or null to let it follow: away behind
     * the owner from a threat, to a noticed feature, or to an interest on the floor.
     */
    GroundIntent thinkGround(OwnerState o, LocalVoxels v, GroundBody ground) {
        Vec feet = o.feet();
        sense(o, v, ground.pos);
        pose = PoseHint.NONE;
        Goal next;
        GroundIntent intent = null;
        if (drives.wariness >= COVER && drives.threatPos != null) {
            Vec away = feet.sub(drives.threatPos).horizontal().normalize();
            if (away.lengthSqr() < 1e-8) away = o.flatForward().scale(-1);
            boolean guard = temperament.guard() && drives.threat == Drives.Threat.HOSTILE;
            next = guard ? Goal.GUARD : Goal.HIDE;
            float face = (float) drives.threatPos.sub(ground.pos).horizontal().yawDeg();
            intent = new GroundIntent(feet.add(away.scale(guard ? -1.0 : 0.9)), true, face);
            pose = guard ? PoseHint.PUFF : temperament.tremble() ? PoseHint.TREMBLE : PoseHint.HIDE;
        } else if (noticeGround && noticeGroundReachable && noticeWatchable()) {
            next = Goal.NOTICE;
            Vec dest = notice.groundDestination(o, ground, v);
            pose = notice.perform(ground.pos, dest, false);
            intent = new GroundIntent(dest, false, Float.NaN);
        } else if (drives.target != null && !drives.target.isHeld() && drives.curiosity >= INSPECT_AT) {
            Drives.Interest it = drives.target;
            next = Goal.INSPECT;
            double hold = (it.radius + ground.radius + 0.3) * temperament.inspectSpacing();
            Vec stand = standOff(ground.pos.horizontal(), it.pos.horizontal(), hold);
            double d = ground.pos.sub(it.pos).horizontalLength();
            drives.engage(it, d, hold);
            float face = (float) it.pos.sub(ground.pos).horizontal().yawDeg();
            intent = new GroundIntent(new Vec(stand.x(), ground.pos.y(), stand.z()), false, face);
            pose = d < hold + 0.6 ? PoseHint.NOSE : PoseHint.WATCH;
        } else {
            next = ownerDist > CATCH_UP ? Goal.CATCH_UP : ownerMoving ? Goal.FOLLOW : Goal.IDLE;
            if (next == Goal.IDLE && drives.resting) pose = PoseHint.SLEEPY;
        }
        switchTo(next);
        target = intent == null ? null : intent.target();
        return intent;
    }

    // --- owner relations ---------------------------------------------------------------------

    /** Push away from the owner's body when closer than a hand's width; slight while nuzzling. */
    Vec ownerAvoidance(OwnerState o) {
        Capsule c = Capsule.ownerBody(o);
        double range = body.radius + 0.5;
        double gap = c.distance(body.pos);
        if (gap >= range) return Vec.ZERO;
        Vec away = body.pos.sub(c.nearest(body.pos)).normalize();
        if (away.lengthSqr() < 1e-8) away = o.flatRight().scale(side);
        double k = goal == Goal.NUZZLE ? 0.3 : 2.5;
        return away.scale(k * (1 - Math.max(0, gap) / range));
    }

    /** Nearby players push the swimmer away as well. */
    static Vec playerAvoidance(CompanionTunables t, List<PointOfInterest> points, Vec pos, double radius,
                               double speed) {
        Vec push = Vec.ZERO;
        for (PointOfInterest p : points)
            if (p.kind() == PointOfInterest.Kind.PLAYER)
                push = push.add(CompanionGroup.apart(pos, p.pos(), p.radius() + radius + 0.8, Math.max(t.wallAvoidSpeed, speed)));
        return push;
    }

    /** Whether a sphere at {@code p} overlaps the owner's standing body. */
    static boolean insideOwner(OwnerState o, Vec p, double r) {
        Vec feet = o.feet();
        double dx = p.x() - feet.x(), dz = p.z() - feet.z();
        return Math.sqrt(dx * dx + dz * dz) < OwnerState.BODY_RADIUS + r
                && p.y() > feet.y() - r && p.y() < feet.y() + OwnerState.BODY_HEIGHT + r;
    }

    /** The pose for an item held up to her on the hand. */
    static PoseHint poseFor(Drives.Interest i) {
        if (i.held == null) return PoseHint.NOSE;
        return switch (i.held) {
            case BAIT, FOOD -> PoseHint.BEG;
            case ROD -> PoseHint.TILT;
            case SAME_SPECIES -> PoseHint.EXCITED;
            case NAME_TAG -> PoseHint.MILD;
            default -> PoseHint.WATCH;
        };
    }

    /** Hermite step: 0 at {@code e0}, 1 at {@code e1}; either edge may be the larger. */
    static double smoothstep(double e0, double e1, double x) {
        double k = Math.max(0, Math.min(1, (x - e0) / (e1 - e0)));
        return k * k * (3 - 2 * k);
    }

    /** Start afresh after a relocation or a swim start. */
    void reset(OwnerState o) {
        goal = Goal.FOLLOW;
        goalTicks = 0;
        target = null;
        station = null;
        dwell = 0;
        arrivedTicks = 0;
        unseenTicks = 0;
        ownerDist = body.pos.distanceTo(o.chest());
        if (body instanceof Body b) b.speedBoost = 1;
    }

    // --- randomness ---------------------------------------------------------------------------

    private double next() {
        rng ^= rng << 13; rng ^= rng >>> 7; rng ^= rng << 17;
        return (rng >>> 11) * (1.0 / (1L << 53));
    }

    private int draw(int min, int max) {
        return min + (int) (next() * Math.max(0, max - min));
    }
}
