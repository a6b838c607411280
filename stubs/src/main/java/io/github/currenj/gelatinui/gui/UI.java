// Stand-in for GelatinUI's UI factory (not served by Maven Central): written from this project's callers.
package io.github.currenj.gelatinui.gui;

import io.github.currenj.gelatinui.gui.components.ItemRenderer;
import net.minecraft.world.item.ItemStack;

/** Builders for the stock elements. */
public final class UI {
    private UI() {}

    public static ItemRenderer.ItemRendererImpl itemRenderer(ItemStack stack) {
        return new ItemRenderer.ItemRendererImpl(stack);
    }
}
