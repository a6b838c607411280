/*
 * Checks the queries of a 4 by 4 WaterDomain in local coordinates. These include containment under
 * a top margin, whether a body fits, bed and surface heights, and distance to an open face. They
 * also include the size-gate run, constrain and avoidance, and when build returns null.
 */
package grill24.fishsim.domain;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class WaterDomainTest {

    /** A 4x4 pond, water from y=60 to y=63, origin at its corner (0,60,0). */
    static WaterDomain pond() {
        List<WaterDomain.Column> cols = new ArrayList<>();
        for (int x = 0; x < 4; x++)
            for (int z = 0; z < 4; z++)
                cols.add(new WaterDomain.Column(x, z, new float[]{60f, 63f}, false));
        return WaterDomain.build(cols, 0, 60, 0, 0.2f, new boolean[]{false, true});
    }

    @Test
    void answersQueriesOverThePond() {
        WaterDomain w = pond();
        assertTrue(w.contains(2f, 1.5f, 2f));
        // 2.9 lies within the 0.2 margin below the surface at 3.
        assertFalse(w.contains(2f, 2.9f, 2f));           // top-margin band
        assertFalse(w.contains(5f, 1.5f, 2f));
        assertTrue(w.bodyFits(2f, 1.5f, 2f, new WaterDomain.BodyBox(0.4f, 0.3f, 0.3f)));
        // The same box that fits at L 2 does not fit at L 0.2, close to the wall.
        assertFalse(w.bodyFits(0.2f, 1.5f, 2f, new WaterDomain.BodyBox(0.4f, 0.3f, 0.3f)));
        assertEquals(0f, w.bedAt(1f, 1f));
        assertEquals(3f, w.surfaceAt(1f, 1f));
        assertEquals(0f, w.floor().heightAt(1f, 1f));
        // From L 3 to the open face at L 4 is 1.
        assertEquals(1f, w.openFaceDistance(3f, 1f, 1f), 1e-6);   // max-L face open
        assertTrue(w.sizeGateRun() > 3.5f && w.sizeGateRun() <= 4f);

        float[] pos = {7f, 1.5f, 2f};
        // Constrains a move from inside (2, 1.5, 2) toward L 7, outside the pond. The result must
        // be inside and past L 3.5, that is, held near the max-L edge instead of sent back to the
        // start.
        w.constrain(2f, 1.5f, 2f, pos);
        assertTrue(w.contains(pos[0], pos[1], pos[2]));
        assertTrue(pos[0] > 3.5f);

        float[] out = new float[3];
        // Near the low-L wall and the bed, avoidance must push toward +L and +y.
        w.avoidance(0.05f, 0.05f, 2f, 0.5f, 0.5f, out);
        assertTrue(out[0] > 0f && out[1] > 0f);             // away from the wall and the bed
        // Far outside on either side of L, or past D, avoidance is a unit pull back toward the
        // water along that axis.
        w.avoidance(-12f, 1.5f, 2f, 0.5f, 0.5f, out);
        assertEquals(1f, out[0], 0.01);                     // outside: pulled toward water
        w.avoidance(16f, 1.5f, 2f, 0.5f, 0.5f, out);
        assertEquals(-1f, out[0], 0.01);                    // far past the high edge too
        w.avoidance(2f, 1.5f, 40f, 0.5f, 0.5f, out);
        assertEquals(-1f, out[2], 0.01);
    }

    @Test
    void buildRefusesNothingWetOrTooLarge() {
        // A column with no water intervals gives null.
        assertNull(WaterDomain.build(List.of(new WaterDomain.Column(0, 0, new float[0], false)), 0, 0, 0, 0f, null));
        List<WaterDomain.Column> spread = List.of(
            new WaterDomain.Column(0, 0, new float[]{0f, 1f}, false),
            new WaterDomain.Column(200, 200, new float[]{0f, 1f}, false));
        // Columns 200 apart do not fit one grid, so build gives null.
        assertFalse(WaterDomain.gridFits(spread));
        assertNull(WaterDomain.build(spread, 0, 0, 0, 0f, null));
    }
}
