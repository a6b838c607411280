package grill24.fishtastic.client;

import com.mojang.blaze3d.platform.InputConstants;

import grill24.fishtastic.FishtasticItemTags;
import grill24.fishtastic.companion.CompanionStorage;
import grill24.fishtastic.network.BondCompanionPacket;
import grill24.fishtastic.network.FishtasticTransport;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

/**
 * Client-side of companion unlocking: watches the player hold the Bond Companion key on a
 * fish slot in the inventory, and on a full bar asks the server to turn it into a companion.
 */
public final class CompanionBondInput {
    private CompanionBondInput() {}

    /** How long the key must be held before the fish is given up. */
    private static final long HOLD_MS = 800L;

    /** Which screen the current bar is on; a fresh screen is a fresh bar. */
    private static Object screen;
    /** The stack the bar is charging on, {@link ItemStack#EMPTY} when there isn't one. */
    private static ItemStack fish = ItemStack.EMPTY;
    /**
     * The slot the bar is charging on, or null when no bar is running.
     */
    private static Slot target;
    /**
     * Wall-clock time in milliseconds when the current bar began.
     */
    private static long started;
    /** The key state last tick, so a press can be told from one held over from somewhere else. */
    private static boolean wasDown;
    /** Set when the bar must not restart until the key comes up. */
    private static boolean spent;

    /**
     * A stack can be bonded only if it is tagged as fish and the client quest cache shows its
     * species' bond unlocked.
     */
    public static boolean eligible(ItemStack stack) {
        if (!stack.is(FishtasticItemTags.FISH)) {
            return false;
        }
        return QuestClientCache.isBondUnlocked(BuiltInRegistries.ITEM.getKey(stack.getItem()));
    }

    /**
     * Polls the bound key or mouse button directly from GLFW. A missing binding, an unbound key
     * with a negative code, or a binding of any other type counts as not held.
     */
    private static boolean down(Minecraft mc) {
        if (FishtasticKeyBinds.bondCompanion == null) {
            return false;
        }

        var key = InputConstants.getKey(FishtasticKeyBinds.bondCompanion.saveString());
        if (key.getValue() < 0) {
            return false;
        }
        if (key.getType() == InputConstants.Type.MOUSE) {
            return GLFW.glfwGetMouseButton(mc.getWindow().getWindow(), key.getValue()) == 1;
        }
        return key.getType() == InputConstants.Type.KEYSYM
                && InputConstants.isKeyDown(mc.getWindow().getWindow(), key.getValue());
    }

    /** Runs every screen tick with whatever inventory screen is open, or none. */
    public static void tick(Object currentScreen, Slot hovered, boolean cursorEmpty) {
        var mc = Minecraft.getInstance();
        if (!(currentScreen instanceof InventoryScreen) || mc.player == null) {
            return;
        }

        var pressed = down(mc);
        // On a new screen, a key that is already held is marked spent, so a press carried over
        // from before never starts a bar.
        if (screen != currentScreen) {
            screen = currentScreen;
            wasDown = pressed;
            spent = pressed;
            target = null;
        }

        // Releasing the key clears the bar and the spent flag, which re-arms the next press.
        if (!pressed) {
            target = null;
            fish = ItemStack.EMPTY;
            spent = false;
        } else if (!wasDown && !spent) {
            if (cursorEmpty && hovered != null && eligible(hovered.getItem())) {
                target = hovered;
                // Keeps a single item, so comparisons and the packet carry one fish.
                fish = hovered.getItem().copyWithCount(1);
                started = System.currentTimeMillis();
            }
        } else if (target != null) {
            // A hold never starts and resumes: moving off the fish, picking something up,
            // or the stack changing cancels the bar and demands a fresh press.
            var moved = !cursorEmpty
                    || hovered != target
                    || !ItemStack.isSameItemSameComponents(fish, target.getItem())
                    || !eligible(target.getItem());
            if (moved) {
                target = null;
                spent = true;
            }
        }

        // Firing clears the target and marks the press spent, so holding past a full bar sends
        // nothing more.
        if (target != null && System.currentTimeMillis() - started >= HOLD_MS) {
            // A full party has nowhere for the new companion to go, so the companion screen
            // is opened instead of bonding.
            if (CompanionStorage.party(mc.player).firstEmpty() < 0) {
                CompanionScreen.open(fish);
            } else {
                FishtasticTransport.sendToServer(new BondCompanionPacket(fish));
            }
            target = null;
            spent = true;
        }
        wasDown = pressed;
    }

    /**
     * The line shown beside the tooltip: the fill bar when this stack is being held, otherwise
     * the hold prompt, which points to managing companions when the party is full.
     */
    public static Component hint(ItemStack stack) {
        var mc = Minecraft.getInstance();
        var key = FishtasticKeyBinds.bondCompanion.getTranslatedKeyMessage().getString();

        // The bar shows on any stack equal to the charging fish, not only the target slot.
        if (target != null && ItemStack.isSameItemSameComponents(stack, fish)) {
            // Six cells fill over HOLD_MS. At 400 ms, 400*6/800 = 3 cells are filled and 3 are
            // empty. The min caps the bar at 6 once the hold runs past.
            var progress = (System.currentTimeMillis() - started) * 6 / HOLD_MS;
            var steps = (int) Math.min(6, progress);
            return Component.translatable(
                    "screen.fishtastic.companion.holding", key, "■".repeat(steps) + "□".repeat(6 - steps));
        }

        var full = mc.player != null && CompanionStorage.party(mc.player).firstEmpty() < 0;
        return Component.translatable(full ? "screen.fishtastic.companion.hold_manage" : "screen.fishtastic.companion.hold", key);
    }
}
