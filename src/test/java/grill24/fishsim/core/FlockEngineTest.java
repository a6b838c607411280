/*
 * Tests FlockEngine inside a closed, box-shaped water domain. The tests check that fish stay
 * inside and apart, that exactly overlapping fish part in a fixed direction, and that a watcher
 * keeps fish off. They also check that rebuild carries fish across by index map and that the size
 * gate refuses over-long fish.
 */
package grill24.fishsim.core;

import grill24.fishsim.domain.WaterDomain;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class FlockEngineTest {

    /** A closed pond of w×w columns, water y 60..64 (local 0..4), origin (0,60,0). */
    private static WaterDomain pond(int w) {
        List<WaterDomain.Column> cols = new ArrayList<>();
        for (int x = 0; x < w; x++) {
            // Each column holds water from y 60 to 64, which is local 0 to 4.
            for (int z = 0; z < w; z++) cols.add(new WaterDomain.Column(x, z, new float[]{60f, 64f}, false));
        }
        // Origin (0, 60, 0) with a margin of 0.3. The six face flags are all false, so the pond is
        // closed.
        return WaterDomain.build(cols, 0, 60, 0, 0.3f, new boolean[6]);
    }

    private static FishSpec[] school(int count) {
        FishSpec[] specs = new FishSpec[count];
        for (int i = 0; i < count; i++) {
            // Every fourth fish, i % 4 == 3, is benthic and the rest swim freely. The last
            // argument alternates 0 and 1.
            specs[i] = new FishSpec(0.3f, i % 4 == 3 ? Locomotion.BENTHIC : Locomotion.FREE_SWIM, false, i % 2);
        }
        return specs;
    }

    private static FlockEngine engine(WaterDomain pond, int count) {
        FlockEngine e = new FlockEngine(Tunables.GROUP);
        // Every carry entry is -1, so no fish is carried over. Seed 42 is fixed, so runs repeat.
        int[] carry = new int[count];
        Arrays.fill(carry, -1);
        e.rebuildPreserving(school(count), carry, 42L, 0f, 20f, pond);
        return e;
    }

    private static float dist(FlockEngine e, int i, float l, float y, float d) {
        // Distance in local L, Y and D coordinates.
        float dl = e.posL()[i] - l, dy = e.posY()[i] - y, dd = e.posD()[i] - d;
        return (float) Math.sqrt(dl * dl + dy * dy + dd * dd);
    }

    @Test
    void fishStayInTheWaterAndKeepApart() {
        WaterDomain pond = pond(8);
        FlockEngine e = engine(pond, 12);
        // Starts the fish in a tight cluster: i % 4 spreads L over 3.5 to 3.8 and i / 4 spreads D
        // over 3.5 to 3.7. Benthic fish 3, 7 and 11 start at y 0.05, the others at 2.
        for (int i = 0; i < 12; i++) e.placeFish(i, 3.5f + 0.1f * (i % 4), i % 4 == 3 ? 0.05f : 2f, 3.5f + 0.1f * (i / 4));
        float closest = Float.MAX_VALUE;
        for (int s = 0; s < 1200; s++) {
            e.step();
            for (int i = 0; i < 12; i++) {
                assertTrue(pond.contains(e.posL()[i], e.posY()[i], e.posD()[i]), "fish " + i + " left at step " + s);
                // Containment is checked on every step. Spacing is measured only from step 200,
                // once the cluster has had time to spread.
                if (s < 200) continue;
                for (int j = i + 1; j < 12; j++) closest = Math.min(closest, dist(e, j, e.posL()[i], e.posY()[i], e.posD()[i]));
            }
        }
        assertTrue(closest > 0.2f, "closest pair " + closest);
        // The bottom-dweller rides the bed.
        assertEquals(Tunables.GROUP.floorRide(), e.posY()[3], 0.02f);
        e.interpolate(0.5f);
        // The interpolated render position must also stay in the water.
        assertTrue(pond.contains(e.renderX[0], e.renderY[0], e.renderZ[0]));
    }

    @Test
    void exactlyOverlappingFishPartLowerIndexAlongPlusL() {
        FishSpec s = new FishSpec(0.7f, Locomotion.FREE_SWIM, false, 0);  // keep = 0.7 + 0.3 = 1 block
        FlockEngine e = new FlockEngine(Tunables.GROUP);
        e.rebuildPreserving(new FishSpec[]{s, s}, new int[]{-1, -1}, 42L, 0f, 0f, pond(8));
        e.placeFish(0, 4f, 2f, 4f);
        e.placeFish(1, 4f, 2f, 4f);
        e.step();
        // One step from the same point must move fish 0 to a higher L than fish 1 by more than
        // 0.01.
        assertTrue(e.posL()[0] - e.posL()[1] > 0.01f, "parted by " + (e.posL()[0] - e.posL()[1]));
    }

    @Test
    void aCloseWatcherKeepsFishOff() {
        WaterDomain pond = pond(12);
        FlockEngine e = engine(pond, 6);
        // Fish 3 is the only one on the bed. The watcher at (6, 2, 6) sits inside the cluster's
        // span of L and D 5.5 to 6.3 and is set again before every step.
        for (int i = 0; i < 6; i++) e.placeFish(i, 5.5f + 0.4f * (i % 3), i == 3 ? 0.05f : 2f, 5.5f + 0.4f * (i / 3));
        for (int s = 0; s < 200; s++) {
            e.setWatcher(true, 6f, 2f, 6f);
            e.step();
        }
        // After 200 steps every fish must be more than 1.5 from the watcher.
        for (int i = 0; i < 6; i++) assertTrue(dist(e, i, 6f, 2f, 6f) > 1.5f, "fish " + i + " at " + dist(e, i, 6f, 2f, 6f));
    }

    @Test
    void rebuildKeepsCarriedFishAndSeedsNewOnesInside() {
        WaterDomain pond = pond(8);
        FlockEngine e = engine(pond, 3);
        for (int s = 0; s < 50; s++) e.step();
        float[] was0 = {e.posL()[0], e.posY()[0], e.posD()[0]}, was2 = {e.posL()[2], e.posY()[2], e.posD()[2]};
        FishSpec[] specs = school(4);
        // New slot 0 carries old fish 2 and new slot 2 carries old fish 0. Slots 1 and 3, at -1,
        // are new fish. The asserts expect the carried positions to be swapped exactly.
        e.rebuildPreserving(new FishSpec[]{specs[2], specs[1], specs[0], specs[3]}, new int[]{2, -1, 0, -1}, 42L, 0f, 20f, pond);
        assertArrayEquals(was2, new float[]{e.posL()[0], e.posY()[0], e.posD()[0]});
        assertArrayEquals(was0, new float[]{e.posL()[2], e.posY()[2], e.posD()[2]});
        for (int i : new int[]{1, 3}) assertTrue(pond.contains(e.posL()[i], e.posY()[i], e.posD()[i]), "new fish " + i);
        // The per-fish arrays are resized to the new count of 4.
        assertEquals(4, e.lengths.length);
        assertTrue(e.residentFits(3, specs[3]));
    }

    @Test
    void gateRefusesFishTooLongForTheDomain() {
        // A 3 by 3 pond with no fish, used only for the size gate.
        FlockEngine e = engine(pond(3), 0);
        assertTrue(e.passesGate(Locomotion.FREE_SWIM, 0.3f));
        assertFalse(e.passesGate(Locomotion.FREE_SWIM, 2f));
        assertFalse(e.passesGate(Locomotion.GLIDE, 1f));
        assertTrue(e.passesGate(Locomotion.BENTHIC, 2f));
    }
}
