package grill24.fishtastic.client.encyclopedia.portrait;

import com.mojang.blaze3d.systems.RenderSystem;

import grill24.fishtastic.util.Ids;

import io.github.currenj.gelatinui.gui.IRenderContext;
import io.github.currenj.gelatinui.gui.minecraft.MinecraftRenderContext;

import net.minecraft.resources.ResourceLocation;

/**
 * Draws the bubbles of a {@link PortraitBubbles} model as pixels and small sprites.
 * The scissor keeps bubbles inside the plate frame.
 */
final class PortraitRenderer {

    private static final ResourceLocation SMALL = Ids.of("fishtastic", "textures/particle/small_bubble.png");
    private static final ResourceLocation MEDIUM = Ids.of("fishtastic", "textures/particle/medium_bubble.png");
    private static final ResourceLocation[] POPS = new ResourceLocation[5];

    static {
        for (int i = 0; i < POPS.length; i++) {
            // Five frames, one per popFrame() value 0..4.
            POPS[i] = Ids.withDefaultNamespace("textures/particle/bubble_pop_" + i + ".png");
        }
    }

    private PortraitRenderer() {}

    /** Draws every live bubble whose front flag matches: back layer behind the fish, front over it. */
    static void drawBubbles(IRenderContext ctx, PortraitBubbles model, boolean front) {
        // The 1 px inset keeps bubbles off the frame ring. Every push must be matched by
        // popScissor.
        ctx.pushScissor(1, 1, PortraitBubbles.W - 2, PortraitBubbles.H - 2);
        // Muting scales every bubble's alpha, e.g. 0.9 becomes 0.45.
        float mute = model.opacity();
        for (PortraitBubbles.Bubble b : model.bubbles()) {
            if (b.front != front) {
                continue;
            }
            draw(ctx, b, mute);
        }
        ctx.popScissor();
    }

    private static void draw(IRenderContext ctx, PortraitBubbles.Bubble b, float mute) {
        int x = b.drawX();
        int y = b.drawY();
        float a = b.alpha * mute;
        if (b.popping) {
            // 8x8 pop frame, centred on the bubble
            blit(ctx, POPS[b.popFrame()], x - 4, y - 4, 8, 8, 0, 0, 16, 16, 16, 16, a);
            return;
        }
        switch (b.kind) {
            case MICRO -> {
                // 1px flat; fades over the last 0.4 s
                a *= Math.min(1f, (b.life - b.age) / 0.4f);
                px(ctx, x, y, b.colour, a);
            }
            case SNOW -> px(ctx, x, y, b.colour, a);
            case SMALL -> {
                // a single pale pixel during the last 0.6 s of life, otherwise the sprite
                if (b.life - b.age < 0.6f) {
                    px(ctx, x, y, 0xE6F0FF, a * 0.8f);
                } else {
                    blit(ctx, SMALL, x, y, 2, 2, 0, 0, 2, 2, 2, 2, a);
                }
            }
            case MEDIUM -> blit(
                    ctx, MEDIUM, x - b.size / 2, y - b.size / 2, b.size, b.size, 2, 2, 6, 6, 8, 8, a);
            case EMBER -> {
                float f = b.age / b.life; // 0 at spawn -> 1 at end of life
                // large embers draw as a bright 2x2 early in their life
                boolean hot = b.size == 2 && f < 0.35f;
                int col = hot
                        ? 0xFFFAD2
                        : f < 0.3f ? 0xFFE678 : f < 0.7f ? 0xFF9628 : 0xC83C14;
                // flicker, except while hot
                float flicker = hot ? 1f : 0.6f + 0.4f * (float) Math.sin(b.age * 23f + b.phase);
                // Fades over the last 0.5 s of life.
                float alpha = a * flicker * Math.min(1f, (b.life - b.age) / 0.5f);
                if (hot) {
                    px(ctx, x, y, col, alpha);
                    px(ctx, x + 1, y, col, alpha);
                    px(ctx, x, y + 1, col, alpha);
                    px(ctx, x + 1, y + 1, col, alpha);
                } else {
                    px(ctx, x, y, col, alpha);
                }
            }
            case BLOB -> {
                // Shrinks to 40% by end of life: size 3 gives 2 px at half life and 1 px near the
                // end. The floor keeps at least one pixel.
                int s = Math.max(1, Math.round(b.size * (1f - b.age / b.life * 0.6f)));
                // shrinks with age; fixed alpha scaled by the plate opacity
                for (int dx = 0; dx < s; dx++) {
                    for (int dy = 0; dy < s; dy++) {
                        // Blob alpha ignores b.alpha.
                        px(ctx, x + dx, y + dy, 0xFF781E, 0.75f * mute);
                    }
                }
            }
        }
    }

    private static void px(IRenderContext ctx, int x, int y, int rgb, float a) {
        // Skips near-invisible draws (0.02 is about 5/255).
        if (a <= 0.02f) {
            return;
        }
        ctx.fill(x, y, x + 1, y + 1, argb(a, rgb));
    }

    static int argb(float a, int rgb) {
        // Clamps alpha above 1 and drops any alpha bits already in rgb.
        return (Math.round(255f * Math.min(1f, a)) << 24) | (rgb & 0x00FFFFFF);
    }

    private static void blit(
            IRenderContext ctx,
            ResourceLocation tex,
            int x,
            int y,
            int w,
            int h,
            float u,
            float v,
            int regionW,
            int regionH,
            int texW,
            int texH,
            float a) {
        if (a <= 0.02f) {
            return;
        }
        if (ctx instanceof MinecraftRenderContext mc) {
            // apply the alpha through the shader colour
            RenderSystem.enableBlend();
            // Shader colour is global render state. It is reset to white after the blit so later
            // draws are not faded.
            RenderSystem.setShaderColor(1f, 1f, 1f, Math.min(1f, a));
            mc.getGraphics().blit(tex, x, y, w, h, u, v, regionW, regionH, texW, texH);
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        } else {
            // This path draws without the alpha value.
            ctx.drawTexture(tex, x, y, w, h, u, v, regionW, regionH, texW, texH);
        }
    }
}
