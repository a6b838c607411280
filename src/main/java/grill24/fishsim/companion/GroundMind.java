package grill24.fishsim.companion;

import static grill24.fishsim.companion.Body.clamp;
import static grill24.fishsim.companion.Body.wrap;

import grill24.fishsim.companion.GroundBody.Rhythm;
import java.util.List;

/**
 * How do we catch up with the player? We never cut across a gap. When the straight line is not walkable we
 * follow the player's path — the trail of places the player stood — and walk to the nearest crumb we can
 * reach.
 */
final class GroundMind {
    /**
     * Converts seconds into ticks.
     */
    private static final int TPS = 20;
    static final double CATCH_UP_LAG = 4.0;
    /** Catch-up ends once the lag drops below this. */
    static final double CAUGHT_UP_LAG = 2.5;
    /**
     * A lag beyond this sets wantsFade at once.
     */
    static final double FADE_LAG = 16.0;
    /** With no real path to the player we will not walk a straight line that cuts across a gap; after this
     *  many stranded ticks we give up and fade into them instead. */
    static final int STRANDED_TICKS = 60;

    /**
     * An owner horizontal speed above this counts as moving and resets ownerStill.
     */
    private static final double OWNER_MOVING = 0.6;
    private static final int IDLE_AFTER = 10;
    /** Minimum ticks in catch-up before it may end. */
    private static final int MIN_CATCH_UP = 20;
    /** Ticks between plans while grounded. */
    private static final int REPLAN = 3;
    /** The straight line is only tested within this range; trail crumbs only within {@link #CRUMB_RANGE},
     * and at most {@link #MAX_CRUMB_TESTS} of them per plan. */
    private static final double DIRECT_RANGE = 8.0;
    private static final double CRUMB_RANGE = 10.0;
    private static final int MAX_CRUMB_TESTS = 14;

    private final Breadcrumbs trail;
    private final GroundBody g;
    private long rng;

    /** The ground motor's own locomotion mode. */
    enum Land {
        GROUND_IDLE,  // the player has stopped and stayed: roam (potter) around them
        GROUND_FOLLOW,// following at the trot
        CATCH_UP,     // lagging: sprint to reclaim the gap, then settle
    }

    Land land = Land.GROUND_IDLE;
    /** Ticks since {@link #land} last changed. Catch-up lasts at least {@link #MIN_CATCH_UP} of them. */
    int landTicks;

    double lag;
    boolean reachable = true;
    /** Consecutive ticks with no real way to the player; drives the give-up-and-fade decision. */
    int strandedTicks;
    /** Set when we should give up walking and fade into the player. */
    boolean wantsFade;
    Vec target;
    /** The owner asked us to stay close: walk to a station alongside them instead of following. */
    boolean wantClose;
    static boolean formationDropGuard = true;

    /** Recovery when the alongside station is blocked: after a stall, hop to a spot behind it. */
    private int blockedCloseTicks;
    private int closeRetry;
    private Vec closeOwner;
    private Vec closeAnchor;
    private Vec recoveryStation;
    private float closeYaw;
    static boolean alongsideRecoveryEnabled = true;
    private static final int CLOSE_STALL_TICKS = 40;

    /** Which side of the player "stay close" holds. It holds a side rather than re-picking the nearer one
     * every tick. ±1. */
    double closeSide = 1.0;
    /** Walk rather than run to the close station. */
    boolean closeCalm;
    /** Remaining ticks to wobble in place after a blocked jump launch. */
    int daze;
    /** The player's feet: the surface they stand on. */
    Vec ownerFloor;
    /** Consecutive ticks the owner has been still. */
    private int ownerStill;
    /** Ticks until the next plan. */
    private int planClock;

    /** Where we are headed while a gap separates us. */
    private int via = -1;        // trail index, or -1 = the straight line
    private Vec viaPoint;

    /** Ticks until the next gap-hop attempt. */
    private int hopRetry;
    /** Gaps we have hopped since spawn. */
    int gapHops;
    /** Escort station. When set from outside, we skip voluntary following or roaming. */
    Vec formationTarget;
    Vec formationPush;
    double formationSpeed;
    /**
     * NaN means no formation facing.
     */
    float formationFace = Float.NaN;
    boolean formationMember;
    Vec partyPush;
    List<PointOfInterest> playerPoints = List.of();

    /** Destination hint from outside; used when it is walkable and we are not catching up. */
    Mind.GroundIntent intent;
    enum Beat {
        OVERTAKE,
        ROADSIDE
    }

    static boolean beatsEnabled = true;
    /** The current beat. Its fit was checked at planning time and is not retested every tick of the run. */
    Beat beat;
    private Vec beatSpot;
    private Vec beatDir;
    private Vec beatEnd;
    private double beatAhead;
    private int beatTicks;
    private int beatLimit;
    private boolean beatArrived;
    /** The lead segment after arriving is done. */
    private boolean beatLed;
    private float beatFace = Float.NaN;
    int beatCooldown;
    int overtakes;
    int roadsides;
    /**
     * Starts as long ago and stops counting there, so it never overflows.
     */
    int sinceBeat = Integer.MAX_VALUE / 2;
    static final int BEAT_AFTERMATH = 60;
    int unseen;
    /**
     * At this default a beat needs unseen to reach Integer.MAX_VALUE, so beats stay off until it
     * is lowered.
     */
    int beatAfter = Integer.MAX_VALUE;
    boolean raceAhead;
    private final Vec[] travelDirs = new Vec[STRAIGHT_WINDOW];
    private long beatRng;
    private int travelAt;
    private int straightTicks;
    private static final int BEAT_STRAIGHT = 12;
    private static final int STRAIGHT_WINDOW = 12;
    /** The chosen spot, used while we walk to it. Null once consumed, or while idle. */
    private Vec spot;
    private Vec spotOwner;
    private int spotDwell;
    private boolean nextInView = true;
    double beatCooldownScale = 1.0;

