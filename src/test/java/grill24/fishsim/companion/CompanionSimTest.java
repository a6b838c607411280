/*
 * Simulation tests for the companion code, run against a flat floor with no game running. They
 * cover party grouping, a whole party following a walking owner, drift bodies reaching a goal, and
 * perched companions riding and hopping between slots. They also cover mood under snow, ground
 * walkers, cross scenes between two owners, pose hints at a held rod, and Vec math. The helpers
 * build owner states and per-tick world lists, so each test steps its agents tick by tick and then
 * asserts on positions, modes and counters.
 */
package grill24.fishsim.companion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import grill24.fishsim.core.Locomotion;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;

class CompanionSimTest {

    /** Solid ground up to y = 63; air above. */
    private static final BlockQuery FLOOR = (x, y, z) -> y <= 63;
    private static final CompanionTunables T = CompanionTunables.defaults();

    /** An owner standing on the floor at (x, 64, z), facing +z. */
    private static OwnerState owner(double x, double z, double speedZ) {
        // The eye point is the feet at y 64 raised by EYE_HEIGHT. Velocity is along z only.
        return new OwnerState(new Vec(x, 64 + OwnerState.EYE_HEIGHT, z), new Vec(0, 0, speedZ),
                0f, 10f, false, false, true, 70f, false);
    }

    /** Walks +z at {@code speed} b/s for {@code walkTicks}, then stands for {@code standTicks}. */
    private static List<CompanionWorld> walkAway(double speed, int walkTicks, int standTicks) {
        // Each tick moves the owner speed / 20 blocks, at 20 ticks a second. At 3 b/s for 100
        // ticks the owner ends 15 blocks out. Standing ticks keep z where it is and report a speed
        // of 0. Each world is stamped with its game tick i.
        List<CompanionWorld> out = new ArrayList<>();
        double z = 0;
        for (int i = 0; i < walkTicks + standTicks; i++) {
            boolean walking = i < walkTicks;
            if (walking) z += speed / 20;
            out.add(CompanionWorld.of(owner(0.5, z, walking ? speed : 0), FLOOR).withGameTick(i));
        }
        return out;
    }

    private static PartyGrouping.Member swimmer(String species, float length, int slot) {
        return new PartyGrouping.Member(species, Locomotion.FREE_SWIM, null, null, length, 11L, slot);
    }

    private static PartyGrouping.Member crab(float length, int slot) {
        return new PartyGrouping.Member("crab", Locomotion.BENTHIC, GroundGait.CRAWL,
                BenthicGroup.Formation.LINE, length, 23L, slot);
    }

    private static void assertFinite(Vec v, String what) {
        assertTrue(Double.isFinite(v.x()) && Double.isFinite(v.y()) && Double.isFinite(v.z()), what + " " + v);
    }

    @Test
    void groupingSplitsPartyIntoSoloSchoolAndGround() {
        var swimmers = PartyGrouping.group(List.of(swimmer("cod", 0.6f, 0), crab(0.3f, 1), swimmer("salmon", 0.4f, 2)));
        assertEquals(2, swimmers.size());
        assertEquals(PartyGrouping.Kind.SCHOOL, swimmers.get(0).kind());
        // Shortest first within the school.
        assertEquals(2, swimmers.get(0).leaderSlot());
        assertEquals(PartyGrouping.Kind.SOLO, swimmers.get(1).kind());

        // The drifting jelly is expected to be solo. The two crabs are expected to form one ground
        // group, whose lowest slot is 1.
        var walkers = PartyGrouping.group(List.of(
                new PartyGrouping.Member("jelly", Locomotion.DRIFT, null, null, 0.4f, 5L, 0), crab(0.3f, 1), crab(0.25f, 2)));
        assertEquals(PartyGrouping.Kind.SOLO, walkers.get(0).kind());
        assertEquals(PartyGrouping.Kind.GROUND, walkers.get(1).kind());
        assertEquals(1, walkers.get(1).lowestSlot());
        // Without mixed shoals, different species swim alone.
        assertEquals(3, PartyGrouping.group(List.of(swimmer("cod", 0.5f, 0), swimmer("salmon", 0.5f, 1),
                swimmer("tuna", 0.5f, 2)), false).size());
    }

