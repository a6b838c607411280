package grill24.fishtastic.client.encyclopedia.portrait;

import grill24.fishtastic.client.FishtasticClientConfig;

import io.github.currenj.gelatinui.gui.DirtyFlag;
import io.github.currenj.gelatinui.gui.IRenderContext;
import io.github.currenj.gelatinui.gui.UIElement;

/**
 * The back layer of a portrait: the theme's plate texture and the bubbles behind the fish.
 * It also advances the shared model each frame.
 */
public final class PortraitBackLayer extends UIElement<PortraitBackLayer> {
    /** When true, the model is not stepped here and must be advanced externally. */
    private static volatile boolean manualStepping = false;

    /**
     * This is static, so it switches stepping for every portrait at once.
     */
    public static void setManualStepping(boolean manual) {
        manualStepping = manual;
    }

    private final PortraitBubbles model;

    PortraitBackLayer(PortraitBubbles model) {
        this.model = model;
        size.set(PortraitBubbles.W, PortraitBubbles.H);
    }

    @Override
    protected void onUpdate(float deltaTime) {
        // Settings are re-read every frame so changes apply immediately.
        model.setPaused(!FishtasticClientConfig.isEncyclopediaPortraitAnimations());
        model.setReducedEffects(FishtasticClientConfig.isReducedCelebrationEffects());
        // The shared model is stepped here, once per update of this layer. If this layer is not
        // updated and stepping is not manual, the animation stops.
        if (!manualStepping) {
            model.step(deltaTime);
        }
        // Content is marked dirty every frame so the moving bubbles are redrawn.
        markDirty(DirtyFlag.CONTENT);
    }

    @Override
    protected void renderSelf(IRenderContext context) {
        // The scissor clips only the plate. It is popped before the bubbles, so they are not
        // limited by it.
        context.pushScissor(0, 0, PortraitBubbles.W, PortraitBubbles.H);
        context.drawTexture(model.theme().plateTexture,
                0.0F, 0.0F, 156.0F, 66.0F,
                0.0F, 0.0F, 156.0F, 66.0F, 156, 66);
        context.popScissor();
        PortraitRenderer.drawBubbles(context, model, false);
    }

    @Override
    protected PortraitBackLayer self() {
        return this;
    }
}