    /** Face while {@link #potter} dwells at a spot: roughly toward the player. Assigned when a spot is
     * chosen. */
    private float spotFace = Float.NaN;

    GroundMind(Breadcrumbs trail, GroundBody g, long seed) {
        this.trail = trail;
        this.g = g;
        this.rng = seed * -3335678366873096957L + 7146057691288625177L;
        // The xorshift generators stall at zero, so a zero state is replaced by 1.
        if (rng == 0) rng = 1;
        // Derived from the same seed but drawn as a separate stream.
        beatRng = rng ^ 0x9E3779B97F4A7C15L;
        if (beatRng == 0) beatRng = 1;
    }

    /** Following distance, growing with body length. */
    private double followDist(float length) {
        // A length of 1.0 gives 2.5.
        return 1.3 + 1.2 * length;
    }

    /** One think tick. It plans only while grounded. */
    void step(OwnerState o, LocalVoxels v, Drives drives, float length) {
        ownerFloor = ownerFloor(o, v);
        double ownerSpeed = o.horizontalSpeed();
        ownerStill = ownerSpeed > OWNER_MOVING ? 0 : ownerStill + 1;
        // After a recovery arrives, closeRetry overrides wantClose for 100 ticks so the same
        // blocked station is not retried at once.
        if (closeRetry > 0) {
            closeRetry--;
            wantClose = false;
        }
        boolean down = g.grounded();

        // 1. PLAN — only while grounded.
        if (down && planClock-- <= 0) {
            plan(v);
            planClock = REPLAN - 1;
        } else if (down && via < 0) {
            // Between plans on the straight line, lag is the straight-line distance.
            lag = horizontal(g.pos, ownerFloor);
        }
        // closeStation runs before the clear below because it may itself drop wantClose on
        // reaching the recovery station.
        Vec closeTarget = wantClose ? closeStation(o, v, o.velocity().horizontal().scale(0.3)) : null;
        if (!wantClose) clearCloseRecovery();
        // A recovery station overrides planning and is treated as reachable by the straight line.
        if (down && recoveryStation != null) {
            reachable = true;
            via = -1;
            // The lag is the detour through the recovery station: 1.5 to it plus 1.5 on to the
            // owner gives 3.0, below the catch-up threshold.
            lag = horizontal(g.pos, recoveryStation) + horizontal(recoveryStation, ownerFloor);
        }
        if (down) {
            // Stranded ticks count only while grounded, so time spent in a hop does not add to
            // them.
            strandedTicks = reachable ? 0 : strandedTicks + 1;
            if (strandedTicks >= STRANDED_TICKS || lag > FADE_LAG) wantsFade = true;
        }

        // 2. MODE — hysteresis between CATCH_UP and following, and a hard end to idle the instant they move.
        Land next = land;
        if (land == Land.CATCH_UP) {
            // Catch-up starts above CATCH_UP_LAG (4.0) but ends only below CAUGHT_UP_LAG (2.5) and
            // after MIN_CATCH_UP ticks, so the mode cannot flicker at one boundary.
            if (lag < CAUGHT_UP_LAG && landTicks >= MIN_CATCH_UP) {
                next = ownerStill >= IDLE_AFTER ? Land.GROUND_IDLE : Land.GROUND_FOLLOW;
            }
        } else {
            // During a beat the threshold rises to 5.5, so the deliberate lead of an overtake does
            // not flip us into catch-up.
            if (lag > (beat != null ? CATCH_UP_LAG + 1.5 : CATCH_UP_LAG)) next = Land.CATCH_UP;
            else if (ownerStill >= IDLE_AFTER) next = Land.GROUND_IDLE;
            else if (ownerSpeed > OWNER_MOVING) next = Land.GROUND_FOLLOW;
        }
        if (next != land) {
            land = next;
            landTicks = 0;
            spot = null;          // an idle spot chosen a while ago is not this moment's answer
        }
        landTicks++;
        updateBeat(o, v, down);

        // 3. GOAL + GAIT + SPEED.
        Vec push = ownerPush(o);
        double follow = followDist(length);
        float face = Float.NaN;
        Vec desire = null;
        // The outside hint is ignored during catch-up, and taken only when its spot has a floor
        // and a walkable line from here.
        if (intent != null && land != Land.CATCH_UP) {
            Vec candidate = intent.target();
            double floor = g.footprintFloorFrom(v, candidate.x(), candidate.z(), g.floorY);
            if (!Double.isNaN(floor)) {
                candidate = new Vec(candidate.x(), floor, candidate.z());
                /* A shortcut must still be a route this body can walk. */
                if (walkable(v, g.pos, candidate)) desire = candidate;
            }
        }

        Rhythm rhythm;
        double want;
        if (daze > 0) {
            if (down) daze--;
            target = g.standing();
            want = 0;
            rhythm = Rhythm.AMBLE;
            push = null;  // no steering while a stagger is wobbling us
        } else if (!reachable) {
            target = g.standing();
            want = 0;
            rhythm = Rhythm.TROT;
            // hopRetry falls on every unreachable tick; the first hop waits for 6 stranded ticks,
            // then tries come every 10 ticks.
            if (--hopRetry <= 0 && strandedTicks >= 6) {
                hopRetry = 10;
                tryGapHop(v);
            }
        } else if (wantClose && via < 0) {
            rhythm = closeCalm ? Rhythm.AMBLE : Rhythm.SCURRY;
            target = closeTarget;
            // No separation push while heading for the recovery station.
            if (recoveryStation != null) push = null;
            want = closeCalm ? g.cruise() * 0.8 : Math.max(g.cruise(), ownerSpeed + 1.5 * horizontal(g.pos, target));
        } else if (desire != null) {
            target = desire;
            rhythm = intent.hurry() ? Rhythm.SCURRY : Rhythm.TROT;
            want = intent.hurry() ? g.rhythmBase(rhythm) * 1.4 : g.cruise();
            face = intent.face();
        } else if (beat != null) {
            rhythm = Rhythm.SCURRY;
            if (beatArrived && beatEnd != null && !beatLed) {
                // How far we are ahead of the owner along the beat direction; speed feeds forward
                // theirs plus 1.5 per unit short of beatAhead, clamped between 0 and the beat
                // sprint speed.
                double ahead = g.pos.sub(ownerFloor).horizontal().dot(beatDir);
                target = beatEnd;
                want = clamp(ownerSpeed + 1.5 * (beatAhead - ahead), 0,
                        g.rhythmBase(Rhythm.SCURRY) * 1.6);
                rhythm = Rhythm.TROT;
            } else if (beatArrived) {
                target = g.standing();
                want = 0;
                face = beatFace;
            } else {
                target = beatSpot;
                want = g.rhythmBase(Rhythm.SCURRY) * 1.6;
            }
        } else if (formationTarget != null) {
            target = formationTarget;
            Vec leg = target.sub(g.pos).horizontal();
            double along = leg.lengthSqr() > 1e-9
                    ? clamp(ownerFloor.sub(g.pos).horizontal().dot(leg) / leg.lengthSqr(), 0, 1) : 0;
            Vec nearest = g.pos.add(leg.scale(along));
            // The closest point of our leg to the owner's feet; if the straight walk would pass
            // within radius plus 0.6 of them, go to a point beside them on our own side instead.
            if (horizontal(nearest, ownerFloor) < g.radius + 0.6) {
                Vec side = o.flatRight();
                if (g.pos.sub(ownerFloor).horizontal().dot(side) < 0) side = side.scale(-1);
                target = ownerFloor.add(side.scale(g.radius + 0.95));
            }
            double floor = g.footprintFloorFrom(v, target.x(), target.z(), g.floorY);
            if (!Double.isNaN(floor)) target = new Vec(target.x(), floor, target.z());
            want = formationSpeed;
            rhythm = land == Land.CATCH_UP || horizontal(g.pos, target) > 2 ? Rhythm.SCURRY : Rhythm.TROT;
        } else if (land == Land.GROUND_IDLE) {
            rhythm = Rhythm.AMBLE;
            potter(o, v, drives);
            target = spot != null ? spot : g.standing();
            want = spot != null ? g.cruise() : 0;
            face = spotFace;
        } else {
            rhythm = land == Land.CATCH_UP ? Rhythm.SCURRY : Rhythm.TROT;
            if (via < 0) {
                double d = horizontal(g.pos, ownerFloor);
                Vec dir = d > 1e-6 ? ownerFloor.sub(g.pos).horizontal().scale(1.0 / d) : Vec.ZERO;
                // Catch-up closes to 40% of the following distance; with length 1, follow is 2.5
                // and catch-up stops at 1.0.
                double stop = land == Land.CATCH_UP ? follow * 0.4 : follow;
                target = d > stop ? g.pos.add(dir.scale(d - stop)) : g.standing();
                target = new Vec(target.x(), ownerFloor.y(), target.z()); // at the owner's floor height
                // Feed-forward their own speed, plus a term for the remaining gap.
                want = land == Land.CATCH_UP ? g.rhythmBase(Rhythm.SCURRY) * 1.6 : Math.max(0, ownerSpeed + 1.5 * (d - follow));
                // Inside the following distance we stop but turn to face the owner.
                if (d <= follow) face = (float) dir.yawDeg();
            } else {
                target = viaPoint;
                want = land == Land.CATCH_UP ? g.rhythmBase(Rhythm.SCURRY) * 1.6 : Math.max(g.cruise(), ownerSpeed);
            }
        }

        // Tell the body where the player's feet are; formation members may not drop unplanned.
        g.keepClear = ownerFloor;
        g.preventUnplannedDrop = formationDropGuard && formationMember;

        // IMMEDIATE COLLISION AVOIDANCE. If the owner's (or another moving player's) path will pass
        // through us soon, step aside to the side we are already on.
        Vec ownerTravel = o.velocity().horizontal();
        // passTime is when the owner's feet come closest to us along their velocity, held to 0 to
        // 1.2; a nearly still owner (squared speed 0.01 or less) gives 0.
        double passTime = ownerTravel.lengthSqr() > 0.01
                ? clamp(g.pos.sub(ownerFloor).horizontal().dot(ownerTravel)
                        / ownerTravel.lengthSqr(), 0, 1.2) : 0;
        /* More clearance while the body is slow. */
        double scatterRoom = g.pace < 0.8 ? 1.6 : 1.2;
        // Only formation members dodge the owner here; other players are tested below for every
        // body.
        boolean feetApproaching = formationMember && ownerTravel.length() > 0.6 && horizontal(g.pos,
                ownerFloor.add(ownerTravel.scale(passTime))) < g.radius + scatterRoom;
        Vec passingFeet = ownerFloor;
        // Infinity means no crossing yet; the loop keeps whichever player crosses our spot first.
        double crossing = feetApproaching ? passTime : Double.POSITIVE_INFINITY;
        for (PointOfInterest player : playerPoints) {
            if (player.kind() != PointOfInterest.Kind.PLAYER || Math.abs(player.pos().y() - g.floorY) > 0.8) {
                continue;  // only players on our level
            }
            Vec travel = player.vel().horizontal();
            if (travel.length() <= 0.6) continue;
            double time = clamp(g.pos.sub(player.pos()).horizontal().dot(travel) / travel.lengthSqr(), 0, 1.2);
            // A crossing later than the one already found, or one that misses us, is ignored.
            if (time >= crossing
                    || horizontal(g.pos, player.pos().add(travel.scale(time))) >= g.radius + scatterRoom) continue;
            passTime = time;
            crossing = time;
            passingFeet = player.pos();
            ownerTravel = travel;
            feetApproaching = true;
        }
        g.urgent = feetApproaching;
        if (feetApproaching && ownerTravel.length() > 0.6 && daze == 0 && reachable) {
            Vec side = new Vec(-ownerTravel.z(), 0, ownerTravel.x()).normalize();
            /* Keep the side we are already on; only when nearly in line does our heading decide. */
            double offset = g.pos.sub(passingFeet).horizontal().dot(side);
            // Within 0.6 of their line the offset's sign is unreliable, so our heading picks the
            // side.
            double choice = Math.abs(offset) < 0.6 ? Vec.fromYawPitch(g.yaw, 0).dot(side) : offset;
            if (choice < 0) side = side.scale(-1);
            Vec passing = passingFeet.add(ownerTravel.scale(passTime));
            // The target sits past the point the feet will reach, 0.2 beyond the clearance the
            // test uses.
            target = passing.add(side.scale(g.radius + scatterRoom + 0.2));
            want = g.rhythmBase(Rhythm.SCURRY) * 1.6;
            rhythm = Rhythm.SCURRY;
            /* No separation push while the body is slow. */
            if (g.pace < 0.8) push = null;
        }
        // FORMATION facing set: stand still and face it, with only a strong formation push.
        if (!Float.isNaN(formationFace) && !wantClose && !feetApproaching && daze == 0 && g.grounded()) {
            target = g.standing();
            want = 0;
            face = formationFace;
            // Only a formation push stronger than 1 survives, so weak nudges do not shuffle a
            // member that is meant to stand and face.
            push = formationPush != null && formationPush.length() > 1 ? formationPush : null;
        }
        // Repeats the formation leg check for whatever target the branches or the collision
        // avoidance chose, so a formation member never routes through the owner's feet.
        if (formationMember && !feetApproaching && daze == 0 && reachable) {
            Vec leg = target.sub(g.pos).horizontal();
            double along = leg.lengthSqr() > 1e-9
                    ? clamp(ownerFloor.sub(g.pos).horizontal().dot(leg) / leg.lengthSqr(), 0, 1) : 0;
            if (horizontal(g.pos.add(leg.scale(along)), ownerFloor) < g.radius + 0.6) {
                Vec side = o.flatRight();
                if (g.pos.sub(ownerFloor).horizontal().dot(side) < 0) side = side.scale(-1);
                target = ownerFloor.add(side.scale(g.radius + 0.95));
            }
        }
        // The identity check keeps the formation push from being added twice when the facing block
        // above has already made it the whole push.
        if (!feetApproaching && formationPush != null && push != null && push != formationPush) push = push.add(formationPush);
        if (partyPush != null && !feetApproaching && daze == 0) {
            push = push == null ? partyPush : push.add(partyPush);
        }

        g.walk(target, want, rhythm, push, face, v);
    }

