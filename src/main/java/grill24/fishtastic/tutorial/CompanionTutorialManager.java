/*
 * Tracks each player's companion tutorial step in the server's FishCatchSavedData and sends every
 * change to that player's client with a sync packet. Game events such as a bond unlock, joining,
 * opening the encyclopedia or the companions tab, and equipping all feed into resume. Resume moves
 * any overlay step other than INTRO or EQUIP to COMPLETE, and it starts the tutorial for players
 * who already have unlocked companions. The usual path is NOT_STARTED, then INTRO, then EQUIP,
 * then COMPLETE. The Fishopedia book is handed out when the tutorial starts, on join while an
 * overlay is active, and on reset when something is unlocked.
 */
package grill24.fishtastic.tutorial;

import grill24.fishtastic.FishtasticItems;
import grill24.fishtastic.companion.CompanionStorage;
import grill24.fishtastic.network.CompanionTutorialSyncPacket;
import grill24.fishtastic.server.FishCatchSavedData;

import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class CompanionTutorialManager {
    private CompanionTutorialManager() {
    }

    public static void onBondUnlocked(ServerPlayer player) {
        // Only the first unlock acts, because later calls find a step other than NOT_STARTED and
        // do nothing, so the book and the discovery message are given once per run.
        if (getStep(player) == CompanionTutorialStep.NOT_STARTED) {
            ensureBook(player);
            setStep(player, CompanionTutorialStep.INTRO);
            player.sendSystemMessage(Component.translatable("tutorial.fishtastic.companion.discovery"));
        }
    }

    public static void onPlayerJoin(ServerPlayer player) {
        // A player on an overlay step gets the book again if it is in neither the inventory nor
        // the offhand, before resume resyncs the step.
        if (getStep(player).hasOverlay()) {
            ensureBook(player);
        }
        resume(player);
    }

    public static void onEncyclopediaOpened(ServerPlayer player) {
        resume(player);
    }

    public static void onCompanionsTabOpened(ServerPlayer player) {
        resume(player);
        CompanionTutorialStep step = getStep(player);
        // After resume, an overlay step here can only be INTRO or EQUIP; for example, INTRO with
        // no party members becomes EQUIP, while a non-empty party goes straight to COMPLETE.
        if (step.hasOverlay()) {
            setStep(player, CompanionStorage.party(player).isEmpty()
                    ? CompanionTutorialStep.EQUIP
                    : CompanionTutorialStep.COMPLETE);
        }
    }

    private static void resume(ServerPlayer player) {
        CompanionTutorialStep step = getStep(player);
        // Overlay steps other than INTRO and EQUIP are not resumed, so a player stored at LEAD,
        // for example, is moved to COMPLETE and nothing else happens.
        if (step.hasOverlay() && step != CompanionTutorialStep.INTRO && step != CompanionTutorialStep.EQUIP) {
            setStep(player, CompanionTutorialStep.COMPLETE);
            return;
        }
        // A NOT_STARTED player whose quest state already lists unlocked companions is started
        // through onBondUnlocked, which syncs on its own; in every other case the current step is
        // sent so that the client matches the server.
        if (getStep(player) == CompanionTutorialStep.NOT_STARTED
                && !FishCatchSavedData.getOrCreate(player.level().getServer()).getOrCreateQuestState(player)
                .getUnlockedCompanionSnapshot().isEmpty()) {
            onBondUnlocked(player);
        } else {
            CompanionTutorialSyncPacket.sendToPlayer(player, getStep(player));
        }
    }

    public static void onEquipped(ServerPlayer player) {
        // Equipping only counts once the party actually holds a companion, so an empty party
        // leaves the step untouched.
        if (CompanionStorage.party(player).isEmpty()) {
            return;
        }
        if (getStep(player).hasOverlay()) {
            setStep(player, CompanionTutorialStep.COMPLETE);
        }
    }

    public static void onReturned(ServerPlayer player) {
    }

    public static void onLeadSelected(ServerPlayer player) {
    }

    public static void onRenamed(ServerPlayer player) {
    }

    public static void advanceStep(ServerPlayer player, CompanionTutorialStep from, boolean skip) {
        // A request for a step the player is not on, or for a step without an overlay, changes
        // nothing but resends the stored step, which brings the client back in line with the
        // server.
        if (getStep(player) != from || !from.hasOverlay()) {
            CompanionTutorialSyncPacket.sendToPlayer(player, getStep(player));
            return;
        }
        // Only a skip moves the step; without one, the stored step stays as it is.
        if (skip) {
            dismiss(player);
        }
    }

    public static void dismiss(ServerPlayer player) {
        setStep(player, CompanionTutorialStep.COMPLETE);
    }

    public static CompanionTutorialStep getStep(ServerPlayer player) {
        return FishCatchSavedData.getOrCreate(player.level().getServer()).getCompanionTutorialStep(player);
    }

    public static void reset(ServerPlayer player) {
        // Rebuilds the step from current data: nothing unlocked gives NOT_STARTED, something
        // unlocked with an empty party gives INTRO, and something unlocked with a party member
        // gives COMPLETE.
        Set<ResourceLocation> unlocked = FishCatchSavedData.getOrCreate(player.level().getServer())
                .getOrCreateQuestState(player).getUnlockedCompanionSnapshot();
        if (!unlocked.isEmpty()) {
            ensureBook(player);
        }
        setStep(player, unlocked.isEmpty()
                ? CompanionTutorialStep.NOT_STARTED
                : CompanionStorage.party(player).isEmpty()
                ? CompanionTutorialStep.INTRO
                : CompanionTutorialStep.COMPLETE);
    }

    private static void ensureBook(ServerPlayer player) {
        // Both the main inventory and the offhand are checked so that a second copy is not given.
        if (player.getInventory().contains(stack -> stack.is(FishtasticItems.FISHOPEDIA.value()))
                || player.getOffhandItem().is(FishtasticItems.FISHOPEDIA.value())) {
            return;
        }
        ItemStack book = new ItemStack(FishtasticItems.FISHOPEDIA.value());
        // When the inventory is full the add fails, and the book is dropped into the world
        // instead.
        if (!player.getInventory().add(book)) {
            player.drop(book, false);
        }
    }

    /**
     * Every step change goes through here so that the saved value and the client's copy are
     * updated together.
     */
    private static void setStep(ServerPlayer player, CompanionTutorialStep step) {
        FishCatchSavedData.getOrCreate(player.level().getServer()).setCompanionTutorialStep(player, step);
        CompanionTutorialSyncPacket.sendToPlayer(player, step);
    }
}
