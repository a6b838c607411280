package grill24.fishsim.core;

/**
 * Flock steering constants for {@link FlockEngine}. Distances in blocks, speeds in blocks per
 * tick, accelerations in blocks per tick².
 */
public record Tunables(
        float cruiseSpeed,
        float maxSpeed,
        float maxAccel,
        /** Pull of a fish's speed toward cruise, per tick. */
        float cruiseGain,
        /** Random steering added each tick. */
        float wander,
        /** Fraction of vertical velocity kept per tick by fish that swim free. */
        float verticalKeep,
        /** Radius within which a fish aligns and gathers with its own species. */
        float neighbourRadius,
        /** Gap kept beyond the two half-lengths before separation pushes. */
        float separation,
        float separationWeight,
        float alignmentWeight,
        float cohesionWeight,
        /** Lateral and vertical avoidance margins (a half-length is added laterally). */
        float wallMargin,
        float verticalMargin,
        float avoidWeight,
        /** Distance the watcher's eye is kept at, and how hard a fish turns away inside it. */
        float watcherRadius,
        float watcherWeight,
        /** Height above the bed a bottom-dweller rides at. */
        float floorRide,
        /** Speed scale per locomotion, relative to free swimming. */
        float glideScale,
        float driftScale,
        float benthicScale,
        float anchoredScale,
        /** Free run needed per body length: swimming, gliding, on the floor. */
        float swimRun,
        float glideRun,
        float floorRun) {

    /** The ambient group flock. */
    public static final Tunables GROUP = new Tunables(
            0.04f, 0.09f, 0.008f, 0.08f, 0.004f, 0.85f,
            1.6f, 0.3f, 0.02f, 0.06f, 0.004f,
            0.4f, 0.3f, 0.02f,
            3.0f, 0.03f,
            0.05f,
            1.3f, 0.4f, 0.5f, 0.15f,
            2.0f, 3.0f, 1.0f);

    /** Speed scale of the locomotion; 0 for a fish that is not simulated. */
    public float speedScale(Locomotion loco) {
        return switch (loco) {
            case FREE_SWIM -> 1f;
            case GLIDE -> glideScale;
            case DRIFT -> driftScale;
            case BENTHIC -> benthicScale;
            case ANCHORED -> anchoredScale;
            case STATIC -> 0f;
        };
    }

    /** Free run a fish of this locomotion needs per body length. */
    public float runPerLength(Locomotion loco) {
        return switch (loco) {
            case GLIDE -> glideRun;
            case BENTHIC, ANCHORED -> floorRun;
            default -> swimRun;
        };
    }
}
