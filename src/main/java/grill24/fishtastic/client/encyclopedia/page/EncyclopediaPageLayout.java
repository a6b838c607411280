package grill24.fishtastic.client.encyclopedia.page;

import grill24.fishtastic.client.FreeformContainer;
import grill24.fishtastic.client.encyclopedia.CatchVerdict;
import grill24.fishtastic.client.encyclopedia.EncyclopediaCoins;
import grill24.fishtastic.client.encyclopedia.EncyclopediaWords;
import grill24.fishtastic.client.encyclopedia.EnvSnapshot;
import grill24.fishtastic.client.encyclopedia.FishPageModel;
import grill24.fishtastic.client.renderer.ZoneIconTextures;
import grill24.fishtastic.data.FishMoonPhase;
import grill24.fishtastic.data.FishProfile;

import io.github.currenj.gelatinui.gui.UI;
import io.github.currenj.gelatinui.gui.UIElement;
import io.github.currenj.gelatinui.gui.UIScreen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector2f;

/** Builds the scaled {@link PageSurface} + overlay widgets for one entry. */
public final class EncyclopediaPageLayout {

    /** Surface resolution and page geometry. */
    public static final int W = 416, H = 232, TOP = 17, BODY_H = 178, LW = 168;

    public static final int PLATE_X = 6, PLATE_Y = 45;

    /**
     * RX = LW + 4, which leaves a 4-px gutter between the pages; the right page is 244 px wide.
     */
    private static final int RX = 172;

    /** Right-page width. */
    private static final int RW = W - RX;

    private static final int WHITE = 0xFFFFFF;
    private static final int GREY = 0xAAAAAA, DGREY = 0x555555, BLACK = 0x000000;
    private static final int GOLD = 0xFFAA00, YELLOW = 0xFFFF55, GREEN = 0x55FF55;
    private static final int RED = 0xFF5555, PINK = 0xFF8FA8, MUTED = 0x8C7F7A;
    private static final int BOOST_BG = 0x2E7834, PEN_BG = 0x8C2C2C, NEU_BG = 0x3A2422;

    public enum Tab { CATCH, NOTES }

    /** Callbacks the page triggers; the screen implements them. */
    public interface Actions {
        void close();

        void browse(int dir);

        void selectTab(Tab tab);

        void claim(UIElement<?> anchor);

        void openBond(ItemStack species);
    }

    /** The bond strip at the foot of the left page. {@code species} is only read when unlocked. */
    public record Bond(String text, boolean unlocked, ItemStack species) {}

    public record Params(FishPageModel model,
                         FishProfile profile,
                         EnvSnapshot env,
                         Tab tab,
                         int index,
                         int total,
                         Bond bond,
                         int qualityRgb,
                         UIScreen ui,
                         int k,
                         Actions actions) {}

    /** What {@link #build} hands back: the bond button, if any, and the y where the right page's
     *  content ends. */
    public record Result(UIElement<?> bondButton, int rightPageBottom) {}

    private final PageSurface s = new PageSurface(W, H);
    private final List<UIElement<?>> overlays = new ArrayList<>();
    private final List<UIElement<?>> hits = new ArrayList<>();
    private final Params p;
    private final FishPageModel m;

    private UIElement<?> bondButton;

    private int rightBottom;

    private EncyclopediaPageLayout(Params p) {
        this.p = p;
        m = p.model();
    }

    /** Mounts the surface plus every overlay/hit widget onto {@code host}, then returns the
     *  bond button and the right page's bottom. */
    public static Result build(FreeformContainer host, Params p) {
        var layout = new EncyclopediaPageLayout(p);
        layout.layout();
        // The surface is added before the overlays and hit widgets. HitArea instances are bound to
        // the surface before mounting; other hit widgets are mounted as they are.
        host.addChild(layout.s);
        for (var o : layout.overlays) host.addChild(o);
        for (var btn : layout.hits) {
            if (btn instanceof HitArea hit) hit.bind(layout.s);
            host.addChild(btn);
        }
        return new Result(layout.bondButton, layout.rightBottom);
    }

    private static String t(String key, Object... args) {
        return Component.translatable("screen.fishtastic.encyclopedia." + key, args).getString();
    }

    /** Two decimals with trailing zeros dropped: "1.5" not "1.50". */
    private static String fmtMult(float m) {
        // Locale.ROOT keeps '.' as the separator the regexes strip against: 1.50 becomes "1.5",
        // 2.00 becomes "2", and 0.25 stays as it is.
        var str = String.format(Locale.ROOT, "%.2f", m);
        if (str.contains(".")) str = str.replaceAll("0+$", "").replaceAll("\\.$", "");
        return str;
    }

