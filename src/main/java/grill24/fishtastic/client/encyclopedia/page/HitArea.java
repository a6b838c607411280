/*
 * Invisible clickable rectangle laid over text painted on a PageSurface. Mouse enter and exit
 * callbacks track hover, and a one-pixel white outline is drawn while hovered when outlining is
 * enabled. Narration combines an optional label, the surface text inside the rectangle once bound,
 * and any tooltip text added through tip.
 */
package grill24.fishtastic.client.encyclopedia.page;

import grill24.fishtastic.client.Narrated;

import io.github.currenj.gelatinui.gui.IRenderContext;
import io.github.currenj.gelatinui.gui.UIElement;
import io.github.currenj.gelatinui.gui.UIScreen;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector2f;

/** Invisible pointer target; hover outline and narration match what is painted on the page. */
public final class HitArea extends UIElement<HitArea> implements Narrated {
    private String narration;
    private String label;
    private String tooltipText;
    private PageSurface surface;
    private final boolean outlineOnHover;
    private boolean hovered;

    public HitArea(int w, int h, boolean outlineOnHover) {
        this.size.set(w, h);
        this.outlineOnHover = outlineOnHover;
        onMouseEnter(e -> hovered = true);
        onMouseExit(e -> hovered = false);
    }

    public HitArea click(Runnable action) {
        onClick(e -> action.run());
        return this;
    }

    public HitArea tip(UIScreen ui, UIElement<?> tooltip) {
        tooltip(ui, tooltip);
        String text = ScaledTooltip.textOf(tooltip);
        // Repeated tip calls append each non-blank tooltip text, joined with ". ".
        if (!text.isBlank()) tooltipText = tooltipText == null ? text : tooltipText + ". " + text;
        return this;
    }

    public HitArea label(String label) {
        this.label = label;
        return this;
    }

    /** Reads any text painted inside this rect so narration matches the screen. */
    public HitArea bind(PageSurface surface) {
        this.surface = surface;
        return this;
    }

    @Override
    public String narration() {
        List<String> parts = new ArrayList<>();
        if (label != null) parts.add(label);
        if (surface != null) {
            Vector2f pos = getTargetPosition();
            // Position is rounded to whole pixels to query the surface, and size is truncated.
            String visible = surface.textWithin(Math.round(pos.x), Math.round(pos.y),
                (int) this.size.x, (int) this.size.y);
            // Painted text is skipped when it contains, or is contained in, an existing part, so a
            // tab's label is not read twice.
            if (!visible.isBlank() && parts.stream().noneMatch(p -> p.contains(visible) || visible.contains(p))) {
                parts.add(visible);
            }
        }
        if (tooltipText != null && parts.stream().noneMatch(p -> p.equals(tooltipText))) parts.add(tooltipText);
        // Returns null when there is no label, no visible text and no tooltip.
        return parts.isEmpty() ? null : String.join(". ", parts);
    }

    @Override
    protected void onUpdate(float dt) {}

    @Override
    protected void renderSelf(IRenderContext c) {
        if (!hovered || !outlineOnHover) return;
        // Four one-pixel fills in local coordinates make the border; the side fills skip the
        // corner rows already covered.
        int w = (int) this.size.x, h = (int) this.size.y, white = 0xFFFFFFFF;
        c.fill(0, 0, w, 1, white);
        c.fill(0, h - 1, w, h, white);
        c.fill(0, 1, 1, h - 1, white);
        c.fill(w - 1, 1, w, h - 1, white);
    }

    @Override
    protected HitArea self() {
        return this;
    }
}
