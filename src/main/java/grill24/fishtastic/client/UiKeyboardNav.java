package grill24.fishtastic.client;

import io.github.currenj.gelatinui.gui.IUIElement;
import io.github.currenj.gelatinui.gui.UIContainer;
import io.github.currenj.gelatinui.gui.UIElement;
import io.github.currenj.gelatinui.gui.UIScreen;
import io.github.currenj.gelatinui.gui.components.Label;
import io.github.currenj.gelatinui.gui.components.SpriteRectangle;

import java.awt.geom.Rectangle2D;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * Keyboard / screen-reader navigation for a Gelatin {@link UIScreen}.
 *
 * <p>Tab and the arrow keys move a focus between stops; Enter, keypad Enter or Space clicks the
 * focused stop. A stop is any visible element that has a click action or a narration of its own.
 *
 * <p>What is read aloud is the on-screen {@link Label}/{@link SpriteRectangle} text of the focused
 * element, falling back to its parent's text. An element can override this with an explicit label
 * or a {@link Narrated}.
 *
 * <p>Moving the mouse forgets the keyboard focus.
 *
 * <p>Gelatin's {@code onClickActions} field is read reflectively, so if it cannot be found no element
 * counts as clickable instead of the game crashing.
 */
public final class UiKeyboardNav {

    // -- What counts as a stop ------------------------------------------------------------------

    /**
     * Gelatin's {@code onClickActions} field, resolved once, reflectively, at class-load time.
     * {@code null} if it could not be resolved; no element then registers as clickable.
     */
    private static final Field CLICK_ACTIONS = findClickActionsField();

