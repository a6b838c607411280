package grill24.fishsim.companion;

import grill24.fishsim.core.Locomotion;

import java.util.function.Supplier;

/**
 * A companion that rides its owner — shoulder, head, back or hand — and can hop off to swim
 * ({@link #swim}) or walk on its own legs ({@link #ground}). The visit is a mode machine.
 */
public final class PerchBody extends Motor {
    private static final int TPS = 20;

    // Hop arc: gravity and the mid-air steering limit.
    static final double GRAVITY = 22.0;
    static final double AIR_CONTROL = 10;
    static final double HOP_RANGE = 3.5;          // farthest hop
    private static final int SETTLE_TICKS = 4; // ticks to absorb the landing offset
    private static final double CAMERA_CLEARANCE = 0.1;
    private static final int ARC_SAMPLES = 16;
    private static final int STEADY_TICKS = 10;
    private static final int REMOUNT_COOLDOWN = 20;
    private static final double STEADY_DV = 0.1;
    private static final double ON_OWNER_SECONDS = 0.12;
    private static final int WATER_TICKS = 10; // wet longer than this, hop into the water
    private static final int DRY_TICKS = TPS * 1; // dry longer than this, it may leave the water
    private static final float LOOK_DOWN_PITCH = 50;
    private static final int LOOK_DOWN_TICKS = 15; // ticks the owner must look down before the companion reacts
    static final float WATCH_CURIOSITY = .3f;
    static final float HAND_CURIOSITY = .45f; // curiosity needed to go to the hand for a held item
    private final CompanionTunables t;
    private final Drives drives;

    final Body swim;                              // owns the water leg
    private long rng;
    private final double pace;    // hop and crouch times scale with √(length/0.3)

    public enum Mode {
        PERCHED, CROUCH, HOP, SETTLE, SWIM,
        GROUND,          // walking on its own legs
        GROUND_CROUCH    // pre-leap crouch on the ground, the same shape as CROUCH
    }

    /** A perch point relative to the owner's head; the hand rides just in front of a shoulder. */
    public enum Slot {
        RIGHT_SHOULDER, LEFT_SHOULDER, HEAD, BACK, RIGHT_HAND, LEFT_HAND;

        public boolean hand() { return this == RIGHT_HAND || this == LEFT_HAND; }

        /** Slots that can peek over the owner's shoulder into view. */
        public boolean peeks() { return this == RIGHT_SHOULDER || this == LEFT_SHOULDER || this == HEAD; }
    }

    Mode mode = Mode.PERCHED;
    int modeTicks;
    Slot home;                                    // where it returns to after a satisfied interest
    Slot slot;
    private Slot hopTarget;                // for a slot hop: where it lands; null = ground or water hop
    private Vec waterTarget;               // for a water drop: the world point it heads for
    private double hopTime;
    private double hopElapsed;
    /** True when the hop started on the owner, so its first moments still count as on the owner. */
    private boolean launchedFromOwner;
    private Vec settleOffset = Vec.ZERO;
    float crouch;
    int unseenTicks;
    private int attentionThreshold;
    private int handTicks;
    private int wanderTicks;
    private int lookDownTicks;
    private int wetTicks;
    private int dryTicks;
    private int steadyTicks;
    private Vec lastOwnerVel = Vec.ZERO;
    int hops;
    final GroundBody ground;           // the ground leg; null = no ground leg
    final GroundMind gmind;
    private final float length;                   // body length, passed to the ground mind
    boolean homeGround; // prefers the ground to a perch
    private Vec groundTarget;              // where a hop down lands; null = not hopping to the ground
    boolean wantsFade;                     // asks the host to fade the companion out
    private Slot crouchSlot;               // the ground leap's intended seat
    private int groundHopCooldown;
    private int riderWait;
    boolean impulse;            // launch, snap, or catch just happened
    double lastImpulse;         // that Δv's magnitude, m/s
    boolean climbing;           // the current hop started on the ground toward the home perch
    boolean dismounting;        // the current trip to the ground is a dismount
    boolean tumbling;           // knocked off and not yet on the floor
    int climbs;                 // completed climbs from the ground to the home perch
    int dismounts;              // dismounts that reached the ground
    int tumbles;                // tumbles triggered
    private int perchedTicks;
    private int sinceSprint;
    private int sinceMounted;
    private int tumbleCooldown;
    private int tumbleTicks;    // ticks since the current tumble started
    private boolean devClimb;    // dev: climb up as soon as allowed
    private boolean devTumble;   // dev: tumble off next tick
    boolean groupMember;        // part of a group
    boolean groupFollower;      // follows another member of a group
    boolean allowGroupClimb = true;
    PerchLeases leases;         // seat leases shared by a party; null = none
    int partySlot;
    int leaseRefusals;          // times a wanted seat was refused by a lease
    private boolean refusedNow; // tick scratch: a lease check just failed
    private boolean refusedWas;
    HandClock handClock = new HandClock();
    int sinceHand;                        // ticks since the last hand sit
    private int peekTicks;      // ticks left over the shoulder; >0 = peeking
    private int peekLen;        // the peek's full length
    private int peekCooldown;   // ticks before another peek may start
    int peeks;

    /** Why a hand sit was chosen; counted per landing in {@link #handVisits}. */
    public enum HandWhy {
        LOOK_DOWN, HELD_ITEM, UNSEEN, OTHER
    }
    /**
     * Indexed by HandWhy ordinal; reordering the enum changes which counter each reason feeds.
     */
    final int[] handVisits = new int[HandWhy.values().length];
    int handPerchedTicks; // ticks attached at a hand slot
    private HandWhy handWhy = HandWhy.OTHER; // the pending reason, counted when the hand sit lands
    /**
     * Recent owner foot positions, oldest overwritten. Net displacement across the window
     * tells whether the owner is travelling.
     */
    private final Vec[] travel = new Vec[TPS * 4]; // 4s of position at TPS=20
    private int travelIndex;
    private int travelCount;
    private double netTravel;

    /** Wariness at which the companion takes cover on the owner. */
    static final float COVER_WARINESS = .4f;

    PerchBody(CompanionTunables t, Locomotion locomotion, Body swim, OwnerState owner,
              double radius, float length, long seed, Drives drives) {
        this(t, locomotion, swim, owner, radius, length, seed, drives, null, null, null);
    }

