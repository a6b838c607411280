package grill24.fishsim.companion;

/**
 * Pose overlays the animation layers can render.
 */
public enum PoseHint {
    NONE,
    DANCE,
    DIP,
    DROOP,
    GLEE,
    EXCITED,
    BEG,
    NOSE,
    TILT,
    MILD,
    WATCH,
    HIDE,
    DUCK,
    SLEEPY,
    PUFF,
    BITE,
    PEEK,
    NUZZLE,
    TREMBLE,
    SHIVER,
    MOON_GAZE
}
