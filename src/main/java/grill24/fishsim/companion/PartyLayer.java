package grill24.fishsim.companion;

import grill24.fishsim.core.Locomotion;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntUnaryOperator;

/**
 * Several companions at once: each {@link PartyGrouping.Group} becomes one {@link Unit}.
 * A size-1 party steps its single unit with the caller's own {@link CompanionWorld}.
 *
 * Mates are visible to each unit through the points list as {@link PointOfInterest.Kind#COMPANION}
 * points when they are within {@link #MATE_RANGE}.
 *
 * Perch bodies of a multi-unit party share one {@link PerchLeases} and, when two or more travel,
 * one {@link HandClock}.
 */
public final class PartyLayer {

    /** Mates farther apart than this are not fed to each other as points. */
    public static final double MATE_RANGE = 16.0;

    /** A spawned unit: solo fish, shared-rig school, or a column of walkers. */
    public static final class Unit {
        private final PartyGrouping.Group group;
        private final CompanionAgent solo;     // non-null unless school != null || ground != null
        private final CompanionGroup school;   // non-null for a schooler
        private final BenthicGroup ground;     // non-null for a ground group

        /**
         * Exactly one of solo, school and ground ends up non-null, chosen by the group's kind. Any
         * kind other than SCHOOL or GROUND builds a single agent from the leader's locomotion,
         * length and gait.
         */
        Unit(PartyGrouping.Group group, CompanionTunables t, Temperament temperament,
             DriftStyle drift, CompanionWorld world) {
            this.group = group;
            PartyGrouping.Member leader = group.leader();
            switch (group.kind()) {
                case SCHOOL -> { school = group.school(t, temperament, world); solo = null; ground = null; }
                case GROUND -> { ground = group.ground(t, temperament, world); solo = null; school = null; }
                default -> {
                    solo = new CompanionAgent(t, group.seed(), leader.locomotion(), leader.length(),
                            temperament, leader.gait(), drift, world);
                    school = null;
                    ground = null;
                }
            }
        }

        public PartyGrouping.Group group() { return group; }
        public CompanionAgent solo() { return solo; }
        public CompanionGroup school() { return school; }
        /** The ground group, or null. */
        public BenthicGroup ground() { return ground; }
        /** The unit's anchor body: the solo fish, or the school / ground group's leader. */
        public CompanionAgent leader() { return school != null ? school.leader() : ground != null ? ground.leader() : solo; }

        /** The leader alone, or every member of a ground group. */
        public List<CompanionAgent> agents() {
            // Solo and school units report only their leader, so school followers are never seen
            // by perch leasing or the hand clock.
            if (ground == null) return List.of(leader());
            var out = new ArrayList<CompanionAgent>(ground.count());
            for (int i = 0; i < ground.count(); i++) out.add(ground.member(i));
            return out;
        }

        /** Every member the group was configured with. */
        public int bodyCount() { return group.members().size(); }

        void step(CompanionWorld world) {
            if (school != null) school.step(world);
            else if (ground != null) ground.step(world);
            else solo.step(world);
        }

        public void interpolate(float tickDelta) {
            if (school != null) school.interpolate(tickDelta);
            else if (ground != null) ground.interpolate(tickDelta);
            else solo.interpolate(tickDelta);
        }

        public void invalidateBlocks() {
            if (school != null) school.invalidateBlocks();
            else if (ground != null) ground.invalidateBlocks();
            else solo.voxels().invalidate();
        }

        /** The unit as a point for the other units, or null while its leader is not fully appeared. */
        public PointOfInterest asPoint(int id) {
            CompanionAgent l = leader();
            // A leader still fading in is kept out of its mates' points until its appear value
            // reaches 1.
            if (l.appear() < 1f) return null;
            return new PointOfInterest(PointOfInterest.Kind.COMPANION, id,
                    l.position(), l.velocity(), l.radius());
        }
    }

    private final List<Unit> units;
    /** Perch leases of the party (null for a single unit or fewer than two perch bodies). */
    private final PerchLeases leases;
    /** One shared hand clock (null for a single unit or fewer than two non-anchored perch bodies). */
    private final HandClock handClock;
    /** Ground-walking units, when there are two or more; they get cross-unit separation. */
    private final List<Unit> groundUnits;
    /** Free-swimming units, when there are two or more; they get cross-unit separation. */
    private final List<Unit> swimUnits;
    /** The predator unit of the predator scene (null unless there is also a prey). */
    private final Unit scenePredator;
    /** The prey unit of the predator scene (null unless there is also a predator). */
    private final Unit scenePrey;
    private long sceneRng;
    /** Ticks until the next scene may be arranged. */
    private int sceneWait;