    PerchBody(CompanionTunables t, Locomotion locomotion, Body swim, OwnerState owner,
              double radius, float length, long seed, Drives drives,
              GroundBody ground, GroundMind gmind, LocalVoxels voxels) {
        super(locomotion, Gait.of(Locomotion.FREE_SWIM, t), Vec.ZERO, radius);
        this.t = t;
        this.drives = drives;
        this.swim = swim;
        this.ground = ground;
        this.gmind = gmind;
        this.length = length;
        // the companion's own random stream
        this.rng = seed * -7046029254386353131L + 2685821657736338717L;
        if (rng == 0) rng = 1;
        // Larger bodies move slower. Length 0.3 gives pace 1 and length 1.2 gives 2; anything
        // under 0.15 is clamped, giving about 0.71.
        this.pace = Math.sqrt(Math.max(0.15, length) / 0.3);
        // Anchored companions always sit on the head. floorMod keeps negative seeds in 0..2.
        this.home = locomotion == Locomotion.ANCHORED ? Slot.HEAD
                : switch (Math.floorMod(seed, 3)) {
                    case 0 -> Slot.RIGHT_SHOULDER;
                    case 1 -> Slot.LEFT_SHOULDER;
                    default -> Slot.HEAD;
                };
        this.slot = home;
        this.attentionThreshold = drawTicks(t.attentionMinSeconds, t.attentionMaxSeconds);
        // In seconds, so the first patrol switch comes 400–900 ticks in.
        this.wanderTicks = drawTicks(20, 45); // patrol-beat clock
        attach(owner);
        if (ground != null) {
            homeGround = true;
            // start on the floor beside the owner when there is room
            Vec spot = groundSpot(owner, voxels);
            if (spot != null) {
                ground.placeOnFloor(spot, owner.yawDeg(), voxels);
                enter(Mode.GROUND);
                copyFromGround();
            }
            // else: no clear floor within reach — it starts perched
        }
    }

    boolean attached() {
        return mode == Mode.PERCHED || mode == Mode.CROUCH || mode == Mode.SETTLE;
    }

    /** Is it on, or just leaving or just reaching, the owner's body? */
    boolean onOwner() {
        // A knocked-off companion still counts as on the owner for its first 3 ticks.
        if (tumbling && tumbleTicks <= 3) return true; // the first ticks of being knocked off
        if (attached()) return true;
        if (mode != Mode.HOP) return false;

        // Airborne: only right after a launch from the owner or right before landing on a slot.
        boolean fromOwner = launchedFromOwner && hopElapsed < ON_OWNER_SECONDS;
        // Mid-air counts as on the owner for 0.12 s after leaving the owner and 0.12 s before
        // reaching a slot.
        boolean toOwner = hopTarget != null && hopTime - hopElapsed < ON_OWNER_SECONDS;
        return fromOwner || toOwner;
    }

    @Override void step(Vec desired, double wanderScale, Vec extraAvoid, LocalVoxels voxels, Capsule body) {
        throw new UnsupportedOperationException("a percher steps with the owner: use step(owner, ...)");
    }

    void step(OwnerState o, LocalVoxels v, boolean seen,
              Supplier<Vec> swimIntent, Supplier<Vec> ownerAvoid,
              Runnable onSwimStart) {
        modeTicks++;
        // count each run of refused lease checks once
        if (refusedNow && !refusedWas) leaseRefusals++;
        refusedWas = refusedNow;
        refusedNow = false;
        // Velocity and mode are captured before any leg moves, for the acceleration and swim-start
        // checks at the end of the tick.
        var beforeVel = vel;
        var was = mode;
        impulse = false; lastImpulse = 0;
        updateDrives(o, seen);

        if (ground != null) {
            if (tumbleCooldown > 0) tumbleCooldown--;
            if (tumbling) {
                tumbleTicks++;
                if (ground.onFloor()) tumbling = false;
            }
            // a hurt, a hard landing or the dev flop knocks an attached companion off
            if (attached() && tumbleCooldown == 0
                    && !o.riding() && !o.gliding() && !o.inWater()
                    && (drives.sinceHurt == 0 || o.landedFall() >= 3 || devTumble)) {
                // Snap to the seat first, so the tumble starts from the current seat point.
                attach(o);
                var outward = switch (slot) { case RIGHT_SHOULDER, RIGHT_HAND -> o.flatRight();
                    case LEFT_SHOULDER, LEFT_HAND -> o.flatRight().scale(-1);
                    default -> o.flatForward().scale(-1); };
                var launch = o.velocity().horizontal().add(outward.scale(2.0)).add(0, 2.0, 0);
                ground.placeTumbling(pos, launch, yaw);
                gmind.daze = 10;
                groundHopCooldown = 40;
                homeGround = true;
                devTumble = false;
                dismounting = false; climbing = false; groundTarget = null; hopTarget = null;
                tumbling = true; tumbleTicks = 1;
                tumbleCooldown = 200;
                tumbles++;
                enter(Mode.GROUND);
                copyFromGround();
                // The reported Δv is the push relative to the owner's horizontal motion: the
                // outward and upward terms only.
                impulse = true; lastImpulse = launch.sub(o.velocity().horizontal()).length();
                acc = Vec.ZERO;
                // Returns before the mode switch, so no other mode logic runs on the tumble tick,
                // and acc stays zero rather than being derived from the jump in velocity.
                return;
            }
        }

        switch (mode) {
            case PERCHED -> {
                attach(o);
                crouch = Math.max(0, crouch - .15f);
                var want = wantedSlot(o, v);
                if (want != null && seatFree(want)) startCrouch(want); // a leased seat is a suppressed want
            }
            case CROUCH -> {
                if (hopTarget != null && outranked(hopTarget)) {
                    // the seat was taken during the crouch: stay and want again soon
                    enter(Mode.PERCHED);
                    wanderTicks = drawTicks(5, 10);  // quick re-want, not a dawdle
                    attach(o);
                    break;
                }
                attach(o);
                crouch = Math.min(1, crouch + 1f / crouchTicks());
                if (modeTicks >= crouchTicks()) launch(o, v);
            }
            case HOP -> fly(o, v);
            case SETTLE -> {
                // ease the landing offset away over the settle window
                settleOffset = settleOffset.scale(.75);
                attach(o);
                pos = pos.add(settleOffset);
                crouch = Math.max(0, crouch - .25f);
                if (modeTicks >= SETTLE_TICKS) enter(Mode.PERCHED);
            }
            case SWIM -> {
                swim.step(swimIntent.get(), 1, ownerAvoid.get(), v, Capsule.ownerBody(o));
                copyFrom(swim);
                // a ground companion leaves the water for the floor, not for the owner
                if (homeGround && dryTicks >= DRY_TICKS && !o.inWater() && modeTicks >= DRY_TICKS) {
                    var to = groundSpot(o, v);
                    double T = to != null && pos.distanceTo(to) < HOP_RANGE
                            ? clearHopTime(v, pos, to, o) : -1;
                    if (T > 0) {
                        hopTarget = null; waterTarget = null; groundTarget = to;
                        launchFrom(o, pos, to, T);
                    }
                    return;                                              // else: keep swimming; retry on later ticks
                }
                // Leaving the water for the perch also needs the owner steady for STEADY_TICKS. A
                // blocked arc simply retries next tick.
                if (dryTicks >= DRY_TICKS && !o.inWater() && (ownerSteady() && modeTicks >= DRY_TICKS)) {
                    var target = home;
                    var to = slotPoint(o, target);
                    double T = pos.distanceTo(to) < HOP_RANGE ? clearHopTime(v, pos, to, o) : -1;
                    if (T > 0) {
                        hopTarget = target;
                        launchFrom(o, pos, to, T);
                    }
                }
                // SWIM returns early so acc stays the swim leg's own, copied by copyFrom, instead
                // of being derived from the velocity change.
                return;
            }
            case GROUND -> groundStep(o, v, onSwimStart);
            case GROUND_CROUCH -> groundCrouch(o, v);
            default -> { }
        }
        // this tick's change of velocity as acceleration
        if (mode != Mode.SWIM) acc = vel.sub(beforeVel).scale(TPS);
        // The SWIM case returns early, so this fires only on the tick a hop or ground step
        // switched into SWIM.
        if (mode == Mode.SWIM && was != Mode.SWIM) onSwimStart.run();
        // Leaving the water with a ground leg drops the derived acceleration for that tick.
        if (mode != Mode.SWIM && was == Mode.SWIM && ground != null) acc = Vec.ZERO;
    }

