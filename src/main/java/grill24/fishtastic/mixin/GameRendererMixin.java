/*
 * Gives the game renderer one slot for an item activation animation. Setting an animation,
 * directly or through a supplier, replaces whatever was playing, and cancelling empties the slot.
 * At the end of each renderer tick the animation's own tick runs. A false result clears the slot,
 * so the getter returns null once the animation has finished.
 */
package grill24.fishtastic.mixin;

import grill24.fishtastic.util.IGameRendererExtension;
import grill24.fishtastic.util.ItemActivationAnimation;

import java.util.function.Supplier;

import net.minecraft.client.renderer.GameRenderer;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Gives the game renderer one item activation animation at a time, played on each renderer tick until
 * it ends or is cancelled.
 */
@Mixin(GameRenderer.class)
public abstract class GameRendererMixin implements IGameRendererExtension {
    @Unique
    @Nullable
    private ItemActivationAnimation fishtastic$activeAnimation;

    @Override
    public void fishtastic$displayItemActivation(ItemActivationAnimation animation) {
        this.fishtastic$activeAnimation = animation;
    }

    @Override
    public void fishtastic$displayItemActivation(Supplier<? extends ItemActivationAnimation> animation) {
        // The supplier is called right away, so the animation is built now rather than when it
        // first plays.
        this.fishtastic$activeAnimation = animation.get();
    }

    @Override
    @Nullable
    public ItemActivationAnimation fishtastic$getActiveAnimation() {
        return this.fishtastic$activeAnimation;
    }

    @Override
    public void fishtastic$cancelCurrentAnimation() {
        this.fishtastic$activeAnimation = null;
    }

    @Inject(method = "tick", at = @At("TAIL"))
    private void fishtastic$tickAnimation(CallbackInfo ci) {
        // The null check lets ticks pass with nothing playing; a false return from tick means the
        // animation is over and it is dropped.
        if (this.fishtastic$activeAnimation != null && !this.fishtastic$activeAnimation.tick()) {
            this.fishtastic$activeAnimation = null;
        }
    }
}