    private final CompanionTunables t;

    /** Ticks since the predator scene began, or -1 when none runs. */
    private int sceneTicks = -1;
    /** Ticks left before the scene hands back once it is over. */
    private int sceneLinger;
    private boolean sceneLapStarted;
    private boolean scenePreyHid;
    private int scenesStarted, scenesLapped, scenesPreyHid;

    /** The running crossing scene and the unit that plays it. */
    private CrossScene crossScene;
    private Unit crossUnit;

    /** Maps a unit's lowest member slot to its points id. */
    private final IntUnaryOperator mateId;

    public PartyLayer(CompanionTunables t, List<PartyGrouping.Group> groups,
                      Function<PartyGrouping.Member, Temperament> temperament,
                      Function<PartyGrouping.Member, DriftStyle> drift,
                      CompanionWorld singleWorld) {
        this(t, groups, temperament, drift, singleWorld, PartyLayer::pointId);
    }

    /**
     * @param temperament / drift  applied to each group's leader
     * @param singleWorld  the world the units are built in; its owner places the perch homes
     * @param mateId  the points id of a unit given its lowest member slot (see {@link #pointId})
     */
    public PartyLayer(CompanionTunables t, List<PartyGrouping.Group> groups,
                      Function<PartyGrouping.Member, Temperament> temperament,
                      Function<PartyGrouping.Member, DriftStyle> drift,
                      CompanionWorld singleWorld, IntUnaryOperator mateId) {
        this.mateId = mateId;
        var out = new ArrayList<Unit>(groups.size());
        for (var g : groups)
            out.add(new Unit(g, t, temperament.apply(g.leader()), drift.apply(g.leader()), singleWorld));
        this.units = List.copyOf(out);
        // Perch homes are only reassigned for a multi-unit party; a single unit keeps whatever
        // homes its agents were built with.
        this.leases = units.size() > 1 ? perches(t, singleWorld.owner()) : null;
        this.handClock = units.size() > 1 ? sharedHandClock() : null;
        this.t = t;
        var walkers = new ArrayList<Unit>();
        for (var u : units) if (u.leader().groundWalker()) walkers.add(u);
        this.groundUnits = walkers.size() > 1 ? List.copyOf(walkers) : List.of();
        var swimmers = new ArrayList<Unit>();
        // Swimmers are picked by the configured leader locomotion, while walkers are picked by the
        // live leader's groundWalker().
        for (var u : units) if (u.group().leader().locomotion() == Locomotion.FREE_SWIM) swimmers.add(u);
        this.swimUnits = swimmers.size() > 1 ? List.copyOf(swimmers) : List.of();

        Unit pred = null, prey = null;
        // The first predator and the first non-predator among the swimmers are taken. Because both
        // come from swimUnits, a scene needs at least two free swimmers.
        for (Unit s : swimUnits) {
            if (s.group().leader().predator()) { if (pred == null) pred = s; }
            else if (prey == null) prey = s;
        }
        // Each role is kept only when the other one exists, so scenePredator and scenePrey are
        // both null or both set.
        this.scenePredator = prey == null ? null : pred;
        this.scenePrey = pred == null ? null : prey;
        if (scenePredator != null) {
            sceneRng = (scenePredator.group().seed() * 0x9E3779B97F4A7C15L) ^ scenePrey.group().seed();
            // An xorshift state of zero stays zero forever, so it is forced to 1.
            if (sceneRng == 0) sceneRng = 1;
            sceneWait = drawTicks(t.predatorSceneFirstMinSeconds, t.predatorSceneFirstMaxSeconds);
        }
    }

    /** Non-anchored perch bodies share one hand clock; returns null unless two or more would share it. */
    private HandClock sharedHandClock() {
        var bodies = new ArrayList<PerchBody>();
        for (var u : units) for (var a : u.agents()) {
            var p = a.perchBody();
            if (p != null && a.locomotion() != Locomotion.ANCHORED) bodies.add(p);
        }
        return bodies.size() < 2 ? null : HandClock.shared(bodies);
    }

