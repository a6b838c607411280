/*
 * Clickable button drawn by nine-slicing the vanilla button sprite to any size, swapping to the
 * highlighted sprite while hovered. The centred label gets a drop shadow and is also the button's
 * narration. Optional hit padding enlarges only the mouse bounds.
 */
package grill24.fishtastic.client.encyclopedia.page;

import grill24.fishtastic.client.Narrated;
import grill24.fishtastic.util.Ids;

import io.github.currenj.gelatinui.gui.DirtyFlag;
import io.github.currenj.gelatinui.gui.IRenderContext;
import io.github.currenj.gelatinui.gui.UIElement;
import io.github.currenj.gelatinui.gui.components.SpriteData;
import io.github.currenj.gelatinui.gui.components.SpriteRenderMode;

import java.awt.geom.Rectangle2D;

import net.minecraft.resources.ResourceLocation;

/** Button drawn with the vanilla button sprite and a centered label. */
public final class PageButton extends UIElement<PageButton> implements Narrated {
    private static final ResourceLocation BUTTON = Ids.withDefaultNamespace("textures/gui/sprites/widget/button.png");
    private static final ResourceLocation BUTTON_HOT = Ids.withDefaultNamespace("textures/gui/sprites/widget/button_highlighted.png");

    private final String label;
    private boolean hovered;
    /**
     * All four paddings are zero until hitPadding is called.
     */
    private int hitPadLeft, hitPadTop, hitPadRight, hitPadBottom;

    public PageButton(int w, int h, String label, Runnable action) {
        this.size.set(w, h);
        this.label = label;
        onMouseEnter(e -> hovered = true);
        onMouseExit(e -> hovered = false);
        onClick(e -> action.run());
    }

    @Override
    public String narration() {
        return label;
    }

    /** Expands only the mouse hit area; the drawn widget keeps its exact rectangle. */
    public PageButton hitPadding(int left, int top, int right, int bottom) {
        // Negative values clamp to 0, so padding can only enlarge the clickable area.
        this.hitPadLeft = Math.max(0, left);
        this.hitPadTop = Math.max(0, top);
        this.hitPadRight = Math.max(0, right);
        this.hitPadBottom = Math.max(0, bottom);
        // Marking layout dirty makes the element compute its bounds again with the new padding.
        markDirty(DirtyFlag.LAYOUT);
        return this;
    }

    @Override
    protected Rectangle2D calculateBounds() {
        Rectangle2D bounds = super.calculateBounds();
        // Padding is given in unscaled pixels and multiplied by the global scale to match the
        // bounds, so a padding of 1 at scale 2 adds 2 on that side.
        float scale = getGlobalScale();
        return new Rectangle2D.Float(
            (float) bounds.getX() - hitPadLeft * scale,
            (float) bounds.getY() - hitPadTop * scale,
            (float) bounds.getWidth() + (hitPadLeft + hitPadRight) * scale,
            (float) bounds.getHeight() + (hitPadTop + hitPadBottom) * scale);
    }

    @Override
    protected void onUpdate(float dt) {}

    @Override
    protected void renderSelf(IRenderContext c) {
        int w = (int) this.size.x, h = (int) this.size.y;
        SpriteData sprite = new SpriteData(hovered ? BUTTON_HOT : BUTTON)
            .uv(0, 0, 200, 20).textureSize(200, 20).renderMode(SpriteRenderMode.SLICE).slice(3, 3, 3, 3);
        c.enableBlend();
        c.drawSprite(sprite, 0f, 0f, w, h);
        // For a 34 by 14 button with a label 6 wide, x = (34 - 5) / 2 = 14 and y = (14 - 8) / 2 =
        // 3.
        int tw = c.getStringWidth(label), x = (w - (tw - 1)) / 2, y = (h - 8) / 2;
        // The dark copy one pixel down and right is drawn first as a shadow; the label on top
        // turns pale yellow while hovered.
        c.drawString(label, x + 1, y + 1, 0xFF3F3F3F);
        c.drawString(label, x, y, hovered ? 0xFFFFFFA0 : 0xFFFFFFFF);
    }

    @Override
    protected PageButton self() {
        return this;
    }
}