    private static Field findClickActionsField() {
        try {
            Field f = UIElement.class.getDeclaredField("onClickActions");
            f.setAccessible(true);
            return f;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    // -- Speech from content --------------------------------------------------------------------

    /**
     * Maps an on-screen string (typically an icon glyph) to the name it should be <i>spoken</i> as.
     *
     * <p>Empty by default — raw text is then spoken.
     */
    private Map<String, String> glyphNames = Map.of();

    /**
     * The map is used as given. Lookups use the stripped on-screen text as the key, so keys should
     * not carry leading or trailing whitespace.
     */
    public UiKeyboardNav glyphNames(Map<String, String> names) {
        glyphNames = names;
        return this;
    }

    // -- Labels ---------------------------------------------------------------------------------

    /** Explicit narration, for an element whose content alone does not describe it. */
    private final Map<IUIElement, String> labels = new IdentityHashMap<>();

    /**
     * Keyed by instance identity, so a rebuilt element that is equal but not the same object has
     * no label until it is labelled again.
     */
    public void label(IUIElement element, String text) { labels.put(element, text); }

    public void resetLabels() { labels.clear(); }

    /** The label if one was set, else this widget's own {@link Narrated} text, else {@code null}. */
    private String narrationOf(IUIElement e) {
        String explicit = labels.get(e);
        // An explicit label is returned as set, even if blank. Only a blank Narrated text counts
        // as having no narration of its own.
        if (explicit != null) return explicit;
        if (e instanceof Narrated n) {
            String s = n.narration();
            return s == null || s.isBlank() ? null : s;
        }
        return null;
    }

    // -- What counts as a stop --------------------------------------------------------------------

    /**
     * Whether Gelatin will run any click callback on {@code e}, read off its click-action list.
     *
     * <p>A missing field, a non-{@link UIElement} or a failed reflective read answers {@code false}.
     */
    private static boolean clickable(IUIElement e) {
        if (CLICK_ACTIONS == null || !(e instanceof UIElement)) return false;
        try {
            // An empty list means no click callback is registered, so the element can only become
            // a stop through narration.
            return !((List<?>) CLICK_ACTIONS.get(e)).isEmpty();
        } catch (IllegalAccessException ex) {
            return false;
        }
    }

    private final List<IUIElement> stops = new ArrayList<>();
    private IUIElement focused;
    private int focusedIndex = -1;
    private boolean keyboardActive;
    private boolean narrate;

    private final Reveal reveal;

    /** Lets the host reveal a newly focused element, e.g. scroll it into view. */
    public interface Reveal {
        void reveal(IUIElement element);
    }

    public UiKeyboardNav(Reveal reveal) { this.reveal = reveal; }

    private void collect(IUIElement e) {
        if (!e.isVisible()) return;
        // A container that is itself a stop still has its children walked, so nested stops follow
        // their parent in tree order.
        if (clickable(e) || narrationOf(e) != null) stops.add(e);
        if (e instanceof UIContainer<?> c) {
            // Iterates over a copy, so a change to the container's children during the walk cannot
            // disturb the iteration.
            for (IUIElement child : new ArrayList<>(c.getChildren())) collect(child);
        }
    }

    /** Recomputes the stop list against the {@code root} container's live children, preserving focus. */
    public void refresh(IUIElement root) {
        // Focus is kept by position, not by element. If stops before it vanish, a different
        // element takes that slot. For example, index 5 in a list that shrinks to 3 becomes index
        // 2.
        int keep = focusedIndex;
        stops.clear();
        if (root != null) collect(root);
        // Unlabelled stops borrow their parent's text, so consecutive stops can read the same words;
        // those repeats are dropped.
        dropEchoes();
        // Without keyboard use the focus stays cleared, so a refresh alone never brings a ring
        // back after the mouse took over.
        if (!keyboardActive || stops.isEmpty()) {
            focused = null;
            focusedIndex = -1;
        } else {
            // Clamps into range: an index of -1 becomes 0, and an index past the end becomes the
            // last stop.
            focusedIndex = Math.min(Math.max(keep, 0), stops.size() - 1);
            focused = stops.get(focusedIndex);
        }
    }

    /**
     * Tab / arrow handling. A no-op when the event is not a movement/activation key or there is nothing
     * to focus, so every other keystroke still reaches the screen untouched.
     *
     * @return {@code true} if the navigator consumed the event.
     */
    public boolean keyPressed(int key, int modifiers, UIScreen ui, IUIElement root) {
        boolean shift = (modifiers & GLFW.GLFW_MOD_SHIFT) != 0;
        boolean forward = (key == GLFW.GLFW_KEY_TAB && !shift) || key == GLFW.GLFW_KEY_DOWN || key == GLFW.GLFW_KEY_RIGHT;
        boolean back = (key == GLFW.GLFW_KEY_TAB && shift) || key == GLFW.GLFW_KEY_UP || key == GLFW.GLFW_KEY_LEFT;

        if (forward || back) {
            // Refreshes first so the step is taken against the current tree rather than a stale
            // list.
            refresh(root);
            // Returns before keyboardActive is set, so an empty screen never enters keyboard mode.
            if (stops.isEmpty()) return false; // nothing to focus — leave the key to the screen
            keyboardActive = true;
            int n = stops.size();
            // With no focus, forward starts at the first stop and back at the last. Otherwise the
            // index wraps, e.g. back from 0 with 4 stops gives 3.
            focusedIndex = focusedIndex < 0 ? (forward ? 0 : n - 1)
                                            : Math.floorMod(focusedIndex + (forward ? 1 : -1), n);
            focused = stops.get(focusedIndex);
            if (reveal != null) reveal.reveal(focused);
            narrate = true;
            return true;
        }

        // Activation is synthesised as a move, press and release with button 0 at the centre of
        // the bounds. Whatever the screen hit-tests at that point receives it as a left click.
        if ((key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER || key == GLFW.GLFW_KEY_SPACE) && focused != null) {
            Rectangle2D b = focused.getBounds();
            int x = (int) b.getCenterX(), y = (int) b.getCenterY();
            ui.onMouseMove(x, y);
            ui.onMouseClick(x, y, 0);
            ui.onMouseRelease(x, y, 0);
            narrate = true;
            return true;
        }
        return false;
    }

    /** Forgets keyboard focus as soon as the pointer is used, so the cursor has full control back. */
    public void mouseUsed() {
        // Clear the stops too so no stale indices remain.
        stops.clear();
        keyboardActive = false;
        focused = null;
        focusedIndex = -1;
    }

    // -- Rendering ------------------------------------------------------------------------------

    private static final int RING = 0xFFFFFF55;

    /** Draws the focus ring around the focused element's bounds. */
    public void renderFocus(GuiGraphics g) {
        if (focused == null || !focused.isVisible()) return;
        Rectangle2D b = focused.getBounds();
        // Rounding outward then stepping one pixel out keeps fractional bounds fully inside the
        // ring. For example, x from 10.5 to 20.2 gives x0 = 9 and x1 = 22.
        int x0 = (int) Math.floor(b.getMinX()) - 1;
        int y0 = (int) Math.floor(b.getMinY()) - 1;
        int x1 = (int) Math.ceil(b.getMaxX()) + 1;
        int y1 = (int) Math.ceil(b.getMaxY()) + 1;
        // Four one-pixel strips: top, bottom, left, right. The end coordinates are exclusive, so
        // each strip lies just inside x0..x1 and y0..y1.
        g.fill(x0, y0, x1, y0 + 1, RING);
        g.fill(x0, y1 - 1, x1, y1, RING);
        g.fill(x0, y0, x0 + 1, y1, RING);
        g.fill(x1 - 1, y0, x1, y1, RING);
    }

    // -- Narration ------------------------------------------------------------------------------

    public int stopCount() { return stops.size(); }

    /** Plain text the focused widget is read as, or {@code null} without focus. */
    public String focusedDescription() {
        return focused == null ? null : describe(focused);
    }

    /**
     * Edge flag: {@code true} exactly once after the focus moved or was activated, so the caller can
     * push a narration in step with the move.
     */
    public boolean consumeNarrationRequest() {
        // Reading clears the flag, so a second call in the same frame answers false.
        boolean r = narrate;
        narrate = false;
        return r;
    }

    /** Emits position (when there is more than one stop), title and usage for the focused element. */
    public void narrate(NarrationElementOutput output) {
        if (focused == null) return;
        // One-based position, e.g. "2 of 5". It is left out when the focused stop is the only one.
        if (stops.size() > 1) {
            output.add(NarratedElementType.POSITION, Component.translatable("narrator.position.screen",
                    focusedIndex + 1, stops.size()));
        }
        output.add(NarratedElementType.TITLE, Component.literal(describe(focused)));
        output.add(NarratedElementType.USAGE, Component.translatable("narration.fishtastic.nav_usage"));
    }

    /**
     * Drops a stop whose <i>spoken</i> text is identical to the stop before it — but only where that
     * text is borrowed rather than the stop's own. A widget with its own label or {@link Narrated}
     * is always kept.
     */
    private void dropEchoes() {
        String previous = null;
        Iterator<IUIElement> it = stops.iterator();
        while (it.hasNext()) {
            IUIElement stop = it.next();
            String text = describe(stop);
            // Stops with their own text still update previous, so a following borrowed stop with
            // the same words is dropped too.
            boolean borrowed = narrationOf(stop) == null;
            if (borrowed && text.equals(previous)) {
                it.remove();
                continue;
            }
            previous = text;
        }
    }

    /** Every on-screen string gathered under {@code e}, in tree order. */
    private static List<String> textOf(IUIElement e) {
        List<String> parts = new ArrayList<>();
        gatherText(e, parts);
        return parts;
    }

    /**
     * What {@code e} is read as. Its own label or {@link Narrated} text wins outright; otherwise the
     * text of its subtree, or of its parent's subtree if it has none. Without any text the debug name
     * is used, and failing that the "unlabeled" translation.
     */
    private String describe(IUIElement e) {
        String own = narrationOf(e);
        // Only a whole own text that matches a glyph key is renamed. Anything else is returned
        // unstripped.
        if (own != null) return glyphNames.getOrDefault(own.strip(), own);

        List<String> parts = new ArrayList<>();
        gatherText(e, parts);
        // Falls back to the direct parent only. That subtree includes siblings, so their text can
        // be read for this element.
        if (parts.isEmpty() && e.getParent() != null) gatherText(e.getParent(), parts);

        // Where there is more than one part, known glyphs are dropped; where a glyph is all there is,
        // it is kept and spoken by its name.
        if (parts.size() > 1) parts.removeIf(part -> glyphNames.containsKey(part.strip()));
        parts.replaceAll(part -> glyphNames.getOrDefault(part.strip(), part));

        if (parts.isEmpty() && e instanceof UIElement<?> ue && ue.getDebugName() != null) {
            parts.add(ue.getDebugName());
        }
        return parts.isEmpty()
                ? Component.translatable("narration.fishtastic.unlabeled").getString()
                : String.join(", ", parts);
    }

    private static void gatherText(IUIElement e, List<String> out) {
        // An invisible subtree contributes nothing, even if it holds visible-flagged children.
        if (!e.isVisible()) return;
        String text = null;
        if (e instanceof Label l) text = l.getText();
        else if (e instanceof SpriteRectangle<?> s) text = s.getText();
        // Duplicates are skipped by their stripped text, so a string repeated in a subtree is
        // spoken once.
        if (text != null && !text.isBlank() && !out.contains(text.strip())) out.add(text.strip());
        if (e instanceof UIContainer<?> c) for (IUIElement child : c.getChildren()) gatherText(child, out);
    }
}
