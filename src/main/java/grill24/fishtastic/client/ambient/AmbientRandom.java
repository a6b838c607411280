package grill24.fishtastic.client.ambient;

/**
 * A small deterministic random stream (SplitMix64) whose whole state is one {@code long}, so a domain's
 * stream can be stored and continued later: {@code restore(state())} goes on with the same numbers.
 */
public final class AmbientRandom {
    private long state;

    public AmbientRandom(long seed) {
        this.state = seed;
    }

    public long state() {
        return state;
    }

    public void restore(long state) {
        this.state = state;
    }

    /** Uniform in [0, 1). */
    public double nextDouble() {
        state += 0x9E3779B97F4A7C15L;
        long z = state;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        z ^= z >>> 31;
        return (z >>> 11) * 0x1.0p-53;
    }
}
