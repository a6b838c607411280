// Stand-in for Minecraft's CameraType (not served by Maven Central): written from this project's callers.
package net.minecraft.client;

/** Where the camera sits: at the eyes, or behind or in front of the player. */
public enum CameraType {
    FIRST_PERSON(true), THIRD_PERSON_BACK(false), THIRD_PERSON_FRONT(false);

    private final boolean firstPerson;

    CameraType(boolean firstPerson) {
        this.firstPerson = firstPerson;
    }

    public boolean isFirstPerson() { return firstPerson; }
}