    // Order in which a body whose own home is taken looks for a free seat.
    private static final List<PerchBody.Slot> ANCHORED_ORDER = List.of(
            PerchBody.Slot.HEAD, PerchBody.Slot.RIGHT_SHOULDER, PerchBody.Slot.LEFT_SHOULDER, PerchBody.Slot.BACK);
    private static final List<PerchBody.Slot> OTHER_ORDER = List.of(
            PerchBody.Slot.LEFT_SHOULDER, PerchBody.Slot.RIGHT_SHOULDER, PerchBody.Slot.HEAD, PerchBody.Slot.BACK);

    private static final int LAP_REQUEST_TICKS = 40;
    private static final int SCENE_STILL_TICKS = 100;
    private static final int SCENE_LINGER_TICKS = 30;

    /**
     * Hands out perch homes: ground-group members keep theirs, the others keep their own
     * home when still free, else take the first free seat of their order (lowest party slot first).
     * Returns null unless there are two or more perch bodies.
     */
    private PerchLeases perches(CompanionTunables t, OwnerState owner) {
        List<PerchBody> bodies = new ArrayList<>();
        List<CompanionAgent> anchored = new ArrayList<>();
        List<CompanionAgent> others = new ArrayList<>();
        EnumSet<PerchBody.Slot> free = EnumSet.of(PerchBody.Slot.RIGHT_SHOULDER, PerchBody.Slot.LEFT_SHOULDER,
                PerchBody.Slot.HEAD, PerchBody.Slot.BACK);
        for (Unit u : units) {
            List<CompanionAgent> agents = u.agents();
            for (int i = 0; i < agents.size(); i++) {
                CompanionAgent a = agents.get(i);
                PerchBody p = a.perchBody();
                if (p == null) continue;
                // Index i of agents() is taken to be member i of the group, and partySlot must be
                // set before the sort below reads it.
                p.partySlot = u.group().members().get(i).slot();
                bodies.add(p);
                // Ground members keep their home and take it out of the free set. A second member
                // with the same home removes nothing.
                if (u.ground() != null) free.remove(p.home);
                else (a.locomotion() == Locomotion.ANCHORED ? anchored : others).add(a);
            }
        }
        if (bodies.size() < 2) return null;
        Comparator<CompanionAgent> bySlot = Comparator.comparingInt(agent -> agent.perchBody().partySlot);
        // Sorting by party slot makes the lower slot win contested seats.
        anchored.sort(bySlot);
        others.sort(bySlot);
        // Anchored bodies claim seats before the other bodies do.
        for (CompanionAgent a : anchored) home(a, free, ANCHORED_ORDER, owner);
        for (CompanionAgent a : others) home(a, free, OTHER_ORDER, owner);
        return new PerchLeases(bodies);
    }

    private static void home(CompanionAgent a, Set<PerchBody.Slot> free, List<PerchBody.Slot> order, OwnerState owner) {
        PerchBody.Slot own = a.perchHome();
        // When the own home is still free it is kept unchanged. When no seat at all is left, the
        // body also keeps its home, even if that home is shared.
        if (free.remove(own)) return;
        for (PerchBody.Slot s : order) {
            if (free.remove(s)) {
                a.partyHome(s, owner);
                return;
            }
        }
    }

    public List<Unit> units() { return units; }
    public int size() { return units.size(); }
    public Unit unit(int i) { return units.get(i); }

    /** Total configured bodies across the party. */
    public int bodyCount() { int n = 0; for (var u : units) n += u.bodyCount(); return n; }

    /** Advance one 20Hz tick with the same base world for every unit. */
    public void step(CompanionWorld base) {
        step(u -> base);
    }