    @Test
    void partyFollowsAnOwnerWhoWalksAway() {
        // The owner walks 15 blocks, then stands for 80 ticks, which is 4 s, so the party has time
        // to catch up.
        List<CompanionWorld> worlds = walkAway(3.0, 100, 80);
        var groups = List.of(
                new PartyGrouping.Group(PartyGrouping.Kind.SOLO, List.of(swimmer("cod", 0.5f, 0))),
                new PartyGrouping.Group(PartyGrouping.Kind.SCHOOL, List.of(swimmer("herring", 0.3f, 0),
                        swimmer("herring", 0.35f, 1), swimmer("herring", 0.4f, 2))),
                new PartyGrouping.Group(PartyGrouping.Kind.GROUND, List.of(crab(0.3f, 1), crab(0.3f, 2))));
        var layer = new PartyLayer(T, groups, m -> Temperament.BASELINE, m -> DriftStyle.BELL, worlds.get(0));
        // Six bodies: 1 cod, 3 herring and 2 crabs.
        assertEquals(6, layer.bodyCount());
        for (CompanionWorld w : worlds) layer.step(w);

        OwnerState o = worlds.get(worlds.size() - 1).owner();
        layer.interpolate(0.5f);
        List<Vec> bodies = new ArrayList<>();
        // Gathers every body. For a school that means its leader agent plus its followers, so the
        // three herring give 2 followers. The total must match bodyCount.
        for (var u : layer.units()) {
            for (CompanionAgent a : u.agents()) {
                bodies.add(a.position());
                assertFinite(a.renderPos(), "render pos");
                assertTrue(Float.isFinite(a.renderYaw() + a.renderPitch() + a.renderBank() + a.renderTailPhase()));
            }
            if (u.school() != null) {
                assertEquals(2, u.school().followerCount());
                for (int i = 0; i < u.school().followerCount(); i++) {
                    var f = u.school().follower(i);
                    bodies.add(f.position());
                    assertFinite(f.renderPos(), "follower render pos");
                    assertTrue(Float.isFinite(f.renderYaw() + f.renderPitch() + f.renderBank() + f.renderAppear()));
                }
            }
        }
        assertEquals(6, bodies.size());
        for (Vec p : bodies) {
            assertFinite(p, "position");
            // After the owner has stood still, every body must be within 6 blocks of the chest and
            // must stay above the floor top at 64.
            assertTrue(p.distanceTo(o.chest()) < 6.0, "companion at " + p + " left the owner at " + o.chest());
            assertTrue(p.y() > 63.9, "companion sank into the floor: " + p);
        }
        // The ground pair walks on the floor.
        CompanionAgent walker = layer.unit(2).leader();
        assertTrue(walker.onGround(), "ground leader off the ground: " + walker.landMode());
    }

    @Test
    void driftBodyMovesTowardItsGoalInEveryStyle() {
        LocalVoxels voxels = new LocalVoxels();
        // The goal lies (4, 1, 3) from the start, about 5.1 blocks away. The voxels are sampled
        // from FLOOR around the start.
        Vec start = new Vec(0.5, 70, 0.5), goal = new Vec(4.5, 71, 3.5);
        voxels.update(FLOOR, start);
        // The owner is placed at (20, 20), well away from the drift path.
        Capsule farOwner = Capsule.ownerBody(owner(20, 20, 0));
        for (DriftStyle style : DriftStyle.values()) {
            var d = new DriftBody(T, style, start, 0f, 0.15, 99L);
            int strokes = 0;
            for (int i = 0; i < 200; i++) {
                // The desired velocity points straight at the goal and is clamped to
                // driftTopSpeed.
                Vec desired = goal.sub(d.pos).scale(1.0).clampLength(T.driftTopSpeed);
                d.step(desired, 1, Vec.ZERO, voxels, farOwner);
                if (d.strokeStart) strokes++;
                assertFinite(d.pos, style + " pos");
            }
            // Every style must come within 0.6 of the goal in 200 ticks. It must also start more
            // than 2 strokes on the way, so none of them simply glides there.
            assertTrue(d.pos.distanceTo(goal) < 0.6, style + " stopped at " + d.pos);
            assertTrue(strokes > 2, style + " strokes " + strokes);
            assertTrue(Float.isFinite(d.face) && Float.isFinite(d.tilt) && Float.isFinite(d.squeeze));
        }
    }

