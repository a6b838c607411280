/*
 * Builds one fixed-size encyclopedia page for a fish: text, rectangles and textures are painted
 * onto a single PageSurface, while each clickable region becomes its own element collected in a
 * list. build runs layout once, and layout paints the header, hero block and tabs, then either the
 * notes or the catch guide for the selected tab, then the footer. Afterwards the surface is added
 * to the host ahead of the clickable elements, and each HitArea is bound to the surface so its
 * narration can read the text painted beneath it. The result carries the bond button, if one was
 * made, and the page height.
 */
package grill24.fishtastic.client.encyclopedia.page;

import grill24.fishtastic.client.FreeformContainer;
import grill24.fishtastic.client.encyclopedia.CatchVerdict;
import grill24.fishtastic.client.encyclopedia.FishPageModel;
import grill24.fishtastic.client.encyclopedia.portrait.PortraitTheme;
import grill24.fishtastic.data.FishProfile;

import io.github.currenj.gelatinui.gui.UIElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector2f;

/** Compact encyclopedia page: header, hero block, catch/notes tabs and a milestone footer. */
public final class CompactPageLayout {
    /**
     * The body panel starts at TOP and spans BODY_H rows, ending at row 202, just above the footer
     * band that starts at FOOTER_Y = 228 - 24 = 204.
     */
    public static final int W = 300, H = 228, TOP = 17;
    public static final int BODY_H = 185;
    public static final int FOOTER_Y = H - 24;
    public static final int FISH_X = 9, FISH_Y = TOP + 7;
    public static final float FISH_SCALE = 2f;

    /**
     * Colours are 0xRRGGBB values with no alpha byte, passed to PageSurface as they are.
     */
    private static final int WHITE = 0xFFFFFF;
    private static final int GREY = 0xAAAAAA;
    private static final int GOLD = 0xFFAA00;
    private static final int YELLOW = 0xFFFF55;
    private static final int MUTED = 0x8C7F7A;
    private static final int RED = 0xFF5555;
    private static final int GREEN = 0x55FF55;
    private static final int BLUE_GREY = 0xAAB8C8;
    private static final int HERO_BG = 0x183F54;
    private static final int LOCK_BG = 0x3A2422;

    private final EncyclopediaPageLayout.Params p;
    private final FishPageModel model;
    private final PageSurface surface = new PageSurface(W, H);
    /**
     * Clickable elements gathered while painting; build adds them to the host in creation order.
     */
    private final List<UIElement<?>> hits = new ArrayList<>();
    /**
     * Set only when the footer shows the bond button, so it stays null in the Result otherwise.
     */
    private UIElement<?> bondButton;

    private CompactPageLayout(EncyclopediaPageLayout.Params params) {
        this.p = params;
        this.model = params.model();
    }

    /**
     * bottom is always H, the fixed page height.
     */
    public record Result(UIElement<?> bondButton, int bottom) {}

    public static Result build(FreeformContainer host, EncyclopediaPageLayout.Params params) {
        CompactPageLayout layout = new CompactPageLayout(params);
        layout.layout();
        // The surface goes in first, so every hit element follows it in the host's child list.
        host.addChild(layout.surface);
        for (UIElement<?> hit : layout.hits) {
            // Only HitAreas read painted text for narration; PageButtons narrate their own label.
            if (hit instanceof HitArea area) area.bind(layout.surface);
            host.addChild(hit);
        }
        return new Result(layout.bondButton, H);
    }

    /**
     * hero paints the body panel that the tabs and tab content are drawn onto, so it has to run
     * before them.
     */
    private void layout() {
        header();
        hero();
        tabs();
        if (p.tab() == EncyclopediaPageLayout.Tab.NOTES) notes();
        else catchGuide();
        footer();
    }

    private void header() {
        button(0, 0, 34, 14, "<", p.actions()::close);
        surface.textCentered(150, 3, PageSurface.truncate(model.displayName().getString(), 210), GOLD);
        // The index is zero-based, so index 0 with 12 pages passes 1 and 12 to the translation.
        surface.textRight(266, 3, tr("index", p.index() + 1, p.total()), GREY);
        button(269, 0, 14, 14, "<", () -> p.actions().browse(-1));
        // Padding of 1 on every side makes the next button clickable over 17 by 16 pixels while it
        // is still drawn at 15 by 14, flush with the right page edge.
        button(285, 0, 15, 14, ">", () -> p.actions().browse(1)).hitPadding(1, 1, 1, 1);
    }