    /** Advance one 20Hz tick with a per-unit base world. */
    public void step(Function<Unit, CompanionWorld> baseFor) {
        int n = units.size();
        // A lone unit gets no leases, hand clock, separation, scene or mate points, and its base
        // world is passed through untouched.
        if (n == 1) { units.get(0).step(baseFor.apply(units.get(0))); return; }
        // The snapshot is taken before any unit steps, so every unit reads the same seat state
        // this tick regardless of step order.
        if (leases != null) leases.snapshot();
        if (handClock != null) handClock.tick();
        // Pushes are computed from positions at the start of the tick and take effect in the
        // following step.
        if (!groundUnits.isEmpty()) separateGround();
        if (!swimUnits.isEmpty()) separateSwim();
        // drop a finished crossing scene before anybody reads it this tick
        if (crossScene != null && !crossScene.active()) crossScene = null;
        // The predator scene is frozen while a crossing scene runs, so its wait and tick counters
        // do not advance.
        if (scenePredator != null && crossScene == null) predatorScene(baseFor.apply(scenePredator).owner());

        // All mate points are taken before any unit moves, so later units do not see positions
        // that earlier units updated this tick.
        PointOfInterest[] mates = new PointOfInterest[n];
        for (int i = 0; i < n; i++)
            mates[i] = units.get(i).asPoint(mateId.applyAsInt(units.get(i).group().lowestSlot()));
        for (int i = 0; i < n; i++) {
            CompanionWorld base = baseFor.apply(units.get(i));
            var self = units.get(i).leader().position();
            List<PointOfInterest> withMates = null;
            for (int j = 0; j < n; j++) {
                // The range test uses full 3D distance from this unit's leader to the mate's
                // leader.
                if (j == i || mates[j] == null || mates[j].pos().distanceTo(self) > MATE_RANGE) continue;
                // The base points are copied only when at least one mate is in range; otherwise
                // the base world is reused as is.
                if (withMates == null) withMates = new ArrayList<>(base.points());
                withMates.add(mates[j]);
            }
            units.get(i).step(withMates == null ? base : base.withPoints(withMates));
        }
    }

    /**
     * Grounded bodies of different units at about the same height push each other apart
     * horizontally when closer than their combined size.
     */
    private void separateGround() {
        var all = new ArrayList<CompanionAgent>();
        var unitOf = new ArrayList<Integer>();
        var slotOf = new ArrayList<Integer>();
        for (int u = 0; u < groundUnits.size(); u++) {
            var bodies = groundUnits.get(u).agents();
            for (int k = 0; k < bodies.size(); k++) {
                all.add(bodies.get(k));
                unitOf.add(u);
                slotOf.add(groundUnits.get(u).group().members().get(k).slot());
            }
        }
        var pushes = new Vec[all.size()];
        for (int i = 0; i < all.size(); i++) {
            var me = all.get(i);
            if (!me.onGround()) continue;
            for (int j = 0; j < all.size(); j++) {
                var other = all.get(j);
                // Boxed indices are compared with equals, because == on Integer objects is only
                // reliable for small cached values.
                if (unitOf.get(j).equals(unitOf.get(i)) || !other.onGround()) continue;
                // Bodies more than 0.5 apart in height are treated as being on different levels
                // and do not push each other.
                if (Math.abs(me.position().y() - other.position().y()) > 0.5) continue;
                // For example, lengths 0.5 and 0.7 give 0.6 × 1.2 = 0.72, while radii 0.2 and 0.25
                // give 0.49, so the range is 0.72.
                double range = Math.max(0.6 * (me.length() + other.length()),
                        me.radius() + other.radius() + 0.04);
                var away = me.position().sub(other.position()).horizontal();
                double d = away.length();
                if (d >= range) continue;
                // exact overlaps still need a direction: the member slots pick it
                var dir = d < 1e-6 ? new Vec(slotOf.get(i) < slotOf.get(j) ? -1.0 : 1.0, 0, 0) : away.scale(1.0 / d);
                // The push is 4 at zero distance and falls linearly to 0 at the range; at half the
                // range it is 2. Pushes from several neighbours add up.
                var push = dir.scale(4.0 * (1.0 - d / range));
                pushes[i] = pushes[i] == null ? push : pushes[i].add(push);
            }
        }
        // Bodies with no neighbour receive null, which replaces the previous tick's push.
        for (int i = 0; i < all.size(); i++) all.get(i).partyPush(pushes[i]);
    }

    static final double SWIM_SEPARATION_LENGTHS = 1.2;
    static final double SWIM_SEPARATION_SPEED = 2.0;

