package grill24.fishsim.core;

/**
 * Locomotion mode of a fish. Every mode except {@link #STATIC} is simulated.
 */
public enum Locomotion {
    FREE_SWIM,
    GLIDE,
    DRIFT,
    BENTHIC,
    ANCHORED,
    STATIC;      // not simulated

    /**
     * Only STATIC is excluded, so any constant added later counts as simulated.
     */
    public boolean simulated() {
        return this != STATIC;
    }
}
