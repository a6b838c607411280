// Stand-in for GelatinUI's MinecraftRenderContext (not served by Maven Central): written from this project's callers.
package io.github.currenj.gelatinui.gui.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;
import io.github.currenj.gelatinui.gui.IRenderContext;
import io.github.currenj.gelatinui.gui.components.SpriteData;
import io.github.currenj.gelatinui.gui.components.SpriteRenderMode;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Draws elements onto a GuiGraphics; its pose carries each element's transform while the element draws. */
public class MinecraftRenderContext implements IRenderContext {
    private final GuiGraphics graphics;
    private final Font font = new Font();

    public MinecraftRenderContext(GuiGraphics graphics) {
        this.graphics = graphics;
    }

    /** The graphics, already transformed to the element being drawn. */
    public GuiGraphics getGraphics() { return graphics; }

    @Override
    public void fill(int x1, int y1, int x2, int y2, int argb) {
        graphics.fill(x1, y1, x2, y2, argb);
    }

    @Override
    public void drawString(String text, int x, int y, int argb) {
        graphics.drawString(font, text, x, y, argb, false);
    }

    @Override
    public int getStringWidth(String text) { return font.width(text); }

    @Override
    public void drawTexture(ResourceLocation texture, float x, float y, float w, float h, float u, float v,
                            float regionW, float regionH, int texW, int texH) {
        int x1 = Math.round(x), y1 = Math.round(y);
        graphics.blit(texture, x1, y1, Math.round(x + w) - x1, Math.round(y + h) - y1, u, v,
                Math.round(regionW), Math.round(regionH), texW, texH);
    }

    @Override
    public void drawSprite(SpriteData sprite, float x, float y, float w, float h) {
        float u = sprite.u(), v = sprite.v(), rw = sprite.width(), rh = sprite.height();
        if (sprite.renderMode() != SpriteRenderMode.SLICE) {
            drawTexture(sprite.texture(), x, y, w, h, u, v, rw, rh, sprite.textureWidth(), sprite.textureHeight());
            return;
        }
        int[] s = sprite.slice();
        float[] dx = {x, x + s[0], x + w - s[2], x + w}, dy = {y, y + s[1], y + h - s[3], y + h};
        float[] su = {u, u + s[0], u + rw - s[2], u + rw}, sv = {v, v + s[1], v + rh - s[3], v + rh};
        for (int j = 0; j < 3; j++) {
            for (int i = 0; i < 3; i++) {
                if (dx[i + 1] <= dx[i] || dy[j + 1] <= dy[j]) continue;
                drawTexture(sprite.texture(), dx[i], dy[j], dx[i + 1] - dx[i], dy[j + 1] - dy[j],
                        su[i], sv[j], su[i + 1] - su[i], sv[j + 1] - sv[j], sprite.textureWidth(), sprite.textureHeight());
            }
        }
    }

    @Override
    public void drawItem(ItemStack stack, int x, int y, boolean showCount) {
        graphics.renderItem(stack, x, y);
        if (showCount) graphics.renderItemDecorations(font, stack, x, y);
    }

    @Override
    public void pushScissor(int x, int y, int w, int h) {
        Matrix4f m = graphics.pose().last().pose();
        Vector3f a = m.transformPosition(new Vector3f(x, y, 0)), b = m.transformPosition(new Vector3f(x + w, y + h, 0));
        graphics.enableScissor(Math.round(Math.min(a.x, b.x)), Math.round(Math.min(a.y, b.y)),
                Math.round(Math.max(a.x, b.x)), Math.round(Math.max(a.y, b.y)));
    }

    @Override
    public void popScissor() { graphics.disableScissor(); }

    @Override
    public void enableBlend() { RenderSystem.enableBlend(); }

    @Override
    public void pushTransform(float x, float y, float scale) {
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0f);
        graphics.pose().scale(scale, scale, 1f);
    }

    @Override
    public void popTransform() { graphics.pose().popPose(); }
}