    /**
     * Free swimmers of different units (leaders and school followers) push each other apart
     * when closer than their combined size; only when {@code partySwimSeparation} is on.
     * Every body still receives its push, null when there is none.
     */
    private void separateSwim() {
        var pos = new ArrayList<Vec>();
        var radius = new ArrayList<Double>();
        var length = new ArrayList<Double>();
        var unitOf = new ArrayList<Integer>();
        var apply = new ArrayList<Consumer<Vec>>();
        for (int u = 0; u < swimUnits.size(); u++) {
            var unit = swimUnits.get(u);
            var a = unit.leader();
            pos.add(a.position());
            radius.add(a.radius());
            length.add((double) a.length());
            unitOf.add(u);
            apply.add(a::swimPush);
            var school = unit.school();
            if (school == null) continue;
            for (int k = 0; k < school.followerCount(); k++) {
                var f = school.follower(k);
                pos.add(f.position());
                radius.add(f.radius());
                length.add(f.length());
                unitOf.add(u);
                apply.add(push -> f.partyPush = push);
            }
        }
        var pushes = new Vec[pos.size()];
        if (t.partySwimSeparation)
            for (int i = 0; i < pos.size(); i++) {
                for (int j = 0; j < pos.size(); j++) {
                    if (unitOf.get(j).equals(unitOf.get(i))) continue;
                    // For example, lengths 1 and 1 with radii 0.3 and 0.3 give 1.2 + 0.6 = 1.8.
                    double range = 0.6 * (length.get(i) + length.get(j)) + radius.get(i) + radius.get(j);
                    var away = pos.get(i).sub(pos.get(j));
                    double d = away.length();
                    if (d >= range) continue;
                    // Units are compared by index, and same-unit pairs were skipped above, so the
                    // signum is never 0.
                    var dir = d < 1e-6 ? new Vec(Integer.signum(unitOf.get(i) - unitOf.get(j)), 0, 0)
                            : away.scale(1.0 / d);
                    var push = dir.scale(SWIM_SEPARATION_SPEED * (1.0 - d / range));
                    pushes[i] = pushes[i] == null ? push : pushes[i].add(push);
                }
            }
        // This also runs when separation is switched off, so every body's old push is cleared with
        // null.
        for (int i = 0; i < pos.size(); i++) apply.get(i).accept(pushes[i]);
    }

    /**
     * Start a {@link CrossScene} for the unit holding {@code slot}; null when that
     * unit does not exist or is not free-swimming.
     */
    public Unit crossScene(int slot, CrossScene scene) {
        Unit unit = null;
        // If several units hold the slot, the last one in the list is used.
        for (var u : units) for (int s : u.group().slots()) if (s == slot) unit = u;
        if (unit == null || unit.group().leader().locomotion() != Locomotion.FREE_SWIM) return null;
        // a running predator scene ends at once and its gap timer restarts
        if (sceneTicks >= 0) {
            scenePrey.leader().sceneThreat(null);
            sceneTicks = -1; sceneLinger = 0;
            sceneWait = drawTicks(t.predatorSceneGapMinSeconds, t.predatorSceneGapMaxSeconds);
        }
        // a different scene already running is replaced
        if (crossScene != null && crossScene != scene) crossScene.cancel("replaced");
        crossScene = scene;
        crossUnit = unit;
        unit.leader().requestScene(scene);
        return unit;
    }

    /** The live crossing scene, or null. */
    public CrossScene crossScene() { return crossScene != null && crossScene.active() ? crossScene : null; }
    /** The crossing unit, or null once the scene has ended. */
    public Unit crossUnit() { return crossScene() == null ? null : crossUnit; }

    /**
     * One-line state of the live crossing scene for the console: kind, role,
     * elapsed/duration seconds and the leader's state. Null when no scene runs.
     */
    public String crossSceneLine() {
        var s = crossScene();
        if (s == null) return null;
        var lead = crossUnit.leader();
        String state = s.greeting() ? "greeting"
                : lead.inScene() ? "on the path"
                : lead.sceneLeft() != null ? "left: " + lead.sceneLeft() : "joining";
        return "scene: " + s.kind + " role " + s.role
                + ", " + s.ticks() / 20 + "/" + s.durationTicks / 20 + " s, " + state;
    }

    /**
     * Runs the predator scene: the predator is asked to lap the owner while the prey is
     * threatened by it; the scene ends after the lap (plus a linger) or when no lap began
     * within the request window. Between scenes, waits the drawn gap and then for a still
     * owner with room for the lap.
     */
    private void predatorScene(OwnerState owner) {
        var pred = scenePredator.leader();
        var prey = scenePrey.leader();
        if (sceneTicks >= 0) {
            sceneTicks++;
            if (pred.lapping()) sceneLapStarted = true;
            if (prey.hiding()) scenePreyHid = true;
            // Once a lap has begun, the scene ends when the lap stops; otherwise it ends after 40
            // ticks without a lap.
            boolean ended = sceneLapStarted ? !pred.lapping() : sceneTicks > LAP_REQUEST_TICKS;
            // After a lap the scene lingers for 30 ticks. Without a lap the linger is 1, which the
            // next line counts down to 0, so the scene ends on this same tick.
            if (ended && sceneLinger == 0) sceneLinger = sceneLapStarted ? SCENE_LINGER_TICKS : 1;
            if (sceneLinger > 0 && --sceneLinger == 0) {
                prey.sceneThreat(null);
                if (sceneLapStarted) scenesLapped++;
                if (scenePreyHid) scenesPreyHid++;
                sceneTicks = -1;
                sceneWait = drawTicks(t.predatorSceneGapMinSeconds, t.predatorSceneGapMaxSeconds);
            } else {
                // The threat follows the predator's current position every tick until the scene
                // hands back.
                prey.sceneThreat(pred.position());
            }
            return;
        }
        // Once the wait reaches 0, the start conditions are checked every tick until they hold.
        if (sceneWait > 0) sceneWait--;
        if (sceneWait > 0) return;
        if (pred.freeForScene() && prey.freeForScene() && pred.ownerStillTicks() >= SCENE_STILL_TICKS
                && lapRoom(pred, owner)) startScene();
    }

