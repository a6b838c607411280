/*
 * Draws a 9×9 pixel button that switches the encyclopedia portrait animations on and off, with a
 * two-line tooltip. A click flips the config flag, pauses or resumes the shared PortraitBubbles
 * model to match, and rebuilds the tooltip text. The tooltip body sizes itself to its translated
 * text. The wrapper holding it is then sized to the body times the canvas scale, so tooltip
 * placement works on the scaled box. Mouse enter and exit set the hover state, which drives the
 * highlighted drawing, and entering also refreshes the tooltip.
 */
package grill24.fishtastic.client.encyclopedia.portrait;

import grill24.fishtastic.client.FishtasticClientConfig;
import grill24.fishtastic.client.FreeformContainer;

import io.github.currenj.gelatinui.gui.IRenderContext;
import io.github.currenj.gelatinui.gui.UIElement;
import io.github.currenj.gelatinui.gui.UIScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

/**
 * Pause / play toggle for the encyclopedia portraits — a clickable element that flips swim animations.
 */
public final class PortraitToggle extends UIElement<PortraitToggle> {

    public static final int SIZE = 9;
    /** Canvas position in the modal's frame. */
    public static final int X = 145;
    public static final int Y = 2;
    /**
     * Each icon is a 5×5 grid where '#' marks a filled pixel. It is drawn at offset 2 inside the
     * 9-pixel box, leaving a 2-pixel margin on every side (2 + 5 + 2 = 9).
     */
    private static final String[] PAUSE_ICON = {"##.##", "##.##", "##.##", "##.##", "##.##"};
    private static final String[] PLAY_ICON = {".#...", ".##..", ".###.", ".##..", ".#..."};

    private final PortraitBubbles model;
    private final TooltipBody body;
    private final FreeformContainer tipWrapper;
    private final int canvasScale;

    private boolean hovered;

    PortraitToggle(final UIScreen ui, final PortraitBubbles model, final int canvasScaleK) {
        this.model = model;
        // Clamped to at least 1 so a zero or negative scale cannot collapse the wrapper size
        // computed in refreshTooltip.
        this.canvasScale = Math.max(1, canvasScaleK);
        this.size.set(SIZE, SIZE);
        this.body = new TooltipBody();
        this.body.setTargetScale(this.canvasScale, false);
        // Wrapper owns the ELEMENT's size (scaled box), so tooltip clamping and
        // the hover hold-zone are sized right; the body scales within it.
        this.tipWrapper = new FreeformContainer();
        this.tipWrapper.addChild(this.body);
        // Runs before the tooltip is registered, so the wrapper already has text and a nonzero
        // size when the tooltip is first attached.
        this.refreshTooltip();
        tooltip(ui, this.tipWrapper);
        onMouseEnter(e -> {
            this.hovered = true;
            // Refreshing on enter makes the text follow the model's current paused state even if
            // that state changed since the last refresh.
            this.refreshTooltip();
        });
        onMouseExit(e -> this.hovered = false);
        onClick(e -> {
            // The config flag is flipped first, and the model's paused state is set to its inverse
            // so the two agree. For example, with animations on, a click stores false and calls
            // setPaused(true). The tooltip then switches to offer the opposite action.
            final boolean animations = !FishtasticClientConfig.isEncyclopediaPortraitAnimations();
            FishtasticClientConfig.setEncyclopediaPortraitAnimations(animations);
            model.setPaused(!animations);
            this.refreshTooltip();
        });
    }

    /** Shared tooltip shell. */
    public UIElement<?> tooltipElement() {
        return tipWrapper;
    }

    /** The tooltip body, which resizes to fit its text. */
    public UIElement<?> tooltipContent() {
        return body;
    }

    /** First line of the tooltip text. */
    public String tooltipLine1() {
        return body.line1;
    }

    private boolean playing() {
        return !model.paused();
    }

    private void refreshTooltip() {
        this.body.refresh(playing());
        // The wrapper takes the body's size multiplied by the scale. A 100×22 body at scale 3
        // gives a 300×66 wrapper, while the body scales itself inside it.
        this.tipWrapper.setSize(this.body.getSize().x * this.canvasScale,
                this.body.getSize().y * this.canvasScale);
    }

    @Override
    protected void onUpdate(final float deltaTime) {
    }

    @Override
    protected void renderSelf(final IRenderContext c) {
        // The background darkens on hover. The white outline is built from four 1-pixel strips,
        // and the side strips span only 1 to SIZE-1 so no corner pixel is filled twice.
        c.fill(0, 0, SIZE, SIZE, this.hovered ? 0xAA000000 : 0x5A000000);
        if (this.hovered) {
            c.fill(0, 0, SIZE, 1, 0xFFFFFFFF);
            c.fill(0, SIZE - 1, SIZE, SIZE, 0xFFFFFFFF);
            c.fill(0, 1, 1, SIZE - 1, 0xFFFFFFFF);
            c.fill(SIZE - 1, 1, SIZE, SIZE - 1, 0xFFFFFFFF);
        }
        final int colour = this.hovered ? 0xFFFFFFFF : PortraitRenderer.argb(0.6F, 0xD2DCE6);
        // The icon shows what a click will do: pause bars while playing, a play triangle while
        // paused.
        final String[] icon = playing() ? PAUSE_ICON : PLAY_ICON;
        for (int j = 0; j < icon.length; j++) {
            for (int i = 0; i < icon[j].length(); i++) {
                // Each '#' at column i, row j fills one pixel at (2+i, 2+j).
                if (icon[j].charAt(i) == '#') c.fill(2 + i, 2 + j, 3 + i, 3 + j, colour);
            }
        }
    }

    @Override
    protected PortraitToggle self() {
        return this;
    }

    /** Two-line tooltip body, scaled to canvas text via {@link #tipWrapper}. */
    static final class TooltipBody extends UIElement<TooltipBody> {

        private String line1 = "";
        private String line2 = "";

        void refresh(final boolean playing) {
            final Font font = Minecraft.getInstance().font;
            this.line1 = Component.translatable(playing
                    ? "screen.fishtastic.encyclopedia.portrait.pause"
                    : "screen.fishtastic.encyclopedia.portrait.play").getString();
            this.line2 = Component.translatable("screen.fishtastic.encyclopedia.portrait.applies_all").getString();
            // The width is the wider line plus 6, giving 3 pixels of padding on each side to match
            // the text x of 3. The fixed height of 22 fits lines drawn at y=3 and y=12.
            final int w = Math.max(font.width(this.line1), font.width(this.line2)) + 6;
            this.setSize(w, 22);
        }

        @Override
        protected void onUpdate(final float deltaTime) {
        }

        @Override
        protected void renderSelf(final IRenderContext c) {
            // The size is read from the element at draw time, so it follows the latest refresh.
            final int w = (int) this.size.x, h = (int) this.size.y;
            c.fill(0, 0, w, h, 0xF0100010);
            final int border = 0xC85000FF;
            c.fill(0, 0, w, 1, border);
            c.fill(0, h - 1, w, h, border);
            c.fill(0, 1, 1, h - 1, border);
            c.fill(w - 1, 1, w, h - 1, border);
            c.drawString(this.line1, 3, 3, 0xFFFFFFFF);
            c.drawString(this.line2, 3, 12, 0xFFAAAAAA);
        }

        @Override
        protected TooltipBody self() {
            return this;
        }
    }
}
