package grill24.fishsim.companion;

import java.util.List;

/**
 * The hand clock: at most one body may take the owner's hand at a time. On a shared clock the body
 * that has waited longest since its last turn gets the next one, ties broken by party slot.
 */
final class HandClock {

    /**
     * Ticks left before the hand may be taken again.
     */
    int wait;
    /**
     * The body whose turn it is, re-elected each {@link #tick}.
     */
    PerchBody turn;

    /**
     * The bodies sharing this clock, or {@code null} for a private clock.
     */
    private final PerchBody[] bodies;

    /**
     * A private clock: {@link #ready(PerchBody)} only waits out {@link #wait}.
     */
    HandClock() {
        this.bodies = null;
    }

    private HandClock(List<PerchBody> bodies) {
        // Copied into an array, so later changes to the list do not change who shares the clock.
        this.bodies = bodies.toArray(new PerchBody[0]);
        for (PerchBody b : this.bodies) b.handClock = this;
    }

    /**
     * One clock shared by the given bodies; each body is pointed at it.
     */
    static HandClock shared(List<PerchBody> bodies) {
        return new HandClock(bodies);
    }

    boolean shared() {
        return bodies != null;
    }

    /**
     * Advance one tick and re-elect whose turn it is.
     */
    void tick() {
        // Decrement first so wait reaches 0 on its last tick and a turn can be elected that same
        // tick.
        if (wait > 0) wait--;
        // Cleared every tick, so no body holds a turn while wait runs.
        turn = null;
        if (wait > 0) return;
        // No turn while any body is heading to the hand or already on it.
        for (PerchBody b : bodies) {
            PerchBody.Slot to = b.heading();
            if (to != null && to.hand()) return;
            if (b.attached() && b.slot.hand()) return;
        }
        // Strict comparisons: the longest sinceHand wins, and on a tie the lower partySlot.
        for (PerchBody b : bodies)
            if (b.mayTakeHandTurn() && (turn == null
                    || b.sinceHand > turn.sinceHand
                    || b.sinceHand == turn.sinceHand && b.partySlot < turn.partySlot))
                turn = b;
    }

    /**
     * May {@code b} take the hand this tick?
     */
    boolean ready(PerchBody b) {
        // A private clock ignores turn and only waits out wait.
        return wait == 0 && (bodies == null || turn == b);
    }
}