    private void updateDrives(OwnerState o, boolean seen) {
        if (ground != null) {
            sinceSprint = o.sprinting() ? 0 : sinceSprint + 1;
            sinceMounted = o.riding() || o.gliding() ? 0 : sinceMounted + 1;
            if (attached() && !homeGround) perchedTicks++;
            var old = travel[travelIndex];
            // The slot about to be overwritten holds the position from 80 ticks ago, so it must be
            // read before the write. netTravel stays 0 until the window has filled once.
            netTravel = travelCount == travel.length ? o.feet().sub(old).horizontalLength() : 0;
            travel[travelIndex] = o.feet();
            travelIndex = (travelIndex + 1) % travel.length;
            travelCount = Math.min(travel.length, travelCount + 1);
        }
        // a running or recent ground beat keeps counting as unseen
        var beating = gmind != null && (gmind.beat != null || gmind.sinceBeat < 3 * TPS);
        // Any tick unseen, or while a ground beat runs or ended under 3 s ago, extends the unseen
        // run. Only a sighting with no recent beat resets it.
        unseenTicks = seen && !beating ? 0 : unseenTicks + 1;
        lookDownTicks = o.pitchDeg() > LOOK_DOWN_PITCH ? lookDownTicks + 1 : 0;
        // the owner is steady when neither vertical speed nor horizontal velocity is changing
        var dv = o.velocity().horizontal().sub(lastOwnerVel.horizontal());
        // Disturbed means vertical speed over 0.5 m/s or a horizontal velocity change over 0.1 m/s
        // in one tick. ownerSteady needs 10 undisturbed ticks in a row.
        var disturbed = Math.abs(o.velocity().y()) > .5 || dv.length() > STEADY_DV;
        steadyTicks = disturbed ? 0 : steadyTicks + 1;
        lastOwnerVel = o.velocity();
        wetTicks = o.inWater() ? wetTicks + 1 : 0;
        dryTicks = o.inWater() ? 0 : dryTicks + 1;
        if (slot.hand() && mode == Mode.PERCHED) handTicks++;
        if (!handClock.shared() && handClock.wait > 0) handClock.wait--; // a shared clock is advanced elsewhere
        sinceHand++;
        // Leaving PERCHED or sitting on a non-peeking slot ends the peek at once. The cooldown
        // only counts down while no peek runs.
        if (peekTicks > 0 && (mode != Mode.PERCHED || !slot.peeks())) peekTicks = 0; // lose the seat, lose the peek
        if (peekTicks > 0) peekTicks--;
        else if (peekCooldown > 0) peekCooldown--;
        if (slot.hand() && attached()) handPerchedTicks++;
        if (wanderTicks > 0) wanderTicks--;
    }


    /**
     * Picks the slot the perched companion wants next, or null to stay. It may instead start
     * a water hop, a hop down to the ground, or a peek.
     */
    private Slot wantedSlot(OwnerState o, LocalVoxels voxels) {
        // The water check comes before the anchored check, so even an anchored companion hops into
        // water after 10 wet ticks.
        if (wetTicks >= WATER_TICKS) {
            startWaterHop(o, voxels);
            return null;
        } else if (locomotion == Locomotion.ANCHORED || modeTicks < WATER_TICKS) return null;
        else if (peekTicks > 0) return null; // a running peek outranks every route below
        else {
            // cover from a threat comes first
            var cover = coverSlot(o);
            if (cover != null) return slot == cover ? null : cover;
            var looking = lookDownTicks >= LOOK_DOWN_TICKS;
            var it = drives.target;
            var heldWant = it != null && it.isHeld() && drives.curiosity >= HAND_CURIOSITY;
            // the owner rides or glides: stay perched rather than return to the ground
            if (homeGround && (o.riding() || o.gliding())) {
                homeGround = false; perchedTicks = 0;
                return null;
            }
            // perched long enough while the owner travels on foot: go back to the ground
            if (ground != null && !homeGround && perchedTicks >= 200 && netTravel >= 6
                    && sinceSprint >= 20 && sinceMounted >= 80 && !o.inWater()) {
                homeGround = true;
                dismounting = true;
            }

            if (slot.hand()) {
                // A hand sit ends after its drawn 2–4 s, unless the owner still looks down or
                // holds a wanted item.
                if (!looking && !heldWant && handTicks >= drawTicksOnce()) {
                    if (homeGround) {
                        hopDown(o, voxels);
                        return null;
                    }
                    return home;
                }
                return null;
            } else if (homeGround) {
                hopDown(o, voxels);
                return null;
            }

            // the owner looks down or holds something interesting: go to the hand
            if (!groupFollower && (looking || heldWant)) { handWhy = looking ? HandWhy.LOOK_DOWN : HandWhy.HELD_ITEM; return hand(); }

            // unseen too long with no hand visit due: peek over the shoulder
            if (!groupMember && slot.peeks() && peekCooldown == 0 && unseenTicks >= attentionThreshold
                    && !handDue() && !handTurn()) {
                peekLen = peekTicks = drawTicks(1.5, 2.5);
                peekCooldown = drawTicks(t.attentionMinSeconds, t.attentionMaxSeconds);
                peeks++;
                return null;
            }
            // && binds tighter than ||: a shared-clock hand turn sends it to the hand even when it
            // is not unseen.
            if (!groupFollower && (unseenTicks >= attentionThreshold && handDue() || handTurn())) {
                handWhy = HandWhy.UNSEEN;
                return hand();
            }
            if (wanderTicks == 0 && !drives.resting && !groupMember) {
                // patrol: switch shoulders every so often; a still temperament waits longer
                var tm = drives.temperament();
                // Wait scale for the next patrol. For example, decisions 1 and stillness 0.5 give
                // k = 2, and the 20–45 s draw becomes 40–90 s.
                double k = tm.decisions() * (1 + 2 * tm.stillness());
                wanderTicks = k == 1 ? drawTicks(20, 45) : drawTicks(20 * k, 45 * k);
                // From the head, back or a hand, the home shoulder counts as the one it sits on.
                // If home is the head too, a side is chosen at random.
                var from = slot == Slot.RIGHT_SHOULDER || slot == Slot.LEFT_SHOULDER ? slot : home; // the shoulder it sits on
                return from == Slot.RIGHT_SHOULDER ? Slot.LEFT_SHOULDER
                        : from == Slot.LEFT_SHOULDER ? Slot.RIGHT_SHOULDER
                        : rng() < .5 ? Slot.RIGHT_SHOULDER : Slot.LEFT_SHOULDER;
            }
        }
        return null;
    }