    /**
     * Room for the lap: twelve probes, one per 30 degrees, on a ring around the owner's
     * chest must all be clear for the predator's radius.
     */
    private static boolean lapRoom(CompanionAgent pred, OwnerState owner) {
        // The probe ring runs at the owner's body radius plus the predator's radius plus 1.1,
        // centred 0.2 above the chest.
        double r = OwnerState.BODY_RADIUS + pred.radius() + 1.1;
        var c = owner.chest().add(0, 0.2, 0);
        for (int k = 0; k < 12; k++) {
            // Steps of π/6 are 30 degrees, so the 12 probes cover the full circle.
            double a = k * Math.PI / 6.0;
            if (!pred.voxels().sphereClear(c.add(Math.cos(a) * r, 0, Math.sin(a) * r), pred.radius() + 0.1)) return false;
        }
        return true;
    }

    private void startScene() {
        scenesStarted++;
        // Counters and flags from the previous scene are reset so they cannot leak into this one.
        sceneTicks = 0; sceneLinger = 0; scenePreyHid = false; sceneLapStarted = false;
        scenePredator.leader().requestLap(LAP_REQUEST_TICKS);
        scenePrey.leader().sceneThreat(scenePredator.leader().position());
    }

    /** Starts the predator scene now (debug command). */
    public String devPredatorScene() {
        if (scenePredator == null) return "No free-swimming predator and prey in this party";
        if (sceneTicks >= 0) return "The predator scene is already on";
        if (!scenePredator.leader().freeForScene() || !scenePrey.leader().freeForScene())
            return "Busy: the predator or its prey is catching up, hiding or fading";
        startScene();
        return "Predator scene: " + scenePredator.group().leader().species()
                + " laps, " + scenePrey.group().leader().species() + " hides";
    }

    /** One-line scene status for the console, or null when the party has no predator scene. */
    public String sceneLine() {
        if (scenePredator == null) return null;
        String now = sceneTicks >= 0
                ? "on, " + (sceneLapStarted ? "lapping" : "lap asked") + (scenePreyHid ? ", prey hidden" : "")
                : sceneWait > 0 ? "next in " + ((sceneWait + 19) / 20) + " s" : "due, waiting for a still owner";
        return "predator scene: " + now + "  (" + scenesStarted + " begun, "
                + scenesLapped + " lapped, " + scenesPreyHid + " prey hid)";
    }

    public int scenesStarted() { return scenesStarted; }
    public int scenesLapped() { return scenesLapped; }
    public int scenesPreyHid() { return scenesPreyHid; }

    /** Xorshift draw of a duration between the given seconds, in ticks. */
    private int drawTicks(double minSeconds, double maxSeconds) {
        // This is a 64-bit xorshift with shifts 13, 7 and 17; it depends on the state never being
        // 0.
        sceneRng ^= sceneRng << 13; sceneRng ^= sceneRng >>> 7; sceneRng ^= sceneRng << 17;
        // The top 53 bits are scaled to a value u in [0, 1).
        double u = (sceneRng >>> 11) * (1.0 / (1L << 53));
        // For example, minimum 30 s, maximum 60 s and u = 0.5 give 45 s, which is 900 ticks.
        return (int) Math.round((minSeconds + u * (maxSeconds - minSeconds)) * 20.0);
    }

    public void interpolate(float tickDelta) {
        for (var u : units) u.interpolate(tickDelta);
    }

    public void invalidateBlocks() {
        for (var u : units) u.invalidateBlocks();
    }

    /** Negative points id of a unit, derived from its lowest member slot. */
    static int pointId(int lowestSlot) { return -1 - lowestSlot; }
}
