// Stand-in for Minecraft's GuiGraphics (not served by Maven Central): written from this project's callers.
package net.minecraft.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix4f;
import org.joml.Vector3f;

import javax.imageio.ImageIO;
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.RescaleOp;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Draws the GUI for real into an image of {@code guiWidth x guiHeight} GUI units, each drawn as
 * {@code pixelScale} pixels, through the pose stack's transform and the scissor stack; textures are read
 * from {@code assets/<namespace>/<path>} on the class path (a missing one is a plain grey patch). Every
 * draw is also recorded, in GUI units after the transform, so tests can ask what was drawn where.
 */
public class GuiGraphics {
    static {
        System.setProperty("java.awt.headless", "true");
    }

    /** One recorded draw: kind is fill, blit, text, item or tooltip; detail the texture, text or item id. */
    public record DrawCall(String kind, int x, int y, int width, int height, int color, String detail) {}

    private static final int MISSING = 0xFF8B8B8B;
    private static final Map<ResourceLocation, Optional<BufferedImage>> TEXTURES = new ConcurrentHashMap<>();

    private final int width;
    private final int height;
    private final int pixelScale;
    private final BufferedImage image;
    private final Graphics2D g;
    private final PoseStack pose = new PoseStack();
    private final Deque<Rectangle> scissors = new ArrayDeque<>();
    private final List<DrawCall> calls = new ArrayList<>();
    private boolean quiet;

    public GuiGraphics(int guiWidth, int guiHeight, int pixelScale) {
        this.width = guiWidth;
        this.height = guiHeight;
        this.pixelScale = pixelScale;
        this.image = new BufferedImage(guiWidth * pixelScale, guiHeight * pixelScale, BufferedImage.TYPE_INT_ARGB);
        this.g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }

    public int guiWidth() { return width; }

    public int guiHeight() { return height; }

    public List<DrawCall> calls() { return calls; }