    private static String cm(float v) {
        return t("cm", String.format(Locale.ROOT, "%.0f", v));
    }

    /** Picks the {@code .one} or {@code .other} key by count. */
    private static String catchesText(String keyBase, int n) {
        // Only a count of exactly 1 takes the singular key; 0 and every other count use .other.
        return t(keyBase + (n == 1 ? ".one" : ".other"), n);
    }

    /** Positions a widget in surface coordinates and returns it. */
    private <E extends UIElement<?>> E place(E el, int x, int y) {
        el.setPosition(new Vector2f(x, y));
        return el;
    }

    /** A tooltip region; when {@code now} it gets an extra line marking the current condition. */
    private HitArea tipNow(int x, int y, int w, int h, boolean now, ScaledTooltip.Line... lines) {
        if (!now) return tip(x, y, w, h, lines);
        // Copying into a longer array leaves the caller's varargs array untouched and puts the
        // "now" line last.
        var all = Arrays.copyOf(lines, lines.length + 1);
        all[lines.length] = ScaledTooltip.line(t("tooltip.now"), 0x8CE68C);
        return tip(x, y, w, h, all);
    }

    /** A hover region that shows the given tooltip lines. */
    private HitArea tip(int x, int y, int w, int h, ScaledTooltip.Line... lines) {
        var hit = new HitArea(w, h, false);
        hit.tip(p.ui(), ScaledTooltip.of(p.k(), lines));
        hits.add(place(hit, x, y));
        return hit;
    }

    private PageButton button(int x, int y, int w, int h, String text, Runnable onClick) {
        var b = new PageButton(w, h, text, onClick);
        hits.add(place(b, x, y));
        return b;
    }

    /** The effect word for a condition, from its multiplier and tier. */
    private static String effectWord(FishPageModel.Condition c) {
        return t0(EncyclopediaWords.effect(c.multiplier(), c.tier()).langKey());
    }

    private static String t0(String fullKey) {
        return Component.translatable(fullKey).getString();
    }

    /** Tooltip line for an effect: a percentage for secondary tiers, the multiplier otherwise. */
    private static String effectLine(FishProfile.ConditionTier tier, float mult) {
        // Secondary tiers show the signed percent change: 1.25 gives 25 and 0.8 gives -20. Other
        // tiers show the multiplier through fmtMult.
        return tier == FishProfile.ConditionTier.SECONDARY
                ? t("effect.tooltip_secondary", Math.round((mult - 1f) * 100f))
                : t("effect.tooltip", fmtMult(mult));
    }

    /** A habit cell's tint: neutral, boost or penalty. */
    private static int cellBg(FishPageModel.Condition c) {
        // A null condition has no effect and is tinted neutral, the same as a multiplier of
        // exactly 1.
        if (c == null || c.multiplier() == 1f) return NEU_BG;
        return c.multiplier() > 1f ? BOOST_BG : PEN_BG;
    }

    private void layout() {
        header();
        leftPage();
        rightPage();
        footer();
    }

    // banner ----------------------------------------------------------------------------------

    /** Back button, title, entry index and the prev/next buttons. */
    private void header() {
        button(0, 0, 52, 14, t("all_fish"), p.actions()::close);
        s.textCentered(W / 2, 3, Component.translatable("screen.fishtastic.encyclopedia.title").getString(),
                GOLD);
        // index is zero-based and is shown counting from 1.
        s.textRight(382, 3, t("index", p.index() + 1, p.total()), GREY);
        button(385, 0, 14, 14, "<", () -> p.actions().browse(-1));
        // The two buttons span x 385 to 416, so ">" ends at the surface's right edge, W.
        button(401, 0, 15, 14, ">", () -> p.actions().browse(1)).hitPadding(1, 1, 1, 1);
    }

    // left page -------------------------------------------------------------------------------