    private void hero() {
        // The body panel switches to the gold style once the model reports the fish complete.
        surface.panel(model.complete() ? PageSurface.PANEL_GOLD : PageSurface.PANEL, 0, TOP, W, BODY_H);
        surface.texture(PortraitTheme.forZone(model.themeZone()).plateTexture, 6, TOP + 4, 38, 36, 156, 66);

        String title = PageSurface.truncate(model.displayName().getString(), 210);
        surface.text(50, TOP + 6, title, model.nameRevealed() ? WHITE : GREY);
        if (model.nameRevealed() && model.rarity() != null) {
            // Five gem slots, 4 pixels wide on a 6 pixel pitch; the first gems() slots are lit, so
            // 3 gems gives three lit slots and two dark ones.
            for (int i = 0; i < 5; i++) surface.rect(50 + i * 6, TOP + 17, 4, 6, i < model.rarity().gems() ? 0x6ECDE1 : 0x462E34);
            surface.text(82, TOP + 16, PageSurface.truncate("~1 in " + model.rarity().oneInN() + " " + model.rarity().pool().getString(), 105), MUTED);
        } else if (!model.nameRevealed()) {
            surface.text(50, TOP + 18, tr("not_yet_caught"), GREY);
        }

        // The range is mean plus or minus two standard deviations, rounded to whole centimetres:
        // mean 40 and deviation 5 gives "30-50 cm".
        String size = model.sizeUnlocked()
            ? String.format(Locale.ROOT, "%.0f-%.0f cm", model.sizeMean() - 2f * model.sizeStdDev(), model.sizeMean() + 2f * model.sizeStdDev())
            : catches("size_locked", Math.max(1, model.thresholds().statsCatches()));
        surface.text(50, TOP + 28, PageSurface.truncate(size, 105), GREY);
        // With no personal best the string stays empty and nothing is drawn; the server best works
        // the same way.
        String you = model.personalBest().map(b -> "You " + String.format(Locale.ROOT, "%.0f cm", b.size())).orElse("");
        if (!you.isEmpty()) surface.text(158, TOP + 28, PageSurface.truncate(you, 58), WHITE);
        String server = model.serverBest().map(b -> "Best " + String.format(Locale.ROOT, "%.0f cm", b.size())).orElse("");
        if (!server.isEmpty()) surface.text(50, TOP + 39, PageSurface.truncate(server, 160), GOLD);
    }

    private void tabs() {
        int x = 6;
        x = tab(x, tr("tab.catch"), EncyclopediaPageLayout.Tab.CATCH);
        tab(x + 3, tr("tab.notes"), EncyclopediaPageLayout.Tab.NOTES);
    }

    private int tab(int x, String label, EncyclopediaPageLayout.Tab target) {
        // Width is the label width plus 9, capped at 124; the label is then truncated to 8 pixels
        // less than that width.
        int w = Math.min(124, PageSurface.width(label) + 9);
        boolean selected = p.tab() == target;
        // The selected tab gets a translucent black fill (alpha 110) with a gold underline on its
        // last row; other tabs get an opaque brown fill.
        surface.rect(x, TOP + 45, w, 13, selected ? 0x000000 : 0x3C2422, selected ? 110 : 255);
        if (selected) surface.rect(x, TOP + 57, w, 1, GOLD);
        surface.text(x + 4, TOP + 47, PageSurface.truncate(label, w - 8), selected ? YELLOW : GREY);
        // The hit area starts one row above the painted tab and is one pixel taller, so it covers
        // the tab's full height.
        HitArea hit = new HitArea(w, 14, true).label(label).click(() -> p.actions().selectTab(target));
        hits.add(place(hit, x, TOP + 44));
        // Returns the tab's right edge; the second tab is placed 3 pixels past it.
        return x + w;
    }

    private void catchGuide() {
        int x = 6, y = TOP + 62, w = W - 12;
        // With profile and environment both present the verdict is computed, passing true only
        // when habits are unlocked; if either is null a fixed CAN_LOCKED verdict is shown instead.
        CatchVerdict verdict = model.habitsUnlocked() && p.env() != null && p.profile() != null
            ? CatchVerdict.compute(p.profile(), true, p.env())
            : p.profile() != null && p.env() != null
                ? CatchVerdict.compute(p.profile(), false, p.env())
                : new CatchVerdict(CatchVerdict.Kind.CAN_LOCKED, literal("Can bite here"),
                literal("Learn its habits to judge this spot"), List.of(), List.of());
        // Only CANT is drawn red; every other kind, CAN_LOCKED included, is drawn green.
        int verdictBg = verdict.kind() == CatchVerdict.Kind.CANT ? 0x8C2C2C : 0x2E7834;
        int verdictText = verdict.kind() == CatchVerdict.Kind.CANT ? RED : GREEN;
        surface.rect(x, y, w, 31, verdictBg);
        surface.text(x + 6, y + 4, PageSurface.truncate(verdict.headline().getString(), w - 12), verdictText);
        surface.text(x + 6, y + 16, PageSurface.truncate(verdict.detail().getString(), w - 12), WHITE);

        int rowY = y + 38;
        surface.text(x, rowY, tr("row.where"), GREY);
        surface.text(x + 43, rowY, PageSurface.truncate(zoneText(), w - 43), WHITE);
        rowY += 18;
        if (model.habitsUnlocked()) {
            surface.text(x, rowY, tr("row.when"), GREY);
            surface.text(x + 43, rowY, PageSurface.truncate(timeText(), w - 43), BLUE_GREY);
        } else {
            surface.rect(x, rowY - 2, w, 24, LOCK_BG);
            surface.text(x + 7, rowY, "? " + tr("habits_locked"), GREY);
            surface.text(x + 7, rowY + 10, PageSurface.truncate(catches("unlock_at", model.thresholds().spawnConditionsCatches()), w - 14), WHITE);
        }

        rowY += 27;
        surface.text(x, rowY, "Bait", GREY);
        // Bait lists the item names when unlocked and non-empty, a no-special-bait message when
        // unlocked but empty, and the unlock requirement otherwise.
        String bait = model.baitUnlocked() && !model.baits().isEmpty()
            ? joinItems(model.baits())
            : model.baitUnlocked() ? tr("no_special_bait") : catches("unlock_at", model.thresholds().typesCatches());
        surface.text(x + 43, rowY, PageSurface.truncate(bait, w - 43), model.baitUnlocked() ? WHITE : GREY);
    }

