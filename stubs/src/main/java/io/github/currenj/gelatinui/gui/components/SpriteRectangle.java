// Stand-in for GelatinUI's SpriteRectangle (not served by Maven Central): written from this project's callers.
package io.github.currenj.gelatinui.gui.components;

import io.github.currenj.gelatinui.gui.DirtyFlag;
import io.github.currenj.gelatinui.gui.UIElement;

/** A box drawn with a sprite, with optional centred text. */
public abstract class SpriteRectangle<T extends SpriteRectangle<T>> extends UIElement<T> {
    private String text;

    public String getText() { return text; }

    public T setText(String text) {
        this.text = text;
        markDirty(DirtyFlag.CONTENT);
        return self();
    }
}
