/*
 * Drives the companion screen through a running game session and reads what it drew from the
 * recorded GUI draw calls. Each helper renders a fresh frame, so positions and texts reflect the
 * latest state. State changes made on the server, such as bond unlocks and tutorial steps, are
 * pushed to the client with a sync packet, and a tick is run before anything is read back. Clicks
 * land on drawn text or on offsets from the panel's blit, because the panel does not stay in one
 * place.
 */
package grill24.fishtastic.client;

import static org.junit.jupiter.api.Assertions.*;

import grill24.fishtastic.Fishtastic;
import grill24.fishtastic.FishtasticItemData;
import grill24.fishtastic.FishtasticItems;
import grill24.fishtastic.companion.CompanionStorage;
import grill24.fishtastic.companion.Companions;
import grill24.fishtastic.network.CompanionTutorialSyncPacket;
import grill24.fishtastic.network.QuestSyncPacket;
import grill24.fishtastic.server.FishCatchSavedData;
import grill24.fishtastic.tutorial.CompanionTutorialStep;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.main.GameSession;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BundleContents;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/** The companion screen through the game: the rename editor, the piles, refusals, feedback and the tutorial panel. */
class ScreensTest {
    @TempDir
    Path dir;

    static ItemStack fish(String species) {
        return new ItemStack(BuiltInRegistries.ITEM.get(Fishtastic.id(species)));
    }

    static GuiGraphics frame(GameSession game) {
        // Renders the GUI once with the arguments (0, 0) and returns the graphics object that
        // recorded that frame's draw calls.
        return game.client().renderGui(0, 0);
    }

    static List<String> texts(GuiGraphics g) {
        // Keeps only the "text" draw calls and returns their strings in draw order.
        return g.calls().stream().filter(c -> c.kind().equals("text")).map(GuiGraphics.DrawCall::detail).toList();
    }

    static GuiGraphics.DrawCall text(GameSession game, String text) {
        // Takes the first text call in a new frame whose string equals the text exactly, and fails
        // the test if the text is not drawn.
        return frame(game).calls().stream().filter(c -> c.kind().equals("text") && c.detail().equals(text)).findFirst()
                .orElseThrow(() -> new AssertionError("not drawn: " + text));
    }

    /** Clicks the middle of a drawn text. */
    static void clickText(GameSession game, String shown) {
        GuiGraphics.DrawCall c = text(game, shown);
        // Clicks the centre of the text's drawn box. For example, a call at x 40 with width 30 is
        // clicked at x 55.
        game.click(c.x() + c.width() / 2.0, c.y() + c.height() / 2.0);
    }

    /** Where the companion screen's panel is (it moves right while the tutorial guide shows). */
    private static GuiGraphics.DrawCall panel(GameSession game) {
        // Finds the panel as the first blit that is 176 wide, so callers must take their offsets
        // from it after any change that moves the panel.
        return frame(game).calls().stream().filter(c -> c.kind().equals("blit") && c.width() == 176).findFirst().orElseThrow();
    }

    /** Whether a status line in the refusal red holds the text. */
    private static boolean refused(GameSession game, String text) {
        // Matches on the colour and on a substring, so an empty text is true for any red status
        // line.
        return frame(game).calls().stream().anyMatch(c -> c.kind().equals("text") && c.color() == 0xFFB02020 && c.detail().contains(text));
    }

    static void unlockBond(GameSession game, String species) {
        // The unlock changes only the server's quest state. The sync packet has to follow it so
        // the client sees the same bond, and the tick delivers the packet.
        FishCatchSavedData data = FishCatchSavedData.getOrCreate(game.server());
        data.getOrCreateQuestState(game.player()).unlockCompanionBond(Fishtastic.id(species));
        QuestSyncPacket.sendToPlayer(game.player(), data);
        game.tick(1);
    }

    private static CompanionScreen openCompanions(GameSession game, ItemStack species) {
        // The screen needs two ticks to open. assertInstanceOf returns it already cast for the
        // test to inspect.
        CompanionScreen.open(species);
        game.tick(2);
        return assertInstanceOf(CompanionScreen.class, game.client().screen);
    }

    // ---- the companion screen ----

    @Test
    void renameEditorSendsTheNameAndEscapeClosesItFirst() {
        try (GameSession game = GameSession.start(dir, "Dev")) {
            Companions.equip(game.player(), 0, fish("bluegill"));
            CompanionScreen screen = openCompanions(game, ItemStack.EMPTY);
            GuiGraphics.DrawCall at = panel(game);
            game.click(at.x() + 61, at.y() + 58);                 // slot 0's pencil tab
            // The pencil tab puts slot 0 into edit mode, and -1 means that no slot is being
            // edited.
            assertEquals(0, screen.editingSlot());
            game.type("Gill");
            game.key(GLFW.GLFW_KEY_ENTER);
            // The name goes to the server and is saved into the stored companion; one tick lets
            // the reply come back and close the editor.
            game.tick(1);
            assertEquals("Gill", FishtasticItemData.customName(CompanionStorage.get(game.player(), 0)).getString());
            assertEquals(-1, screen.editingSlot());
            assertTrue(texts(frame(game)).contains("Renamed"));   // the server's answer, as feedback

            game.click(at.x() + 61, at.y() + 58);
            // The first Escape closes only the editor and the screen stays open. The second Escape
            // closes the screen.
            game.key(GLFW.GLFW_KEY_ESCAPE);
            assertSame(screen, game.client().screen);
            assertEquals(-1, screen.editingSlot());
            game.key(GLFW.GLFW_KEY_ESCAPE);
            assertNull(game.client().screen);
        }
    }

