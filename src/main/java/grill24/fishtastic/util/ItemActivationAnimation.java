package grill24.fishtastic.util;

/**
 * An animation the game renderer plays over the view when an item is activated, one at a time (see
 * {@link IGameRendererExtension}).
 */
public abstract class ItemActivationAnimation {
    /**
     * Advances the animation by one client tick.
     *
     * @return whether it keeps playing; the renderer drops it once this is false
     */
    public abstract boolean tick();
}