    private void leftPage() {
        s.panel(m.complete() ? PageSurface.PANEL_GOLD : PageSurface.PANEL, 0, TOP, LW, BODY_H);
        // Name, then rarity gems or the not-yet-caught note.
        var title = m.displayName().getString();
        s.text(7, 23, PageSurface.truncate(title, LW - 14), m.nameRevealed() ? WHITE : GREY);
        if (m.nameRevealed()) {
            if (m.rarity() != null) {
                for (int i = 0; i < 5; i++) {
                    // There are always five gem slots, 6 px apart, filled while i < gems, so
                    // rarity above five gems still shows five.
                    s.rect(7 + i * 6, 34, 4, 6, i < m.rarity().gems() ? 0x6ECDE1 : 0x462E34);
                }
                s.text(39, 33, PageSurface.truncate(
                                t("rarity_pool", m.rarity().oneInN(),
                                        m.rarity().pool().getString()), LW - 2 - 44),
                        MUTED);
                // The hover region covers both the gems and the pool text.
                tip(7, 32, LW - 14, 10, ScaledTooltip.line(t("rarity.tooltip"), WHITE));
            }
        } else {
            s.text(7, 33, t("not_yet_caught"), MUTED);
        }

        // Size row: the mean ±2σ band on a wider axis, with best-catch markers on top.
        int ry = 116;
        s.text(7, ry, t("size"), GREY);
        int barX = 34, barW = 126;
        if (m.sizeUnlocked()) {
            float mean = m.sizeMean(), sd = m.sizeStdDev();
            // The low edge is clamped at 0 so a wide spread can't show negative sizes. The axis
            // then adds one sd of room below and two above: mean 50, sd 5 gives a band of 40..60
            // on an axis of 35..70.
            float lo = Math.max(0, mean - 2 * sd), hi = mean + 2 * sd;
            float spanLo = lo - sd, spanHi = hi + 2 * sd;
            s.rect(barX, ry + 3, barW, 3, 0x281A1A);
            // For that example on the 126-px bar starting at x 34, lo 40 lands at x 52, hi 60 at x
            // 124 and the mean at x 88.
            int xLo = toX(lo, spanLo, spanHi, barX, barW);
            int xHi = toX(hi, spanLo, spanHi, barX, barW);
            s.rect(xLo, ry + 3, xHi - xLo, 3, 0x82AAC8);
            s.rect(toX(mean, spanLo, spanHi, barX, barW), ry + 2, 1, 5, WHITE);
            s.text(xLo - 2, ry + 9, String.format(Locale.ROOT, "%.0f", lo), MUTED);
            s.textRight(xHi + 2, ry + 9, cm(hi), MUTED);
            if (m.personalBest().isPresent()) {
                int youX = toX(m.personalBest().get().size(), spanLo, spanHi, barX, barW);
                s.icon(PageIcons.MARKER, youX - 2, ry - 3, WHITE);
            }
            if (m.serverBest().isPresent()) {
                int sx = toX(m.serverBest().get().size(), spanLo, spanHi, barX, barW);
                s.icon(PageIcons.MARKER, sx - 2, ry - 3, GOLD);
            }

            // Record lines under the bar: your best with its quality, then the server best and
            // its holder.
            int recY = ry + 20;
            if (m.personalBest().isPresent()) {
                var pb = m.personalBest().get();
                s.icon(PageIcons.MARKER, 7, recY + 2, WHITE);
                var you = t("record.you", String.format(Locale.ROOT, "%.0f", pb.size()));
                s.text(14, recY, you, WHITE);
                // The quality swatch starts one space-width after the size text.
                int qx = 14 + PageSurface.width(you + " ");
                // Quality swatch on a dark square.
                s.rect(qx, recY + 1, 6, 6, 0, 160);
                s.rect(qx + 1, recY + 2, 4, 4, p.qualityRgb());
                s.text(qx + 8, recY, pb.quality().getString(), WHITE);
            }
            if (m.serverBest().isPresent()) {
                var sb = m.serverBest().get();
                s.icon(PageIcons.MARKER, 7, recY + 12, GOLD);
                var lead = t("record.best", String.format(Locale.ROOT, "%.0f", sb.size())) + " ";
                s.text(14, recY + 10, lead, GOLD);
                // Long holder names are cut; the full name goes in a tooltip.
                int avail = LW - 14 - 6 - PageSurface.width(lead);
                var holder = sb.holder().getString();
                var shown = PageSurface.truncate(holder, avail);
                s.text(14 + PageSurface.width(lead), recY + 10, shown, 0xFFD27A);
                if (!shown.equals(holder)) tip(14 + PageSurface.width(lead), recY + 9, avail, 10,
                        ScaledTooltip.line(holder, 0xFFD27A));
            }
        } else {
            s.rect(barX, ry + 3, barW, 3, 0x281A1A);
            s.icon(PageIcons.LOCK, 7, ry + 20, MUTED);
            s.text(15, ry + 20, PageSurface.truncate(
                    catchesText("size_locked", m.thresholds().statsCatches()), 146),
                    MUTED);
        }

        // Fight row: temperament word and a five-segment difficulty bar.
        int fy = 158;
        s.text(7, fy, t("fight"), GREY);
        if (m.fight().isPresent()) {
            s.text(34, fy, m.fight().get().temperament().getString(), WHITE);
            // Difficulty is scaled to five segments, rounded and clamped. For example, 0.5 gives 3
            // because 2.5 rounds up, 0.9 and above give 5, and negatives give 0.
            int segs = Math.max(0, Math.min(5, Math.round(m.fight().get().difficulty() * 5f)));
            for (int i = 0; i < 5; i++) {
                s.rect(123 + i * 8, fy + 1, 6, 6, i < segs ? 0xE6783C : 0x3C2624);
            }
        } else {
            s.text(34, fy, t0("screen.fishtastic.encyclopedia.locked_placeholder"), MUTED);
        }

        // Bond strip at the foot of the left page.
        bondStrip(173);
    }

