package grill24.fishtastic.util;

import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

/** What the game renderer gains through its mixin: the item activation animation it plays. */
public interface IGameRendererExtension {
    /** Plays {@code animation} from now, in place of any playing one. */
    void fishtastic$displayItemActivation(ItemActivationAnimation animation);

    /** Plays the animation the supplier gives, in place of any playing one. */
    void fishtastic$displayItemActivation(Supplier<? extends ItemActivationAnimation> animation);

    /** The animation playing, or null. */
    @Nullable
    ItemActivationAnimation fishtastic$getActiveAnimation();

    /** Stops the playing animation, if any. */
    void fishtastic$cancelCurrentAnimation();
}