    private void clearCloseRecovery() {
        blockedCloseTicks = 0;
        recoveryStation = null;
        closeAnchor = null;
        closeOwner = null;
    }

    private Vec closeStation(OwnerState o, LocalVoxels v, Vec lead) {
        Vec preferred = ownerFloor.add(o.flatRight().scale(0.75 * closeSide))
                .add(o.flatForward().scale(0.3)).add(lead);
        // Recovery runs only while the owner stands still and the block one above their floor at
        // the preferred spot is solid; otherwise the preferred spot is used as it is.
        if (!alongsideRecoveryEnabled || o.horizontalSpeed() > OWNER_MOVING
                || !v.solid((int) Math.floor(preferred.x()),
                (int) Math.floor(ownerFloor.y() + 1 + 0.01),
                (int) Math.floor(preferred.z()))) {
            clearCloseRecovery();
            return preferred;
        }
        // The owner moving more than 0.25 or turning more than 10 degrees starts a new recovery
        // attempt from scratch.
        if (closeOwner == null || horizontal(closeOwner, ownerFloor) > 0.25
                || Math.abs(wrap(o.yawDeg() - closeYaw)) > 10) {
            clearCloseRecovery();
            closeOwner = ownerFloor;
            closeYaw = o.yawDeg();
        }
        if (recoveryStation != null) {
            double floor = g.footprintFloorFrom(v, recoveryStation.x(), recoveryStation.z(), recoveryStation.y());
            // The station stays valid while its floor is still within 0.05 of its height and, once
            // we are on the floor, walkable from here.
            if (!Double.isNaN(floor) && Math.abs(floor - recoveryStation.y()) < 0.05
                    && (!g.onFloor() || walkable(v, g.pos, recoveryStation))) {
                // Arrival ends the close request and returns null; wantClose is now false, so step
                // does not use the null target.
                if (g.onFloor() && horizontal(g.pos, recoveryStation) < 0.4) {
                    clearCloseRecovery();
                    closeRetry = 100;
                    wantClose = false;
                    return null;
                }
                return recoveryStation;
            }
            recoveryStation = null;
        }
        // Moving more than 0.2 from the anchor counts as progress and restarts the stall count.
        if (closeAnchor == null || horizontal(closeAnchor, g.pos) > 0.2) {
            closeAnchor = g.pos;
            blockedCloseTicks = 0;
        }
        // Only grounded, undazed ticks count, and CLOSE_STALL_TICKS (40) of them trigger the hop.
        if (!g.grounded() || daze > 0 || ++blockedCloseTicks < CLOSE_STALL_TICKS) return preferred;

        // The fallback spot is 1.5 behind the owner on the same side.
        Vec other = ownerFloor.add(o.flatRight().scale(0.75 * closeSide))
                .add(o.flatForward().scale(-1.5)).add(lead);
        double floor = g.footprintFloorFrom(v, other.x(), other.z(), ownerFloor.y());
        if (Double.isNaN(floor) || Math.abs(floor - ownerFloor.y()) > 0.6) return failedCloseRecovery(preferred);
        other = new Vec(other.x(), floor, other.z());
        Vec leg = other.sub(g.pos).horizontal();
        double along = leg.lengthSqr() > 1e-9
                ? clamp(ownerFloor.sub(g.pos).horizontal().dot(leg) / leg.lengthSqr(), 0, 1) : 0;
        // The hop line may not pass within radius plus 0.35 of the owner's feet.
        if (horizontal(g.pos.add(leg.scale(along)), ownerFloor) < g.radius + 0.3 + 0.05) {
            return failedCloseRecovery(preferred);
        }
        if (!g.grounded() || !g.hopTo(other.add(0, g.radius + LocalVoxels.GROUND_LIFT, 0), v)) {
            return failedCloseRecovery(preferred);
        }
        recoveryStation = other;
        return other;
    }

