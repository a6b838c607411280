// Stand-in for GelatinUI's ItemRenderer (not served by Maven Central): written from this project's callers.
package io.github.currenj.gelatinui.gui.components;

import io.github.currenj.gelatinui.gui.DirtyFlag;
import io.github.currenj.gelatinui.gui.IRenderContext;
import io.github.currenj.gelatinui.gui.UIElement;
import net.minecraft.world.item.ItemStack;

/** A 16x16 item icon, with the stack size unless told not to. */
public abstract class ItemRenderer<T extends ItemRenderer<T>> extends UIElement<T> {
    private final ItemStack stack;
    private boolean showCount = true;

    protected ItemRenderer(ItemStack stack) {
        this.stack = stack;
        size.set(16, 16);
    }

    public T showCount(boolean showCount) {
        this.showCount = showCount;
        markDirty(DirtyFlag.CONTENT);
        return self();
    }

    @Override protected void onUpdate(float deltaTime) {}

    @Override
    protected void renderSelf(IRenderContext context) {
        context.drawItem(stack, 0, 0, showCount);
    }

    /** The plain item icon. */
    public static final class ItemRendererImpl extends ItemRenderer<ItemRendererImpl> {
        public ItemRendererImpl(ItemStack stack) {
            super(stack);
        }

        @Override protected ItemRendererImpl self() { return this; }
    }
}
