// Stand-in for GelatinUI's UIContainer (not served by Maven Central): written from this project's callers.
package io.github.currenj.gelatinui.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** An element holding children, positioned in its coordinates and drawn over it in the order added. */
public abstract class UIContainer<T extends UIContainer<T>> extends UIElement<T> {
    final List<UIElement<?>> children = new ArrayList<>();

    public T addChild(UIElement<?> child) {
        if (child.parent instanceof UIContainer<?> old) old.children.remove(child);
        child.parent = this;
        children.add(child);
        child.markDirty(DirtyFlag.LAYOUT);
        return self();
    }

    public T clearChildren() {
        for (UIElement<?> child : children) child.parent = null;
        children.clear();
        markDirty(DirtyFlag.CONTENT);
        return self();
    }

    public List<IUIElement> getChildren() {
        return Collections.unmodifiableList(children);
    }

    @Override
    public void markDirty(DirtyFlag flag) {
        super.markDirty(flag);
        if (flag == DirtyFlag.LAYOUT) for (UIElement<?> child : children) child.markDirty(flag);
    }

    @Override
    public void update(float deltaTime) {
        super.update(deltaTime);
        for (UIElement<?> child : new ArrayList<>(children)) child.update(deltaTime);
    }

    @Override
    void renderChildren(IRenderContext context) {
        for (UIElement<?> child : new ArrayList<>(children)) child.render(context);
    }

    @Override
    protected void onUpdate(float deltaTime) {}

    @Override
    protected void renderSelf(IRenderContext context) {}
}
