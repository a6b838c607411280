// Stand-in for GelatinUI's IRenderContext (not served by Maven Central): written from this project's callers.
package io.github.currenj.gelatinui.gui;

import io.github.currenj.gelatinui.gui.components.SpriteData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** What elements draw with, in their own coordinates (origin at the element's top-left); colours are ARGB. */
public interface IRenderContext {
    void fill(int x1, int y1, int x2, int y2, int argb);

    void drawString(String text, int x, int y, int argb);

    int getStringWidth(String text);

    /** Draws the region (u, v, regionW x regionH) of a texW x texH texture into (x, y, w x h). */
    void drawTexture(ResourceLocation texture, float x, float y, float w, float h, float u, float v,
                     float regionW, float regionH, int texW, int texH);

    void drawSprite(SpriteData sprite, float x, float y, float w, float h);

    void drawItem(ItemStack stack, int x, int y, boolean showCount);

    /** Clips drawing to (x, y, w x h) in the current coordinates, within any clip already set. */
    void pushScissor(int x, int y, int w, int h);

    void popScissor();

    void enableBlend();

    /** Moves the origin to (x, y) and scales by {@code scale} until the matching pop. */
    void pushTransform(float x, float y, float scale);

    void popTransform();
}
