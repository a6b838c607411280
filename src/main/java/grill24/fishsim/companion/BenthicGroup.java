package grill24.fishsim.companion;

import grill24.fishsim.core.Locomotion;

import java.util.Arrays;
import java.util.Objects;

/**
 * A pack of 1..3 benthic companions in a LINE or CROWD formation. The leader
 * steps on its own; each follower gets a target and speed every tick. LINE
 * followers walk the breadcrumb trail of the member ahead; CROWD followers
 * flank the leader.
 *
 * <p>A sharp turn in the owner's travel direction starts corner mode: LINE
 * followers turn toward the new heading until they face it and move along it.
 * Teleports clear all trails.</p>
 *
 * <p>Separation applies only between grounded members.</p>
 */
public final class BenthicGroup {
    /** LINE trails the leader; CROWD stands alongside it. */
    public enum Formation { LINE, CROWD }

    /**
     * Index 0 is the leader. In LINE, follower i follows member i-1; otherwise it flanks member 0.
     */
    private final CompanionAgent[] members;
    /**
     * trails[i] holds crumbs left by member i, which member i+1 reads in LINE.
     */
    private final Breadcrumbs[] trails;
    private final Formation formation;
    private final float[] lengths;
    private final LocalVoxels voxels = new LocalVoxels();

    // Sequential climbing: leader first, then one member every 16 ticks.
    private int climbClock;
    private boolean requestedClimb;

    // Travel-direction tracking: a sharp turn starts corner mode.
    private Vec lastTravel = Vec.ZERO;
    private int cornerTicks;     // >0 = corner mode still running
    private float cornerYaw;     // the turn's exit heading
    /**
     * One flag per member, but step() only reads indices from 1.
     */
    private final boolean[] cornerPending;

    public BenthicGroup(CompanionTunables t, long seed, float length, Temperament temperament,
                        GroundGait gait, int count, Formation formation, CompanionWorld world) {
        this(t, seed, filled(length, count), temperament, gait, formation, world);
    }

    /** Heterogeneous pack: one hitbox length per member. */
    public BenthicGroup(CompanionTunables t, long seed, float[] lengths,
                        Temperament temperament, GroundGait gait, Formation formation, CompanionWorld world) {
        int count = lengths.length;
        // The perch-slot table below has three entries, so a count above 3 would index past it.
        if (count < 1 || count > 3) throw new IllegalArgumentException("benthic group count must be 1..3");
        this.lengths = lengths.clone();
        this.formation = Objects.requireNonNull(formation);
        this.members = new CompanionAgent[count];
        this.cornerPending = new boolean[count];
        this.trails = new Breadcrumbs[count];
        members[0] = new CompanionAgent(t, seed, Locomotion.BENTHIC, lengths[0], temperament, gait, world);
        double back = 0;
        for (int i = 0; i < count; i++) {
            // Size-scaled crumb spacing, capped at 0.12.
            trails[i] = new Breadcrumbs(Math.min(0.12, lengths[i] * 0.3));
            // Followers get distinct seeds offset by 977 per index, plus the leader as an extra
            // argument.
            if (i > 0) members[i] = new CompanionAgent(t, seed + i * 977L, Locomotion.BENTHIC,
                    lengths[i], temperament, gait, world, members[0]);
            // A lone member gets no group slot.
            if (count > 1) { // perch slots: shoulders, then head
                members[i].groupSlot(new PerchBody.Slot[]{
                        PerchBody.Slot.LEFT_SHOULDER, PerchBody.Slot.RIGHT_SHOULDER,
                        PerchBody.Slot.HEAD}[i], i > 0, i);
            }
            if (i > 0) { // start followers in a line behind the leader, one spacing apart
                // Offsets accumulate, so member 2 starts spacing(0,1)+spacing(1,2) behind the
                // leader.
                back += spacing(i - 1, i);
                members[i].groupStart(members[0].position().sub(world.owner().flatForward().scale(back)));
            }
        }
    }

    private static float[] filled(float length, int count) {
        if (count < 1 || count > 3) throw new IllegalArgumentException("benthic group count must be 1..3");
        float[] l = new float[count];
        Arrays.fill(l, length);
        return l;
    }

    // Spacing: 1.2x the pair's mean length, never tighter than 2 radii + a sliver.
    private double pairLength(int a, int b) {
        return ((double) lengths[a] + lengths[b]) * 0.5;
    }