    /**
     * Maps a value linearly onto the bar and clamps it to [barX, barX + barW], so a best catch
     * outside the axis pins to an end instead of drawing off the bar.
     */
    private static int toX(float v, float spanLo, float spanHi, int barX, int barW) {
        int x = barX + (int) ((v - spanLo) / (spanHi - spanLo) * barW);
        return Math.max(barX, Math.min(barX + barW, x));
    }

    /** Bond strip: heart, bond text (wrapped to two lines with a tooltip when it doesn't fit on
     *  one), and the Bond button once unlocked. */
    private void bondStrip(int cy) {
        s.rect(5, cy - 2, 158, 18, 0, 60);

        var bond = p.bond();
        // A null bond counts as locked.
        boolean unlocked = bond != null && bond.unlocked();
        s.icon(PageIcons.HEART, 9, cy + 3, unlocked ? PINK : DGREY);

        // A leading heart character and its spacing are dropped because the heart is drawn as an
        // icon. With no bond, the strip shows the completion hint and counts as locked.
        var text = bond == null ? t("bond_when_complete") : bond.text().replaceFirst("^\\u2665\\s*", "");
        int textX = 19;
        // Unlocked text stops at x 108 to clear the Bond button at x 112, leaving 89 px; locked
        // text gets 137 px.
        int avail = (unlocked ? 108 : 156) - textX;
        int color = unlocked ? PINK : MUTED;
        // PageSurface.width ends one px before the string: a line exactly filling the cell still
        // belongs on one line, so the overflow check reads one further.
        if (PageSurface.width(text) - 1 <= avail) {
            s.text(textX, cy + 3, text, color);
        } else {
            var lines = PageSurface.wrap(text, avail);
            var first = lines.get(0);
            // Everything past the first wrapped line is joined into the second line and cut to
            // width, so longer text is only fully readable in the tooltip.
            var second = lines.size() > 1 ? String.join(" ", lines.subList(1, lines.size())) : "";
            s.text(textX, cy, PageSurface.truncate(first, avail), color);
            s.text(textX, cy + 8, PageSurface.truncate(second, avail), color);
            tip(textX, cy - 1, avail, 17, ScaledTooltip.line(text, WHITE));
        }
        if (unlocked) {
            var species = bond.species();
            bondButton = button(112, cy - 1, 49, 14, t("bond"), () -> p.actions().openBond(species));
        }
    }

    // right page ------------------------------------------------------------------------------

    /** Right page: Catch/Notes tabs and the active tab's content. */
    private void rightPage() {
        s.panel(PageSurface.PANEL, RX, TOP, RW, BODY_H);
        // A NOTES selection falls back to CATCH while lore is locked, so the locked tab is never
        // drawn active and its content is never shown.
        var tab = p.tab() == Tab.NOTES && !m.loreUnlocked() ? Tab.CATCH : p.tab();
        int tx = RX + 6;
        // In this loop t names the tab. Calls like t("tab...") still reach the translation helper
        // because Java keeps methods and variables in separate namespaces.
        for (var t : Tab.values()) {
            boolean locked = t == Tab.NOTES && !m.loreUnlocked();
            String label = t("tab." + (t == Tab.CATCH ? "catch" : "notes"));
            int tw = PageSurface.width(label) + 9 + (locked ? 8 : 0);
            boolean active = t == tab;
            s.rect(tx, 21, tw, 13, active ? 0x000000 : 0x3C2422, active ? 110 : 255);
            if (active) s.rect(tx, 33, tw, 1, GOLD);
            s.text(tx + 4, 23, label, active ? YELLOW : locked ? MUTED : GREY);
            if (locked) s.icon(PageIcons.LOCK, tx + tw - 10, 23, MUTED);
            var target = t;
            // Locked tabs get only a tooltip and the active tab gets no hit area, so only an
            // unlocked, inactive tab can be clicked.
            if (locked) {
                tip(tx, 21, tw, 13, ScaledTooltip.line(catchesText("unlock_at", m.thresholds().loreCatches()), GREY));
            } else if (!active) {
                var hit = new HitArea(tw, 13, true).label(label);
                hit.click(() -> p.actions().selectTab(target));
                hits.add(place(hit, tx, 21));
            }
            tx += tw + 3;
        }

        int ix = RX + 6, iw = RW - 12;
        int y = 38;
        if (tab == Tab.CATCH) {
            y = catchGuide(ix, y, iw);
        } else {
            s.rect(ix, y, iw, 153, 0, 60);
            var lore = m.lore().orElseGet(() -> t("no_lore"));
            var lines = PageSurface.wrap(lore, iw - 10);
            int maxLines = 14;
            // Fourteen lines at 10 px plus the 5-px inset fit the 153-px box. When more lines
            // exist, the last one shown ends in "...".
            for (int i = 0; i < Math.min(lines.size(), maxLines); i++) {
                var line = lines.get(i);
                if (i == maxLines - 1 && lines.size() > maxLines) line = PageSurface.truncate(line + "...", iw - 10);
                s.text(ix + 5, y + 5 + i * 10, line, 0xE8DCD0);
            }
            // y ends just below the last drawn line rather than the box, so rightBottom follows
            // the text height.
            y += 5 + Math.min(lines.size(), maxLines) * 10;
        }
        rightBottom = y;
    }

