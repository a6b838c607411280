/*
 * Tests WaterDiscovery against Pond, an in-memory world that answers cell flags from a set of
 * packed coordinate keys. The first test scans from (5, 63, 5) for 40 ticks and checks the
 * patches, column heights and distances that result. It then dries one column and expects
 * revalidate to drop it. The second test marks the whole world unloaded and checks how the scan
 * counters agree.
 */
package grill24.fishsim.ambient;

import org.junit.jupiter.api.Test;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class WaterDiscoveryTest {

    /** Loaded world: water in the listed cells, everything else dry. */
    static final class Pond implements WaterSource {
        final Set<Long> water = new HashSet<>();
        boolean loaded = true;

        void fill(int x0, int x1, int y0, int y1, int z0, int z1) {
            for (int x = x0; x <= x1; x++)
                for (int y = y0; y <= y1; y++)
                    for (int z = z0; z <= z1; z++) water.add(key(x, y, z));
        }

        static long key(int x, int y, int z) {
            // Packs the low 20 bits of each coordinate, with x in bits 40 to 59, y in 20 to 39 and
            // z in 0 to 19. A negative coordinate wraps under the mask, so -1 becomes 0xFFFFF. The
            // filter in the first test reads x and z back out with this same layout.
            return ((long) x & 0xFFFFF) << 40 | ((long) y & 0xFFFFF) << 20 | ((long) z & 0xFFFFF);
        }

        @Override public int flags(int x, int y, int z) {
            // An unloaded world reports no flags at all, not even LOADED.
            if (!loaded) return 0;
            return LOADED | (water.contains(key(x, y, z)) ? WATER : 0);
        }
        /**
         * Every cell reports a fluid top of 1, so the top water cell at y 62 gives the surface of
         * 63 that the test expects.
         */
        @Override public float fluidTop(int x, int y, int z) { return 1f; }
        @Override public float collisionTop(int x, int y, int z) { return 0f; }
    }

    @Test
    void groupsWaterIntoPatchesAndDropsDriedColumns() {
        Pond world = new Pond();
        // The pond covers x and z 0 to 2, which is 9 columns. The pool covers x and z 10 to 11,
        // which is 4 columns. They are far enough apart to form two patches.
        world.fill(0, 2, 60, 62, 0, 2);      // pond
        world.fill(10, 11, 60, 61, 10, 11);  // separate pool
        WaterDiscovery discovery = new WaterDiscovery();
        for (long t = 0; t < 40; t++) discovery.tick(world, 5, 63, 5, t);

        List<WaterDiscovery.Patch> patches = discovery.livePatches();
        assertEquals(2, patches.size());
        long pondKey = discovery.patchKeyAt(1, 1);
        long poolKey = discovery.patchKeyAt(10, 10);
        assertNotEquals(pondKey, poolKey);
        assertEquals(9, discovery.patchColumns(pondKey).size());
        assertEquals(4, discovery.patchColumns(poolKey).size());
        assertEquals(60f, discovery.columnAt(1, 1).bedY());
        assertEquals(63f, discovery.columnAt(1, 1).surfaceY());
        assertEquals(0, discovery.nearestSquaredDistances(2, 2).get(pondKey));
        // The nearest pool column to (2, 2) is (10, 10), which gives 8 squared plus 8 squared, or
        // 128. The pond counts 0 because (2, 2) lies inside it.
        assertEquals(128, discovery.nearestSquaredDistances(2, 2).get(poolKey));

        // Removes column (2, 2) at every y. Since x is non-negative here, shifting right by 40
        // leaves only x.
        world.water.removeIf(k -> (k >> 40) == 2 && (k & 0xFFFFF) == 2);   // column (2,2) dries up
        // Revalidates at tick 41, after the 40 scan ticks.
        assertTrue(discovery.revalidate(world, 2, 2, 63, 41));
        assertEquals(8, discovery.patchColumns(pondKey).size());
        assertNull(discovery.columnAt(2, 2));
    }

    @Test
    void countsEachUnloadedScanOnce() {
        Pond world = new Pond();
        world.loaded = false;
        WaterDiscovery discovery = new WaterDiscovery();
        discovery.tick(world, 0, 64, 0, 0);
        WaterDiscovery.Counters c = discovery.counters();
        assertTrue(c.columnsScanned > 0);
        // Every column the scan looked at is counted once as an unloaded scan, and no more.
        assertEquals(c.columnsScanned, c.unloadedScans);
    }
}
