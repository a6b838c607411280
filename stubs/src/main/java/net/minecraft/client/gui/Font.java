// Stand-in for Minecraft's Font (not served by Maven Central): written from this project's callers.
package net.minecraft.client.gui;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;

/**
 * The GUI font: every character advances 6 units (a 5-unit glyph and a gap) on a 9-unit line, as
 * Minecraft's default font mostly does; glyphs are drawn with AWT's monospaced font.
 */
public class Font {
    public static final int ADVANCE = 6;
    private static final java.awt.Font AWT = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 9);

    public final int lineHeight = 9;

    public int width(String text) {
        return text.codePointCount(0, text.length()) * ADVANCE;
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(text.text());
    }

    /** The longest start of {@code text} no wider than {@code maxWidth}. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int chars = Math.max(0, Math.min(text.codePointCount(0, text.length()), maxWidth / ADVANCE));
        return text.substring(0, text.offsetByCodePoints(0, chars));
    }

    /** Word-wraps {@code text} into lines no wider than {@code maxWidth} (a longer word is broken). */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        int color = text instanceof MutableComponent m ? m.color() : -1;
        int perLine = Math.max(1, maxWidth / ADVANCE);
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                while (word.codePointCount(0, word.length()) > perLine) {
                    if (!line.isEmpty()) {
                        lines.add(FormattedCharSequence.of(line.toString(), color));
                        line.setLength(0);
                    }
                    int cut = word.offsetByCodePoints(0, perLine);
                    lines.add(FormattedCharSequence.of(word.substring(0, cut), color));
                    word = word.substring(cut);
                }
                String joined = line.isEmpty() ? word : line + " " + word;
                if (width(joined) > maxWidth && !line.isEmpty()) {
                    lines.add(FormattedCharSequence.of(line.toString(), color));
                    line.setLength(0);
                    line.append(word);
                } else {
                    line.setLength(0);
                    line.append(joined);
                }
            }
            lines.add(FormattedCharSequence.of(line.toString(), color));
        }
        return lines;
    }

    /** Draws {@code text} with its top-left at (x, y) in {@code g}'s user space (GUI units). */
    void draw(Graphics2D g, String text, float x, float y, int argb) {
        g.setFont(AWT);
        g.setColor(new Color(argb, true));
        int i = 0;
        for (int offset = 0; offset < text.length(); ) {
            int cp = text.codePointAt(offset);
            g.drawString(new String(Character.toChars(cp)), x + i++ * ADVANCE, y + 7.5f);
            offset += Character.charCount(cp);
        }
    }

    /** Text drawn into the world this frame (name plates): the text and the pose at its left end. */
    public record BatchText(String text, Matrix4f pose) {}

    private final List<BatchText> batch = new ArrayList<>();

    /** Draws text into the world's buffers at {@code pose}; the stand-in records it. Returns the end x. */
    public int drawInBatch(Component text, float x, float y, int color, boolean shadow, Matrix4f pose,
                           MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        batch.add(new BatchText(text.getString(), new Matrix4f(pose).translate(x, y, 0)));
        return (int) x + width(text);
    }

    /** What was drawn into the world since the frame began. */
    public List<BatchText> drawnInBatch() { return List.copyOf(batch); }

    /** A new frame begins. */
    public void beginFrame() { batch.clear(); }

    public enum DisplayMode { NORMAL }
}
