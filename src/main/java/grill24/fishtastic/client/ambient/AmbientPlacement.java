package grill24.fishtastic.client.ambient;

import grill24.fishsim.core.Locomotion;

/** Where in a water column an ambient fish is put, as a local height between {@code low} and {@code high}. */
public final class AmbientPlacement {
    /** Height above the bed a bottom-dweller is put at (the flock rides the floor at this height too). */
    public static final float FLOOR_RIDE = 0.05f;

    private AmbientPlacement() {
    }

    /**
     * Bottom-dwellers (BENTHIC, ANCHORED) sit just above the {@code bed}; other fish at fraction
     * {@code t} from {@code low} to {@code high}. The result is kept within [low, high] ({@code low}
     * when the range is empty); a bottom-dweller without a known bed is placed as a swimmer.
     */
    public static float height(Locomotion locomotion, float bed, float low, float high, float t) {
        boolean floor = (locomotion == Locomotion.BENTHIC || locomotion == Locomotion.ANCHORED) && Float.isFinite(bed);
        float y = floor ? bed + FLOOR_RIDE : low + t * (high - low);
        return Math.max(low, Math.min(high, y));
    }
}
