package grill24.fishsim.companion;

/**
 * Minimal block occupancy test for the domain core: "is this world block solid."
 * The host adapts its block access to this; the core never sees Minecraft types.
 *
 * <p>The optional fluid queries default to dry, so adapters that only know
 * solidity need not implement them.</p>
 */
@FunctionalInterface
public interface BlockQuery {
    /**
     * This is the only method an adapter must implement; the water queries default to dry with a
     * full-cell top.
     */
    boolean solid(int x, int y, int z);

    /** Does this cell hold water? */
    default boolean water(int x, int y, int z) { return false; }

    /** The water surface's fraction of the cell; 1 by default. */
    default float top(int x, int y, int z) { return 1f; }
}
