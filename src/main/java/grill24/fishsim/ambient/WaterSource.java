package grill24.fishsim.ambient;

/**
 * Water evidence for one local query rectangle, as bit flags and heights.
 * What decides them stays behind the implementing adapter.
 *
 * <p>Coordinates are world block coordinates.</p>
 */
public interface WaterSource {
    /** Chunk loaded. */
    int LOADED = 1;
    /** Fluid present. */
    int WATER = 2;
    /** Collision-probe wet. */
    int COLLISION = 4;
    /** All flags. */
    int ALL = LOADED | WATER | COLLISION;

    /** Key identifying the context of a column; 0 by default. */
    default Object contextKey(int x, int surfaceY, int z) { return 0; }

    /** Bitmask at an absolute position. */
    int flags(int x, int y, int z);

    /** Top of the fluid as a block offset 0..1, or NaN. */
    float fluidTop(int x, int y, int z);

    /** Top of the collision shape at a wet position. */
    float collisionTop(int x, int y, int z);
}
