package grill24.fishtastic.tutorial;

import grill24.fishtastic.network.TutorialSyncPacket;
import grill24.fishtastic.server.FishCatchSavedData;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/** The main fishing tutorial: its step per player, kept in {@link FishCatchSavedData}. */
public final class TutorialManager {
    private TutorialManager() {
    }

    public static TutorialStep getStep(ServerPlayer player) {
        return FishCatchSavedData.getOrCreate(player.level().getServer()).getTutorialStep(player);
    }

    public static void dismiss(ServerPlayer player) {
        setStep(player, TutorialStep.COMPLETE);
    }

    public static void replay(ServerPlayer player) {
        setStep(player, TutorialStep.INTRO);
    }

    /** Claiming a quest is the tutorial's last lesson: a running tutorial completes. */
    public static void onQuestClaimed(ServerPlayer player, ResourceLocation questId) {
        if (getStep(player).hasOverlay()) {
            setStep(player, TutorialStep.COMPLETE);
        }
    }

    private static void setStep(ServerPlayer player, TutorialStep step) {
        FishCatchSavedData.getOrCreate(player.level().getServer()).setTutorialStep(player, step);
        TutorialSyncPacket.sendToPlayer(player, step);
    }
}
