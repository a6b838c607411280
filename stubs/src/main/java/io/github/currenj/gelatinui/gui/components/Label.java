// Stand-in for GelatinUI's Label (not served by Maven Central): written from this project's callers.
package io.github.currenj.gelatinui.gui.components;

import io.github.currenj.gelatinui.gui.IRenderContext;
import io.github.currenj.gelatinui.gui.UIElement;

/** One line of text. */
public class Label extends UIElement<Label> {
    private final String text;

    public Label(String text) {
        this.text = text;
    }

    public String getText() { return text; }

    @Override protected void onUpdate(float deltaTime) {}

    @Override
    protected void renderSelf(IRenderContext context) {
        context.drawString(text, 0, 0, 0xFFFFFFFF);
    }

    @Override protected Label self() { return this; }
}
