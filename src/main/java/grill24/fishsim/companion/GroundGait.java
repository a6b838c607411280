package grill24.fishsim.companion;

/**
 * How a grounded body walks.
 */
public enum GroundGait {
    /**
     * Body carried over planted feet.
     */
    CRAWL,
    /**
     * A long-bodied wave along the body.
     */
    RIPPLE
}
