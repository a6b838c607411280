// Stand-in for GelatinUI's Label (not served by Maven Central): written from this project's callers.
package io.github.currenj.gelatinui.gui.components;

import io.github.currenj.gelatinui.gui.IRenderContext;
import io.github.currenj.gelatinui.gui.UIElement;
import net.minecraft.client.gui.Font;

/** One line of text, sized to it. */
public class Label extends UIElement<Label> {
    private static final Font FONT = new Font();
    private String text;
    private final int color;

    public Label(String text) {
        this(text, 0xFFFFFFFF);
    }

    public Label(String text, int color) {
        this.color = color;
        setText(text);
    }

    public String getText() { return text; }

    public Label setText(String text) {
        this.text = text;
        setSize(FONT.width(text), FONT.lineHeight);
        return this;
    }

    @Override protected void onUpdate(float deltaTime) {}

    @Override
    protected void renderSelf(IRenderContext context) {
        context.drawString(text, 0, 0, color);
    }

    @Override protected Label self() { return this; }
}