    private Vec failedCloseRecovery(Vec preferred) {
        // blockedCloseTicks keeps rising on each failed try, so after STRANDED_TICKS (60) ticks of
        // blocked stay-close we fade.
        if (blockedCloseTicks >= STRANDED_TICKS) wantsFade = true;
        return preferred;
    }
    private static final double[] OVERTAKE_SIDES = {1.5, 1.9, 2.3};
    private static final double[] ROADSIDE_SIDES = {1.6, 2.0, 2.4};
    private void updateBeat(OwnerState o, LocalVoxels v, boolean down) {
        if (!beatsEnabled) return;
        if (beatCooldown > 0) beatCooldown--;
        if (beat == null && sinceBeat < Integer.MAX_VALUE / 2) sinceBeat++;
        Vec travel = o.velocity().horizontal();
        double speed = travel.length();
        // Only travel faster than 1.5 gives a direction; slower ticks store null, which breaks the
        // straight run.
        Vec dir = speed > 1.5 ? travel.scale(1.0 / speed) : null;
        // travelDirs is a ring of STRAIGHT_WINDOW entries, so old is the direction from 12 ticks
        // ago; straight means it turned less than 10 degrees since.
        Vec old = travelDirs[travelAt];
        travelDirs[travelAt] = dir;
        travelAt = (travelAt + 1) % STRAIGHT_WINDOW;
        boolean straight = dir != null && old != null && dir.dot(old) > Math.cos(Math.toRadians(10));
        straightTicks = straight ? straightTicks + 1 : 0;
        boolean blocked = land != Land.GROUND_FOLLOW || !reachable || via >= 0 || intent != null || wantClose
                || daze > 0 || g.urgent || formationTarget != null || !Float.isNaN(formationFace);
        if (beat != null) {
            beatTicks++;
            if (!beatArrived && horizontal(g.pos, beatSpot) < 0.25) beatArrived = true;
            // The lead segment ends on reaching its end or 40 ticks before the time limit, leaving
            // those ticks to hold.
            if (beatArrived && beatEnd != null && !beatLed && (horizontal(g.pos, beatEnd) < 0.25
                    || beatTicks > beatLimit - 40)) beatLed = true;
            // Passed means the owner is more than 0.6 beyond us along the beat direction, or
            // beyond the spot before we reach it.
            boolean passed = ownerFloor.sub(beatArrived ? g.pos : beatSpot).horizontal().dot(beatDir) > 0.6;
            boolean ahead = g.pos.sub(ownerFloor).horizontal().dot(beatDir) > 1;
            // Returning here skips the pass, veer and time-limit checks, so the beat holds while
            // the owner stays stopped; after IDLE_AFTER still ticks the mode turns idle, blocked
            // becomes true, and the beat ends below with stay set.
            if (dir == null && ahead && !blocked) {
                // The owner stopped while we are already ahead: hold here instead of leading on.
                beatLed = true;
                beatArrived = true;
                return;
            }
            boolean veered = dir != null && dir.dot(beatDir) < Math.cos(Math.toRadians(40));
            if (blocked || passed || veered || beatTicks > beatLimit) {
                // If the beat ends with the owner idle and us ahead, stay put as an idle spot with
                // a 30 to 70 tick dwell, and make the next potter spot an alongside one.
                boolean stay = land == Land.GROUND_IDLE && ahead;
                endBeat();
                if (stay) {
                    spot = g.standing();
                    spotOwner = ownerFloor;
                    spotDwell = (int) Math.round((1.5 + beatUnit() * 2.0) * TPS);
                    nextInView = false;
                    Vec toOwner = ownerFloor.sub(spot).horizontal();
                    spotFace = toOwner.lengthSqr() > 1e-6 ? (float) toOwner.yawDeg() : Float.NaN;
                }
            }
            return;
        }
        if (!down || blocked || beatCooldown > 0 || dir == null || o.sprinting()) return;
        // Beats start only on every 10th tick of a mode, after 12 straight ticks, and when the
        // owner faces within about 32 degrees of their travel.
        if (straightTicks < BEAT_STRAIGHT || unseen < beatAfter || landTicks % 10 != 0
                || !(o.flatForward().dot(dir) > 0.85)) return;
        // An overtake has chance 0.75 when racing and 0.3 otherwise; its lead is 1.5 to 3 seconds
        // of travel, times 1.5 when racing.
        Beat kind = beatUnit() < (raceAhead ? 0.75 : 0.3) ? Beat.OVERTAKE : Beat.ROADSIDE;
        double lead = (1.5 + beatUnit() * 1.5) * (raceAhead ? 1.5 : 1.0);
        boolean planned = kind == Beat.OVERTAKE ? planBeat(kind, o, v, dir, 3.3, OVERTAKE_SIDES, lead)
                : planBeat(kind, o, v, dir, 4.8, ROADSIDE_SIDES, 0);
        // A failed plan retries after 10 ticks; a started beat gets its long cooldown only when it
        // ends.
        if (!planned) beatCooldown = 10;
        else if (kind == Beat.OVERTAKE) overtakes++;
        else roadsides++;
    }
    void endBeat() {
        if (beat == null) return;
        beatCooldown = (int) Math.round((raceAhead ? 100 : 240) * beatCooldownScale);
        sinceBeat = 0;
        beat = null;
        beatArrived = false;
    }
    private boolean planBeat(Beat kind, OwnerState o, LocalVoxels v, Vec dir, double ahead,
                             double[] sides, double lead) {
        Vec vel = o.velocity().horizontal();
        Vec perp = new Vec(-dir.z(), 0, dir.x());
        double lateral = g.pos.sub(ownerFloor).horizontal().dot(perp);
        // Keep the side we are on; nearly on the owner's line, our heading decides.
        double sign = Math.abs(lateral) > 0.2 ? Math.signum(lateral)
                : Vec.fromYawPitch(g.yaw, 0).dot(perp) < 0 ? -1 : 1;
        // The reach test assumes 85% of the beat sprint speed, leaving a margin.
        double speed = 0.85 * g.rhythmBase(Rhythm.SCURRY) * 1.6;
        for (double side : sides) {
            Vec offset = dir.scale(ahead).add(perp.scale(sign * side));
            double time = -1;
            // The earliest time, in quarter-second steps from 0.5 to 5 seconds, at which we could
            // reach the moving spot; sides are tried from the nearest out.
            for (double t = 0.5; t <= 5.0; t += 0.25) {
                if (horizontal(g.pos, ownerFloor.add(vel.scale(t)).add(offset)) <= speed * t) {
                    time = t;
                    break;
                }
            }
            if (time < 0) continue;
            Vec s = ownerFloor.add(vel.scale(time)).add(offset);
            double floor = g.footprintFloorFrom(v, s.x(), s.z(), g.floorY);
            // The spot must be on our own level, within 0.13 of our floor.
            if (Double.isNaN(floor) || Math.abs(floor - g.floorY) > 0.13) continue;
            s = new Vec(s.x(), floor, s.z());
            // The owner's own path ahead must stay level, or no side will do.
            if (!levelWalk(v, ownerFloor, ownerFloor.add(vel.scale(time + lead + 2)))) return false;
            if (!levelWalk(v, g.standing(), s) || !clearOfFeet(s, time, vel, lead)) continue;
            Vec end = null;
            if (lead > 0) {
                end = s.add(vel.scale(lead));
                if (!levelWalk(v, s, end)) continue;
            }
            beat = kind;
            beatSpot = s;
            beatEnd = end;
            beatAhead = ahead;
            beatLed = false;
            beatDir = dir;
            beatTicks = 0;
            beatArrived = false;
            // Time 2 and lead 0 give ceil(60) plus 40, so 100 ticks.
            beatLimit = (int) Math.ceil((time * 1.5 + lead) * TPS) + 40;
            // A roadside beat faces back toward the owner's line; an overtake faces along their
            // travel.
            beatFace = (float) (kind == Beat.ROADSIDE ? perp.scale(-sign) : dir).yawDeg();
            return true;
        }
        return false;
    }
    /** Duplicate integer footprints contain identical voxels. Testing them changes neither predicate. */
    static boolean skipRepeatedBeatFootprints = true;
    static boolean countBeatFootprints;
    static long beatFootprintChecks;
    private boolean levelWalk(LocalVoxels v, Vec a, Vec b) {
        Vec d = b.sub(a).horizontal();
        int steps = Math.max(1, (int) Math.ceil(d.length() / 0.1));
        boolean checked = false;
        int lastX0 = 0;
        int lastX1 = 0;
        int lastZ0 = 0;
        int lastZ1 = 0;
        for (int i = 1; i <= steps; i++) {
            double s = i / (double) steps;
            double x = a.x() + d.x() * s;
            double z = a.z() + d.z() * s;
            int x0 = LocalVoxels.floor(x - g.radius), x1 = LocalVoxels.floor(x + g.radius);
            int z0 = LocalVoxels.floor(z - g.radius), z1 = LocalVoxels.floor(z + g.radius);
            // Consecutive samples with the same integer footprint are skipped; the first sample is
            // always tested.
            if (skipRepeatedBeatFootprints && checked
                    && x0 == lastX0 && x1 == lastX1 && z0 == lastZ0 && z1 == lastZ1) continue;
            checked = true;
            lastX0 = x0;
            lastX1 = x1;
            lastZ0 = z0;
            lastZ1 = z1;
            if (countBeatFootprints) beatFootprintChecks++;
            double f = g.footprintFloorFrom(v, x, z, g.floorY);
            // Unlike walkable, the floor is not carried forward: every sample must stay within
            // 0.13 of our current floor.
            if (Double.isNaN(f) || Math.abs(f - g.floorY) > 0.13) return false;
        }
        return true;
    }
    private boolean clearOfFeet(Vec s, double time, Vec vel, double lead) {
        Vec from = g.standing();
        Vec leg = s.sub(from).horizontal();
        // Simulates our path, straight to the spot by time, then along their velocity for lead;
        // the owner's feet are probed at the three points ownerPush uses, with slightly larger
        // radii.
        for (double t = 0; t <= time + lead + 2; t += 0.05) {
            Vec at = t < time ? from.add(leg.scale(t / time)) : s.add(vel.scale(Math.min(t - time, lead)));
            Vec feet = ownerFloor.add(vel.scale(t));
            if (horizontal(at, feet) < 0.95
                    || horizontal(at, feet.add(vel.scale(0.35))) < 1.05
                    || horizontal(at, feet.add(vel.scale(0.8))) < 1.35) return false;
        }
        return true;
    }

