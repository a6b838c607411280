package grill24.fishtastic.client.encyclopedia.portrait;

import grill24.fishtastic.client.FishtasticClientConfig;

import io.github.currenj.gelatinui.gui.IRenderContext;
import io.github.currenj.gelatinui.gui.UIElement;
import io.github.currenj.gelatinui.gui.UIEvent;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;

import org.joml.Vector2f;

/**
 * The plate's top layer: front bubbles, the frame ring, and click handling. Clicks on the plate are consumed here.
 */
public final class PortraitFrontLayer extends UIElement<PortraitFrontLayer> {

    private static final int FRAME = 0x78000000; // ~47% opaque black plate edge

    private final PortraitBubbles model;

    PortraitFrontLayer(PortraitBubbles model) {
        this.model = model;
        size.set(PortraitBubbles.W, PortraitBubbles.H);
    }

    @Override
    protected void onUpdate(float deltaTime) {
        // no per-frame work here
    }

    @Override
    protected void renderSelf(IRenderContext context) {
        // Front bubbles are drawn before the frame so the ring always covers them.
        PortraitRenderer.drawBubbles(context, model, true);

        int w = PortraitBubbles.W, h = PortraitBubbles.H;
        // The side strips span only 1..h-1, so the translucent corners are not filled twice and
        // darkened.
        context.fill(0, 0, w, 1, FRAME);
        context.fill(0, h - 1, w, h, FRAME);
        context.fill(0, 1, 1, h - 1, FRAME);
        context.fill(w - 1, 1, w, h - 1, FRAME);
    }

    @Override
    protected boolean onEvent(UIEvent event) {
        if (event.getType() == UIEvent.Type.CLICK) {
            Vector2f origin = getGlobalPosition();
            float scale = getGlobalScale();
            // Converts screen coordinates to unscaled plate coordinates, the space PortraitBubbles
            // works in.
            float px = (event.getMouseX() - origin.x) / scale;
            float py = (event.getMouseY() - origin.y) / scale;
            // sync the pause state with the animation setting before handling the click
            model.setPaused(!FishtasticClientConfig.isEncyclopediaPortraitAnimations());
            if (model.click(px, py)) {
                playPop(model.theme().isLava());
            }
            // Clicks are consumed even when the model rejects them, so they never reach elements
            // below.
            return true; // consumed
        }
        return super.onEvent(event);
    }

    /** Plays the pop sound for an accepted click; lava zones use the lava pop. */
    private static void playPop(boolean lava) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.getSoundManager() == null) {
            return;
        }
        // A separate random source for pitch leaves the seeded simulation rng untouched.
        RandomSource rnd = RandomSource.create();
        if (lava) {
            // Pitch ranges over 0.8-1.1 here and 0.9-1.3 in the water branch.
            float pitch = 0.8f + rnd.nextFloat() * 0.3f;
            mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.LAVA_POP, pitch, 0.20f));
        } else {
            float pitch = 0.9f + rnd.nextFloat() * 0.4f;
            mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, pitch, 0.35f));
        }
    }

    @Override
    protected PortraitFrontLayer self() {
        return this;
    }
}
