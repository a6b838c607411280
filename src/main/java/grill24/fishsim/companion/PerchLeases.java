package grill24.fishsim.companion;

import java.util.List;

/**
 * The party's perch leases: each body's home, the seat it sits on and the seat it
 * is heading to, as of the last {@link #snapshot}.
 */
final class PerchLeases {
    private final PerchBody[] bodies;
    private final PerchBody.Slot[] home;     // home seat at snapshot time
    private final PerchBody.Slot[] sits;     // seat sat on at snapshot time, null when not attached
    private final PerchBody.Slot[] heading;  // seat headed to at snapshot time

    PerchLeases(List<PerchBody> bodies) {
        this.bodies = bodies.toArray(new PerchBody[0]);
        int n = this.bodies.length;
        this.home = new PerchBody.Slot[n];
        this.sits = new PerchBody.Slot[n];
        this.heading = new PerchBody.Slot[n];
        // Every body is linked back to this lease set.
        for (var b : this.bodies) b.leases = this;
        // The arrays are filled right away so queries made before the first tick see real seats.
        snapshot();
    }

    void snapshot() {
        for (int i = 0; i < bodies.length; i++) {
            var b = bodies[i];
            home[i] = b.home;
            sits[i] = b.attached() ? b.slot : null;
            heading[i] = b.heading();
        }
    }

    /** Is {@code s} free for {@code self}? Another body's home blocks it unless it is a hand. */
    boolean free(PerchBody self, PerchBody.Slot s) {
        for (int i = 0; i < bodies.length; i++) {
            if (bodies[i] == self) continue;
            // A hand seat is never blocked by someone else's home, only by a body sitting on it or
            // heading to it.
            if (!s.hand() && home[i] == s) return false;
            if (sits[i] == s) return false;
            if (heading[i] == s) return false;
        }
        return true;
    }

    /**
     * Is {@code s} taken from {@code self} by another body sitting on it, or heading to it
     * with a lower party slot?
     */
    boolean outranked(PerchBody self, PerchBody.Slot s) {
        for (int i = 0; i < bodies.length; i++) {
            if (bodies[i] == self) continue;
            if (sits[i] == s) return true;
            // Equal party slots do not outrank each other.
            if (heading[i] == s && bodies[i].partySlot < self.partySlot) return true;
        }
        return false;
    }
}