    /** PLAN. The straight line if the player is near and it is walkable; otherwise the first nearby trail
     *  crumb we can walk to, since the trail, being where the player's feet were, is a route we know is
     *  walkable. With neither, the player is unreachable. */
    private void plan(LocalVoxels v) {
        double straight = horizontal(g.pos, ownerFloor);
        if (straight < DIRECT_RANGE && walkable(v, g.pos, ownerFloor)) {
            via = -1;
            reachable = true;
            lag = straight;
            return;
        }

        double along = 0;
        Vec prev = ownerFloor;
        double best = Double.MAX_VALUE;
        int tests = 0;
        for (int i = 0; i < trail.size(); i++) {
            Vec c = trail.get(i);
            // along is the trail distance from the owner to crumb i; each vertical step adds at
            // most 1, so a tall drop on the trail does not dominate the estimate.
            along += horizontal(prev, c) + Math.min(1.0, Math.abs(prev.y() - c.y()));
            prev = c;
            double d = horizontal(g.pos, c);
            best = Math.min(best, along + d);
            if (d > CRUMB_RANGE) continue;
            // The count covers only crumbs in range, and the loop runs on past the limit so best
            // still sees every crumb for the unreachable lag.
            if (tests++ >= MAX_CRUMB_TESTS) continue;
            // Crumbs are tried in trail order from the owner's end, so the first walkable one wins
            // even when a later crumb is nearer to us.
            if (walkable(v, g.pos, c)) {
                via = i;
                viaPoint = c;
                lag = along + d;
                // Standing on a crumb that is still far along the trail means no progress: unreachable.
                reachable = d > 0.5 || lag < CATCH_UP_LAG;
                return;
            }
        }
        via = -1;
        reachable = false;
        // With no route, lag is the best trail estimate over all crumbs, capped at 1.5 times the
        // straight distance, so FADE_LAG can still trigger fading.
        lag = Math.min(best, straight * 1.5);
    }