    /**
     * The seat to take cover at when wary of a threat, or null when not wary enough or no
     * threat is known. A cat sends it to the head; otherwise the shoulder away from the
     * threat (toward it for a guarding temperament facing a hostile).
     */
    private Slot coverSlot(OwnerState o) {
        if (drives.wariness < COVER_WARINESS || drives.threatPos == null) return null;
        if (groupMember) return home;
        Slot want;
        if (drives.threat == Drives.Threat.CAT) want = Slot.HEAD;
        else {
            // A positive dot means the threat is on the owner's right, so it takes the left
            // shoulder. A guarding temperament facing a hostile reverses that.
            var side = drives.threatPos.sub(o.chest()).dot(o.flatRight()) > 0;
            if (drives.temperament().guard() && drives.threat == Drives.Threat.HOSTILE) side = !side;
            want = side ? Slot.LEFT_SHOULDER : Slot.RIGHT_SHOULDER;
        }
        // a leased cover seat falls back to HEAD or BACK, else home
        if (leases != null && want != home && !leases.free(this, want)) {
            for (var alt : new Slot[] { Slot.HEAD, Slot.BACK })
                if (alt == home || leases.free(this, alt)) return alt;
            return home;
        }
        return want;
    }

    /** Is the seat free to take? Home is always free. */
    private boolean seatFree(Slot s) {
        if (leases == null || s == home) return true;
        if (leases.free(this, s)) return true;
        refusedNow = true;
        return false;
    }

    /** Has a higher-ranked companion claimed the seat this one is heading for? */
    private boolean outranked(Slot s) {
        if (leases != null && s != home && leases.outranked(this, s)) { refusedNow = true; return true; }
        return false;
    }

    /** The slot this companion is currently heading for, if any. */
    Slot heading() {
        return switch (mode) {
            case HOP, CROUCH -> hopTarget;
            case GROUND_CROUCH -> crouchSlot;
            default -> null;
        };
    }

    // the current hand sit's drawn length in ticks; -1 = not drawn yet
    private int handStay = -1;

    private boolean handDue() { return handClock.ready(this); }

    /** May this companion take a hand turn now: not anchored, not a follower, and perched or on the ground. */
    boolean mayTakeHandTurn() {
        return locomotion != Locomotion.ANCHORED && !groupFollower && (attached() || onGround());
    }
    private boolean handTurn() { return handClock.shared() && handClock.ready(this); }

    private Slot hand() { return home == Slot.LEFT_SHOULDER ? Slot.LEFT_HAND : Slot.RIGHT_HAND; }

    private int drawTicksOnce() {
        // Drawn once per sit, 40–80 ticks, and cleared on each landing.
        if (handStay < 0) handStay = drawTicks(2, 4);
        return handStay;
    }

    private void startCrouch(Slot target) {
        hopTarget = target;
        enter(Mode.CROUCH);
    }

    /**
     * At pace 1 the crouch lasts 3 ticks; at pace 2 it lasts 6.
     */
    private int crouchTicks() { return (int) Math.round(3 * pace); }

    private boolean ownerSteady() { return steadyTicks >= STEADY_TICKS; }

    /** Launch the planned hop if a clear arc exists; otherwise stay perched. */
    private void launch(OwnerState o, LocalVoxels v) {
        // While the owner is unsteady the crouch just holds at full depth and retries every tick.
        if (!ownerSteady()) return; // wait until the owner is steady

        // A stale ground spot is replaced when a fresh one exists; otherwise the old spot is kept.
        if (hopTarget == null && groundTarget != null) { // the owner may have moved since the spot was picked
            var now = groundSpot(o, v);
            if (now != null) groundTarget = now;
        }
        double T = clearHopTime(v, pos, hopTarget != null ? slotPoint(o, hopTarget) : groundTarget, o);
        if (T < 0) {
            // Dropping back to PERCHED resets modeTicks, so the next want waits WATER_TICKS. The
            // shortened wander and unseen clocks make it come soon after that.
            enter(Mode.PERCHED);
            wanderTicks = drawTicks(5, 10);
            // Caps unseenTicks at half the threshold so the attention route fires again in half a
            // wait rather than a full one.
            unseenTicks = Math.min(unseenTicks, attentionThreshold / 2); // want again soon, not after a full wait
            return;
        }
        launchFrom(o, pos, hopTarget != null ? slotPoint(o, hopTarget) : groundTarget, T);
    }

    private double clearHopTime(LocalVoxels v, Vec a, Vec b, OwnerState o) {
        double T = hopTimeFor(a.distanceTo(b));
        // Retries with slower hops: T, 1.2T, 1.44T, 1.73T, 2.07T. A longer T means a higher arc,
        // because the vertical launch grows as ½·g·T. Returns -1 if all five are blocked.
        for (int k = 0; k < 5; k++, T *= 1.2) if (arcClear(v, a, b, T, o)) return T;
        return -1;
    }

