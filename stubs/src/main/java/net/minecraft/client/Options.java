// Stand-in for Minecraft's Options (not served by Maven Central): written from this project's callers.
package net.minecraft.client;

/** The client's settings, at vanilla's defaults until the host changes them. */
public class Options {
    private final OptionInstance<ParticleStatus> particles = new OptionInstance<>(ParticleStatus.ALL);
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);
    private final OptionInstance<Double> textBackgroundOpacity = new OptionInstance<>(0.5);
    /** Text backgrounds behind chat only (vanilla's default): elsewhere the caller's fallback applies. */
    private final OptionInstance<Boolean> backgroundForChatOnly = new OptionInstance<>(true);
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public OptionInstance<ParticleStatus> particles() { return particles; }

    public OptionInstance<Integer> fov() { return fov; }

    public CameraType getCameraType() { return cameraType; }

    public void setCameraType(CameraType type) { this.cameraType = type; }

    /** The text background's opacity: {@code fallback} while backgrounds are for chat only, else the setting. */
    public float getBackgroundOpacity(float fallback) {
        return backgroundForChatOnly.get() ? fallback : textBackgroundOpacity.get().floatValue();
    }
}
