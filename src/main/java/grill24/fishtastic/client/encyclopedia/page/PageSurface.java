package grill24.fishtastic.client.encyclopedia.page;

import grill24.fishtastic.Fishtastic;
import grill24.fishtastic.client.Narrated;

import io.github.currenj.gelatinui.gui.IRenderContext;
import io.github.currenj.gelatinui.gui.UIElement;
import io.github.currenj.gelatinui.gui.components.SpriteData;
import io.github.currenj.gelatinui.gui.components.SpriteRenderMode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

/**
 * A {@link UIElement} whose content is <b>recorded</b> as draw commands rather than built from child widgets.
 * Text drawn through it is also remembered with its position, so it can be narrated in reading order.
 */
public final class PageSurface extends UIElement<PageSurface> implements Narrated {

    /** A drawn text line and its position, kept for narration. */
    private record Spoken(int y, int x, String text) {}

    /**
     * Grows with every non-empty text() call and is never cleared here, so drawing the same
     * surface content twice records every line twice.
     */
    private final List<Spoken> spoken = new ArrayList<>();

    /** The surface text whose centre lies inside a page-relative rectangle, in reading order, deduplicated. */
    public String textWithin(int rx, int ry, int rw, int rh) {
        List<String> out = new ArrayList<>();
        // Sorted by y, then x, which gives reading order. Duplicates are checked against what is
        // already collected, so the first occurrence in reading order wins.
        spoken.stream().sorted(Comparator.comparingInt(Spoken::y).thenComparingInt(Spoken::x)).forEach(t -> {
            int cx = t.x() + width(t.text()) / 2;
            int cy = t.y() + 4; // approximate vertical centre of the text line
            // Allows 1px of slack on every side. For rx=10, rw=20, a centre anywhere from 9 to 31
            // counts.
            if (cx >= rx - 1 && cx <= rx + rw + 1 && cy >= ry - 1 && cy <= ry + rh + 1 && !out.contains(t.text())) {
                out.add(t.text());
            }
        });
        // Returns an empty string when no line's centre falls inside the rectangle.
        return String.join(" ", out);
    }

    /** Every line the surface draws, in reading order, deduplicated. */
    @Override
    public String narration() {
        List<String> out = new ArrayList<>();
        spoken.stream().sorted(Comparator.comparingInt(Spoken::y).thenComparingInt(Spoken::x))
                .forEach(t -> {
                    if (!out.contains(t.text())) out.add(t.text());
                });
        return String.join(". ", out);
    }

    // ---- Panel textures ----
    public static final ResourceLocation PANEL =
            Fishtastic.id("textures/gui/generic_item_panel.png");
    public static final ResourceLocation PANEL_GOLD =
            Fishtastic.id("textures/gui/generic_item_panel_gold_border.png");
    public static final ResourceLocation PANEL_GREEN =
            Fishtastic.id("textures/gui/green_generic_item_panel_2.png");

    /**
     * Replayed in insertion order on every render, so later commands paint over earlier ones.
     */
    private final List<Cmd> cmds = new ArrayList<>();

    public PageSurface(int w, int h) {
        size.set(w, h);
    }

    // ---- Metrics ----

    public static int width(String s) {
        // Needs the client font to be loaded, so this only works on the client once the game is
        // running.
        return Minecraft.getInstance().font.width(s);
    }

    /** Truncate with {@code ...} so a long name can't widen the layout. */
    public static String truncate(String s, int maxW) {
        // One pixel is taken off the measured width before comparing, the same as in wrap and
        // textCentered. If even "..." alone is too wide, the loop empties the string and the
        // result is just "...".
        if (width(s) - 1 <= maxW) return s;
        while (!s.isEmpty() && width(s + "...") - 1 > maxW) s = s.substring(0, s.length() - 1);
        return s + "...";
    }

    /** Greedy word-wrap; never splits a word. A single overlong word gets its own line. */
    public static List<String> wrap(String s, int maxW) {
        List<String> lines = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        // An empty input gives an empty list. A run of spaces yields empty words, and those spaces
        // are kept inside a line.
        for (String word : s.split(" ")) {
            String trial = cur.length() == 0 ? word : cur + " " + word;
            // The non-empty check puts an overlong first word on a line by itself instead of
            // emitting an empty line first.
            if (width(trial) - 1 > maxW && cur.length() != 0) {
                lines.add(cur.toString());
                cur.setLength(0);
                cur.append(word);
            } else {
                cur.setLength(0);
                cur.append(trial);
            }
        }
        if (cur.length() > 0) lines.add(cur.toString());
        return lines;
    }

    // ---- Recording API ----
    // Colours are 24-bit RGB; the renderer takes ARGB.

    private static int argb(int rgb, int alpha) {
        // Expects alpha in 0..255; higher bits are shifted out. Example: argb(0x123456, 128) =
        // 0x80123456.
        return (alpha << 24) | (rgb & 0xFFFFFF);
    }

    public PageSurface rect(int x, int y, int w, int h, int rgb, int alpha) {
        // Zero or negative sizes record nothing. Because of this, an outline with h <= 2 draws no
        // side edges.
        if (w <= 0 || h <= 0) return this;
        int color = argb(rgb, alpha);
        // The fill call takes two corner points, so width and height are turned into an end
        // corner.
        cmds.add(c -> c.fill(x, y, x + w, y + h, color));
        return this;
    }

