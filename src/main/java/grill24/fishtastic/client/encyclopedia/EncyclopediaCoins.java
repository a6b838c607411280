package grill24.fishtastic.client.encyclopedia;

import grill24.fishtastic.Fishtastic;

import io.github.currenj.gelatinui.gui.IRenderContext;
import io.github.currenj.gelatinui.gui.UIElement;

import net.minecraft.resources.ResourceLocation;

/** The coin icon beside a reward: one coin, or a stack of them for a larger reward. */
public final class EncyclopediaCoins {
    private static final ResourceLocation ONE = Fishtastic.id("textures/gui/encyclopedia/coin.png");
    private static final ResourceLocation STACK = Fishtastic.id("textures/gui/encyclopedia/coins.png");

    private EncyclopediaCoins() {}

    /** A 16x16 icon for {@code coins} coins. */
    public static UIElement<?> icon(int coins) {
        return new Icon(coins > 1 ? STACK : ONE);
    }

    private static final class Icon extends UIElement<Icon> {
        private final ResourceLocation texture;

        Icon(ResourceLocation texture) {
            this.texture = texture;
            size.set(16, 16);
        }

        @Override protected void onUpdate(float deltaTime) {}

        @Override protected void renderSelf(IRenderContext context) {
            context.drawTexture(texture, 0, 0, 16, 16, 0, 0, 16, 16, 16, 16);
        }

        @Override protected Icon self() { return this; }
    }
}
