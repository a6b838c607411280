package grill24.fishsim.companion;

/**
 * The owner's state for one tick.
 *
 * <p>All positions are world-space meters. {@link #eye} is the eye position; {@link #feet}
 * and {@link #chest} are derived from it by fixed offsets (see the constants below).
 *
 * @param eye        the owner's eye position.
 * @param velocity   the owner's per-tick movement delta, {@code m/tick}.
 * @param yawDeg     the camera's yaw, degrees.
 * @param pitchDeg   the camera's pitch, degrees.
 * @param sprinting  whether the owner is sprinting.
 * @param teleported this tick included a large instantaneous displacement.
 * @param firstPerson the owner is in first-person.
 * @param fovDeg     the field of view, degrees.
 * @param inWater    the owner's body is in water.
 */
public record OwnerState(
        Vec eye,
        Vec velocity,
        float yawDeg,
        float pitchDeg,
        boolean sprinting,
        boolean teleported,
        boolean firstPerson,
        float fovDeg,
        boolean inWater,
        boolean riding,
        boolean gliding,
        double landedFall) {
    /** An owner neither riding nor gliding, with no landed fall. */
    public OwnerState(Vec eye, Vec velocity, float yawDeg, float pitchDeg, boolean sprinting,
                      boolean teleported, boolean firstPerson, float fovDeg, boolean inWater) {
        // Defaults to not riding and not gliding.
        this(eye, velocity, yawDeg, pitchDeg, sprinting, teleported, firstPerson, fovDeg, inWater,
                false, false);
    }
    /** An owner with no landed fall. */
    public OwnerState(Vec eye, Vec velocity, float yawDeg, float pitchDeg, boolean sprinting,
                      boolean teleported, boolean firstPerson, float fovDeg, boolean inWater,
                      boolean riding, boolean gliding) {
        // Defaults landedFall to 0.
        this(eye, velocity, yawDeg, pitchDeg, sprinting, teleported, firstPerson, fovDeg, inWater,
                riding, gliding, 0);
    }

    /** Eye-to-feet drop, meters. */
    public static final double EYE_HEIGHT = 1.62;
    /** Standing player height, meters. */
    public static final double BODY_HEIGHT = 1.8;
    /** Player collision half-extent in X/Z, meters. */
    public static final double BODY_RADIUS = 0.30;
    /** Eye-to-chest drop, used as the follow anchor's vertical offset. A rough centre-of-mass proxy. */
    public static final double CHEST_DROP = 0.5;
    /** Third-person camera pull-back distance, meters. */
    public static final double THIRD_PERSON_DISTANCE = 4.0;

    /** The owner's feet, world-space. */
    public Vec feet() { return eye.add(0.0, -EYE_HEIGHT, 0.0); }

    /** The follow anchor point: a fixed offset below the eye. */
    public Vec chest() { return eye.add(0.0, -CHEST_DROP, 0.0); }

    /** The full 3D camera-forward (look) vector, built from yaw and pitch. */
    public Vec look() { return Vec.fromYawPitch(yawDeg, pitchDeg); }

    /** Horizontal camera-forward. */
    public Vec flatForward() { return Vec.fromYawPitch(yawDeg, 0.0); }

    /** Horizontal, screen-right. */
    public Vec flatRight() { return flatForward().cross(Vec.UP); }

    /** The camera position: the eye in first person; in third person, the point behind the eye
        along the look direction. */
    public Vec camera() {
        // This is a straight pull-back with no collision test, so in third person the point may
        // lie inside blocks.
        return firstPerson ? eye : eye.sub(look().scale(THIRD_PERSON_DISTANCE));
    }

    /** Horizontal speed in m/tick. */
    public double horizontalSpeed() { return velocity.horizontalLength(); }
}