    @Test
    void pilesPageTakeAFishAndRefuseAnUnbondedOne() {
        try (GameSession game = GameSession.start(dir, "Dev")) {
            ServerPlayer player = game.player();
            unlockBond(game, "bluegill");
            // The pile holds the betta first and then G0 to G9, eleven entries. Only the bluegill
            // bond is unlocked, so the betta stays locked.
            List<ItemStack> contents = new ArrayList<>(List.of(fish("betta")));
            for (int i = 0; i < 10; i++) {
                ItemStack named = fish("bluegill");
                named.set(DataComponents.CUSTOM_NAME, Component.literal("G" + i));
                contents.add(named);
            }
            ItemStack pile = new ItemStack(FishtasticItems.PILE_OF_FISH.value());
            FishtasticItemData.setBundleContents(pile, new BundleContents(contents));
            // The pile goes in slot 8 and a loose betta in slot 0; the betta is used later for the
            // party slot refusal.
            player.getInventory().setItem(8, pile);
            player.getInventory().setItem(0, fish("betta"));
            CompanionScreen screen = openCompanions(game, ItemStack.EMPTY);

            clickText(game, "Piles");
            assertTrue(texts(frame(game)).contains("Pick a fish from a pile"));
            GuiGraphics.DrawCall at = panel(game);
            // The first pile cell is at 16, 98 from the panel's corner and shows the betta.
            int cellX = at.x() + 16, cellY = at.y() + 98;
            // The locked betta's tooltip says so once (it used to say it twice).
            game.hover(cellX, cellY);
            GuiGraphics.DrawCall tip = game.client().renderGui(cellX, cellY).calls().stream()
                    .filter(c -> c.kind().equals("tooltip")).reduce((a, b) -> b).orElseThrow();
            // The split limit of -1 keeps trailing empty strings, so the part count minus one is
            // the exact number of times the phrase appears, even when it ends the tooltip.
            assertEquals(1, tip.detail().split("Not bonded yet", -1).length - 1, tip.detail());

            game.click(cellX, cellY);                             // the betta: refused, in red
            assertTrue(refused(game, "Betta"));
            // The refused fish is not put on the cursor.
            assertTrue(player.containerMenu.getCarried().isEmpty());

            clickText(game, ">");                                  // page 2 holds the tenth bluegill
            // G8 is the tenth entry of the pile, so it coming out of the first cell of page two
            // means a page shows nine entries.
            game.click(cellX, cellY);
            game.tick(1);
            assertEquals("G8", player.containerMenu.getCarried().getHoverName().getString());
            // Clicks slot index -999, which Minecraft menus treat as outside the window, so the
            // carried G8 is put down before the next step.
            game.clickSlot(-999, 0, ClickType.PICKUP);

            // An unbonded fish carried onto a party slot is refused with its reason.
            clickText(game, "Piles");
            var hotbar = screen.getMenu().getSlot(30);
            // Picking up the betta from menu slot 30 draws no red status line, so the refusal
            // checked below comes only from the party slot.
            game.click(at.x() + hotbar.x + 8, at.y() + hotbar.y + 8);
            assertFalse(refused(game, ""));
            // The party slot sits at 80, 34 from the panel's corner, and +8 clicks the middle of
            // the 16-pixel slot.
            game.click(at.x() + 80 + 8, at.y() + 34 + 8);
            assertTrue(refused(game, "Betta"));
        }
    }

    @Test
    void tutorialPanelShowsAndItsSkipButtonDismissesIt() {
        try (GameSession game = GameSession.start(dir, "Dev")) {
            FishCatchSavedData data = FishCatchSavedData.getOrCreate(game.server());
            // The step is set in the server's saved data and is also sent to the client, which
            // draws the guide from the synced step.
            data.setCompanionTutorialStep(game.player(), CompanionTutorialStep.EQUIP);
            CompanionTutorialSyncPacket.sendToPlayer(game.player(), CompanionTutorialStep.EQUIP);
            game.tick(1);
            openCompanions(game, ItemStack.EMPTY);
            assertTrue(texts(frame(game)).contains("Your companions"));
            clickText(game, "Skip tutorial");
            // The skip goes through the server, which sets the step to COMPLETE, and the next
            // frame no longer shows the guide.
            game.tick(2);
            assertEquals(CompanionTutorialStep.COMPLETE, data.getCompanionTutorialStep(game.player()));
            assertFalse(texts(frame(game)).contains("Your companions"));
        }
    }
}
