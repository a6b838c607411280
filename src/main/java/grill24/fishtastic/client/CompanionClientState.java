package grill24.fishtastic.client;

import grill24.fishtastic.network.CompanionFeedbackPacket;

/**
 * Records the most recent companion feedback packet and hands it over exactly once.
 */
public final class CompanionClientState {
    private static CompanionFeedbackPacket.Outcome lastFeedback;
    private static long lastFeedbackAtMillis;

    /**
     * Overwrites any outcome not yet consumed, so only the latest is kept.
     */
    public static final CompanionFeedbackPacket.ClientHandler PACKET_HANDLER =
            packet -> {
                lastFeedback = packet.outcome();
                lastFeedbackAtMillis = System.currentTimeMillis();
            };

    private CompanionClientState() {}

    /**
     * The most recent companion outcome heard since the last one consumed, or {@code null}.
     */
    public static CompanionFeedbackPacket.Outcome consumeRecentFeedback() {
        if (lastFeedback == null) {
            return null;
        }
        // Stale feedback (more than 10 s old) is discarded.
        if (System.currentTimeMillis() - lastFeedbackAtMillis > 10_000L) {
            lastFeedback = null;
            return null;
        }
        // Cleared on read, so each outcome is handed out at most once.
        var outcome = lastFeedback;
        lastFeedback = null;
        return outcome;
    }

    /** Clears any pending feedback. */
    public static void reset() {
        // Only the outcome is cleared. The timestamp is overwritten by the next packet before it
        // is read again.
        lastFeedback = null;
    }
}
