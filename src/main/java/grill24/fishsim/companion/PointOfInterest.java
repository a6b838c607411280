package grill24.fishsim.companion;

/**
 * An entity position handed to the brain as a point.
 *
 * @param id stable id of the point; for another party unit it is derived from that unit's
 *        lowest member slot (see {@link PartyLayer#pointId})
 */
public record PointOfInterest(PointOfInterest.Kind kind, int id, Vec pos, Vec vel, double radius) {

    public enum Kind {
        HOSTILE,
        CAT,
        DROPPED_ITEM,
        /** Another unit of the party. */
        COMPANION,
        PLAYER,
        WARMTH,
    }
}