    private double spacing(int a, int b) {
        // For lengths 0.5 and 0.3 this gives 1.2*0.4 = 0.48, unless 2r+0.04 for member b is
        // larger.
        return Math.max(1.2 * pairLength(a, b), 2.0 * members[b].radius() + 0.04);
    }

    public void step(CompanionWorld world) {
        OwnerState o = world.owner();
        // Corner trigger: a sharp turn in the owner's travel starts corner
        // mode for the whole pack.
        if (o.horizontalSpeed() > 0.6) {
            Vec travel = o.velocity().horizontal().normalize();
            // Between unit vectors, a dot below 0.5 is a turn of more than 60 degrees. The first
            // fast tick also triggers, because lastTravel starts at zero.
            if (lastTravel.lengthSqr() == 0 || lastTravel.dot(travel) < 0.5) {
                cornerTicks = 40;
                cornerYaw = (float) travel.yawDeg();
                Arrays.fill(cornerPending, true);
            }
            lastTravel = travel;
        }
        if (cornerTicks > 0) cornerTicks--;
        // Voxels are refreshed before any member steps, so ownerFloor below reads this tick's
        // blocks.
        voxels.update(world.blocks(), o.eye());
        // Trails are cleared before stepping, so no follower aims at a crumb from before the
        // teleport.
        if (o.teleported()) for (Breadcrumbs trail : trails) trail.clear(); // old trails no longer lead anywhere useful
        // 1. Leader steps on its own.
        members[0].formation(null, formation == Formation.CROWD ? separation(0) : null, 0, true);
        members[0].step(world);
        record(0);
        // Climb clock: counts up while the leader climbs or rides a non-hand
        // perch, else resets; followers start climbing 16 ticks apart.
        climbClock = members[0].landMode().equals("CLIMB") || (members[0].riding() && !members[0].perchSlot().hand())
                ? climbClock + 1 : 0;
        // 2. Each follower steers toward its own target.
        for (int i = 1; i < members.length; i++) {
            CompanionAgent a = members[i];
            CompanionAgent ahead = members[i - 1];
            // LINE spaces each follower from the one ahead; CROWD spaces every follower from the
            // leader.
            double spacing = formation == Formation.LINE ? spacing(i - 1, i) : spacing(0, i);
            Vec target;
            double speed;
            if (o.inWater()) {
                // In water: hold positions behind and to alternating sides of the leader.
                Vec forward = Vec.fromYawPitch(members[0].yaw(), 0);
                double toLeader = spacing(0, i);
                // Follower i sits i spacings back and one spacing to the side, with follower 1 and
                // follower 2 on opposite sides.
                target = members[0].position().sub(forward.scale(toLeader * i))
                        .add(forward.cross(Vec.UP).scale((i == 1 ? 1 : -1) * toLeader));
                speed = 0;
            } else if (formation == Formation.LINE && ahead.onGround()) {
                Vec trail = trails[i - 1].trailPoint(ahead.position(), 0);
                // With no trail point, the follower aims straight at the member ahead.
                target = trail != null ? trail : ahead.position();
                // Match the member ahead, plus 3 per block of gap beyond the spacing.
                speed = Math.max(0, ahead.velocity().horizontalLength()
                        + 3.0 * (a.position().sub(ahead.position()).horizontalLength() - spacing));
                // A member lagging behind for long gets a size-scaled minimum speed.
                if (a.groundLag() > 4 && a.position().sub(ahead.position()).horizontalLength() > spacing + 0.3) {
                    // 5.76*sqrt(length/0.3) gives 5.76 for length 0.3 and 11.52 for length 1.2.
                    speed = Math.max(speed, 5.760000000000001 * Math.sqrt(lengths[i] / 0.3));
                }
            } else {
                // Field: flank the leader (or the owner's floor when the leader
                // is off the ground), spread wider while the owner is slow.
                Vec centre = members[0].onGround() ? members[0].position()
                        : GroundMind.ownerFloor(o, voxels).sub(o.flatForward().scale(2));
                double side = i == 1 ? 1.0 : -1.0;
                // 0.6 is the same owner-speed threshold that gates the corner trigger.
                double spread = (o.horizontalSpeed() < 0.6) ? 1.2 : 0.7;
                target = centre.add(o.flatRight().scale(side * spacing * spread))
                        .sub(o.flatForward().scale(spacing * 0.6));
                // Owner speed plus 3 per block of distance to the target.
                speed = Math.max(0, o.horizontalSpeed() + 3.0 * a.position().sub(target).horizontalLength());
            }
            // This fires only on the exact tick the clock hits i*16, so follower 1 perches at tick
            // 16 and follower 2 at tick 32.
            if (requestedClimb && climbClock == i * 16) a.devPerch();
            // Climb only once this member's turn has come and the member ahead is climbing.
            boolean predecessorClimbing = ahead.climbs() > 0;
            // Climbing needs both the clock to reach this member's turn and the member ahead to be
            // climbing.
            a.formation(target, separation(i), speed, climbClock >= i * 16 && predecessorClimbing);
            // Corner mode ends for a member once it faces the corner heading
            // (within 25°), the member ahead moves along it, and its target
            // isn't behind it along that heading.
            Vec heading = Vec.fromYawPitch(cornerYaw, 0);
            if (cornerPending[i] && Math.abs(Body.wrap(a.yaw() - cornerYaw)) <= 25f
                    && ahead.velocity().horizontal().dot(heading) > 0.6
                    && target.sub(a.position()).horizontal().dot(heading) >= 0) {
                cornerPending[i] = false;
            }
            // Once the 40-tick window is over, a slow owner also clears the flag, so a stalled
            // pack leaves corner mode.
            if (o.horizontalSpeed() < 0.6 && cornerTicks == 0) cornerPending[i] = false;
            // LINE members in corner mode turn to the corner heading.
            a.formationTurn(formation == Formation.LINE && cornerPending[i] ? cornerYaw : Float.NaN);
            a.step(world);
            record(i);
        }
        // The request lapses only after the clock passes every member's turn. A clock reset alone
        // keeps it set.
        if (requestedClimb && climbClock > members.length * 16) requestedClimb = false;
    }

