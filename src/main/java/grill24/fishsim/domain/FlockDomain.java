package grill24.fishsim.domain;

/**
 * The space a flock lives in, in domain-local coordinates (l = lateral, y = vertical,
 * d = depth, each measured from the domain origin).
 */
public interface FlockDomain {

    /** Whether the point lies in the water (below the top-margin band). */
    boolean contains(float l, float y, float d);

    float minLateral();
    float maxLateral();
    float minVertical();
    float maxVertical();
    float minDepth();
    float maxDepth();

    /** Depth-layer centres across the domain. */
    float[] layerDepths();

    /** Longest free interior run, the size gate for the fish the domain can hold. */
    float sizeGateRun();

    /** The bed under the water, for bottom-dwellers. */
    FloorField floor();

    /** Push away from walls, bottom and top into out[0..2]; outside the domain, a pull toward water. */
    void avoidance(float l, float y, float d, float margin, float marginVertical, float[] out);

    /** Pulls pos[] back inside along the prev→pos segment. */
    void constrain(float prevL, float prevY, float prevD, float[] pos);

    /** Signed distance to the nearest wall: positive in water. */
    float wallDistance(float l, float y, float d);
}
