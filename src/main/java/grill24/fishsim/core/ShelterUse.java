/*
 * Names a fish's shelter-use mode; FishSpec's four-argument constructor defaults it to NONE.
 */
package grill24.fishsim.core;

public enum ShelterUse {
    NONE,
    VISITOR,
    SKITTISH,
    LURKER
}