    /** The same walkability the ground body uses, so we never plan a route it cannot walk. */
    boolean walkable(LocalVoxels v, Vec a, Vec b) {
        Vec d = b.sub(a).horizontal();
        double len = d.length();
        double floor = g.floorY;
        int steps = Math.max(1, (int) Math.ceil(len / 0.1));
        for (int i = 1; i <= steps; i++) {
            double s = i / (double) steps;
            double f = g.footprintFloorFrom(v, a.x() + d.x() * s, a.z() + d.z() * s, floor);
            if (Double.isNaN(f)) return false;
            // The floor carries from sample to sample, so the line may follow steps up or down
            // that the footprint search accepts.
            floor = f;
        }
        return Math.abs(floor - b.y()) < 0.6;   // and you land where you meant to
    }

    /** Try to hop to a trail crumb within jumping range that we cannot walk to, older than the one we are
     *  heading for. At most one hop per call. */
    private void tryGapHop(LocalVoxels v) {
        // Only crumbs before the one we head for, nearer the owner along the trail, are hop
        // candidates.
        int newest = via >= 0 ? Math.min(via, trail.size()) : trail.size();
        for (int i = 0; i < newest; i++) {
            Vec c = trail.get(i);
            double d = c.distanceTo(g.pos);
            if (d > 3.5 || d < 0.6) continue;                   // out of arc / not a gap but a step
            if (walkable(v, g.pos, c)) continue;                // walkable segments plan fine on their own
            // The landing is scanned, not taken from the trail: the crumb marks where the owner stood,
            // not where we can stand.
            double f = g.footprintFloorFrom(v, c.x(), c.z(), c.y());
            // The landing must be within 0.05 of the crumb's height and flat.
            if (Double.isNaN(f) || Math.abs(f - c.y()) > 0.05 || !g.flatAt(v, c.x(), c.z(), f)) continue;
            if (g.hopTo(new Vec(c.x(), f + g.radius + LocalVoxels.GROUND_LIFT, c.z()), v)) {
                gapHops++;
                return;
            }
        }
    }