    public PageSurface rect(int x, int y, int w, int h, int rgb) {
        return rect(x, y, w, h, rgb, 255);
    }

    public PageSurface outline(int x, int y, int w, int h, int rgb, int alpha) {
        rect(x, y, w, 1, rgb, alpha);
        rect(x, y + h - 1, w, 1, rgb, alpha);
        // The sides skip the top and bottom rows so corner pixels are not filled twice, which
        // would show with alpha below 255.
        rect(x, y + 1, 1, h - 2, rgb, alpha);
        rect(x + w - 1, y + 1, 1, h - 2, rgb, alpha);
        return this;
    }

    public PageSurface outline(int x, int y, int w, int h, int rgb) {
        return outline(x, y, w, h, rgb, 255);
    }

    public PageSurface text(int x, int y, String s, int rgb) {
        // Empty strings are neither drawn nor narrated.
        if (s.isEmpty()) return this;
        spoken.add(new Spoken(y, x, s));
        // The shadow is the text colour with each channel quartered and made opaque. Example:
        // 0xFFAA44 gives 0xFF3F2A11.
        int shadow = 0xFF000000 | (((rgb >> 16) & 0xFF) / 4 << 16)
                | (((rgb >> 8) & 0xFF) / 4 << 8) | ((rgb & 0xFF) / 4);
        int color = argb(rgb, 255);
        cmds.add(c -> {
            // The shadow is drawn first, 1px down and right, so the text covers it.
            c.drawString(s, x + 1, y + 1, shadow);
            c.drawString(s, x, y, color);
        });
        return this;
    }

    public PageSurface textCentered(int cx, int y, String s, int rgb) {
        // Centres the visible width. A string 21 wide starts at cx - 10.
        return text(cx - (width(s) - 1) / 2, y, s, rgb);
    }

    public PageSurface textRight(int rx, int y, String s, int rgb) {
        // A string 21 wide starts at rx - 20.
        return text(rx - width(s) + 1, y, s, rgb);
    }

    /** Draw a whole texture 1:1 (scaling only if you pass different sizes). */
    public PageSurface texture(ResourceLocation texture, int x, int y, int w, int h,
            int texW, int texH) {
        // UV origin 0,0 with a region the size of the whole texture samples all of it.
        cmds.add(c -> c.drawTexture(texture, x, y, w, h, 0, 0, texW, texH, texW, texH));
        return this;
    }

    /**
     * A nine-slice panel: fixed 4px corners, with the edges and centre stretched to any size.
     */
    public PageSurface panel(ResourceLocation texture, int x, int y, int w, int h) {
        // The texture is taken to be 20x24. With 4px insets, the 12x16 middle and the edges
        // stretch.
        SpriteData sprite = new SpriteData(texture)
                .uv(0, 0, 20, 24).textureSize(20, 24)
                .renderMode(SpriteRenderMode.SLICE).slice(4, 4, 4, 4);
        cmds.add(c -> c.drawSprite(sprite, x, y, w, h));
        return this;
    }

    /**
     * A pixel glyph (rows of {@code '#'}) in solid colour. {@code dim >= 0} adds a second colour for
     * {@code 'o'} pixels.
     */
    public PageSurface icon(String[] rows, int x, int y, int rgb, int dim) {
        int color = argb(rgb, 255);
        // When dim is negative, dimColor is never used because the 'o' branch also checks dim >=
        // 0.
        int dimColor = dim < 0 ? 0 : argb(dim, 255);
        cmds.add(c -> {
            for (int j = 0; j < rows.length; j++) {
                for (int i = 0; i < rows[j].length(); i++) {
                    char ch = rows[j].charAt(i);
                    if (ch == '#') c.fill(x + i, y + j, x + i + 1, y + j + 1, color);
                    else if (ch == 'o' && dim >= 0) {
                        c.fill(x + i, y + j, x + i + 1, y + j + 1, dimColor);
                    }
                }
            }
        });
        return this;
    }

    public PageSurface icon(String[] rows, int x, int y, int rgb) {
        return icon(rows, x, y, rgb, -1);
    }

    /**
     * The same glyph at {@code px} screen pixels per grid cell.
     */
    public PageSurface icon(String[] rows, int x, int y, int rgb, int dim, int px) {
        int color = argb(rgb, 255);
        int dimColor = dim < 0 ? 0 : argb(dim, 255);
        cmds.add(c -> {
            for (int j = 0; j < rows.length; j++) {
                for (int i = 0; i < rows[j].length(); i++) {
                    char ch = rows[j].charAt(i);
                    if (ch == '#') {
                        // Each cell becomes a px-by-px square. With px=2, cell (3,1) fills
                        // x+6..x+8, y+2..y+4.
                        c.fill(x + i * px, y + j * px, x + (i + 1) * px, y + (j + 1) * px, color);
                    } else if (ch == 'o' && dim >= 0) {
                        c.fill(x + i * px, y + j * px, x + (i + 1) * px, y + (j + 1) * px, dimColor);
                    }
                }
            }
        });
        return this;
    }

    // ---- UIElement plumbing ----

    @Override
    protected void onUpdate(float deltaTime) {
    }

    @Override
    protected void renderSelf(IRenderContext context) {
        // Blending is on so the alpha given to rect and outline takes effect.
        context.enableBlend();
        for (Cmd cmd : cmds) cmd.draw(context);
    }

    @Override
    protected PageSurface self() {
        return this;
    }

    private interface Cmd {
        void draw(IRenderContext context);
    }
}