    private void launchFrom(OwnerState o, Vec from, Vec to) {
        launchFrom(o, from, to, hopTimeFor(from.distanceTo(to)));
    }

    private void launchFrom(OwnerState o, Vec from, Vec to, double T) {
        // Only slot targets move with the owner, so only they are led by the owner's velocity over
        // the flight time.
        var lead = hopTarget != null ? to.add(o.velocity().scale(T)) : to; // aim where the slot will be on landing
        hopTime = T;
        hopElapsed = 0;
        // Hops from the water or from a ground crouch do not count as launched from the owner for
        // onOwner().
        launchedFromOwner = mode != Mode.SWIM && mode != Mode.GROUND_CROUCH;
        var was = vel;
        // Ballistic launch: the horizontal part covers the gap in T seconds and the vertical ½·g·T
        // cancels the drop, so the unsteered arc ends exactly at lead. With T = 0.4 s the upward
        // boost is 0.5 · 22 · 0.4 = 4.4 m/s.
        vel = lead.sub(from).scale(1 / T).add(0, .5 * GRAVITY * T, 0);
        // Only launches off the owner's body are exempt from the impulse report; owner-borne
        // launches inherit the owner's motion.
        if (!launchedFromOwner && ground != null) { impulse = true; lastImpulse = vel.sub(was).length(); }
        pos = from;
        yaw = (float) lead.sub(from).yawDeg();
        pitch = 0;
        hops++;
        enter(Mode.HOP);
    }

    private void fly(OwnerState o, LocalVoxels v) {
        hopElapsed += 1d / TPS;
        // falling past the ground target: land for real
        if (groundTarget != null && vel.y() < 0 && pos.y() + vel.y() * (1d / TPS) < groundTarget.y() + .4) { enterGroundFalling(); return; }

        // The 0.05 s floor keeps 2/left² finite near the end of the hop; at the floor it is 800,
        // and the clamp then bounds the result.
        double left = Math.max(0.05, hopTime - hopElapsed);
        var to = hopTarget != null ? slotPoint(o, hopTarget)
                : groundTarget != null ? groundTarget : waterTarget;
        var landing = pos.add(vel.scale(left)).add(0, -.5 * GRAVITY * left * left, 0);
        var targetThen = hopTarget != null ? to.add(o.velocity().scale(left)) : to;
        // Extra acceleration that would remove the predicted miss in the time left (from x =
        // ½·a·t², so a = 2x/t²), capped at AIR_CONTROL so the steering stays a nudge.
        var correction = targetThen.sub(landing).scale(2 / (left * left)).clampLength(AIR_CONTROL);
        var dv = correction.add(0, -GRAVITY, 0).scale(1d / TPS);
        var after = vel.add(dv);
        var h = after.horizontal();
        if (h.length() > .3) yaw = (float) h.yawDeg();
        crouch = Math.max(0, crouch - .2f);
        if (ground != null) {
            // The step moves with the midpoint velocity. The full updated velocity is kept only if
            // the move hit no backstop.
            var midpoint = vel.add(dv.scale(.5));
            if (groundTarget != null && after.y() < 0
                    && ground.crossesFloor(pos, pos.add(midpoint.scale(1d / TPS)), v)) {
                enterGroundFalling(); return; } // this step would pass through the floor
            vel = vel.add(dv.scale(.5));
            move(v, after.length() > 1e-6 ? after.normalize() : Vec.UP);
            if (!backstopLastStep) vel = after;
        } else {
            vel = after;
            move(v, vel.length() > 1e-6 ? vel.normalize() : Vec.UP);
        }
        if (backstopLastStep) {
            // the arc hit terrain: drop into the water or fall to the floor
            if (groundTarget != null || (ground != null && waterTarget == null && !v.water(pos))) enterGroundFalling();
            else { startSwim(); }
            return;
        }

        // Lands when the planned flight time is used up, or early within 0.08 of the target.
        if (hopElapsed >= hopTime - 1e-9 || pos.distanceTo(to) < .08) {
            if (hopTarget == null && groundTarget != null) enterGroundFalling();
            else if (hopTarget == null) startSwim();
            else {
                slot = hopTarget;
                if (climbing) { homeGround = false; devClimb = false; climbing = false; climbs++; perchedTicks = 0; }
                // A new seat clears the hand-sit clock, so the next hand sit draws a fresh length.
                handTicks = 0; handStay = -1;
                if (slot.hand()) {
                    unseenTicks = 0; // the hand sit satisfies the wait for attention
                    sinceHand = 0;
                    // the gap before the next hand visit
                    handClock.wait = drawTicks(t.handGapMinSeconds, t.handGapMaxSeconds);
                    handVisits[handWhy.ordinal()]++; handWhy = HandWhy.OTHER;
                }
                // A non-hand landing after a long unseen run draws a new attention threshold.
                if (!slot.hand() && unseenTicks >= attentionThreshold)
                    attentionThreshold = drawTicks(t.attentionMinSeconds, t.attentionMaxSeconds);
                // The offset from the true seat is eased away in SETTLE, shrinking by 0.75 a tick.
                // About 32% is left after 4 ticks, and then PERCHED snaps to the seat.
                settleOffset = pos.sub(slotPoint(o, slot)); // absorbed over the settle window, see case SETTLE
                crouch = .8f;
                enter(Mode.SETTLE);
            }
        }
    }

    private void startWaterHop(OwnerState o, LocalVoxels v) {
        for (var w : waterOptions(o)) {
            double T = v.sphereClear(w, radius + CAMERA_CLEARANCE) ? clearHopTime(v, pos, w, o) : -1;
            if (T > 0) {
                hopTarget = null; waterTarget = w;
                launchFrom(o, pos, w, T);
                return;
            }
        }
        // With no clear drop point, it swims from where it is.
        startSwim();
    }

    /** Three drop points below the owner's chest: ahead-right, ahead-left, then behind. */
    private static Vec[] waterOptions(OwnerState o) {
        var f = o.flatForward(); var r = o.flatRight();

        return new Vec[] {
                o.chest().add(f.scale(1)).add(r.scale(.6)).add(0, -.4, 0),
                o.chest().add(f.scale(1)).add(r.scale(-.6)).add(0, -.4, 0),
                o.chest().add(f.scale(-1)).add(0, -.4, 0)};
    }

    private void startSwim() {
        tumbling = false;
        dismounting = false;
        climbing = false;
        // The swim leg starts with the hop's position, speed and heading.
        swim.placeMoving(pos, vel, yaw); // enters the water at its current speed
        hopTarget = null; groundTarget = null;
        enter(Mode.SWIM);
    }