    // --- helpers ------------------------------------------------------------------------------------

    /** The ground under the player's feet, or their feet height when no floor is found below. */
    static Vec ownerFloor(OwnerState o, LocalVoxels v) {
        Vec f = o.feet();
        double y = v.floorBelow(f.x(), f.z(), f.y() + 0.05, 24.0, 0.05);
        return new Vec(f.x(), Double.isNaN(y) ? f.y() : y, f.z());
    }

    /** POTTER: keep the owner company while they stand still. Two spot shapes alternate:
     *   in view   — a few blocks in front of them, near their line of sight;
     *   alongside — closer, beside or behind them.
     * At each spot we dwell, facing roughly toward the owner, then pick the next. Dwells are longer while
     * resting. */
    private void potter(OwnerState o, LocalVoxels v, Drives drives) {
        // The owner moved away from where the spot was chosen: forget it.
        if (spot != null && spotOwner != null && horizontal(ownerFloor, spotOwner) > 1.5) spot = null;
        if (spot != null && horizontal(g.pos, spot) < 0.15) {
            if (spotDwell-- > 0) return;   // at the spot: hold, count down, then think again
            spot = null;                   // dwell up: the think below picks another
        }
        if (spot != null) return;          // still walking to it
        // A dwell can remain with no spot, after a failed search or when the spot was dropped; it
        // is waited out first.
        if (spotDwell > 0) {
            spotDwell--;                   // still dwelling: wait
            return;
        }

        double restK = drives.resting ? 2.0 : 1.0;
        Vec f = o.flatForward();
        Vec r = o.flatRight();
        // Bounded search: if no candidate works, give up for now.
        for (int k = 0; k < 8; k++) {
            Vec cand;
            if (nextInView) {
                // In view: 6 to 24 degrees either side of their facing, 2.9 to 3.9 away.
                double ang = Math.toRadians((unit() < 0.5 ? -1 : 1) * (6 + unit() * 18));
                double dist = 2.9 + unit() * 1.0;
                Vec dir = f.scale(Math.cos(ang)).add(r.scale(Math.sin(ang)));
                cand = ownerFloor.add(dir.scale(dist));
            } else {
                double ang = Math.toRadians(60 + unit() * 240);  // beside or behind them
                // Alongside spots are 1.1 to 2.2 away.
                double dist = 1.1 + unit() * 1.1;
                Vec dir = f.scale(Math.cos(ang)).add(r.scale(Math.sin(ang)));
                cand = ownerFloor.add(dir.scale(dist));
            }
            double fl = g.footprintFloorFrom(v, cand.x(), cand.z(), g.floorY);
            if (Double.isNaN(fl) || Math.abs(fl - ownerFloor.y()) > 1.0) continue;  // off their level
            cand = new Vec(cand.x(), fl, cand.z());
            if (!walkable(v, g.pos, cand)) continue;
            spot = cand;
            spotOwner = ownerFloor;
            // The shapes alternate only when a spot is found.
            nextInView = !nextInView;
            // The dwell is 1.5 to 5 seconds, so 30 to 100 ticks, doubled while resting.
            spotDwell = (int) Math.round((1.5 + unit() * 3.5) * restK * TPS);
            Vec toOwner = ownerFloor.sub(cand).horizontal();
            // Face the owner, give or take 40 degrees.
            spotFace = toOwner.lengthSqr() > 1e-6
                    ? (float) (toOwner.yawDeg() + (unit() - 0.5) * 80) : Float.NaN;
            return;
        }
        spotDwell = 10;   // had nothing: small dwell so we do not spin, and think again shortly
    }

