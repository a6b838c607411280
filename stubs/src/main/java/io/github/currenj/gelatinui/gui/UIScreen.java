// Stand-in for GelatinUI's UIScreen (not served by Maven Central): written from this project's callers.
package io.github.currenj.gelatinui.gui;

import org.joml.Vector2f;

import java.util.ArrayList;
import java.util.List;

/**
 * The root of a UI: top-level elements (positions in screen GUI units), drawn in the order added. The
 * pointer hovers the topmost element under it that has handlers or a tooltip (enter/exit events fire as
 * that changes, and its tooltip, or its nearest parent's, follows the mouse); a click goes to the elements
 * under the pointer from the top down until one consumes it.
 */
public class UIScreen {
    private final List<UIElement<?>> elements = new ArrayList<>();
    private int width;
    private int height;
    private UIElement<?> hovered;
    private UIElement<?> shownTooltip;
    private int mouseX;
    private int mouseY;

    public UIScreen(int width, int height) {
        resize(width, height);
    }

    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public <E extends UIElement<?>> E addElement(E element) {
        elements.add(element);
        return element;
    }

    public void clearElements() {
        elements.clear();
        hovered = null;
        shownTooltip = null;
    }

    public void update(float deltaTime) {
        for (UIElement<?> element : new ArrayList<>(elements)) element.update(deltaTime);
        if (shownTooltip != null) {
            shownTooltip.update(deltaTime);
            placeTooltip();
        }
    }

    /** Draws every element, then the shown tooltip on top. */
    public void render(IRenderContext context) {
        for (UIElement<?> element : new ArrayList<>(elements)) element.render(context);
        if (shownTooltip != null) shownTooltip.render(context);
    }

    public void onMouseMove(int x, int y) {
        mouseX = x;
        mouseY = y;
        UIElement<?> target = null;
        for (UIElement<?> e : underPointer(x, y)) {
            if (e.isInteractive()) {
                target = e;
                break;
            }
        }
        if (target != hovered) {
            if (hovered != null) hovered.dispatch(new UIEvent(UIEvent.Type.MOUSE_EXIT, x, y));
            hovered = target;
            if (target != null) target.dispatch(new UIEvent(UIEvent.Type.MOUSE_ENTER, x, y));
        }
        shownTooltip = null;
        for (UIElement<?> e = hovered; e != null && shownTooltip == null; e = e.parent) shownTooltip = e.getTooltip();
        if (shownTooltip != null) placeTooltip();
    }

    /** True when an element consumed the click. */
    public boolean onMouseClick(int x, int y, int button) {
        return send(new UIEvent(UIEvent.Type.CLICK, x, y));
    }

    public boolean onMouseRelease(int x, int y, int button) {
        return send(new UIEvent(UIEvent.Type.RELEASE, x, y));
    }

    private boolean send(UIEvent event) {
        for (UIElement<?> e : underPointer((int) event.getMouseX(), (int) event.getMouseY())) {
            if (e.dispatch(event)) return true;
        }
        return false;
    }

    /** Visible elements whose bounds hold the point, topmost first (children above their container). */
    private List<UIElement<?>> underPointer(int x, int y) {
        List<UIElement<?>> out = new ArrayList<>();
        for (int i = elements.size() - 1; i >= 0; i--) collect(elements.get(i), x, y, out);
        return out;
    }

    private static void collect(UIElement<?> e, int x, int y, List<UIElement<?>> out) {
        if (!e.isVisible()) return;
        if (e instanceof UIContainer<?> c) {
            for (int i = c.children.size() - 1; i >= 0; i--) collect(c.children.get(i), x, y, out);
        }
        if (e.getBounds().contains(x + 0.5, y + 0.5)) out.add(e);
    }

    /** Beside the mouse (12 right, 12 up), flipped left or pushed up to stay on the screen. */
    private void placeTooltip() {
        float s = shownTooltip.getScale();
        float w = shownTooltip.size.x * s, h = shownTooltip.size.y * s;
        float x = mouseX + 12, y = mouseY - 12;
        if (x + w > width) x = Math.max(0, mouseX - 12 - w);
        y = Math.max(0, Math.min(y, height - h));
        shownTooltip.setPosition(new Vector2f(x, y));
    }
}
