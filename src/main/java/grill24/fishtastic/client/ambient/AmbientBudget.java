/*
 * Turns an ambient-fish density percentage into a set of per-tick work allowances and population
 * caps, and turns a water volume into the fish count to keep under those caps.
 */
package grill24.fishtastic.client.ambient;

/** Per-density allowances for ambient fish. */
public record AmbientBudget(
        int density,
        int radius,
        int columnsPerTick,
        int cellsPerTick,
        int domains,
        int individuals
) {
    public static final int MAX_INDIVIDUALS = 64;

    public static AmbientBudget forDensity(int value) {
        // Density is clamped to 0..100, so out-of-range input acts like its nearest bound.
        int d = Math.max(0, Math.min(100, value));
        if (d == 0) return new AmbientBudget(0, 0, 0, 0, 0, 0);
        // At density 50, these are 17, 24, 256, a ceiling share of MAX_DOMAINS, and 32
        // individuals.
        return new AmbientBudget(
                d,
                Math.max(8, (int) Math.ceil(24 * Math.sqrt(d / 100.0))),
                Math.max(4, 48 * d / 100),
                Math.max(64, 512 * d / 100),
                Math.max(1, (AmbientFishRuntime.MAX_DOMAINS * d + 99) / 100),
                Math.max(1, (MAX_INDIVIDUALS * d + 99) / 100));
    }

    /** Number of fish to keep for the given water volume, capped at this budget's individuals. */
    public int target(double waterVolume) {
        if (!Double.isFinite(waterVolume) || waterVolume <= 0 || density == 0) return 0;
        // Any positive volume yields at least one fish; with 600 water at density 50,
        // floor(600*50/1200) gives 25.
        return Math.min(individuals, Math.max(1,
                (int) Math.floor(waterVolume * density / 1200.0)));
    }
}