    @Test
    void perchedCompanionRidesItsSlot() {
        List<CompanionWorld> worlds = walkAway(2.0, 60, 0);
        // An anchored companion with seed 4 rides along while the owner walks 2 b/s for 60 ticks.
        var a = new CompanionAgent(T, 4L, Locomotion.ANCHORED, 0.3f, Temperament.BASELINE, worlds.get(0));
        for (CompanionWorld w : worlds) {
            a.step(w);
            assertTrue(a.riding(), "fell off: " + a.perchState());
            // On every tick its position must equal the view point of its slot to within 1e-6. It
            // must end on the HEAD slot.
            assertTrue(a.position().distanceTo(a.viewPoint(w.owner())) < 1e-6, "off its slot");
        }
        assertEquals(PerchBody.Slot.HEAD, a.perchSlot());
    }

    /** An owner pacing along z at {@code speed} b/s, facing the way it walks, seen in third person. */
    private static OwnerState pacer(double z, double speed) {
        return new OwnerState(new Vec(0.5, 64 + OwnerState.EYE_HEIGHT, z), new Vec(0, 0, speed),
                speed > 0 ? 0f : 180f, 10f, false, false, false, 70f, false);
    }

    @Test
    void perchedCompanionPatrolsFromShoulderToShoulderAndBack() {
        // Paced 10 s each way at 2 b/s, the percher stays awake; seed 3 makes the right shoulder home.
        var a = new CompanionAgent(T, 3L, Locomotion.BENTHIC, 0.3f, Temperament.BASELINE, CompanionWorld.of(pacer(0, 2), FLOOR));
        assertEquals(PerchBody.Slot.RIGHT_SHOULDER, a.perchHome());
        PerchBody.Slot from = null;
        int toLeft = 0, toRight = 0;
        // v starts at -2, so the first flip at tick 0 makes it +2. It then reverses every 200
        // ticks, which is 10 s. Over 6000 ticks that makes 30 legs.
        double z = 0, v = -2;
        for (int i = 0; i < 6000; i++) {
            if (i % 200 == 0) v = -v;
            z += v / 20;
            a.step(CompanionWorld.of(pacer(z, v), FLOOR).withGameTick(i));
            // from records the slot left on the first CROUCH tick. SETTLE then records the
            // arrival: it must be a different slot, hops to the left shoulder are counted, and
            // left-to-right hops are counted. Reaching PERCHED without a settle clears from.
            if (a.perchMode() == PerchBody.Mode.CROUCH && from == null) from = a.perchSlot();
            else if (a.perchMode() == PerchBody.Mode.SETTLE && from != null) {
                assertNotEquals(from, a.perchSlot(), "hopped onto the seat it sat on, at tick " + i);
                if (a.perchSlot() == PerchBody.Slot.LEFT_SHOULDER) toLeft++;
                if (from == PerchBody.Slot.LEFT_SHOULDER && a.perchSlot() == PerchBody.Slot.RIGHT_SHOULDER) toRight++;
                from = null;
            } else if (a.perchMode() == PerchBody.Mode.PERCHED) from = null;
        }
        assertTrue(toLeft > 1 && toRight > 1, "to the left shoulder " + toLeft + " times, back to the right " + toRight);
    }

