/*
 * Client screen for the companion party menu. It draws framed party slots, each with a pencil tab
 * that opens a rename editor. It also shows a status area for server feedback and local refusals,
 * an optional pile-of-fish strip paged nine groups at a time, and a guide panel to the left while
 * the tutorial is active. Slot clicks and pile clicks are first checked against the client's
 * bond-unlock cache. A refused fish flashes red and explains itself, but a slot click still goes
 * on to vanilla handling, while a refused pile click is dropped. containerTick runs the per-tick
 * state: it rebuilds the layout when the tutorial flips, closes a stale editor, consumes feedback
 * outcomes, counts down the message timer, and recomputes button state.
 */
package grill24.fishtastic.client;

import grill24.fishtastic.Fishtastic;
import grill24.fishtastic.FishtasticItemData;
import grill24.fishtastic.FishtasticItemTags;
import grill24.fishtastic.FishtasticItems;
import grill24.fishtastic.companion.CompanionBondUnlocks;
import grill24.fishtastic.companion.CompanionParty;
import grill24.fishtastic.data.EncyclopediaRewardSection;
import grill24.fishtastic.data.EncyclopediaTiers;
import grill24.fishtastic.data.FishEncyclopediaEntry;
import grill24.fishtastic.menu.CompanionMenu;
import grill24.fishtastic.network.CompanionFeedbackPacket;
import grill24.fishtastic.network.FishtasticTransport;
import grill24.fishtastic.network.OpenCompanionMenuPacket;
import grill24.fishtastic.network.RenameCompanionPacket;
import grill24.fishtastic.network.RequestFishEncyclopediaPacket;
import grill24.fishtastic.network.TakePileFishPacket;
import grill24.fishtastic.tutorial.CompanionTutorialStep;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FastColor;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class CompanionScreen extends AbstractContainerScreen<CompanionMenu> {
    private static final ResourceLocation TEXTURE = Fishtastic.id("textures/gui/companions.png");
    /**
     * FRAME_U is both the frame sprite's u in the texture and the panel x offset at which renderBg
     * skips drawing a frame.
     */
    private static final int FRAME_U = 75, FRAME_V = 29, FRAME_SIZE = 26;
    private static final int TAB_W = 12, TAB_H = 8;
    private static final int PREVIEW_Y = 66, STATUS_Y = 78, ROW_Y = 89;
    /**
     * FLASH_MS is measured against wall-clock millis; FEEDBACK_TICKS is counted down once per
     * containerTick, so a message lasts 100 client ticks.
     */
    private static final long FLASH_MS = 600L, FEEDBACK_TICKS = 100L;

    private EditBox name;
    private Button save;
    private Button piles;
    private Button previous;
    private Button next;
    private Button tutorialSkip;
    private boolean guidedLayout;
    private int guideWidth;
    /**
     * Menu slot id of the party slot being renamed, or -1 when the editor is closed; editingStack
     * holds a copy of its fish so containerTick can tell when it leaves.
     */
    private int editing = -1;
    private ItemStack editingStack = ItemStack.EMPTY;
    private boolean pileView;
    /**
     * Current pile page; updateControls clamps it to the available pages after every change.
     */
    private int page;
    private Component feedback = Component.empty();
    private Component feedbackHint = Component.empty();
    private boolean feedbackError;
    /**
     * Ticks left before the feedback is cleared; zero means no countdown is running.
     */
    private long feedbackTicks;
    /**
     * Start times in millis, indexed by menu slot id for slotFlash and by strip column for
     * stripFlash; zero means no flash. renderLabels walks all 39 entries through menu.getSlot, so
     * the menu must have at least that many slots.
     */
    private final long[] slotFlash = new long[39];
    private final long[] stripFlash = new long[9];

    public CompanionScreen(CompanionMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.imageWidth = 176;
        this.imageHeight = 202;
        this.inventoryLabelY = 108;
    }

    /** Asks the server to open the companion menu for the clicked species. */
    public static void open(ItemStack clicked) {
        if (Minecraft.getInstance().player != null) FishtasticTransport.sendToServer(new OpenCompanionMenuPacket(clicked.copyWithCount(1)));
    }

    @Override protected void init() {
        super.init();
        // name is null only on the first init of this screen instance; rebuildWidgets calls init
        // again with name already set, so a rebuild keeps pending feedback while a fresh open
        // discards stale outcomes.
        if (this.name == null) CompanionClientState.consumeRecentFeedback(); // opened, not rebuilt: drop what came before
        guidedLayout = CompanionTutorialClientHandler.isActive();
        if (guidedLayout) {
            // The guide panel plus a 12 px gap and the panel are centred as one group. For
            // example, with width 480, guideWidth = min(150, 280) = 150 and leftPos =
            // (480-176-150-12)/2 + 162 = 233, leaving the guide at x 71..221.
            guideWidth = Math.min(150, this.width - this.imageWidth - 24);
            this.leftPos = (this.width - this.imageWidth - guideWidth - 12) / 2 + guideWidth + 12;
        }
        // Pull the encyclopedia so catch counts are current for the bond-gate checks.
        FishtasticTransport.sendToServer(new RequestFishEncyclopediaPacket(false));
        // The name box and save button share the ROW_Y row with the pile strip; opening either one
        // closes the other, so they never overlap.
        this.name = new EditBox(this.font, this.leftPos + 8, this.topPos + ROW_Y + 1, 140, 16, text("name"));
        this.name.setMaxLength(RenameCompanionPacket.MAX_NAME_LENGTH);
        this.addRenderableWidget(this.name);
        this.save = this.addRenderableWidget(Button.builder(Component.literal("✓"), b -> saveName())
                .bounds(this.leftPos + 152, this.topPos + ROW_Y + 1, 16, 16).tooltip(Tooltip.create(text("save_name"))).build());
        this.piles = this.addRenderableWidget(Button.builder(text("piles"), b -> {
            // Toggling the pile view resets paging and feedback and closes any open editor;
            // closeEditor ends by calling updateControls.
            pileView = !pileView; page = 0; clearFeedback();
            closeEditor();
        }).bounds(this.leftPos + 120, this.topPos + 4, 48, 12).tooltip(Tooltip.create(text("pile_hint"))).build());
        // The page may step out of range here, and updateControls clamps it right away.
        this.previous = this.addRenderableWidget(Button.builder(Component.literal("<"), b -> { page--; updateControls(); })
                .bounds(this.leftPos + 8, this.topPos + 34, 22, 16).build());
        this.next = this.addRenderableWidget(Button.builder(Component.literal(">"), b -> { page++; updateControls(); })
                .bounds(this.leftPos + 146, this.topPos + 34, 22, 16).build());
        if (guidedLayout) {
            int left = this.leftPos - guideWidth - 12;
            // The dismiss button advances the tutorial with the same argument onClose uses; its y
            // is repositioned in updateControls once the guide height is known.
            tutorialSkip = this.addRenderableWidget(Button.builder(Component.translatable("tutorial.fishtastic.dismiss"), b -> CompanionTutorialClientHandler.advance(true))
                    .bounds(left + 8, this.topPos + this.imageHeight - 23, guideWidth - 16, 20).build());
        }
        // Every init, including a rebuild, starts with the editor closed and the widgets hidden.
        editing = -1;
        updateControls();
    }

    private static Component text(String key) { return Component.translatable("screen.fishtastic.companion." + key); }

    @Override public void onClose() {
        // Closing the screen mid-tutorial advances it the same way the dismiss button does.
        if (CompanionTutorialClientHandler.isActive()) CompanionTutorialClientHandler.advance(true);
        super.onClose();
    }

    /** Opens the rename editor for a filled party slot. */
    public void openEditor(int fishSlot) {
        // fishSlot is a menu slot id; an empty slot leaves the editor state unchanged.
        ItemStack fish = menu.getSlot(fishSlot).getItem();
        if (fish.isEmpty()) return;
        editing = fishSlot;
        editingStack = fish.copy();
        pileView = false;
        clearFeedback();
        Component custom = FishtasticItemData.customName(fish);
        // The box is prefilled with the fish's custom name, or left blank when it has none.
        name.setValue(custom == null ? "" : custom.getString());
        // Both the screen focus and the box's own focus are set so that typed keys reach the box.
        setFocused(name);
        name.setFocused(true);
        updateControls();
    }

    private void closeEditor() {
        editing = -1;
        editingStack = ItemStack.EMPTY;
        name.setFocused(false);
        // Screen focus is cleared only if it still points at the name box, leaving any other
        // focused widget alone.
        if (getFocused() == name) setFocused(null);
        updateControls();
    }

    private void saveName() {
        // Enter can reach this even when the save button is hidden, so the editor state is checked
        // here.
        if (editing < 0) return;
        // The slot id and raw text go to the server; only the box's max length limits the text on
        // this side.
        FishtasticTransport.sendToServer(new RenameCompanionPacket(editing, name.getValue()));
        closeEditor();
    }

    /** The slot id of the open editor, or -1. */
    public int editingSlot() { return editing; }

    @Override public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // ESC closes the open editor before it closes the screen.
        if (keyCode == 256) {
            if (editing >= 0) { closeEditor(); return true; }
            return super.keyPressed(keyCode, scanCode, modifiers);
        }
        // While the box is focused and editable, every key except Escape is consumed here, so keys
        // bound to closing the inventory cannot close the screen while typing.
        if (name.isFocused() && name.canConsumeInput()) {
            if (keyCode == 257 || keyCode == 335) { saveName(); return true; }
            name.keyPressed(keyCode, scanCode, modifiers);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override protected void containerTick() {
        super.containerTick();
        // Rebuild the layout when the tutorial starts or ends.
        if (guidedLayout != CompanionTutorialClientHandler.isActive() && menu.getCarried().isEmpty()) {
            rebuildWidgets();
            return;
        }

        // Close the editor once the edited fish is no longer in its slot.
        if (editing >= 0 && !FishtasticItemData.matches(menu.getSlot(editing).getItem(), editingStack)) closeEditor();
        // Each outcome is consumed once, and its lower-cased enum name picks the message key, so
        // RENAMED reads "...feedback.renamed"; any outcome other than BONDED or RENAMED is shown
        // as an error.
        CompanionFeedbackPacket.Outcome outcome = CompanionClientState.consumeRecentFeedback();
        if (outcome != null) {
            setFeedback(Component.translatable("screen.fishtastic.encyclopedia.companions.feedback."
                    + outcome.name().toLowerCase(Locale.ROOT)),
                    outcome != CompanionFeedbackPacket.Outcome.BONDED && outcome != CompanionFeedbackPacket.Outcome.RENAMED);
        }
        // The countdown only runs while positive, and reaching zero clears both the message and
        // its hint.
        if (feedbackTicks > 0 && --feedbackTicks == 0) clearFeedback();
        updateControls();
    }

    private void setFeedback(Component message, boolean error) {
        feedback = message;
        // A new message drops any old hint, so refused must set its hint after calling this.
        feedbackHint = Component.empty();
        feedbackError = error;
        feedbackTicks = FEEDBACK_TICKS;
    }

    private void clearFeedback() {
        feedback = feedbackHint = Component.empty();
        feedbackTicks = 0;
    }

    /**
     * Called after most state changes and again every tick, so button states follow the cursor and
     * pile contents.
     */
    private void updateControls() {
        boolean cursorEmpty = menu.getCarried().isEmpty();
        if (guidedLayout && tutorialSkip != null) {
            tutorialSkip.visible = CompanionTutorialClientHandler.isActive();
            tutorialSkip.active = !CompanionTutorialClientHandler.awaitingReply();
            // The skip button sits 28 px above the guide's bottom edge, inside the space
            // tutorialGuideHeight reserves for it.
            tutorialSkip.setY(this.topPos + tutorialGuideHeight() - 28);
        }

        name.visible = save.visible = editing >= 0;
        // The piles button stays usable with no pile fish only while the view is open, so the view
        // can still be left; it is disabled while the cursor holds an item.
        piles.active = cursorEmpty && (!pileFish().isEmpty() || pileView);
        previous.visible = next.visible = pileView;
        // Ceiling division by nine with a floor of one page: 0 groups gives 1 page, 9 gives 1, and
        // 10 gives 2.
        int pageCount = Math.max(1, (pileFish().size() + 8) / 9);
        page = Math.max(0, Math.min(page, pageCount - 1));
        previous.active = cursorEmpty && page > 0;
        next.active = cursorEmpty && page < pageCount - 1;
    }

    private boolean unlocked(ItemStack fish) {
        // The lookup is keyed by item registry id, so every stack of a species gets the same
        // answer.
        return QuestClientCache.isBondUnlocked(BuiltInRegistries.ITEM.getKey(fish.getItem()));
    }

    /** Flags an unbonded fish locally before the click goes on to vanilla. */
    @Override protected void slotClicked(Slot slot, int slotId, int button, ClickType mode) {
        // The check only flashes and explains; it never cancels the click, which still goes on to
        // vanilla and the server.
        if (slot != null) refuseUnbonded(slot, button, mode);
        super.slotClicked(slot, slotId, button, mode);
    }

    /**
     * This works out which party slot would receive which stack. A PICKUP on a party slot brings
     * the carried stack, and a SWAP brings the hotbar item indexed by button. A shift-click
     * elsewhere targets the first empty party slot. Any other mode leaves intoSlot at -1 and
     * nothing is flagged.
     */
    private void refuseUnbonded(Slot slot, int button, ClickType mode) {
        ItemStack incoming = ItemStack.EMPTY;
        int intoSlot = -1, fromSlot = -1;
        if (CompanionMenu.isPartySlot(slot.index)) {
            if (mode == ClickType.PICKUP) incoming = menu.getCarried();
            else if (mode == ClickType.SWAP) incoming = minecraft.player.getInventory().getItem(button);
            intoSlot = slot.index;
        } else if (mode == ClickType.QUICK_MOVE && slot.hasItem()) {
            // The scan stops at the first empty party slot; with a full party intoSlot stays -1
            // and no refusal is shown.
            for (int partySlot = 0; partySlot < CompanionMenu.PARTY_SLOTS && intoSlot < 0; partySlot++) if (!menu.getSlot(partySlot).hasItem()) intoSlot = partySlot;
            incoming = slot.getItem();
            fromSlot = slot.index;
        }
        // Only fish-tagged stacks that are still locked get flagged; an empty incoming stack fails
        // the tag test.
        if (intoSlot < 0 || !incoming.is(FishtasticItemTags.FISH) || unlocked(incoming)) return;
        long now = Util.getMillis();
        slotFlash[intoSlot] = now;
        // A shift-click flashes both the source slot and the party slot it would fill.
        if (fromSlot >= 0) slotFlash[fromSlot] = now;
        refused(incoming);
    }

    /** Plays the refusal sound and explains why the fish cannot be bonded yet. */
    private void refused(ItemStack fish) {
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_BASS, 0.6F));
        ResourceLocation item = BuiltInRegistries.ITEM.getKey(fish.getItem());
        Component fishName = fish.getItem().getName(fish);
        Component reply;
        // Unlisted species get the quest message. Other species need the highest threshold across
        // all reward sections. For example, thresholds 5, 10 and 25 with 18 caught give required
        // 25 and remaining 7. With no sections, required falls back to 0, which yields the generic
        // message.
        if (CompanionBondUnlocks.isUnlisted(item)) reply = Component.translatable("screen.fishtastic.companion.not_bonded_quest", fishName);
        else {
            FishEncyclopediaEntry.UnlockThresholds thresholds = EncyclopediaTiers.thresholdsFor(minecraft.level.registryAccess(), item);
            int required = Arrays.stream(EncyclopediaRewardSection.values()).mapToInt(section -> section.threshold(thresholds)).max().orElse(0);
            int remaining = required - FishEncyclopediaClientCache.getCatchCount(item);
            reply = remaining > 0 ? Component.translatable("screen.fishtastic.companion.not_bonded_catch", remaining, fishName)
                    : text("not_bonded");
        }
        setFeedback(reply, true);
        // The hint is set after setFeedback, because setFeedback clears it.
        feedbackHint = text("not_bonded_how");
    }

    /** Two fading pulses over FLASH_MS from a start timestamp; zero means no flash. */
    private static float flash(long since, long now) {
        if (since == 0) return 0f;
        float t = (now - since) / (float) FLASH_MS;
        if (t < 0 || t >= 1) return 0f;
        // local restarts from 0 halfway through, so sin gives two humps. At t=0.25, local is 0.5
        // and the strength is 1 × (1 - 0.0875) = 0.9125; at t=0.5 it is 0; at t=0.75 it is 0.7375,
        // so the second pulse is weaker.
        float local = t * 2f - (float) Math.floor(t * 2f);
        return (float) Math.sin(Math.PI * local) * (1f - 0.35f * t);
    }

    public boolean isFlashing(int menuSlot) {
        // This uses the same window as flash, so it reports true for FLASH_MS millis after the
        // start time.
        return slotFlash[menuSlot] != 0L && Util.getMillis() - slotFlash[menuSlot] < FLASH_MS;
    }

    /** Warning red whose alpha follows the strength. */
    private static int red(float strength) {
        // Alpha peaks at 176 of 255; the strength is clamped first, so the 1.4× frame multiplier
        // saturates instead of overflowing.
        return FastColor.ARGB32.color(Math.round(Mth.clamp(strength, 0f, 1f) * 176f), 0xE0, 0x24, 0x24);
    }

    private void redSlot(GuiGraphics graphics, Slot slot, float strength) {
        int x = this.leftPos + slot.x, y = this.topPos + slot.y;
        graphics.fill(x, y, x + 16, y + 16, red(strength * 0.8f));
        if (CompanionMenu.isPartySlot(slot.index)) {
            // The frame origin sits 5 px up and left of the slot, matching where renderBg blits
            // the frame.
            int fx = x - 5, fy = y - 5;
            graphics.renderOutline(fx - 1, fy - 1, FRAME_SIZE + 2, FRAME_SIZE + 2, red(strength * 1.4f));
            graphics.renderOutline(fx, fy, FRAME_SIZE, FRAME_SIZE, red(strength * 1.4f));
        }
    }

    @Override protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        super.renderLabels(graphics, mouseX, mouseY);
        graphics.pose().pushPose();
        // Labels draw in panel-local coordinates; translating back lets this method use the same
        // screen coordinates as renderBg and the click tests.
        graphics.pose().translate(-this.leftPos, -this.topPos, 0f);
        if (guidedLayout) renderTutorialHighlights(graphics);

        // Tint a hovered party slot red while the cursor carries a fish that isn't bonded.
        ItemStack carried = menu.getCarried();
        // A locked carried fish gives a steady half-strength tint on whichever party slot is under
        // the cursor.
        if (this.hoveredSlot != null && CompanionMenu.isPartySlot(this.hoveredSlot.index)
                && carried.is(FishtasticItemTags.FISH) && !unlocked(carried)) redSlot(graphics, this.hoveredSlot, 0.5f);

        long now = Util.getMillis();
        for (int index = 0; index < slotFlash.length; index++) {
            float pulse = flash(slotFlash[index], now);
            if (pulse > 0) redSlot(graphics, menu.getSlot(index), pulse);
        }
        // Strip flashes belong to columns, not groups, so changing page leaves a running flash on
        // the same column.
        if (pileView) for (int column = 0; column < stripFlash.length; column++) {
            float pulse = flash(stripFlash[column], now);
            int x = this.leftPos + 8 + column * 18, y = this.topPos + ROW_Y + 1;
            if (pulse > 0) graphics.fill(x, y, x + 16, y + 16, red(pulse));
        }
        graphics.pose().popPose();
    }

    /**
     * The list is rebuilt from the whole inventory on every call, and the list order defines the
     * indices used by the strip, clicks and tooltips.
     */
    private List<CarriedFish.Group> pileFish() {
        List<ItemStack> fish = new ArrayList<>();
        if (minecraft.player == null) return List.of();
        Inventory inv = minecraft.player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            if (stack.is(FishtasticItems.PILE_OF_FISH.value()))
                for (ItemStack f : FishtasticItemData.bundleContentsOrEmpty(stack).items())
                    if (f.is(FishtasticItemTags.FISH)) fish.add(f);
        }
        return CarriedFish.group(fish);
    }

    /**
     * The strip covers 162 px from x 8, nine 18 px columns. For example, a mouse 44 px right of
     * leftPos on page 1 gives 9 + 36/18 = 11. Indices past the end are possible, and callers check
     * them against the list size.
     */
    private int pileIndex(double mouseX, double mouseY) {
        if (!pileView || mouseX < this.leftPos + 8 || mouseX >= this.leftPos + 170
                || mouseY < this.topPos + ROW_Y || mouseY >= this.topPos + ROW_Y + 18) return -1;
        return page * 9 + (int) (mouseX - this.leftPos - 8) / 18;
    }

    public void clickPile(int index) {
        List<CarriedFish.Group> fish = pileFish();
        // Nothing happens while the cursor holds an item or when the index is out of range.
        if (!menu.getCarried().isEmpty() || index < 0 || index >= fish.size()) return;
        ItemStack chosen = fish.get(index).representative();
        // Fish that aren't bonded yet are refused instead of taken.
        if (!unlocked(chosen)) {
            // The group index modulo 9 gives the visible column to flash.
            stripFlash[index % 9] = Util.getMillis();
            refused(chosen);
            return;
        }
        // Only a single-count copy of the group's representative is requested; the server decides
        // what is taken.
        FishtasticTransport.sendToServer(new TakePileFishPacket(chosen.copyWithCount(1)));
    }

    // The pencil sits just under the frame so it nests close to each fish.
    private int tabX(int slot) { return this.leftPos + CompanionMenu.PARTY_SLOT_X[slot] + 2; }
    private int tabY() { return this.topPos + CompanionMenu.PARTY_SLOT_Y + FRAME_SIZE - 5; }

    private int tabAt(double mouseX, double mouseY) {
        for (int slot = 0; slot < CompanionMenu.PARTY_SLOTS; slot++) {
            // All tabs share one row, so only x separates them, and the first slot whose rectangle
            // holds the point wins.
            if (mouseX >= tabX(slot) && mouseX < tabX(slot) + TAB_W && mouseY >= tabY() && mouseY < tabY() + TAB_H) return slot;
        }
        return -1;
    }

    // 12x8 tab with a pixel pencil: dark graphite point at the bottom-left, wooden shaft rising to the
    // eraser at the top-right. The outline doubles as the always-visible tab affordance.
    private void renderPencilTab(GuiGraphics graphics, int slot, int mouseX, int mouseY) {
        int x = tabX(slot), y = tabY();
        boolean filled = menu.getSlot(slot).hasItem();
        boolean active = editing == slot;
        boolean hovered = tabAt(mouseX, mouseY) == slot;
        // Face colour precedence is open editor, then empty slot, then hover, then normal.
        int face = active ? 0xFFFFFFFF : !filled ? 0xFF9A9A9A : hovered ? 0xFFE2E2E2 : 0xFFC6C6C6;
        graphics.fill(x, y, x + TAB_W, y + TAB_H, 0xFF373737);     // outline ring
        // The face is inset 1 px left, right and bottom but not at the top, so the dark fill shows
        // as a three-sided ring.
        graphics.fill(x + 1, y, x + TAB_W - 1, y + TAB_H - 1, face); // face
        int px = x + 3, py = y + 1; // icon origin
        // 45-degree diagonal: the shaft moves one column right per row up.
        int point = filled ? 0xFF2B2B2B : 0xFF6A6A6A, wood = filled ? 0xFFE3B778 : 0xFF8A8A8A;
        int band = filled ? 0xFFF4C430 : 0xFF8A8A8A, band2 = filled ? 0xFFC9971C : 0xFF7A7A7A;
        int eraser = filled ? 0xFFEE8899 : 0xFF8A8A8A, eraser2 = filled ? 0xFFC96478 : 0xFF7A7A7A;
        // Each entry is {dx, dy, colour} for one pixel relative to the icon origin.
        int[][] shaft = {{0, 5, point}, {1, 4, wood}, {2, 3, band}, {3, 2, band}, {4, 1, band},
                {2, 4, band2}, {3, 3, band2}, {4, 2, band2}, {5, 0, eraser}, {5, 1, eraser2}};
        for (int[] k : shaft) graphics.fill(px + k[0], py + k[1], px + k[0] + 1, py + k[1] + 1, k[2]);
        // During the rename step, each filled tab gets a yellow outline.
        if (guidedLayout && filled && CompanionTutorialClientHandler.currentStep() == CompanionTutorialStep.RENAME) {
            graphics.renderOutline(x - 1, y - 1, TAB_W + 2, TAB_H + 2, 0xFFFFDD44);
        }
    }

    private CompanionParty shownParty() {
        List<ItemStack> slots = new ArrayList<>();
        // The party is rebuilt from the first PARTY_SLOTS menu slots on every frame.
        for (int i = 0; i < CompanionMenu.PARTY_SLOTS; i++) slots.add(menu.getSlot(i).getItem());
        return new CompanionParty(slots);
    }

    /** Line shown under the party; currently always empty. */
    private String preview(CompanionParty party) {
        return "";
    }

    @Override protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // The guide is drawn before the panel texture so it sits behind any overlap.
        if (guidedLayout) renderTutorialGuide(graphics);
        graphics.blit(TEXTURE, this.leftPos, this.topPos, 0f, 0f, this.imageWidth, this.imageHeight, 256, 256);
        CompanionParty party = shownParty();

        // Framed slots, the open editor's frame, and the pencil tab of every slot.
        for (int slot = 0; slot < CompanionMenu.PARTY_SLOTS; slot++) {
            int fx = this.leftPos + CompanionMenu.PARTY_SLOT_X[slot] - 5, fy = this.topPos + CompanionMenu.PARTY_SLOT_Y - 5;
            // A frame whose left edge sits FRAME_U px into the panel is not blitted.
            if (fx - this.leftPos != FRAME_U) graphics.blit(TEXTURE, fx, fy, FRAME_U, FRAME_V, FRAME_SIZE, FRAME_SIZE, 256, 256);
            if (slot == editing) graphics.renderOutline(fx - 1, fy - 1, FRAME_SIZE + 2, FRAME_SIZE + 2, 0xFFFFFFFF);
            renderPencilTab(graphics, slot, mouseX, mouseY);
        }
        // A 5×4 sprite from u 190 is placed at the top-left corner of the first party slot's
        // frame.
        graphics.blit(TEXTURE, this.leftPos + CompanionMenu.PARTY_SLOT_X[0] - 4, this.topPos + CompanionMenu.PARTY_SLOT_Y - 4, 190f, 0f, 5, 4, 256, 256);

        // Party header, with an icon in front when the party isn't empty.
        Component header = text(party.isEmpty() ? "empty" : "your_party");
        int glyph = party.isEmpty() ? 0 : 12;
        // The header is centred with the 12 px glyph space counted in: an 8 px icon plus a 4 px
        // gap, added only when the party has members.
        int headerX = this.leftPos + (this.imageWidth - (this.font.width(header) + glyph)) / 2;
        if (!party.isEmpty()) { graphics.blit(TEXTURE, headerX, this.topPos + 19, 180f, 0f, 8, 7, 256, 256); headerX += 12; }
        graphics.drawString(this.font, header, headerX, this.topPos + 19, 0xFF404040, false);

        // Preview line, clipped to the panel width.
        String line = this.font.plainSubstrByWidth(preview(party), this.imageWidth - 16);
        if (!line.isEmpty()) graphics.drawString(this.font, line, this.leftPos + (this.imageWidth - this.font.width(line)) / 2,
                this.topPos + PREVIEW_Y, 0xFF404040, false);
        // Status: feedback with its hint wrapped to up to three lines, or the pile prompt on one line
        // while the editor or pile view is open.
        boolean showFeedback = !feedback.getString().isEmpty();
        Component status = showFeedback ? feedback
                : pileView ? text("choose_pile") : Component.empty();
        int statusColor = feedbackError && showFeedback ? 0xFFB02020 : 0xFF404040;
        // With the editor or strip open, the row at ROW_Y (11 px below STATUS_Y) is taken, so the
        // status is cut to one line. Otherwise up to three 10 px lines fit above the inventory
        // label at y 108.
        if (editing >= 0 || pileView) {
            graphics.drawString(this.font, this.font.plainSubstrByWidth(status.getString(), this.imageWidth - 16),
                    this.leftPos + 8, this.topPos + STATUS_Y, statusColor, false);
        } else {
            List<FormattedCharSequence> lines = new ArrayList<>(this.font.split(status, this.imageWidth - 16));
            if (showFeedback && !feedbackHint.getString().isEmpty())
                lines.addAll(this.font.split(feedbackHint, this.imageWidth - 16));
            for (int i = 0; i < Math.min(3, lines.size()); i++)
                graphics.drawString(this.font, lines.get(i), this.leftPos + 8, this.topPos + STATUS_Y + i * 10, statusColor, false);
        }

        // Inventory slots holding the highlighted species get a translucent green fill.
        if (menu.highlightedSpecies() != null)
            for (int i = CompanionMenu.INVENTORY_START; i < menu.slots.size(); i++) {
                Slot slot = menu.getSlot(i);
                if (slot.getItem().is(menu.highlightedSpecies()))
                    graphics.fill(this.leftPos + slot.x, this.topPos + slot.y, this.leftPos + slot.x + 16, this.topPos + slot.y + 16, 0x446ACC81);
            }

        if (pileView) {
            List<CarriedFish.Group> fish = pileFish();
            for (int column = 0; column < 9; column++) {
                int x = this.leftPos + 7 + column * 18;
                graphics.blit(TEXTURE, x, this.topPos + ROW_Y, 7f, 119f, 18, 18, 256, 256);
                int index = page * 9 + column;
                if (index < fish.size()) {
                    CarriedFish.Group group = fish.get(index);
                    // The representative is shown with the group's total count, so the decoration
                    // displays how many of that fish the piles hold.
                    ItemStack display = group.representative().copyWithCount(group.count());
                    graphics.renderItem(display, x + 1, this.topPos + ROW_Y + 1);
                    graphics.renderItemDecorations(this.font, display, x + 1, this.topPos + ROW_Y + 1);
                    // Locked fish are greyed over but still drawn and still clickable, which leads
                    // to refused.
                    if (!unlocked(display)) graphics.fill(x + 1, this.topPos + ROW_Y + 1, x + 17, this.topPos + ROW_Y + 17, 0x88404040);
                }
            }
        }
    }

    private void renderTutorialGuide(GuiGraphics graphics) {
        // This checks the live tutorial state, so the panel disappears at once even before the
        // layout rebuild drops guidedLayout.
        if (!CompanionTutorialClientHandler.isActive()) return;
        int left = this.leftPos - guideWidth - 12;
        int height = tutorialGuideHeight();
        graphics.fill(left, this.topPos, left + guideWidth, this.topPos + height, 0xF0101820);
        graphics.renderOutline(left, this.topPos, guideWidth, height, 0xFF44CC88);
        int y = this.topPos + 9;
        for (FormattedCharSequence line : this.font.split(CompanionTutorialClientHandler.title(), guideWidth - 16)) {
            graphics.drawString(this.font, line, left + 8, y, 0xFFFFFFFF);
            y += 10;
        }
        y += 6;
        for (FormattedCharSequence line : this.font.split(tutorialBody(), guideWidth - 16)) {
            graphics.drawString(this.font, line, left + 8, y, 0xFFDDDDDD);
            y += 10;
        }
    }

    private Component tutorialBody() {
        // The body switches to the pile instructions when the cursor is empty, the piles hold
        // fish, and no inventory slot from INVENTORY_START to INVENTORY_END holds a bonded fish.
        boolean onlyInPiles = this.menu.getCarried().isEmpty() && !pileFish().isEmpty()
                && this.menu.slots.subList(CompanionMenu.INVENTORY_START, CompanionMenu.INVENTORY_END).stream()
                .noneMatch(slot -> slot.getItem().is(FishtasticItemTags.FISH) && unlocked(slot.getItem()));
        return onlyInPiles
                ? Component.translatable("tutorial.fishtastic.companion.equip_from_pile") : CompanionTutorialClientHandler.body();
    }

    private int tutorialGuideHeight() {
        // The height matches renderTutorialGuide's 10 px lines and 6 px gap, plus 28 px for the
        // skip button. For example, 2 title lines and 5 body lines give 16 + 70 + 6 + 28 = 120.
        return 16 + (this.font.split(CompanionTutorialClientHandler.title(), guideWidth - 16).size()
                + this.font.split(tutorialBody(), guideWidth - 16).size()) * 10 + 6 + 28;
    }

    private void renderTutorialHighlights(GuiGraphics graphics) {
        CompanionTutorialStep step = CompanionTutorialClientHandler.currentStep();
        // The piles button is outlined in the PILES step, or in the equip steps when piles hold
        // fish.
        if (step == CompanionTutorialStep.PILES || (step == CompanionTutorialStep.EQUIP
                || step == CompanionTutorialStep.REEQUIP) && !pileFish().isEmpty()) {
            graphics.renderOutline(piles.getX() - 1, piles.getY() - 1, piles.getWidth() + 2, piles.getHeight() + 2, 0xFFFFDD44);
        }
        for (int index = 0; index < this.menu.slots.size(); index++) {
            Slot slot = this.menu.getSlot(index);
            boolean partyTarget = CompanionMenu.isPartySlot(index);
            boolean emptyBondedTarget = step == CompanionTutorialStep.EQUIP
                    || step == CompanionTutorialStep.REEQUIP;
            // Party slots are highlighted when empty in the equip steps, when filled in the return
            // step, and slot 0 in the lead step; outside the party, bonded fish are highlighted in
            // the equip steps.
            boolean highlight = partyTarget && (emptyBondedTarget && !slot.hasItem()
                    || step == CompanionTutorialStep.RETURN && slot.hasItem()
                    || step == CompanionTutorialStep.LEAD && index == 0);
            if (!partyTarget && emptyBondedTarget && slot.getItem().is(FishtasticItemTags.FISH)
                    && unlocked(slot.getItem())) highlight = true;
            if (highlight) graphics.renderOutline(this.leftPos + slot.x - 2, this.topPos + slot.y - 2, 20, 20, 0xFFFFDD44);
        }
    }

    @Override protected List<Component> getTooltipFromContainerItem(ItemStack stack) {
        List<Component> tip = new ArrayList<>(super.getTooltipFromContainerItem(stack));
        if (this.hoveredSlot != null && CompanionMenu.isPartySlot(this.hoveredSlot.index)) {
            // Party slot 0 is labelled as the lead.
            if (this.hoveredSlot.index == 0) tip.add(text("lead"));
            // Hint on how to take the fish back out of the party.
            if (!stack.isEmpty()) tip.add(Component.translatable("tutorial.fishtastic.companion.remove_hint"));
        } else {
            // Outside the party, fish get an eligible or locked line, and piles get the pile hint.
            if (stack.is(FishtasticItemTags.FISH)) tip.add(text(unlocked(stack) ? "eligible" : "locked"));
            if (stack.is(FishtasticItems.PILE_OF_FISH.value())) tip.add(text("pile_hint"));
        }
        return tip;
    }

    @Override protected void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        super.renderTooltip(graphics, mouseX, mouseY);
        // The groups hint covers the preview row, 160 px wide and 10 px tall, but only while the
        // party has a member.
        if (mouseX >= this.leftPos + 8 && mouseX < this.leftPos + 168
                && mouseY >= this.topPos + PREVIEW_Y && mouseY < this.topPos + PREVIEW_Y + 10 && !shownParty().isEmpty()) {
            graphics.renderTooltip(this.font, Component.translatable("tutorial.fishtastic.companion.groups_hint"), mouseX, mouseY);
        }
        int tab = tabAt(mouseX, mouseY);
        // Tab tooltips appear only with an empty cursor, matching when the tab can be used.
        if (tab >= 0 && menu.getCarried().isEmpty())
            graphics.renderTooltip(this.font, text(menu.getSlot(tab).hasItem() ? "rename" : "rename_empty"), mouseX, mouseY);
        int index = pileIndex(mouseX, mouseY);
        List<CarriedFish.Group> fish = pileFish();
        if (pileView && index >= 0 && index < fish.size()) {
            ItemStack stack = fish.get(index).representative();
            // Pile entries reuse the container tooltip, with a click prompt added only for bonded
            // fish.
            List<Component> tip = new ArrayList<>(getTooltipFromContainerItem(stack));
            if (unlocked(stack)) tip.add(text("click_pile"));
            graphics.renderTooltip(this.font, tip, stack.getTooltipImage(), mouseX, mouseY);
        }
    }

    @Override public boolean mouseClicked(double mouseX, double mouseY, int button) {
        int tab = tabAt(mouseX, mouseY);
        // A tab click is always consumed, even for another button or an empty slot, so it never
        // reaches the slots beneath.
        if (tab >= 0) {
            // Clicking the open editor's pencil again closes it.
            if (button == 0 && menu.getSlot(tab).hasItem()) {
                minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1f));
                if (editing == tab) closeEditor(); else openEditor(tab);
            }
            return true;
        }
        int index = pileIndex(mouseX, mouseY);
        // Strip clicks are consumed for any button, but only the left button takes a fish.
        if (index >= 0) { if (button == 0) clickPile(index); return true; }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /** Shows or hides the pile view. */
    public void showPiles(boolean show) { pileView = show; if (show) closeEditor(); updateControls(); }
    /** Clicks a menu slot through the same path as the mouse, including the bond check. */
    public void clickSlot(int slot, int button, ClickType type) { slotClicked(menu.getSlot(slot), slot, button, type); }
}