    private void groundStep(OwnerState o, LocalVoxels v, Runnable onSwimStart) {
        ground.tempo = drives.temperament().pace();
        if (groundHopCooldown > 0) groundHopCooldown--;
        // A ground step acts only on the floor, with the hop cooldown and daze both spent.
        boolean settled = ground.onFloor() && groundHopCooldown == 0 && gmind.daze == 0;
        if (wetTicks >= WATER_TICKS && settled) {
            if (v.water(pos)) { startSwim(); return; }
            for (var w : waterOptions(o))
                if (v.sphereClear(w, radius + CAMERA_CLEARANCE) && w.distanceTo(pos) < HOP_RANGE) {
                    beginGroundHop(null, w);
                    return;
                }
        }
        // the owner rides or glides: hop home if close and quick enough, else fade out
        if (o.riding() || o.gliding()) {
            // Fades after more than 20 ticks of the owner riding or gliding, or at once when home
            // is farther than HOP_RANGE.
            if (++riderWait > 20 || slotPoint(o, home).distanceTo(pos) > HOP_RANGE)
                wantsFade = true;
            else if (settled && ownerSteady()) { beginGroundHop(home, null); return; }
        } else riderWait = 0;
        // Seat choices are skipped while the owner falls faster than 0.5 m/s.
        if (settled && o.velocity().y() > -.5) {
            // a hostile threat doesn't send a ground companion to cover on the owner
            var cover = drives.threat == Drives.Threat.HOSTILE ? null : coverSlot(o);
            var wantsHand = lookDownTicks >= LOOK_DOWN_TICKS;
            var it = drives.target;
            var heldWant = it != null && it.isHeld() && drives.curiosity >= HAND_CURIOSITY;
            var climb = (drives.resting || devClimb) && allowGroupClimb
                    && o.horizontalSpeed() < .3 && !o.riding() && !o.gliding(); // the owner must stand still to climb onto
            boolean shareDue = !groupFollower && drives.wariness < COVER_WARINESS && unseenTicks >= groundAttention();
            var cueHand = cover == null && !groupFollower && drives.wariness < COVER_WARINESS
                    && (wantsHand || heldWant || (shareDue && handDue()) || handTurn())
                    ? hand() : null;
            // Priority: cover, then hand, then climbing home. A leased seat cancels the leap
            // entirely.
            var up = cover != null ? cover : cueHand != null ? cueHand : climb ? home : null;
            if (up != null && !seatFree(up)) up = null;
            if (up != null && up.hand()) handWhy = wantsHand ? HandWhy.LOOK_DOWN : heldWant ? HandWhy.HELD_ITEM : HandWhy.UNSEEN;
            // leap only when close and the arc clears with extra margin
            arcMargin = .15; var clear = up != null && slotPoint(o, up).distanceTo(pos) <= 2.6 && clearHopTime(v, pos, slotPoint(o, up), o) > 0; arcMargin = 0;
            // Only a climb that ends at home, without cover, counts as a climb.
            if (clear) { climbing = climb && up == home && cover == null; beginGroundHop(up, null); return; }
            else {
                gmind.wantClose = up != null && (up.hand() || climb); // walk closer first
                gmind.closeCalm = climb && up == home; // a climb approaches calmly
                gmind.closeSide = home == Slot.LEFT_SHOULDER ? -1 : 1; // approach on the home shoulder's side
            }
        } else gmind.wantClose = gmind.wantClose && unseenTicks >= groundAttention();
        gmind.unseen = unseenTicks;
        gmind.raceAhead = drives.temperament().raceAhead();
        // outside a group the ground beat comes sooner, and its cooldown shrinks to match
        boolean boost = !groupMember;
        // For example, a threshold of 400 ticks gives a ground attention of 240, so a beat after
        // 120 ticks, or 60 when racing ahead. Outside a group this is further divided by
        // groundBeatSooner.
        gmind.beatAfter = (int) (groundAttention() / (gmind.raceAhead ? 4 : 2)
                / (boost ? t.groundBeatSooner : 1.0));
        gmind.beatCooldownScale = boost ? 1.0 / t.groundBeatSooner : 1;
        gmind.step(o, v, drives, length);
        if (gmind.wantsFade) wantsFade = true;
        copyFromGround();
    }

    /** Start a crouch on the ground before leaping to a slot (toSlot != null) or into the water (toWater). */
    private void beginGroundHop(Slot toSlot, Vec toWater) {
        gmind.wantClose = false;
        crouchSlot = toSlot; waterTarget = toWater; groundTarget = null;
        enter(Mode.GROUND_CROUCH);
    }

    private void groundCrouch(OwnerState o, LocalVoxels v) {
        if (crouchSlot != null && outranked(crouchSlot)) { abortGroundHop(); return; }
        var to = crouchSlot != null ? slotPoint(o, crouchSlot) : waterTarget;
        var d = to.sub(pos).horizontal();
        float face = d.lengthSqr() > 1e-6 ? (float) d.yawDeg() : ground.yaw;
        // a moving owner: scurry alongside toward the seat and leap on the run
        boolean mobile = crouchSlot != null && o.horizontalSpeed() > .6;
        if (mobile) {
            ground.walk(new Vec(to.x(), GroundMind.ownerFloor(o, v).y(), to.z()),
                    o.horizontalSpeed() * 1.1, GroundBody.Rhythm.SCURRY, null, face, v);
        } else ground.walk(ground.standing(), 0, GroundBody.Rhythm.AMBLE, null, face, v);
        copyFromGround();
        crouch = Math.min(1, crouch + 1f / crouchTicks());
        // Facing tolerance is 12° on the run and 4° standing.
        boolean facedOk = Math.abs(Body.wrap(face - ground.yaw)) < (mobile ? 12 : 4);
        // on the run: leap once the floor ahead is level; standing: after a full crouch at rest
        boolean launch = mobile ? modeTicks >= 2 && levelAhead(o, v)
                : modeTicks >= crouchTicks() && ground.speed < .3;
        if (launch && facedOk && ground.onFloor() && (crouchSlot == null || ownerSteady())) {
            // Same temporary arcMargin as in groundStep. It must be reset before launchFrom, which
            // does not read it.
            arcMargin = .15; double T = to.distanceTo(pos) <= HOP_RANGE ? clearHopTime(v, pos, to, o) : -1; arcMargin = 0;
            if (T < 0) { abortGroundHop(); return; } // no clear arc — walk on, retry later
            hopTarget = crouchSlot; groundTarget = null;
            launchFrom(o, pos, to, T);
        } else if (modeTicks > 40 || (o.riding() || o.gliding()) && ++riderWait > 20) {
            abortGroundHop();
            if (o.riding() || o.gliding()) wantsFade = true;
        }
    }