    @Test
    void coldFishTakesSnowAsRainWithItsOwnLikingForRain() {
        Mood mood = new Mood();
        // The rain entry is 0.5 and the climate is COLD. The first set and the last map are empty.
        var rainHater = new Habitat(Set.of(), Map.of(Ambient.Weather.RAIN, 0.5f), Map.of(), 1f, Habitat.Climate.COLD);
        Vec chest = new Vec(0, 65, 0);
        // The weather is SNOW. The cold fish is expected to read it as rain, so glumTo takes the
        // 0.5 from the rain entry and gleeTo stays 0.
        mood.update(new Ambient(Set.of(), 0f, Ambient.Weather.SNOW, null, -1, List.of()), rainHater, chest, chest);
        assertEquals(0.5f, mood.glumTo, "snow is rain to a cold fish, and this one dislikes rain");
        assertEquals(0f, mood.gleeTo);
    }

    @Test
    void groundWalkerFollowsOnTheGround() {
        List<CompanionWorld> worlds = walkAway(3.0, 80, 60);
        // A benthic crawler that must start on the ground.
        var a = new CompanionAgent(T, 8L, Locomotion.BENTHIC, 0.3f, Temperament.BASELINE, GroundGait.CRAWL, worlds.get(0));
        assertTrue(a.onGround());
        for (CompanionWorld w : worlds) a.step(w);
        OwnerState o = worlds.get(worlds.size() - 1).owner();
        assertTrue(a.onGround() && a.feetDown(), "not walking: " + a.landMode());
        assertTrue(a.position().sub(o.feet()).horizontalLength() < 4.0, "lagging at " + a.position());
        // Resting height is the floor top 64 plus the agent's radius, within 0.05. No leash events
        // may be counted.
        assertEquals(64 + a.radius(), a.position().y(), 0.05);
        assertEquals(0, a.leashEvents());
    }

    @Test
    void crossSceneStartsPlaysAndEnds() {
        // Two still owners, 3 blocks apart along x, each with its own party layer.
        OwnerState oa = owner(0.5, 0.5, 0), ob = owner(3.5, 0.5, 0);
        CompanionWorld wa = CompanionWorld.of(oa, FLOOR), wb = CompanionWorld.of(ob, FLOOR);
        var la = new PartyLayer(T, PartyGrouping.group(List.of(swimmer("cod", 0.4f, 0))),
                m -> Temperament.BASELINE, m -> DriftStyle.BELL, wa);
        var lb = new PartyLayer(T, PartyGrouping.group(List.of(swimmer("cod", 0.4f, 0))),
                m -> Temperament.BASELINE, m -> DriftStyle.BELL, wb);
        // 40 ticks let both companions settle before the scene begins.
        for (int i = 0; i < 40; i++) { la.step(wa); lb.step(wb); }
        // Both scenes are RING, created with second arguments 0 and 1. Each is updated with both
        // owners' feet and the other party's companion position.
        var sa = new CrossScene(CrossScene.Kind.RING, 0);
        var sb = new CrossScene(CrossScene.Kind.RING, 1);
        CompanionAgent a = la.unit(0).leader(), b = lb.unit(0).leader();
        sa.update(0, oa.feet(), ob.feet(), b.position());
        sb.update(0, oa.feet(), ob.feet(), a.position());
        assertNotNull(la.crossScene(0, sa));
        assertNotNull(lb.crossScene(0, sb));
        int onPath = 0;
        double worst = 0;
        // Runs 5 ticks past the RING duration so the scene has ended by the loop's close.
        for (int tick = 1; tick <= CrossScene.Kind.RING.durationTicks + 5; tick++) {
            la.step(wa);
            lb.step(wb);
            sa.update(tick, oa.feet(), ob.feet(), b.position());
            sb.update(tick, oa.feet(), ob.feet(), a.position());
            if (a.inScene() && b.inScene()) {
                onPath++;
                // Deviation from the path is measured only while the scene is not lingering.
                if (!sa.lingering()) worst = Math.max(worst, a.position().distanceTo(sa.pathPoint(tick)));
            }
        }
        assertTrue(onPath > 100, "on the path for " + onPath + " ticks");
        assertTrue(worst < 1.2, "strayed " + worst + " from the path");
        assertEquals("done", sa.endReason());
        assertEquals(1, a.scenesPlayed());
        // One more step after the end must detach the scene, leaving the companion free and within
        // 5 blocks of its owner's chest.
        la.step(wa);
        assertNull(la.crossScene());
        assertTrue(!a.inScene() && a.position().distanceTo(oa.chest()) < 5);
    }

