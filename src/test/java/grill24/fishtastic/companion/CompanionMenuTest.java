/*
 * Drives the companion menu the way a player would, through packets, slot clicks and mouse clicks,
 * and checks the server party, the cursor and the inventory after each step. The first menu slot
 * indices mirror the party slots, and HOTBAR marks where hotbar slot 0 starts, so HOTBAR + n is
 * hotbar slot n. Only unlocked fish go into the party, one at a time, while a pile can hand a fish
 * to the cursor. Closing the menu returns whatever is on the cursor to the inventory.
 */
package grill24.fishtastic.companion;

import static grill24.fishtastic.companion.CompanionGame.*;
import static org.junit.jupiter.api.Assertions.*;

import grill24.fishtastic.FishtasticItemData;
import grill24.fishtastic.client.CompanionClientState;
import grill24.fishtastic.menu.CompanionMenu;
import grill24.fishtastic.network.CompanionFeedbackPacket.Outcome;
import grill24.fishtastic.network.FishtasticTransport;
import grill24.fishtastic.network.OpenCompanionMenuPacket;
import grill24.fishtastic.network.TakePileFishPacket;

import java.nio.file.Path;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.main.GameSession;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CompanionMenuTest {
    /** Menu slot of hotbar slot 0. */
    private static final int HOTBAR = 30;

    @TempDir
    Path dir;

    /**
     * The two ticks let the open request reach the server and the opened menu come back.
     * assertInstanceOf fails the test unless the client now shows a CompanionMenu.
     */
    private static CompanionMenu open(GameSession game, ItemStack species) {
        FishtasticTransport.sendToServer(new OpenCompanionMenuPacket(species));
        game.tick(2);
        return assertInstanceOf(CompanionMenu.class, game.client().player.containerMenu);
    }

    /**
     * The count must match exactly, so a stack of 2 does not satisfy a check for 1.
     */
    private static boolean holds(ItemStack stack, String species, int count) {
        return stack.is(fish(species, 1).getItem()) && stack.getCount() == count;
    }

    @Test
    void menuOpensOnBothSidesWithThePartyAndTheHighlightedFish() {
        try (GameSession game = GameSession.start(dir, "Dev")) {
            ServerPlayer player = game.player();
            Companions.equip(player, 1, fish("bluegill", 1));
            CompanionMenu menu = open(game, fish("betta", 1));

            assertInstanceOf(CompanionMenu.class, player.containerMenu);
            // The stack passed when opening becomes the highlighted species, and an empty stack
            // leaves no highlight.
            assertEquals(fish("betta", 1).getItem(), menu.highlightedSpecies());
            assertTrue(holds(menu.getSlot(1).getItem(), "bluegill", 1));
            assertNull(open(game, ItemStack.EMPTY).highlightedSpecies());
        }
    }

    @Test
    void clicksTakeInsertAndSwapAndClosingReturnsTheCursor() {
        try (GameSession game = GameSession.start(dir, "Dev")) {
            ServerPlayer player = game.player();
            unlock(player, "bluegill", "betta");
            player.getInventory().setItem(0, fish("bluegill", 3));
            player.getInventory().setItem(1, fish("betta", 1));
            CompanionMenu menu = open(game, ItemStack.EMPTY);

            game.clickSlot(HOTBAR, 0, ClickType.PICKUP);
            assertTrue(holds(menu.getCarried(), "bluegill", 3));
            // Clicking party slot 0 with 3 bluegill on the cursor places only one, so 2 stay on
            // the cursor.
            game.clickSlot(0, 0, ClickType.PICKUP);
            assertTrue(holds(CompanionStorage.get(player, 0), "bluegill", 1));
            assertTrue(holds(menu.getSlot(0).getItem(), "bluegill", 1));
            assertTrue(holds(menu.getCarried(), "bluegill", 2));
            // Two carried: no swap.
            game.clickSlot(0, 0, ClickType.PICKUP);
            assertTrue(holds(menu.getCarried(), "bluegill", 2));

            // The 2 bluegill go back to hotbar 0, and then the single betta from hotbar 1 is
            // picked up.
            game.clickSlot(HOTBAR, 0, ClickType.PICKUP);
            game.clickSlot(HOTBAR + 1, 0, ClickType.PICKUP);
            // With exactly one fish on the cursor, clicking the occupied slot swaps: the betta
            // goes in and the bluegill comes out onto the cursor.
            game.clickSlot(0, 0, ClickType.PICKUP);
            assertTrue(holds(CompanionStorage.get(player, 0), "betta", 1));
            assertTrue(holds(menu.getCarried(), "bluegill", 1));

            game.closeContainer();
            assertSame(player.inventoryMenu, player.containerMenu);
            assertSame(game.client().player.inventoryMenu, game.client().player.containerMenu);
            // The bluegill on the cursor returns when the menu closes, giving 2 + 1 = 3 loose
            // bluegill. The betta stays in the party.
            assertEquals(3, carried(player, "bluegill"));
            assertEquals(0, carried(player, "betta"));
        }
    }

    @Test
    void unbondedFishIsRefusedByClickAndShiftClick() {
        try (GameSession game = GameSession.start(dir, "Dev")) {
            ServerPlayer player = game.player();
            player.getInventory().setItem(0, fish("discus", 1));
            CompanionMenu menu = open(game, ItemStack.EMPTY);

            // Discus was never unlocked, so both the shift-click and the cursor placement leave
            // the party empty and the fish stays on the cursor.
            game.clickSlot(HOTBAR, 0, ClickType.QUICK_MOVE);
            assertTrue(CompanionStorage.party(player).isEmpty());
            game.clickSlot(HOTBAR, 0, ClickType.PICKUP);
            game.clickSlot(0, 0, ClickType.PICKUP);
            assertTrue(CompanionStorage.party(player).isEmpty());
            assertTrue(holds(menu.getCarried(), "discus", 1));
        }
    }

    @Test
    void shiftClickMovesOneFishInAndBackOut() {
        try (GameSession game = GameSession.start(dir, "Dev")) {
            ServerPlayer player = game.player();
            unlock(player, "bluegill");
            player.getInventory().setItem(0, fish("bluegill", 2));
            CompanionMenu menu = open(game, ItemStack.EMPTY);

            // Each shift-click moves a single fish: the first into party slot 0 and the second
            // into slot 1, which empties the stack of 2.
            game.clickSlot(HOTBAR, 0, ClickType.QUICK_MOVE);
            game.clickSlot(HOTBAR, 0, ClickType.QUICK_MOVE);
            assertTrue(holds(CompanionStorage.get(player, 1), "bluegill", 1));
            assertEquals(0, carried(player, "bluegill"));
            assertTrue(menu.getSlot(HOTBAR).getItem().isEmpty());

            // Shift-clicking a party slot sends its fish back into the inventory.
            game.clickSlot(0, 0, ClickType.QUICK_MOVE);
            assertTrue(CompanionStorage.get(player, 0).isEmpty());
            assertEquals(1, carried(player, "bluegill"));
            assertTrue(menu.getSlot(0).getItem().isEmpty());
        }
    }

    @Test
    void fishIsTakenFromAPileOntoTheCursor() {
        try (GameSession game = GameSession.start(dir, "Dev")) {
            ServerPlayer player = game.player();
            player.getInventory().setItem(3, pile(fish("bluegill", 2), fish("discus", 1)));
            CompanionMenu menu = open(game, ItemStack.EMPTY);

            // One bluegill leaves the pile in slot 3 for the cursor, so the pile's first entry
            // drops from 2 to 1.
            FishtasticTransport.sendToServer(new TakePileFishPacket(fish("bluegill", 1)));
            game.tick(1);
            assertTrue(holds(menu.getCarried(), "bluegill", 1));
            assertEquals(1, FishtasticItemData.bundleContentsOrEmpty(player.getInventory().getItem(3)).items().iterator().next().getCount());

            // Clicking the empty hotbar slot 8 puts the cursor fish down, so the next check starts
            // with an empty cursor.
            game.clickSlot(HOTBAR + 8, 0, ClickType.PICKUP);
            game.client().setScreen(null); // the companion screen would show (and so take) the feedback first
            CompanionClientState.reset();
            // No pile holds a betta, so the request reports NOT_CARRIED and puts nothing on the
            // cursor.
            FishtasticTransport.sendToServer(new TakePileFishPacket(fish("betta", 1)));
            game.tick(1);
            assertEquals(Outcome.NOT_CARRIED, CompanionClientState.consumeRecentFeedback());
            assertTrue(menu.getCarried().isEmpty());
        }
    }

    @Test
    void doubleClickWithAPileGathersMatchingFishButNotTheParty() {
        try (GameSession game = GameSession.start(dir, "Dev")) {
            ServerPlayer player = game.player();
            Companions.equip(player, 0, fish("bluegill", 1));
            player.getInventory().setItem(2, pile(fish("bluegill", 1)));
            player.getInventory().setItem(9, fish("bluegill", 5));
            player.getInventory().setItem(5, fish("bluegill", 2));
            player.getInventory().setItem(6, fish("betta", 2));
            AbstractContainerMenu menu = open(game, ItemStack.EMPTY);

            // a double click on the pile's slot in the open companion screen
            var screen = (AbstractContainerScreen<?>) game.client().screen;
            var slot = menu.getSlot(HOTBAR + 2);
            // Clicking 8 pixels into the slot hits its centre, and the two clicks in a row form a
            // double click on the pile.
            for (int i = 0; i < 2; i++) game.click(screen.getGuiLeft() + slot.x + 8, screen.getGuiTop() + slot.y + 8);
            ItemStack held = menu.getCarried();
            // The pile gathers the loose bluegill into its entry: 1 + 5 + 2 = 8. The betta stays
            // loose and the party bluegill is left alone.
            assertEquals(8, FishtasticItemData.bundleContentsOrEmpty(held).items().iterator().next().getCount());
            assertEquals(0, carried(player, "bluegill"));
            assertEquals(2, carried(player, "betta"));
            assertTrue(holds(CompanionStorage.get(player, 0), "bluegill", 1));
        }
    }
}
