/*
 * Shows one fish profile's page at a time, stepping by index through the sorted profiles from the
 * client cache, and rebuilds the whole page whenever the index, the tab or that fish's cached
 * state changes. init asks the server for encyclopedia data once per screen, then sizes the UI and
 * builds the page. tick compares a state string with the one captured at the last rebuild, so a
 * server sync redraws the page without any explicit callback. Keys and mouse go first to keyboard
 * navigation and the UI, and the page layouts call back through the Actions methods. The compact
 * layout is used when the window is smaller than the full layout in either dimension, and only the
 * full layout gets a portrait.
 */
package grill24.fishtastic.client.encyclopedia;

import grill24.fishtastic.client.CompanionScreen;
import grill24.fishtastic.client.FishEncyclopediaClientCache;
import grill24.fishtastic.client.FishEncyclopediaClientHelper;
import grill24.fishtastic.client.FreeformContainer;
import grill24.fishtastic.client.QuestClientCache;
import grill24.fishtastic.client.UiKeyboardNav;
import grill24.fishtastic.client.encyclopedia.page.CompactPageLayout;
import grill24.fishtastic.client.encyclopedia.page.EncyclopediaPageLayout;
import grill24.fishtastic.client.encyclopedia.portrait.Portrait;
import grill24.fishtastic.data.EncyclopediaRewardSection;
import grill24.fishtastic.network.ClaimEncyclopediaRewardPacket;
import grill24.fishtastic.network.FishtasticTransport;
import grill24.fishtastic.network.LeaderboardEntry;
import grill24.fishtastic.network.RequestFishEncyclopediaPacket;

import io.github.currenj.gelatinui.gui.UI;
import io.github.currenj.gelatinui.gui.UIElement;
import io.github.currenj.gelatinui.gui.UIScreen;
import io.github.currenj.gelatinui.gui.minecraft.MinecraftRenderContext;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector2f;

/**
 * The Fishopedia: one fish's page at a time, browsed through every fish profile, with the player's
 * surroundings judged against it. The compact page stands in when the window is too small for the full one.
 */
public final class EncyclopediaScreen extends Screen implements EncyclopediaPageLayout.Actions {
    /** Personal-best swatch colours, by {@link LeaderboardEntry.Quality}. */
    private static final int[] QUALITY_RGB = {0x9D9D9D, 0xFFFFFF, 0x55FF55, 0xFFAA00};

    private final UIScreen ui = new UIScreen(0, 0);
    private final UiKeyboardNav nav = new UiKeyboardNav(element -> {});
    private final FreeformContainer page = new FreeformContainer();
    /**
     * Replaced by each rebuild; stays null until a rebuild finds at least one fish profile.
     */
    private FishPageModel model;
    /**
     * Null on the compact page, which claim relies on.
     */
    private Portrait portrait;
    /**
     * May drift out of range through browse; rebuild wraps it back.
     */
    private int index;
    private EncyclopediaPageLayout.Tab tab = EncyclopediaPageLayout.Tab.CATCH;
    /**
     * init runs again whenever the screen is resized, so this flag keeps the encyclopedia request
     * to one per screen.
     */
    private boolean requested;
    /**
     * The state string captured at the last rebuild, compared by tick.
     */
    private String shownState = "";

    public EncyclopediaScreen() {
        super(Component.translatable("screen.fishtastic.encyclopedia.title"));
    }

    /** Opens the encyclopedia at its first fish. */
    public static void open() {
        Minecraft.getInstance().setScreen(new EncyclopediaScreen());
    }

    @Override protected void init() {
        if (!requested) FishtasticTransport.sendToServer(new RequestFishEncyclopediaPacket(true));
        requested = true;
        ui.resize(width, height);
        rebuild();
    }