    private void notes() {
        int x = 6, y = TOP + 62, w = W - 12;
        // Lore lines are drawn 9 pixels apart from row 79 and stop once a line would start below
        // row 192, so at most 13 lines fit.
        if (model.loreUnlocked() && !model.lore().isEmpty()) {
            int lineY = y;
            for (String line : PageSurface.wrap(model.lore().get(), w - 12)) {
                if (lineY > FOOTER_Y - 12) break;
                surface.text(x + 6, lineY, line, WHITE);
                lineY += 9;
            }
            return;
        }
        // This locked placeholder also appears when lore is unlocked but empty.
        surface.rect(x, y, w, 26, LOCK_BG);
        surface.text(x + 7, y + 5, "? " + tr("milestone.notes"), GREY);
        surface.text(x + 7, y + 15, PageSurface.truncate(catches("unlock_at", model.thresholds().loreCatches()), w - 14), WHITE);
    }

    private void footer() {
        surface.panel(PageSurface.PANEL, 0, FOOTER_Y, W, 24);
        // The next milestone is the first unreached one in list order; null means all are reached.
        FishPageModel.Milestone next = model.milestones().stream().filter(m -> !m.reached()).findFirst().orElse(null);
        String progress = next == null
            ? tr("all_unlocks_done")
            : tr("milestone.progress", next.label().getString(), model.catches(), next.threshold());
        surface.text(6, FOOTER_Y + 8, PageSurface.truncate(progress, 210), WHITE);

        // Unclaimed coins take precedence over the bond button, which takes precedence over the
        // bond status text; with no coins and no bond the right side stays empty.
        if (model.unclaimedCoins() > 0) {
            int bw = 66;
            // A one-element array lets the click lambda pass the button itself to claim, because
            // the lambda is created before the button exists.
            PageButton[] claim = new PageButton[1];
            claim[0] = new PageButton(bw, 14, tr("claim", model.unclaimedCoins()), () -> p.actions().claim(claim[0]));
            hits.add(place(claim[0], W - bw - 6, FOOTER_Y + 5));
        } else if (p.bond() != null && p.bond().unlocked()) {
            int bw = 48;
            PageButton bond = new PageButton(bw, 14, tr("bond"), () -> p.actions().openBond(p.bond().species()));
            bondButton = bond;
            hits.add(place(bond, W - bw - 6, FOOTER_Y + 5));
        } else if (p.bond() != null) {
            surface.textRight(W - 6, FOOTER_Y + 8, PageSurface.truncate(p.bond().text(), 76), MUTED);
        }
    }

    private String zoneText() {
        // With no zones listed, the text falls back to the river zone inside the fish-in phrasing.
        if (model.zones().isEmpty()) return tr("verdict.fish_in", tr("zone.river"));
        List<String> names = new ArrayList<>();
        for (FishProfile.Zone zone : model.zones()) names.add(tr("zone." + zone.getSerializedName()));
        return String.join(" / ", names);
    }

    private String timeText() {
        if (model.times().isEmpty()) return tr("time.any");
        List<String> names = new ArrayList<>();
        // Times come out in the key iteration order of the map returned by times().
        for (FishProfile.TimeOfDay time : model.times().keySet()) names.add(tr("time." + time.getSerializedName()));
        return String.join(" / ", names);
    }

    private static String joinItems(List<ItemStack> items) {
        List<String> names = new ArrayList<>();
        for (ItemStack item : items) names.add(item.getHoverName().getString());
        return String.join(", ", names);
    }

    private PageButton button(int x, int y, int w, int h, String label, Runnable action) {
        PageButton button = new PageButton(w, h, label, action);
        hits.add(place(button, x, y));
        return button;
    }

    /**
     * Returns the same element with its own type, so callers can chain calls such as hitPadding.
     */
    private static <E extends UIElement<?>> E place(E element, int x, int y) {
        element.setPosition(new Vector2f(x, y));
        return element;
    }

    private static String tr(String key, Object... args) {
        return Component.translatable("screen.fishtastic.encyclopedia." + key, args).getString();
    }

    private static String catches(String base, int n) {
        // Chooses the singular key only for exactly 1: unlock_at with 5 looks up unlock_at.other
        // and passes 5.
        return tr(base + (n == 1 ? ".one" : ".other"), n);
    }

    private static Component literal(String text) {
        return Component.literal(text);
    }
}
