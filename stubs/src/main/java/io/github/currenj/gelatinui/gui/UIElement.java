// Stand-in for GelatinUI's UIElement (not served by Maven Central): written from this project's callers.
package io.github.currenj.gelatinui.gui;

import org.joml.Vector2f;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.function.Consumer;

/**
 * A UI element: a position in its parent's coordinates, a size and a scale (both eased toward their
 * targets each update when asked to animate), visibility, dirty flags, pointer handlers and a tooltip.
 * It draws itself in its own coordinates; its screen bounds follow every parent's position and scale.
 */
public abstract class UIElement<T extends UIElement<T>> implements IUIElement {
    private static final float EASE_PER_SECOND = 12f;

    protected final Vector2f size = new Vector2f();
    private final Vector2f position = new Vector2f();
    private final Vector2f targetPosition = new Vector2f();
    private float scale = 1f;
    private float targetScale = 1f;
    private boolean visible = true;
    UIElement<?> parent;
    private String debugName;
    private final EnumSet<DirtyFlag> dirty = EnumSet.allOf(DirtyFlag.class);
    private Rectangle2D bounds;
    private final List<Consumer<UIEvent>> onClickActions = new ArrayList<>();
    private final List<Consumer<UIEvent>> onMouseEnterActions = new ArrayList<>();
    private final List<Consumer<UIEvent>> onMouseExitActions = new ArrayList<>();
    private UIElement<?> tooltip;
    boolean hovered;

    /** Per-frame work; {@code deltaTime} in seconds. */
    protected abstract void onUpdate(float deltaTime);

    /** Draws this element in its own coordinates. */
    protected abstract void renderSelf(IRenderContext context);

    protected abstract T self();

    // ---- geometry ----

    public T setPosition(Vector2f position) {
        this.position.set(position);
        this.targetPosition.set(position);
        markDirty(DirtyFlag.LAYOUT);
        return self();
    }

    public Vector2f getTargetPosition() { return new Vector2f(targetPosition); }

    public T setSize(float width, float height) {
        size.set(width, height);
        markDirty(DirtyFlag.LAYOUT);
        return self();
    }

    public Vector2f getSize() { return new Vector2f(size); }

    /** Scales toward {@code target} (about the top-left corner), eased over the next updates, or at once. */
    public T setTargetScale(float target, boolean animate) {
        targetScale = target;
        if (!animate) scale = target;
        markDirty(DirtyFlag.LAYOUT);
        return self();
    }

    public float getScale() { return scale; }

    public Vector2f getGlobalPosition() {
        if (parent == null) return new Vector2f(position);
        float s = parent.getGlobalScale();
        return parent.getGlobalPosition().add(position.x * s, position.y * s);
    }

    public float getGlobalScale() {
        return parent == null ? scale : parent.getGlobalScale() * scale;
    }

    @Override
    public Rectangle2D getBounds() {
        if (bounds == null || dirty.contains(DirtyFlag.LAYOUT)) {
            bounds = calculateBounds();
            dirty.remove(DirtyFlag.LAYOUT);
        }
        return bounds;
    }

    /** The screen rectangle: the global position and the size times the global scale. */
    protected Rectangle2D calculateBounds() {
        Vector2f at = getGlobalPosition();
        float s = getGlobalScale();
        return new Rectangle2D.Float(at.x, at.y, size.x * s, size.y * s);
    }

    // ---- state ----

    @Override public boolean isVisible() { return visible; }

    @Override public UIElement<?> getParent() { return parent; }

    public String getDebugName() { return debugName; }

    public T setDebugName(String debugName) {
        this.debugName = debugName;
        return self();
    }

    /** LAYOUT also reaches the children (their bounds move too); CONTENT also reaches the parents (they redraw). */
    public void markDirty(DirtyFlag flag) {
        boolean had = dirty.contains(flag);
        dirty.add(flag);
        if (flag == DirtyFlag.LAYOUT) {
            bounds = null;
            markDirty(DirtyFlag.CONTENT);
        } else if (!had && parent != null) {
            parent.markDirty(DirtyFlag.CONTENT);
        }
    }

    // ---- pointer ----

    public T onClick(Consumer<UIEvent> action) {
        onClickActions.add(action);
        return self();
    }

    public T onMouseEnter(Consumer<UIEvent> action) {
        onMouseEnterActions.add(action);
        return self();
    }

    public T onMouseExit(Consumer<UIEvent> action) {
        onMouseExitActions.add(action);
        return self();
    }

    /** Shows {@code content} beside the mouse on {@code screen} while this element is hovered. */
    public T tooltip(UIScreen screen, UIElement<?> content) {
        this.tooltip = content;
        return self();
    }

    public UIElement<?> getTooltip() { return tooltip; }

    /** Whether the pointer has anything to do here: handlers or a tooltip. */
    boolean isInteractive() {
        return tooltip != null || !onClickActions.isEmpty() || !onMouseEnterActions.isEmpty() || !onMouseExitActions.isEmpty();
    }

    /** Runs this element's handlers for the event; true when it was consumed (some handler ran). */
    protected boolean onEvent(UIEvent event) {
        List<Consumer<UIEvent>> actions = switch (event.getType()) {
            case CLICK -> onClickActions;
            case MOUSE_ENTER -> onMouseEnterActions;
            case MOUSE_EXIT -> onMouseExitActions;
            default -> List.of();
        };
        for (Consumer<UIEvent> action : new ArrayList<>(actions)) action.accept(event);
        return !actions.isEmpty();
    }

    boolean dispatch(UIEvent event) {
        if (event.getType() == UIEvent.Type.MOUSE_ENTER || event.getType() == UIEvent.Type.MOUSE_EXIT) {
            hovered = event.getType() == UIEvent.Type.MOUSE_ENTER;
            markDirty(DirtyFlag.CONTENT);
        }
        return onEvent(event);
    }

    // ---- frame ----

    /** Eases position and scale toward their targets, then runs {@link #onUpdate}. */
    public void update(float deltaTime) {
        float t = Math.min(1f, deltaTime * EASE_PER_SECOND);
        if (!position.equals(targetPosition)) {
            position.lerp(targetPosition, t);
            if (position.distance(targetPosition) < 0.01f) position.set(targetPosition);
            markDirty(DirtyFlag.LAYOUT);
        }
        if (scale != targetScale) {
            scale += (targetScale - scale) * t;
            if (Math.abs(targetScale - scale) < 0.001f) scale = targetScale;
            markDirty(DirtyFlag.LAYOUT);
        }
        onUpdate(deltaTime);
    }

    /** Draws this element (and, in a container, its children) when visible. */
    public void render(IRenderContext context) {
        if (!visible) return;
        context.pushTransform(position.x, position.y, scale);
        renderSelf(context);
        renderChildren(context);
        context.popTransform();
        dirty.remove(DirtyFlag.CONTENT);
    }

    void renderChildren(IRenderContext context) {}
}