    /** Lays the current fish's page out afresh from the cache. */
    private void rebuild() {
        ui.clearElements();
        page.clearChildren();
        var access = minecraft.level.registryAccess();
        var all = FishEncyclopediaClientHelper.getAllFishProfilesSorted(access);
        // With no profiles the screen stays empty and model keeps its old value, null on first
        // open, so tick skips the comparison.
        if (all.isEmpty()) return;
        // Wraps in both directions: with 12 fish, -1 becomes 11 and 12 becomes 0.
        index = Math.floorMod(index, all.size());
        var entry = all.get(index);
        Portrait kept = model != null && model.fishId().equals(entry.getKey().location()) ? portrait : null; // a sync keeps the plate's bubbles
        model = FishPageModel.build(access, entry.getKey());
        shownState = state(model.fishId());
        // Either dimension alone is enough to switch to the compact layout.
        boolean compact = width < EncyclopediaPageLayout.W || height < EncyclopediaPageLayout.H;
        int w = compact ? CompactPageLayout.W : EncyclopediaPageLayout.W, h = compact ? CompactPageLayout.H : EncyclopediaPageLayout.H;
        // Centres the page with integer division: a width of 427 and a page width of 300 give x =
        // 63.
        page.setPosition(new Vector2f((width - w) / 2, (height - h) / 2));
        page.setSize(w, h);
        LeaderboardEntry best = FishEncyclopediaClientCache.getPersonalBest(model.fishId());
        var bond = QuestClientCache.isBondUnlocked(model.fishId()) ? new EncyclopediaPageLayout.Bond(
                Component.translatable("screen.fishtastic.encyclopedia.bond_ready").getString(), true, model.stack()) : null;
        var params = new EncyclopediaPageLayout.Params(model, entry.getValue(),
                EnvSnapshot.of(minecraft.level, minecraft.player.blockPosition()), tab, index, all.size(), bond,
                best == null ? 0xFFFFFF : QUALITY_RGB[best.quality().ordinal()], ui, 1, this);
        // Cleared first so the compact branch leaves it null.
        portrait = null;
        if (compact) {
            CompactPageLayout.build(page, params);
            fish(CompactPageLayout.FISH_X, CompactPageLayout.FISH_Y, CompactPageLayout.FISH_SCALE);
        } else {
            EncyclopediaPageLayout.build(page, params);
            // A kept portrait survives only when the same fish is rebuilt, as on a sync or a tab
            // change; a new one is seeded from the fish id's hash.
            portrait = kept != null ? kept : new Portrait(ui, model.themeZone(), model.fishId().hashCode(), !model.caught(), 1);
            portrait.model().setMuted(!model.caught());
            portrait.placeAt(EncyclopediaPageLayout.PLATE_X, EncyclopediaPageLayout.PLATE_Y);
            page.addChild(portrait.backLayer());
            // The fish item is added after the back layer and before the front layer and toggle.
            fish(EncyclopediaPageLayout.PLATE_X + Portrait.FISH_SLOT_X, EncyclopediaPageLayout.PLATE_Y + Portrait.FISH_SLOT_Y,
                    Portrait.FISH_SLOT_SIZE / 16f);
            page.addChild(portrait.frontLayer());
            page.addChild(portrait.toggle());
        }
        ui.addElement(page);
        nav.refresh(page);
    }

    /** The fish's item, once caught, at a page position and scale. */
    private void fish(int x, int y, float scale) {
        if (model.caught()) page.addChild(UI.itemRenderer(model.stack()).showCount(false)
                .setTargetScale(scale, false).setPosition(new Vector2f(x, y)));
    }

    /** What the page shows of the cache for a fish; the page is rebuilt when a sync changes it. */
    private static String state(ResourceLocation fish) {
        // Catch count, bond flag, then each section's claimed flag, concatenated: 3 catches, bond
        // unlocked, and two sections with only the first claimed give "3truetruefalse".
        StringBuilder s = new StringBuilder().append(FishEncyclopediaClientCache.getCatchCount(fish))
                .append(QuestClientCache.isBondUnlocked(fish));
        for (EncyclopediaRewardSection section : EncyclopediaRewardSection.values()) s.append(FishEncyclopediaClientCache.isRewardClaimed(fish, section));
        return s.toString();
    }

    @Override public void tick() {
        // 0.05 seconds per tick, for 20 ticks a second.
        ui.update(0.05f);
        // Rebuilds only when the cached state for the shown fish has changed.
        if (model != null && !state(model.fishId()).equals(shownState)) rebuild();
    }

    @Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        ui.render(new MinecraftRenderContext(graphics));
        nav.renderFocus(graphics);
    }

    @Override public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Keys that navigation does not consume fall back to Screen's own handling, such as Escape
        // closing the screen.
        if (!nav.keyPressed(keyCode, modifiers, ui, page)) return super.keyPressed(keyCode, scanCode, modifiers);
        if (nav.consumeNarrationRequest()) {
            List<String> parts = new ArrayList<>();
            nav.narrate((type, text) -> parts.add(text.getString()));
            // The narrated parts are spoken at once as a single sentence joined by ". ".
            minecraft.getNarrator().sayNow(Component.literal(String.join(". ", parts)));
        }
        return true;
    }

    @Override public void mouseMoved(double mouseX, double mouseY) {
        // Moves and clicks mark the mouse as in use; releases do not.
        nav.mouseUsed();
        ui.onMouseMove((int) mouseX, (int) mouseY);
    }

    @Override public boolean mouseClicked(double mouseX, double mouseY, int button) {
        nav.mouseUsed();
        return ui.onMouseClick((int) mouseX, (int) mouseY, button);
    }

    @Override public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return ui.onMouseRelease((int) mouseX, (int) mouseY, button);
    }

    // ---- the page's actions ----

    @Override public void close() {
        onClose();
    }

    @Override public void browse(int dir) {
        // Not wrapped here; rebuild applies floorMod.
        index += dir;
        rebuild();
    }

    @Override public void selectTab(EncyclopediaPageLayout.Tab tab) {
        this.tab = tab;
        rebuild();
    }

    /** Claims every reached, unclaimed milestone; the page updates when the server's sync arrives. */
    @Override public void claim(UIElement<?> anchor) {
        // Sends one packet per reached, unclaimed milestone; the model is not changed locally, so
        // the page changes only once a sync alters the state that tick watches.
        for (FishPageModel.Milestone milestone : model.milestones()) {
            if (milestone.reached() && !milestone.claimed()) {
                FishtasticTransport.sendToServer(new ClaimEncyclopediaRewardPacket(model.fishId(), milestone.section()));
            }
        }
        // On the compact page the portrait is null, so no burst plays there.
        if (portrait != null) portrait.claimBurst();
    }

    @Override public void openBond(ItemStack species) {
        CompanionScreen.open(species);
    }
}
