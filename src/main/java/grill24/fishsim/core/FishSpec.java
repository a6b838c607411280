package grill24.fishsim.core;

/**
 * A fish's spec: length, locomotion, facing flag, species index and shelter use.
 *
 * @param length     body length
 * @param locomotion locomotion mode
 * @param species    species index
 * @param shelterUse shelter use, {@link ShelterUse#NONE} by default
 */
public record FishSpec(float length, Locomotion locomotion, boolean mirrored, int species, ShelterUse shelterUse) {

    /**
     * The four-argument form defaults shelter use to NONE.
     */
    public FishSpec(float length, Locomotion locomotion, boolean mirrored, int species) {
        this(length, locomotion, mirrored, species, ShelterUse.NONE);
    }

    /**
     * This returns a new spec and leaves this one unchanged.
     */
    public FishSpec withShelterUse(ShelterUse use) {
        return new FishSpec(length, locomotion, mirrored, species, use);
    }
}
