package grill24.fishsim.companion;

/**
 * First-person frustum test and line-of-sight visibility.
 *
 * <p>Visible iff <b>(a)</b> the point is in the view frustum and beyond the near plane,
 * and <b>(b)</b> {@link LocalVoxels#segmentClear} holds from the camera to the point.
 */
public final class Visibility {
    private Visibility() {}

    /** Horizontal aspect (16:9). The vertical half-extent is {@code tan(fov/2)*EDGE} and the horizontal
     *  half-extent is {@code tan(fov/2)*EDGE*ASPECT}. */
    public static final double ASPECT = 16.0 / 9.0;
    /** Points closer than this forward depth are outside the frustum (no far plane). */
    public static final double NEAR = 0.3;
    /** Fraction of the half-extent a point must be within, keeping it just inside the screen edge. */
    private static final double EDGE = 0.92;

    /** Frustum check only, without occlusion. */
    public static boolean inFrustum(OwnerState o, Vec p) {
        Vec cam = o.camera();
        Vec f = o.look();
        Vec r = f.cross(Vec.UP).normalize();
        // When looking straight up or down, look is parallel to UP and the cross product vanishes,
        // so a flat right vector stands in.
        if (r.lengthSqr() < 1e-9) r = o.flatRight(); // looking straight up/down
        // Up is built from right and look, so all three axes stay mutually perpendicular.
        Vec u = r.cross(f);
        Vec d = p.sub(cam);
        double fwd = d.dot(f);
        // This also rejects points behind the camera and keeps the divisions below away from tiny
        // depths.
        if (fwd < NEAR) return false;
        // For example, fov 70 gives tan(35°) 0.700 × 0.92 ≈ 0.644 vertically, and × 16/9 ≈ 1.145
        // horizontally.
        double tanV = Math.tan(Math.toRadians(o.fovDeg() / 2.0)) * EDGE;
        double h = Math.abs(d.dot(u)) / fwd;       // vertical half-extent ratio
        double t = Math.abs(d.dot(r)) / fwd;       // horizontal half-extent ratio
        return h < tanV && t < tanV * ASPECT;
    }

    /** Full predicate: in frustum AND clear line of sight from the camera. */
    public static boolean visible(OwnerState o, Vec p, LocalVoxels voxels) {
        // The cheap frustum test runs first and short-circuits the voxel walk.
        return inFrustum(o, p) && voxels.segmentClear(o.camera(), p, 0.0);
    }

    /** Angle (degrees) of a target from the view center. */
    public static double angleFromCenterDeg(OwnerState o, Vec p) {
        Vec d = p.sub(o.camera()).normalize();
        // The clamp keeps rounding past ±1 from turning acos into NaN.
        return Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, d.dot(o.look())))));
    }
}
