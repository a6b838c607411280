package grill24.fishsim.companion;

/**
 * An immutable 3-vector in world blocks. Yaw and pitch follow Minecraft: yaw 0 faces +z and turns
 * toward -x, positive pitch looks down.
 */
public record Vec(double x, double y, double z) {

    public static final Vec ZERO = new Vec(0, 0, 0);
    public static final Vec UP = new Vec(0, 1, 0);

    /** The unit look vector for a yaw and pitch, in degrees. */
    public static Vec fromYawPitch(double yawDeg, double pitchDeg) {
        double y = Math.toRadians(yawDeg), p = Math.toRadians(pitchDeg);
        double c = Math.cos(p);
        return new Vec(-Math.sin(y) * c, -Math.sin(p), Math.cos(y) * c);
    }

    /** The yaw of this direction, degrees; the inverse of {@link #fromYawPitch}. */
    public double yawDeg() {
        return Math.toDegrees(Math.atan2(-x, z));
    }

    public Vec add(Vec o) { return new Vec(x + o.x, y + o.y, z + o.z); }

    public Vec add(double dx, double dy, double dz) { return new Vec(x + dx, y + dy, z + dz); }

    public Vec sub(Vec o) { return new Vec(x - o.x, y - o.y, z - o.z); }

    public Vec scale(double k) { return new Vec(x * k, y * k, z * k); }

    public double dot(Vec o) { return x * o.x + y * o.y + z * o.z; }

    public Vec cross(Vec o) {
        return new Vec(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x);
    }

    public double lengthSqr() { return x * x + y * y + z * z; }

    public double length() { return Math.sqrt(lengthSqr()); }

    public double horizontalLength() { return Math.sqrt(x * x + z * z); }

    public Vec horizontal() { return new Vec(x, 0, z); }

    /** The unit vector along this one; zero stays zero. */
    public Vec normalize() {
        double l = length();
        return l < 1e-12 ? ZERO : scale(1 / l);
    }

    /** This vector, shortened to {@code max} when longer. */
    public Vec clampLength(double max) {
        double l = length();
        return l > max ? scale(max / l) : this;
    }

    public double distanceTo(Vec o) { return sub(o).length(); }

    public Vec lerp(Vec to, double t) {
        return new Vec(x + (to.x - x) * t, y + (to.y - y) * t, z + (to.z - z) * t);
    }
}