    /** Catch guide: live verdict, where, habits, then bait; returns the y below it. */
    private int catchGuide(int x, int y, int w) {
        int lbl = 46; // label column width

        var env = p.env();
        if (env != null) {
            // The verdict block is drawn only when there is an environment snapshot; without one
            // the guide starts at the Where row.
            var v = CatchVerdict.compute(p.profile(), m.habitsUnlocked(), env);
            int bg, fg;
            switch (v.kind()) {
                case CANT -> {
                    bg = 0x6E2222; fg = RED;
                }
                case POOR -> {
                    bg = 0x6E4C14; fg = 0xFFCC55;
                }
                case FAIR -> {
                    bg = 0x34464C; fg = 0xB8E0E8;
                }
                // Any other kind falls through to the green style.
                default -> {
                    bg = 0x225C28; fg = GREEN;
                }
            }
            s.rect(x, y, w, 23, bg, 235);
            s.rect(x, y, 2, 23, fg);
            s.text(x + 6, y + 3, v.headline().getString(), fg);
            // The "now" tag turns red when the fish can't be caught here.
            s.textRight(x + w - 4, y + 3, t("verdict.now"),
                    v.kind() == CatchVerdict.Kind.CANT ? 0xE0A0A0 : MUTED);
            s.text(x + 6, y + 13, PageSurface.truncate(v.detail().getString(), w - 10), WHITE);
            tip(x, y, w, 23, ScaledTooltip.line(t("verdict.tooltip"), GREY));
            // The 23-px box plus a 4-px gap.
            y += 27;
        }

        // Where row: one cell per zone, lit when the player is in it; then biome chips with their
        // effect word.
        s.text(x, y + 4, t("row.where"), GREY);
        int zx = x + lbl;
        if (m.zones().isEmpty()) s.text(zx, y + 4, t0("screen.fishtastic.encyclopedia.no_zone_restrictions"), MUTED);
        for (var zone : m.zones()) {
            boolean here = env != null && env.zones().contains(zone);
            var name = t("zone." + zone.getSerializedName());
            s.rect(zx - 1, y - 1, 18, 18, here ? 0x55FF55 : 0x000000, here ? 160 : 70);
            var tex = ZoneIconTextures.get(zone);
            if (tex != null) s.texture(tex, zx, y, 16, 16, 32, 32); // textures are 32px
            if (here) s.outline(zx - 1, y - 1, 18, 18, WHITE);
            int startX = zx;
            zx += 19;
            s.text(zx, y + 4, name, here ? WHITE : 0xD8D0C8);
            zx += PageSurface.width(name) + 6;
            // The hover region spans the icon cell and the name. The 6-px gap after the name is
            // left out, since zx was advanced by 19 + name width + 6.
            tipNow(startX - 1, y - 1, zx - startX - 5, 18, here, ScaledTooltip.line(name, WHITE));
        }
        y += 20;
        boolean hab = m.habitsUnlocked();
        if (hab && !m.biomes().isEmpty()) {
            int bx = x;
            var weights = p.profile().biomeWeights();
            for (int i = 0; i < m.biomes().size(); i++) {
                var b = m.biomes().get(i);
                var name = b.name().getString();
                var cond = new FishPageModel.Condition(b.multiplier(), b.tier());
                var word = effectWord(cond);
                int cw = PageSurface.width(name) + PageSurface.width(word) + 10;
                // Wrap to a new line before a chip would pass x+w.
                if (bx + cw > x + w) { bx = x; y += 13; }
                // Exactly 1 counts as a boost here, unlike cellBg, which tints 1 neutral.
                boolean boost = b.multiplier() >= 1f;
                s.rect(bx, y, cw, 11, boost ? BOOST_BG : PEN_BG, 200);
                s.text(bx + 2, y + 2, name, WHITE);
                // Thin divider between the name and the effect word.
                s.rect(bx + PageSurface.width(name) + 3, y + 2, 1, 7, 0, 90);
                s.text(bx + 6 + PageSurface.width(name), y + 2, word,
                        boost ? 0xC8FFC0 : 0xFFC0C0);
                // Outlined when the player's biome is in this entry's biome set.
                boolean here = env != null && i < weights.size() && weights.get(i).biome().contains(env.biome());
                if (here) s.outline(bx - 1, y - 1, cw + 2, 13, WHITE);
                tipNow(bx, y, cw, 11, here, ScaledTooltip.line(name, WHITE), ScaledTooltip.line(effectLine(b.tier(), b.multiplier()), GREY));
                bx += cw + 3;
            }
            y += 15;
        }
        y += 1;

        // Habits: lock block until unlocked, otherwise the time/weather/moon strips.
        if (!hab) {
            s.rect(x, y, w, 30, 0, 60);
            s.icon(PageIcons.LOCK, x + 5, y + 6, MUTED);
            s.text(x + 14, y + 6, t("habits_locked"), MUTED);
            s.text(x + 14, y + 17, catchesText("unlock_at", m.thresholds().spawnConditionsCatches()), GREY);
            y += 34;
        } else {
            y = habitStrips(x, y, w, lbl, env);
        }
        y += 2;

        // Bait row: icon and name per bait in two columns; locked until typesCatches.
        s.text(x, y + 4, t("row.bait"), GREY);
        if (m.baitUnlocked()) {
            if (m.baits().isEmpty()) {
                s.text(x + lbl, y + 4, t("no_special_bait"), MUTED);
                y += 16;
            } else {
                // Two columns when there is more than one bait; names are cut to the column and
                // the full name goes in a tooltip.
                int colW = m.baits().size() > 1 ? (w - lbl) / 2 : (w - lbl);
                for (int i = 0; i < m.baits().size(); i++) {
                    var bait = m.baits().get(i);
                    int bx = x + lbl + (i % 2) * colW, by = y + (i / 2) * 18;
                    var full = Component.translatable(bait.getItem().getDescriptionId()).getString();
                    var shown = PageSurface.truncate(full, colW - 21);
                    s.rect(bx - 1, by - 1, 18, 18, 0, 70);
                    // Name right of the icon.
                    s.text(bx + 19, by + 4, shown, WHITE);
                    overlays.add(place(UI.itemRenderer(bait).showCount(false), bx, by));
                    if (!shown.equals(full)) tip(bx - 1, by - 1, colW - 2, 18, ScaledTooltip.line(full, WHITE));
                }
                // Rows round up: three baits take two 18-px rows, which is 38 px with the trailing
                // gap.
                y += 18 * ((m.baits().size() + 1) / 2) + 2;
            }
        } else {
            s.icon(PageIcons.LOCK, x + lbl, y + 4, MUTED);
            s.text(x + lbl + 8, y + 4, catchesText("at_catches", m.thresholds().typesCatches()), MUTED);
            y += 16;
        }
        return y;
    }

