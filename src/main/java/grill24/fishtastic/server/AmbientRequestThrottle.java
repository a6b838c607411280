package grill24.fishtastic.server;

/**
 * Per-player token bucket guarding {@link grill24.fishtastic.network.AmbientContextRequestPacket}
 * handling. A bucket holds up to {@link #BURST_CAPACITY} tokens refilled at one per
 * {@link #REFILL_INTERVAL_TICKS} (sustained ≤1 request/second); a drained bucket <b>drops</b> the
 * request as a whole — one drop for all origins, never a partial response.
 *
 * <p>Time is passed in ({@code serverTick}) rather than read from a singleton so tests can
 * drive the bucket deterministically. Each bucket tracks its last-use tick; {@link
 * AmbientContextServer#throttleFor} prunes buckets idle for {@link #IDLE_EXPIRY_TICKS}
 * or evicts the least-recently-used bucket under a hard size cap, so the map can never
 * grow without bound.
 */
public final class AmbientRequestThrottle {

    /** Maximum banked requests. */
    public static final int BURST_CAPACITY = 4;

    /** Ticks per refilled token — one second = sustained 1 request/second. */
    public static final int REFILL_INTERVAL_TICKS = 20;

    /**
     * A bucket untouched for this many ticks has fully refilled long since, so pruning it
     * loses nothing.
     */
    public static final long IDLE_EXPIRY_TICKS = 24_000L;

    /** Silence sentinel — a never-used bucket reports {@link #idleExpired} as false. */
    private static final long NEVER = Long.MIN_VALUE;

    /**
     * A new bucket starts full, so a player's first four requests pass at once.
     */
    private int tokens = BURST_CAPACITY;
    private long lastRefillTick = NEVER;
    private long lastUseTick = NEVER;
    private long accepted;
    private long dropped;

    /**
     * Refills for elapsed ticks, then consumes one token if available.
     *
     * @return {@code true} if the request may proceed; {@code false} if it must be dropped
     */
    public boolean tryAcquire(long serverTick) {
        refill(serverTick);
        // This updates even when the request is dropped. A player who keeps sending while drained
        // therefore never reaches idle expiry.
        lastUseTick = serverTick;
        if (tokens > 0) {
            tokens--;
            accepted++;
            return true;
        }
        dropped++;
        return false;
    }

    private void refill(long serverTick) {
        if (lastRefillTick == NEVER || serverTick < lastRefillTick) {
            // First use, or a serverTick that went backwards: a bucket must never mint
            // tokens from negative time. Re-anchor; no credit.
            lastRefillTick = serverTick;
            return;
        }
        if (serverTick == lastRefillTick) return; // same tick: no interval elapsed, no credit
        // Example: anchor 100, now 145 gives 2 tokens. The anchor moves to 140, so the 5 leftover
        // ticks count toward the next token.
        long gained = (serverTick - lastRefillTick) / REFILL_INTERVAL_TICKS;
        // Fewer than REFILL_INTERVAL_TICKS have elapsed. The anchor stays put, so the partial time
        // keeps accumulating.
        if (gained <= 0) return;
        // Advance the anchor by whole intervals so the sub-interval remainder carries over
        // and the long-run rate stays exactly 1/REFILL_INTERVAL_TICKS.
        lastRefillTick += gained * REFILL_INTERVAL_TICKS;
        // The sum is done in long and clamped to capacity, so a very long gap cannot overflow the
        // int.
        tokens = (int) Math.min((long) BURST_CAPACITY, (long) tokens + gained);
    }

    public int tokens() {
        return tokens;
    }

    public long accepted() {
        return accepted;
    }

    public long dropped() {
        return dropped;
    }

    /**
     * Whether this bucket has been untouched for more than {@link #IDLE_EXPIRY_TICKS}.
     * A never-used bucket, or a {@link #NEVER} tick, never counts as expired.
     */
    public boolean idleExpired(long serverTick) {
        // The comparison is strict. At exactly IDLE_EXPIRY_TICKS since last use, a bucket has not
        // yet expired.
        return lastUseTick != NEVER && serverTick != NEVER
                && serverTick - lastUseTick > IDLE_EXPIRY_TICKS;
    }

    /** {@link #NEVER} for a never-used bucket. Exposed for prune-order tests. */
    long lastUseTick() {
        return lastUseTick;
    }
}