    /** Writes the image as a PNG. */
    public void save(Path file) {
        try {
            if (file.toAbsolutePath().getParent() != null) Files.createDirectories(file.toAbsolutePath().getParent());
            ImageIO.write(image, "png", file.toFile());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public PoseStack pose() { return pose; }

    /** Clips further drawing to this rectangle (GUI units, not transformed), within any clip already set. */
    public void enableScissor(int x1, int y1, int x2, int y2) {
        Rectangle r = new Rectangle(x1, y1, Math.max(0, x2 - x1), Math.max(0, y2 - y1));
        Rectangle outer = scissors.peek();
        scissors.push(outer == null ? r : outer.intersection(r));
    }

    public void disableScissor() {
        scissors.pop();
    }

    // ---- shapes ----

    public void fill(int x1, int y1, int x2, int y2, int color) {
        int minX = Math.min(x1, x2), minY = Math.min(y1, y2), maxX = Math.max(x1, x2), maxY = Math.max(y1, y2);
        begin();
        g.setColor(new Color(tint(color), true));
        g.fill(new Rectangle2D.Float(minX, minY, maxX - minX, maxY - minY));
        record("fill", minX, minY, maxX, maxY, color, null);
    }

    public void renderOutline(int x, int y, int width, int height, int color) {
        fill(x, y, x + width, y + 1, color);
        fill(x, y + height - 1, x + width, y + height, color);
        fill(x, y + 1, x + 1, y + height - 1, color);
        fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    // ---- textures ----

    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int texWidth, int texHeight) {
        blit(texture, x, y, width, height, u, v, width, height, texWidth, texHeight);
    }

    /** Draws the region (u, v, regionWidth x regionHeight) of a texWidth x texHeight texture into (x, y, width x height). */
    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
                     int regionWidth, int regionHeight, int texWidth, int texHeight) {
        Optional<BufferedImage> loaded = TEXTURES.computeIfAbsent(texture, GuiGraphics::load);
        begin();
        float[] shader = RenderSystem.getShaderColor();
        // A missing texture is a grey patch here; Minecraft draws its magenta-and-black missing
        // texture instead.
        if (loaded.isEmpty()) {
            g.setColor(new Color(tint(MISSING), true));
            g.fillRect(x, y, width, height);
        } else {
            BufferedImage tex = loaded.get();
            float sx = tex.getWidth() / (float) texWidth, sy = tex.getHeight() / (float) texHeight;
            int u1 = Math.round(u * sx), v1 = Math.round(v * sy);
            int u2 = Math.round((u + regionWidth) * sx), v2 = Math.round((v + regionHeight) * sy);
            if (shader[0] != 1f || shader[1] != 1f || shader[2] != 1f) {
                BufferedImage copy = new BufferedImage(tex.getWidth(), tex.getHeight(), BufferedImage.TYPE_INT_ARGB);
                copy.getGraphics().drawImage(tex, 0, 0, null);
                tex = new RescaleOp(new float[]{shader[0], shader[1], shader[2], 1f}, new float[4], null).filter(copy, null);
            }
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.max(0f, Math.min(1f, shader[3]))));
            g.drawImage(tex, x, y, x + width, y + height, u1, v1, u2, v2, null);
            g.setComposite(AlphaComposite.SrcOver);
        }
        record("blit", x, y, x + width, y + height, 0, texture + (loaded.isEmpty() ? " (missing)" : ""));
    }

    private static Optional<BufferedImage> load(ResourceLocation texture) {
        String path = "assets/" + texture.getNamespace() + "/" + texture.getPath();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try (InputStream in = (loader != null ? loader : GuiGraphics.class.getClassLoader()).getResourceAsStream(path)) {
            return in == null ? Optional.empty() : Optional.ofNullable(ImageIO.read(in));
        } catch (IOException e) {
            return Optional.empty();
        }
    }

    // ---- text ----

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        return text(font, text, -1, x, y, color, shadow);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return text(font, text.text(), text.color(), x, y, color, shadow);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return text(font, text.getString(), text instanceof MutableComponent m ? m.color() : -1, x, y, color, shadow);
    }

    /** A colour without alpha bits is drawn opaque; a text's own colour replaces the RGB; the shadow is a quarter as bright. */
    private int text(Font font, String text, int ownRgb, int x, int y, int color, boolean shadow) {
        if ((color & 0xFC000000) == 0) color |= 0xFF000000;
        if (ownRgb >= 0) color = (color & 0xFF000000) | ownRgb;
        begin();
        if (shadow) font.draw(g, text, x + 1, y + 1, tint((color & 0xFF000000) | ((color & 0xFCFCFC) >> 2)));
        font.draw(g, text, x, y, tint(color));
        int w = font.width(text);
        record("text", x, y, x + w, y + font.lineHeight - 1, color, text);
        return x + w + (shadow ? 1 : 0);
    }

    // ---- items ----

    /** An item's icon stand-in: a tile coloured from the item's id with the initials of its name. */
    public void renderItem(ItemStack stack, int x, int y) {
        if (stack.isEmpty()) return;
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        String name = id == null ? "?" : id.getPath();
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xFFFF) / 65536f, 0.55f, 0.8f);
        StringBuilder initials = new StringBuilder();
        for (String word : name.split("[_/]")) if (!word.isEmpty() && initials.length() < 2) initials.append(Character.toUpperCase(word.charAt(0)));
        record("item", x, y, x + 16, y + 16, rgb, String.valueOf(id));
        quiet = true;
        fill(x + 1, y + 1, x + 15, y + 15, 0xFF000000 | (rgb & 0xFEFEFE) >> 1);
        fill(x + 2, y + 2, x + 14, y + 14, rgb);
        Font font = new Font();
        text(font, initials.toString(), -1, x + 8 - (font.width(initials.toString()) - 1) / 2, y + 4, 0xFFFFFFFF, true);
        quiet = false;
    }

    /** The stack size, bottom right, when it is not one. */
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {
        // Only the stack size is drawn here; Minecraft also draws the damage bar and the cooldown
        // overlay.
        if (stack.isEmpty() || stack.getCount() == 1) return;
        String count = String.valueOf(stack.getCount());
        drawString(font, count, x + 19 - 2 - font.width(count), y + 6 + 3, 0xFFFFFF, true);
    }

    // ---- tooltips ----

    public void renderTooltip(Font font, Component text, int mouseX, int mouseY) {
        renderTooltip(font, List.of(text), Optional.empty(), mouseX, mouseY);
    }

    public void renderTooltip(Font font, List<Component> lines, Optional<TooltipComponent> image, int mouseX, int mouseY) {
        // The image argument is ignored and only each line's text and colour survive; Minecraft
        // adds the image as an extra tooltip entry and keeps the full text style.
        renderTooltip(font, lines.stream().map(c -> FormattedCharSequence.of(c.getString(),
                c instanceof MutableComponent m ? m.color() : -1)).toList(), mouseX, mouseY);
    }

    /** A tooltip box beside the mouse (12 right, 12 up), kept on the screen; the first line stands apart. */
    public void renderTooltip(Font font, List<? extends FormattedCharSequence> lines, int mouseX, int mouseY) {
        if (lines.isEmpty()) return;
        int w = 0;
        for (FormattedCharSequence line : lines) w = Math.max(w, font.width(line));
        int h = lines.size() == 1 ? 8 : 10 + (lines.size() - 1) * 10;
        int x = mouseX + 12, y = mouseY - 12;
        if (x + w > width) x = Math.max(mouseX - 24 - w, 4);
        if (y + h + 3 > height) y = height - h - 3;
        y = Math.max(y, 4);
        record("tooltip", x - 3, y - 3, x + w + 3, y + h + 3, 0, String.join("\n", lines.stream().map(FormattedCharSequence::text).toList()));
        quiet = true;
        fill(x - 3, y - 3, x + w + 3, y + h + 3, 0xF0100010);
        // The border is one flat colour here; Minecraft fades it from this colour at the top to a
        // darker one at the bottom.
        renderOutline(x - 2, y - 2, w + 4, h + 4, 0x505000FF);
        int lineY = y;
        for (int i = 0; i < lines.size(); i++) {
            drawString(font, lines.get(i), x, lineY, 0xFFFFFFFF, true);
            lineY += i == 0 ? 12 : 10;
        }
        quiet = false;
    }

    // ---- plumbing ----

    /** Applies the clip (in pixels) and then the pose transform scaled to pixels. */
    private void begin() {
        g.setTransform(new AffineTransform());
        Rectangle clip = scissors.peek();
        if (clip == null) g.setClip(null);
        else g.setClip(clip.x * pixelScale, clip.y * pixelScale, clip.width * pixelScale, clip.height * pixelScale);
        Matrix4f m = pose.last().pose();
        AffineTransform t = AffineTransform.getScaleInstance(pixelScale, pixelScale);
        // Only the 2D part of the pose is used, so z translations do nothing and later draws
        // always cover earlier ones; in Minecraft the z offset decides which GUI draw ends up on
        // top.
        t.concatenate(new AffineTransform(m.m00(), m.m01(), m.m10(), m.m11(), m.m30(), m.m31()));
        g.setTransform(t);
    }

    private static int tint(int argb) {
        float[] c = RenderSystem.getShaderColor();
        int a = Math.round((argb >>> 24) * c[3]), r = Math.round((argb >> 16 & 0xFF) * c[0]);
        int gr = Math.round((argb >> 8 & 0xFF) * c[1]), b = Math.round((argb & 0xFF) * c[2]);
        return Math.min(a, 255) << 24 | Math.min(r, 255) << 16 | Math.min(gr, 255) << 8 | Math.min(b, 255);
    }

    private void record(String kind, float x1, float y1, float x2, float y2, int color, String detail) {
        if (quiet) return;
        Matrix4f m = pose.last().pose();
        Vector3f a = m.transformPosition(new Vector3f(x1, y1, 0)), b = m.transformPosition(new Vector3f(x2, y2, 0));
        calls.add(new DrawCall(kind, Math.round(Math.min(a.x, b.x)), Math.round(Math.min(a.y, b.y)),
                Math.round(Math.abs(b.x - a.x)), Math.round(Math.abs(b.y - a.y)), color, detail));
    }
}