    /** The owner's floor stays level over the next four quarter-second steps of their motion. */
    private boolean levelAhead(OwnerState o, LocalVoxels v) {
        var feet = GroundMind.ownerFloor(o, v);
        var step = o.velocity().horizontal().scale(.25);
        for (int i = 1; i <= 4; i++) {
            var p = feet.add(step.scale(i));
            // Searches from 1.05 above the owner's floor down through 2.1. Every point must lie
            // within 0.1 of the owner's floor height.
            double f = v.floorBelow(p.x(), p.z(), feet.y() + 1.05, 2.1, .05); // Double.NaN = none
            if (Double.isNaN(f) || Math.abs(f - feet.y()) > 0.1) return false;
        }
        return true;
    }

    /** Give up a ground takeoff: back to walking, with attention wanted again soon. */
    private void abortGroundHop() {
        climbing = false;
        crouchSlot = null; waterTarget = null;
        groundHopCooldown = 20;
        // Caps unseenTicks at 40 ticks below the ground threshold, so the companion seeks
        // attention again within 40 ticks. It stays at 0 when the threshold is under 40.
        unseenTicks = Math.min(unseenTicks, Math.max(0, groundAttention() - 40));
        enter(Mode.GROUND);
    }

    /** Unseen ticks before a ground companion seeks attention: 60% of the perched threshold. */
    private int groundAttention() { return (int) (attentionThreshold * .6); }

    /** Crouch to hop from the perch down to a clear floor spot beside the owner, else stay perched. */
    private void hopDown(OwnerState o, LocalVoxels v) {
        if (!ownerSteady()) return;
        var to = groundSpot(o, v);
        double T = to != null ? clearHopTime(v, pos, to, o) : -1;
        // enter() resets modeTicks, and wantedSlot ignores wants while modeTicks < WATER_TICKS, so
        // a refused hop down waits at least 10 ticks before the next try.
        if (T < 0) { enter(Mode.PERCHED); return; }
        hopTarget = null; waterTarget = null; groundTarget = to;
        startCrouchToGround();
    }

    /** Reuse the perched crouch for a hop to the ground. */
    private void startCrouchToGround() {
        enter(Mode.CROUCH);
    }

    /**
     * A clear, flat floor spot beside the owner: the home side first (the two home-side spots
     * swapped when dismounting), then the other side, behind and ahead. Null if none.
     */
    Vec groundSpot(OwnerState o, LocalVoxels v) {
        if (ground == null) return null;
        var feet = GroundMind.ownerFloor(o, v);
        var f = o.flatForward(); var r = o.flatRight();
        // Home side is -1 for a left home or a left-hand seat, +1 otherwise.
        double side = home == Slot.LEFT_SHOULDER || slot == Slot.LEFT_HAND ? -1 : 1;
        var options = new Vec[] {
                feet.add(r.scale(.9 * side)).add(f.scale(.3)),
                feet.add(r.scale(1.1 * side)).add(f.scale(-.5)),
                feet.add(r.scale(-.9 * side)).add(f.scale(.3)),
                feet.add(f.scale(-1.1)), feet.add(f.scale(1.3))};
        if (dismounting) {
            // Dismounting tries the behind spot on the home side first.
            var t = options[0]; options[0] = options[1]; options[1] = t;
        }
        for (var c : options) {
            // the floor under the whole footprint, not just the centre
            double fl = ground.footprintFloorFrom(v, c.x(), c.z(), feet.y());
            // The spot must lie within 1 of the owner's floor height and be flat. The body's
            // centre sits radius plus GROUND_LIFT above the floor.
            if (!Double.isNaN(fl) && Math.abs(fl - feet.y()) <= 1 && ground.flatAt(v, c.x(), c.z(), fl)) {
                var at = new Vec(c.x(), fl + radius + LocalVoxels.GROUND_LIFT, c.z());
                if (v.sphereClear(at, radius)) return at;
            }
        }
        return null;
    }

    /** Hand the leaping body to the ground leg: it falls first, then walks off. */
    private void enterGroundFalling() {
        climbing = false;
        if (dismounting) { dismounts++; dismounting = false; }
        ground.placeFalling(pos, vel, yaw);
        groundTarget = null; hopTarget = null;
        enter(Mode.GROUND);
    }

    void copyFromGround() {
        pos = ground.pos; vel = ground.vel; acc = ground.acc; speed = ground.speed;
        yaw = ground.yaw; pitch = ground.pitch; bank = 0; yawRate = ground.yawRate;
        tailPhase = ground.tailPhase; burstDrive = ground.burstDrive; backstopLastStep = ground.backstopLastStep;
        lastImpact = ground.lastImpact;
        // landings squash the figure; a ground crouch keeps its own crouch
        crouch = Math.max(ground.squash, mode == Mode.GROUND_CROUCH ? crouch : 0);
        if (ground.impulse) { impulse = true; lastImpulse = Math.max(lastImpulse, ground.lastImpulse); }
    }

    boolean onGround() { return mode == Mode.GROUND || mode == Mode.GROUND_CROUCH; }

    /** Dev: make the ground home and clear pending climbs, tumbles and fades. */
    void devGround() {
        if (ground == null) return;
        homeGround = true;
        devTumble = false; devClimb = false;
        climbing = false;
        wantsFade = false; gmind.wantsFade = false; gmind.strandedTicks = 0;
    }

    /** Dev: climb up to the home perch as soon as the ground step allows. */
    void devPerch() { if (ground != null) devClimb = true; }

    /** Dev: knock the companion off its perch on the next tick. */
    void devTumble() { if (ground != null) devTumble = true; }

    /** Hop duration: grows with distance, kept between 0.28 and 0.65 s, scaled by pace. */
    private double hopTimeFor(double dist) { return Math.max(.28, Math.min(.65, .22 + .10 * dist)) * pace; }