    /** Separation steering: push away from the owner so we hold station instead of overlapping them. Three
     * probes — feet now, and feet at two points along their velocity — so the space opens up in front of a
     * player who is heading for us, not only beside one who is already there. A moving owner also adds a
     * sideways component, so we yield to the side as well as back. */
    private Vec ownerPush(OwnerState o) {
        Vec feet = ownerFloor;
        Vec ov0 = o.velocity().horizontal();
        Vec push = Vec.ZERO;
        Vec[] at = {feet, feet.add(ov0.scale(0.35)), feet.add(ov0.scale(0.8))};
        double[] reaches = {0.9, 1.0, 1.3};
        for (int k = 0; k < at.length; k++) {
            Vec p = at[k];
            Vec away = g.pos.sub(p).horizontal();
            double d = away.length();
            double reach = reaches[k];
            if (d >= reach) continue;
            // A body exactly on the probe is pushed along the owner's right.
            if (d < 0.0001) away = o.flatRight(); else away = away.scale(1.0 / d);
            Vec ov = o.velocity().horizontal();
            if (ov.length() > OWNER_MOVING) {
                Vec side = new Vec(-ov.z(), 0, ov.x()).normalize();
                if (side.dot(away) < 0) side = side.scale(-1);
                // Adding the unit sideways vector and renormalising turns the push up to 45
                // degrees toward our side.
                away = away.add(side).normalize();
            }
            // Strength falls linearly from 4 at the probe to 0 at its reach; d = 0.45 at reach 0.9
            // gives 2.0.
            push = push.add(away.scale(4.0 * (reach - d) / reach));
        }
        return push;
    }

    /**
     * Distance on the horizontal plane; height is ignored.
     */
    private static double horizontal(Vec a, Vec b) {
        double dx = a.x() - b.x();
        double dz = a.z() - b.z();
        return Math.sqrt(dx * dx + dz * dz);
    }

    // Separate stream so racing enabling or disabling cannot alter calm-idle decisions.
    private double beatUnit() {
        long x = beatRng;
        x ^= x << 13;
        x ^= x >>> 7;
        x ^= x << 17;
        beatRng = x;
        // Xorshift: a zero state would stay zero, hence the guards in the constructor. The top 53
        // bits scaled by 2^-53 give a double in [0, 1).
        return (x >>> 11) * 0x1.0p-53;
    }

    private double unit() {
        long x = rng;
        x ^= x << 13;
        x ^= x >>> 7;
        x ^= x << 17;
        rng = x;
        return (x >>> 11) * 0x1.0p-53;
    }
}
