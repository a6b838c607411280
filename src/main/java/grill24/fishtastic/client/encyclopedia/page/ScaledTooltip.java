/*
 * Word-wraps each line to 170 pixels, sizes a body from the widest wrapped line plus padding, and
 * shows that body scaled by k inside a container sized to the scaled result. Each wrapped piece
 * keeps its source line's colour. textOf reads the wrapped text back out of a container built this
 * way.
 */
package grill24.fishtastic.client.encyclopedia.page;

import grill24.fishtastic.client.FreeformContainer;

import io.github.currenj.gelatinui.gui.IRenderContext;
import io.github.currenj.gelatinui.gui.IUIElement;
import io.github.currenj.gelatinui.gui.UIElement;

import java.util.ArrayList;
import java.util.List;

/**
 * A tooltip drawn at a given scale: the body is laid out at 1x and scaled by {@code k} inside a
 * {@link FreeformContainer} sized to match.
 */
public final class ScaledTooltip {
    private ScaledTooltip() {}

    /** One tooltip line, colour baked per row. */
    public record Line(String text, int rgb) {}
    public static Line line(String text, int rgb) { return new Line(text, rgb); }

    private static final int MAX_LINE_WIDTH = 170;

    /**
     * A k below 1 is treated as 1, both for the body scale and the wrapper size, so the container
     * always matches the scaled body.
     */
    public static UIElement<?> of(int k, List<Line> lines) {
        List<Line> wrapped = new ArrayList<>();
        for (Line line : lines) {
            for (String part : PageSurface.wrap(line.text(), MAX_LINE_WIDTH)) {
                wrapped.add(new Line(part, line.rgb()));
            }
        }
        int w = 0;
        for (Line line : wrapped) w = Math.max(w, PageSurface.width(line.text()));
        // Adds 3 pixels of inset on each side, so a widest line of 100 pixels gives a body width
        // of 106.
        w += 6;
        // Each line takes 9 pixels plus 4 of padding, so three wrapped lines give a height of 31.
        int h = wrapped.size() * 9 + 4;

        Body body = new Body(wrapped, w, h);
        body.setTargetScale(Math.max(1, k), false);

        FreeformContainer wrapper = new FreeformContainer();
        wrapper.addChild(body);
        wrapper.setSize(w * Math.max(1, k), h * Math.max(1, k));
        return wrapper;
    }

    public static UIElement<?> of(int k, Line... lines) {
        return of(k, List.of(lines));
    }

    /** A built tooltip's wrapped text in reading order. */
    public static String textOf(UIElement<?> wrapper) {
        List<String> out = new ArrayList<>();
        // Any element not built by of yields an empty string, since only a FreeformContainer
        // holding a Body is read.
        if (wrapper instanceof FreeformContainer c) {
            for (IUIElement child : c.getChildren()) {
                if (child instanceof Body b) for (Line l : b.lines) out.add(l.text());
            }
        }
        return String.join(" ", out);
    }

    private static final class Body extends UIElement<Body> {
        private final List<Line> lines;

        Body(List<Line> lines, int w, int h) {
            this.lines = lines;
            this.size.set(w, h);
        }

        @Override protected void onUpdate(float deltaTime) {}

        @Override
        protected void renderSelf(IRenderContext c) {
            int w = (int) size.x, h = (int) size.y;
            c.fill(0, 0, w, h, 0xF0100010);                       // the MC tooltip's own fill
            int border = 0xC85000FF;                              // translucent purple
            // The border is four 1-pixel strips over the fill, and the side strips skip the corner
            // rows already covered.
            c.fill(0, 0, w, 1, border);
            c.fill(0, h - 1, w, h, border);
            c.fill(0, 1, 1, h - 1, border);
            c.fill(w - 1, 1, w, h - 1, border);
            for (int i = 0; i < lines.size(); i++) {
                // The alpha is forced opaque because the stored colour is 24-bit RGB.
                c.drawString(lines.get(i).text(), 3, 3 + i * 9, 0xFF000000 | lines.get(i).rgb());
            }
        }

        @Override
        protected Body self() { return this; }
    }
}