    private void record(int i) {
        // Only record crumbs where the member actually stands on the ground.
        CompanionAgent a = members[i];
        // A riding member's trail is cleared instead. A member that is airborne but not riding
        // keeps its old crumbs.
        if (a.onGround() && a.feetDown()) trails[i].record(a.position());
        else if (a.riding()) trails[i].clear();
    }

    // Boids separation between grounded members only.
    private Vec separation(int index) {
        CompanionAgent a = members[index];
        Vec push = Vec.ZERO;
        for (int i = 0; i < members.length; i++) {
            // Both members must be grounded, so an airborne member neither pushes nor is pushed.
            if (i == index || !members[i].onGround() || !a.onGround()) continue;
            // LINE separates only at hitbox range, so rank can be held;
            // CROWD keeps 1.2x pair spacing.
            double range = formation == Formation.LINE ? 2.0 * a.radius() + 0.04
                    : Math.max(pairLength(index, i) * 1.2, 2.0 * a.radius() + 0.04);
            Vec away = a.position().sub(members[i].position()).horizontal();
            double d = away.length();
            if (d < range) {
                // Coincident members get opposite fixed x directions by index, so they still
                // separate.
                Vec dir = d < 1e-6 ? new Vec(index <= i ? -1 : 1, 0, 0) : away.scale(1.0 / d);
                // The push scales linearly from 4 at contact down to 0 at range, so half range
                // gives 2.
                push = push.add(dir.scale(4.0 * (1 - d / range)));
            }
        }
        return push;
    }

    public CompanionAgent leader() { return members[0]; }

    public CompanionAgent member(int index) { return members[index]; }

    public int count() { return members.length; }

    public Formation formation() { return formation; }

    public float length(int index) { return lengths[index]; }

    public void interpolate(float alpha) {
        for (CompanionAgent a : members) a.interpolate(alpha);
    }

    public void invalidateBlocks() {
        voxels.invalidate();
        for (CompanionAgent a : members) a.voxels().invalidate();
    }

    public void devPerch() {
        requestedClimb = true;
        members[0].devPerch(); // followers follow on the climb clock
    }

    public void devGround() {
        requestedClimb = false;
        for (CompanionAgent a : members) a.devGround();
    }

    public void devTumble() {
        for (CompanionAgent a : members) a.devTumble();
    }
}