    /**
     * Sample the hop arc: it must clear terrain, must not re-enter the owner's body once it
     * has left it, and must keep clear of the camera while outside the body.
     */
    private boolean arcClear(LocalVoxels v, Vec a, Vec b, double T, OwnerState o) {
        // Same launch as launchFrom but aimed at b itself, not at the owner-velocity lead, so the
        // check samples the arc as if the owner stood still.
        var v0 = b.sub(a).scale(1 / T).add(0, .5 * GRAVITY * T, 0);
        int n = ARC_SAMPLES;

        var pts = new Vec[n + 1]; var onBody = new boolean[n + 1];
        int firstOff = -1, lastOff = -1;
        for (int i = 0; i <= n; i++) {
            double s = T * i / n;
            pts[i] = a.add(v0.scale(s)).add(0, -.5 * GRAVITY * s * s, 0);
            // Sample 0 is skipped because the start point may sit inside geometry or the owner's
            // body.
            if (i > 0 && !v.sphereClear(pts[i], radius + arcMargin)) return false; // sample 0 is the start point
            onBody[i] = Mind.insideOwner(o, pts[i], radius);
            if (!onBody[i]) { if (firstOff < 0) firstOff = i; lastOff = i; }
        }

        // Only the stretch from the first outside sample to the last outside sample must stay
        // outside the body and away from the camera. Inside samples at either end are the takeoff
        // and the landing.
        if (firstOff < 0) return true; // the whole hop stays inside the owner's body
        for (int i = firstOff; i <= lastOff; i++) {
            if (onBody[i]) return false; // re-enters the body mid-flight
            // camera stays uncrossed
            if (pts[i].distanceTo(o.camera()) < CAMERA_CLEARANCE + radius) return false;
        }
        return true;
    }

    /** Extra terrain clearance used while checking hops that start on the ground. */
    private double arcMargin;
    public static Vec slotPoint(OwnerState o, Slot s) {
        var eye = o.eye(); var f = o.flatForward(); var r = o.flatRight();
        return switch (s) {
            case RIGHT_SHOULDER -> eye.add(r.scale(.30)).add(f.scale(.08)).add(0, -.32, 0);
            case LEFT_SHOULDER  -> eye.add(r.scale(-.30)).add(f.scale(.08)).add(0, -.32, 0);
            case HEAD           -> eye.add(f.scale(.06)).add(0, .16, 0);
            case BACK           -> eye.add(f.scale(-.28)).add(r.scale(.05)).add(0, .02, 0);
            case RIGHT_HAND, LEFT_HAND -> {
                // a hand held out in front, in view
                var look = o.look();
                var right = look.cross(Vec.UP).normalize();
                // When looking nearly straight up or down, look × up is near zero, so the flat
                // right vector is used instead.
                if (right.lengthSqr() < 1e-9) right = r;
                var up = right.cross(look);
                double side = s == Slot.RIGHT_HAND ? .30 : -.30;
                yield eye.add(look.scale(.60)).add(right.scale(side)).add(up.scale(-.26));
            }
        };
    }

    /** The peek amount: 0 = on the seat, 1 = fully over the shoulder, eased in and out. */
    float peek() {
        if (peekTicks <= 0) return 0;
        // Eases in over the first 8 ticks and out over the last 8. For a 40-tick peek, k = 0.5 at
        // tick 4 gives 0.5, and the peek is full from tick 8 to tick 32.
        var k = Math.min(1d, Math.min(peekLen - peekTicks, peekTicks) / 8d);
        return (float) (k * k * (3 - 2 * k)); // smoothstep
    }

    /**
     * Where a slot's occupant is: the seat, blended toward a point over the shoulder in view
     * by the peek amount. Slots that don't peek stay on the seat.
     */
    public static Vec viewPoint(OwnerState o, Slot slot, float peek) {
        var seat = slotPoint(o, slot);
        if (peek <= 0 || !slot.peeks()) return seat;
        var look = o.look();
        var right = look.cross(Vec.UP).normalize();
        if (right.lengthSqr() < 1e-9) right = o.flatRight();
        var up = right.cross(look);
        // Only the left shoulder peeks to the left; the head peeks right.
        double side = slot == Slot.LEFT_SHOULDER ? -.5 : .5;
        var over = o.eye().add(look.scale(.60)).add(right.scale(side)).add(up.scale(-.34));
        return seat.add(over.sub(seat).scale(peek));
    }

    private void attach(OwnerState o) {
        var p = viewPoint(o, slot, peek());
        // An attached companion moves with the owner, so it takes the owner's velocity and facing.
        vel = o.velocity(); pos = p; speed = vel.length(); yaw = o.yawDeg(); pitch = 0; bank = 0;
    }

    private void copyFrom(Body b) {
        pos = b.pos; vel = b.vel; acc = b.acc; speed = b.speed; yaw = b.yaw; pitch = b.pitch; bank = b.bank;
        yawRate = b.yawRate; tailPhase = b.tailPhase; burstDrive = b.burstDrive;
        backstopLastStep = b.backstopLastStep; lastImpact = b.lastImpact;
    }



    private void enter(Mode m) { mode = m; modeTicks = 0; }

    @Override long backstopCount() {
        // backstops across every leg
        return backstops + swim.backstops + (ground != null ? ground.backstops : 0);
    }

    @Override float speedFactor() {
        if (onGround()) return ground.speedFactor();
        // Perched and mid-hop use a fixed 0.6.
        return mode == Mode.SWIM ? swim.speedFactor() : .6f;
    }

    /**
     * Only the perch body and the swim leg are moved; the ground leg keeps its place.
     */
    @Override void placeAt(Vec p, float facingYaw) { super.placeAt(p, facingYaw); swim.placeAt(p, facingYaw); }

    /** Make s the home slot and sit there, snapping into place if attached. */
    void rehome(Slot s, OwnerState o) {
        home = s; slot = s;
        if (attached()) attach(o);
    }

    /** Snap back to the home perch, dropping any ground, tumble or hop state. */
    void reperch(OwnerState o) {
        slot = home;
        enter(Mode.PERCHED);
        attach(o);
        if (ground != null) {
            perchedTicks = 0; tumbling = false; dismounting = false; climbing = false;
            // Clearing the travel window keeps netTravel at 0 until 4 s of new positions build up.
            devTumble = false; devClimb = false; travelCount = 0; homeGround = false;
            wantsFade = false; gmind.wantsFade = false; gmind.strandedTicks = 0; gmind.endBeat();
            groundTarget = null;
        }
    }

    private int drawTicks(double minSeconds, double maxSeconds) {
        // Uniform seconds scaled to ticks; for example, 1.5–2.5 s becomes 30–50 ticks.
        return (int) Math.round((minSeconds + (maxSeconds - minSeconds) * rng()) * TPS);
    }

    /**
     * xorshift64 with shifts 13, 7 and 17. The top 53 bits scaled by 2^-53 give a double in [0,
     * 1).
     */
    private double rng() {
        long x = rng;
        x ^= x << 13;
        x ^= x >>> 7;
        x ^= x << 17;
        rng = x;
        return (x >>> 11) * 0x1.0p-53;
    }
}