    /** Time, weather and moon strips; returns the y below them. */
    private int habitStrips(int x, int y, int w, int lbl, EnvSnapshot env) {
        // Each time or weather cell is (232 - 46) / 4 = 46 px; moon cells below are 186 / 8 = 23
        // px.
        int cw = (w - lbl) / 4;
        s.text(x, y + 3, t("row.when"), GREY);
        if (!m.times().isEmpty()) {
            var order = new FishProfile.TimeOfDay[]{FishProfile.TimeOfDay.DAWN, FishProfile.TimeOfDay.DAY, FishProfile.TimeOfDay.DUSK, FishProfile.TimeOfDay.NIGHT};
            var icons = new String[][]{PageIcons.DAWN, PageIcons.SUN, PageIcons.DUSK, PageIcons.NIGHT};
            var rgbs = new int[]{0xFFB060, 0xFFE14A, 0xFF8A50, 0xD8E0FF};
            for (int i = 0; i < 4; i++) {
                var c = m.times().get(order[i]);
                boolean now = env != null && env.time() == order[i];
                strip(x + lbl + i * cw, y, cw, c, icons[i], rgbs[i], t("time." + order[i].getSerializedName()), now, true);
            }
            y += 18;
        } else {
            s.text(x + lbl, y + 3, t("time.any"), MUTED); y += 14;
        }
        // Sky: "any" when neither weather nor moon matters; otherwise the weather strip (or a
        // weather "any" row), then the moon strip.
        boolean weather = !m.weathers().isEmpty();
        boolean moon = !m.moons().isEmpty();
        if (!weather && !moon) {
            s.text(x, y + 3, t("row.sky"), GREY);
            s.text(x + lbl, y + 3, t("sky.any"), MUTED); y += 14;
        } else if (weather) {
            s.text(x, y + 3, t("row.weather"), GREY);
            // The loop reads indices 0 to 3 against the icon and colour arrays, so
            // WeatherCondition needs at least four constants, in that same order.
            var order = FishProfile.WeatherCondition.values();
            var icons = new String[][]{PageIcons.SUN, PageIcons.RAIN, PageIcons.SNOW, PageIcons.THUNDER};
            var rgbs = new int[]{0xFFE14A, 0x7FB4FF, 0xF2F6FF, 0xFFE14A};
            for (int i = 0; i < 4; i++) {
                var c = m.weathers().get(order[i]);
                boolean now = env != null && env.weather() == order[i];
                strip(x + lbl + i * cw, y, cw, c, icons[i], rgbs[i], t("weather." + order[i].getSerializedName()), now, false);
            }
            y += 18;
        } else {
            // Moon only: weather reads as "any", the moon strip follows.
            s.text(x, y + 3, t("row.weather"), GREY);
            s.text(x + lbl, y + 3, t("weather.any"), MUTED); y += 14;
        }
        if (moon) {
            s.text(x, y + 3, t("row.moon"), GREY);
            int mw = (w - lbl) / 8;
            // Eight phases are read by index here, and PageIcons.moon takes that same index.
            var phases = FishMoonPhase.values();
            for (int ph = 0; ph < 8; ph++) {
                var c = m.moons().get(phases[ph]);
                int cx = x + lbl + ph * mw;
                s.rect(cx, y, mw - 1, 14, cellBg(c), 230);
                s.icon(PageIcons.moon(ph), cx + (mw - 8) / 2, y + 3, 0xF4F0D0, 0x464250);
                // The current phase is only marked while the moon is visible.
                boolean now = env != null && env.moonVisible() && env.moon() == phases[ph];
                // Outline the current phase while the moon is visible.
                if (now) s.outline(cx - 1, y - 1, mw + 1, 16, WHITE);
                var name = t("moon." + phases[ph].getSerializedName());
                if (c != null) {
                    tipNow(cx, y, mw - 1, 14, now, ScaledTooltip.line(name, WHITE), ScaledTooltip.line(effectLine(c.tier(), c.multiplier()), GREY));
                } else {
                    tipNow(cx, y, mw - 1, 14, now, ScaledTooltip.line(name, WHITE));
                }
            }
            y += 16;
            s.text(x + lbl, y, PageSurface.truncate(t("moon.note"), w - lbl), MUTED); y += 11;
        }
        return y;
    }

