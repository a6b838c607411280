// Stand-in for GelatinUI's SpriteRectangle (not served by Maven Central): written from this project's callers.
package io.github.currenj.gelatinui.gui.components;

import io.github.currenj.gelatinui.gui.DirtyFlag;
import io.github.currenj.gelatinui.gui.IRenderContext;
import io.github.currenj.gelatinui.gui.UIElement;

/** A box drawn with a sprite (or a flat colour without one), with optional centred text. */
public abstract class SpriteRectangle<T extends SpriteRectangle<T>> extends UIElement<T> {
    private final SpriteData sprite;
    private final int color = 0xFF8B8B8B;
    private String text;
    private final int textColor = 0xFFFFFFFF;

    protected SpriteRectangle(float width, float height, SpriteData sprite) {
        this.sprite = sprite;
        size.set(width, height);
    }

    public String getText() { return text; }

    public T setText(String text) {
        this.text = text;
        markDirty(DirtyFlag.CONTENT);
        return self();
    }

    @Override protected void onUpdate(float deltaTime) {}

    @Override
    protected void renderSelf(IRenderContext context) {
        int w = (int) size.x, h = (int) size.y;
        if (sprite != null) context.drawSprite(sprite, 0, 0, w, h);
        else context.fill(0, 0, w, h, color);
        if (text != null && !text.isEmpty()) {
            context.drawString(text, (w - context.getStringWidth(text) + 1) / 2, (h - 8) / 2, textColor);
        }
    }

    /** The plain sprite rectangle. */
    public static final class SpriteRectangleImpl extends SpriteRectangle<SpriteRectangleImpl> {
        public SpriteRectangleImpl(float width, float height, SpriteData sprite) {
            super(width, height, sprite);
        }

        @Override protected SpriteRectangleImpl self() { return this; }
    }
}
