package grill24.fishtastic.client;

import grill24.fishtastic.network.CompanionTutorialSyncPacket;
import grill24.fishtastic.network.TutorialActionPacket;
import grill24.fishtastic.tutorial.CompanionTutorialStep;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Mirrors the companion tutorial step sent by the server.
 */
public final class CompanionTutorialClientHandler {
    /**
     * COMPLETE until the server syncs a step, and again after reset.
     */
    private static CompanionTutorialStep currentStep = CompanionTutorialStep.COMPLETE;
    /**
     * True while a dismissal is in flight. The next sync clears it, so repeated skips send only
     * one packet.
     */
    private static boolean awaitingReply;

    public static final CompanionTutorialSyncPacket.ClientHandler PACKET_HANDLER =
            packet -> {
                currentStep = packet.step();
                awaitingReply = false;
            };

    private CompanionTutorialClientHandler() {}

    public static CompanionTutorialStep currentStep() {
        return currentStep;
    }

    /** True when the companion step has an overlay and the main tutorial is showing none. */
    public static boolean isActive() {
        // The main tutorial's overlay takes priority, and this one waits behind it.
        return currentStep.hasOverlay() && !TutorialClientHandler.getCurrentStep().hasOverlay();
    }

    public static boolean awaitingReply() {
        return awaitingReply;
    }

    public static Component title() {
        return Component.translatable("tutorial.fishtastic.companion.equip.title");
    }

    public static Component body() {
        return Component.translatable("tutorial.fishtastic.companion.equip.body");
    }

    /** Sends the dismissal to the server when skipping an active tutorial. */
    public static void advance(boolean skip) {
        // Only a skip does anything. It is ignored while a reply is pending or when the overlay
        // isn't shown.
        if (!skip || awaitingReply || !isActive()) {
            return;
        }

        awaitingReply = true;
        TutorialHelpScreen.send(TutorialActionPacket.Action.DISMISS_COMPANIONS);
    }

    // The companion tutorial has no in-world highlight or rendering.
    public static boolean shouldHighlightBook(ItemStack stack) {
        return false;
    }

    public static void renderHud(GuiGraphics graphics, float partialTick) {}

    public static void render(GuiGraphics graphics, float partialTick) {}

    /** Clears all state. */
    public static void reset() {
        currentStep = CompanionTutorialStep.COMPLETE;
        awaitingReply = false;
    }
}