    @Test
    void eightSceneDancerBehindItsOwnerGoesRoundAndRidesThePath() {
        OwnerState oa = owner(0.5, 0.5, 0);
        CompanionWorld wa = CompanionWorld.of(oa, FLOOR);
        var la = new PartyLayer(T, PartyGrouping.group(List.of(swimmer("cod", 0.4f, 0))),
                m -> Temperament.BASELINE, m -> DriftStyle.BELL, wa);
        for (int i = 0; i < 40; i++) la.step(wa);
        CompanionAgent a = la.unit(0).leader();
        // The other owner stands 3 blocks off on the far side, so the owner's body is in the way.
        Vec ahead = oa.feet().sub(a.position()).horizontal().normalize().scale(3);
        OwnerState ob = owner(0.5 + ahead.x(), 0.5 + ahead.z(), 0);
        var s = new CrossScene(CrossScene.Kind.EIGHT, 0);
        // There is only one party here, so the scene gets null for the other companion.
        s.update(0, oa.feet(), ob.feet(), null);
        assertNotNull(la.crossScene(0, s));
        int riding = 0;
        // Steps until the scene sets an end reason, however many ticks that takes.
        for (int tick = 1; s.endReason() == null; tick++) {
            la.step(wa);
            s.update(tick, oa.feet(), ob.feet(), null);
            if (a.inScene() && a.position().distanceTo(s.pathPoint(tick)) < 1.2) riding++;
        }
        assertEquals("done", s.endReason());
        // Path ticks are the end ticks minus the greeting. For example, a 200-tick path needs more
        // than 150 ticks riding within 1.2.
        int path = s.endTicks() - CrossScene.GREET_TICKS;
        assertTrue(riding > path * 3 / 4, "on the path for " + riding + " of " + path + " ticks");
    }

    @Test
    void heldRodIsNotTakenForAUnitLedFromSlotOne() {
        // The owner holds a rod. The bluegill at slot 0 leads unit 0, and the crab takes slot 1.
        CompanionWorld w = new CompanionWorld(owner(0.5, 0.5, 0), FLOOR, List.of(), CompanionWorld.Held.ROD, false);
        var layer = new PartyLayer(T, PartyGrouping.group(List.of(swimmer("bluegill", 0.4f, 0), crab(0.3f, 1))),
                m -> Temperament.BASELINE, m -> DriftStyle.BELL, w);
        int tilted = 0;
        for (int i = 0; i < 300; i++) {
            layer.step(w.withGameTick(i));
            if (layer.unit(0).leader().poseHint() == PoseHint.TILT) tilted++;
        }
        // Across 300 ticks the unit-0 leader must show the TILT pose hint on more than 20 of them.
        assertTrue(tilted > 20, "tilted at the rod for " + tilted + " ticks");
    }

    @Test
    void vecYawPitchRoundTripAndZeroNormalize() {
        // Yaw runs from -170 to 145 in steps of 35, 10 values. Each direction must have unit
        // length, return the same yaw, and look down (y < 0) at pitch 20.
        for (double yaw = -170; yaw < 180; yaw += 35) {
            Vec d = Vec.fromYawPitch(yaw, 20);
            assertEquals(1.0, d.length(), 1e-9);
            assertEquals(yaw, d.yawDeg(), 1e-9);
            assertTrue(d.y() < 0, "positive pitch looks down");
        }
        // Facing +z, screen-right is -x.
        assertEquals(-1.0, Vec.fromYawPitch(0, 0).cross(Vec.UP).x(), 1e-12);
        // Normalizing the zero vector must give the zero vector back.
        assertEquals(Vec.ZERO, Vec.ZERO.normalize());
    }
}