    /**
     * The pin is drawn only when pin is true, which only the time row passes. The weather row
     * marks its current cell with the outline alone.
     */
    private void strip(int cx, int y, int cw, FishPageModel.Condition c, String[] icon, int iconRgb, String name, boolean now, boolean pin) {
        s.rect(cx, y, cw - 2, 14, cellBg(c), 230);
        s.icon(icon, cx + 2, y + 3, iconRgb);
        var word = c == null ? t("effect.none") : effectWord(c);
        s.text(cx + 11, y + 3, PageSurface.truncate(word, cw - 13), c == null ? MUTED : WHITE);
        // Current condition: outline, plus a pin when requested.
        if (now) { s.outline(cx - 1, y - 1, cw, 16, WHITE);
            if (pin) s.icon(PageIcons.PIN, cx + cw / 2 - 3, y - 4, WHITE); }
        if (c != null) tipNow(cx, y, cw - 2, 14, now, ScaledTooltip.line(name, WHITE), ScaledTooltip.line(effectLine(c.tier(), c.multiplier()), GREY));
        else tipNow(cx, y, cw - 2, 14, now, ScaledTooltip.line(name, WHITE));
    }

    // footer ----------------------------------------------------------------------------------

    /** Milestone markers with the progress label on the next node, bond heart at the track's end,
     *  and a Claim button while coins are unclaimed. */
    private void footer() {
        // The footer is 232 - 198 = 34 px tall, and the claim panel sits inside it at 26 px high
        // with 4-px margins.
        int fy0 = 198, fh = H - fy0;
        s.panel(PageSurface.PANEL, 0, fy0, W, fh);

        var ms = m.milestones();
        int claimW = 70; // minimum width; grows with the label below
        int trackX0 = 18, trackX1 = W - claimW - 30;
        // The track from x 18 to 316 is split into equal steps, with each node at the middle of
        // its step. For example, four milestones give a step of 74.5 and nodes at x 55, 129, 204
        // and 278.
        float step = (float) (trackX1 - trackX0) / ms.size();
        int nodeY = fy0 + 7;
        s.rect(trackX0, nodeY + 2, (int) (step * ms.size()), 1, 0x3C2624);
        int next = -1;
        // next is the first unreached milestone, or -1 when all are reached, in which case no node
        // gets the progress label.
        for (int i = 0; i < ms.size(); i++) if (!ms.get(i).reached()) { next = i; break; }
        for (int i = 0; i < ms.size(); i++) {
            var milestone = ms.get(i);
            int nx = (int) (trackX0 + step * i + step / 2);
            // A reached node turns green the segment from the previous node's centre to its own.
            if (milestone.reached() && i > 0) s.rect((int) (trackX0 + step * (i - 1) + step / 2), nodeY + 2, (int) step, 1, 0x55FF55);
            s.rect(nx - 3, nodeY - 1, 7, 7, 0, 160);
            s.rect(nx - 2, nodeY, 5, 5, milestone.reached() ? 0x55DC5A : i == next ? 0xFFD250 : 0x5A403C);
            var label = milestone.label().getString();
            if (i == next) label = t("milestone.progress", label, m.catches(), milestone.threshold());
            int col = milestone.reached() ? WHITE : i == next ? YELLOW : MUTED;
            s.textCentered(nx, nodeY + 8, label, col);
            // The hover region is at least 11 px wide, so a short label still has a usable target.
            int half = (PageSurface.width(label) - 1) / 2;
            tip(nx - Math.max(half, 5), nodeY - 1, Math.max(half, 5) * 2 + 1, 18,
                    ScaledTooltip.line(milestone.label().getString(), WHITE), ScaledTooltip.line(catchesText("unlock_at", milestone.threshold()), GREY));
        }
        // Bond heart at the track's end.
        int bx = trackX1 + 10;
        s.icon(PageIcons.HEART, bx - 3, nodeY - 1, m.complete() ? PINK : DGREY);
        s.textCentered(bx, nodeY + 8, t("milestone.bond"), m.complete() ? PINK : MUTED);
        // Catch count at the track's start.
        s.textCentered(9, nodeY - 1, String.valueOf(m.catches()), YELLOW);
        // cx0 puts the claimed check inside the 70-px slot left of the 6-px margin. With no
        // catches and nothing unclaimed, the slot stays blank.
        int cx0 = W - claimW - 6;
        int unclaimed = m.unclaimedCoins();
        if (unclaimed > 0) {
            var label = t("claim", unclaimed);
            // The button grows past 70 px to fit 6 px of padding, the label, a 3-px gap, the 16-px
            // coin and a 5-px edge. It stays right-aligned 6 px from the surface edge.
            int bw = Math.max(claimW, 6 + PageSurface.width(label) + 3 + 16 + 5);
            int bh = fh - 8;
            int claimX = W - 6 - bw, by = fy0 + 4;
            s.panel(PageSurface.PANEL_GREEN, claimX, by, bw, bh);
            s.text(claimX + 6, by + (bh - 8) / 2, label, WHITE);
            overlays.add(place(EncyclopediaCoins.icon(unclaimed), claimX + bw - 5 - 16, by + (bh - 16) / 2));
            var hit = new HitArea(bw, bh, true).label(label);
            hit.tip(p.ui(), ScaledTooltip.of(p.k(), ScaledTooltip.line(Component.translatable("tutorial.fishtastic.rewards.help").getString(), WHITE)));
            // The hit area passes itself as the claim anchor.
            hit.click(() -> p.actions().claim(hit));
            hits.add(place(hit, claimX, by));
        } else if (m.catches() > 0) {
            // All rewards claimed: green check and a muted label.
            s.icon(PageIcons.CHECK, cx0 + 8, fy0 + (fh - 7) / 2, GREEN);
            s.text(cx0 + 18, fy0 + (fh - 8) / 2, PageSurface.truncate(t("claimed"), claimW - 20), MUTED);
        }
    }
}
