/*
 * Drives each player's encyclopedia tutorial, which is kept in FishCatchSavedData, and pushes
 * changes to the client with a sync packet. Opening the encyclopedia starts it at INTRO, but only
 * while the main tutorial is not started, complete or deferred. Advancing from INTRO or
 * ZONES_AND_REWARDS ends it, dismiss ends it at once, and replay restarts it at INTRO.
 */
package grill24.fishtastic.tutorial;

import grill24.fishtastic.network.EncyclopediaTutorialSyncPacket;
import grill24.fishtastic.server.FishCatchSavedData;

import net.minecraft.server.level.ServerPlayer;

/**
 * Owns {@link EncyclopediaTutorialStep} transitions.
 */
public class EncyclopediaTutorialManager {
    public static void onEncyclopediaOpened(ServerPlayer player) {
        TutorialStep main = TutorialManager.getStep(player);
        // Any other main step means the main tutorial is in progress, so this tutorial stays
        // silent and unchanged.
        if (main != TutorialStep.NOT_STARTED && main != TutorialStep.COMPLETE
                && main != TutorialStep.DEFERRED) {
            return;
        }
        FishCatchSavedData data = FishCatchSavedData.getOrCreate(player.level().getServer());
        EncyclopediaTutorialStep step = data.getEncyclopediaTutorialStep(player);
        // A player who reopens the encyclopedia while stored at ZONES_AND_REWARDS is moved to
        // COMPLETE rather than shown that step again.
        if (step == EncyclopediaTutorialStep.ZONES_AND_REWARDS) {
            dismiss(player);
            return;
        }
        if (step == EncyclopediaTutorialStep.NOT_STARTED) {
            step = EncyclopediaTutorialStep.INTRO;
            // The new INTRO step is saved here, and the client only learns of it through the
            // overlay check below.
            data.setEncyclopediaTutorialStep(player, step);
        }
        if (step.hasOverlay()) {
            EncyclopediaTutorialSyncPacket.sendToPlayer(player, step);
        }
    }

    public static void advanceStep(ServerPlayer player, EncyclopediaTutorialStep fromStep) {
        FishCatchSavedData data = FishCatchSavedData.getOrCreate(player.level().getServer());
        // A request for a step the player is no longer on is ignored, and no resync is sent.
        if (data.getEncyclopediaTutorialStep(player) != fromStep) {
            return;
        }
        EncyclopediaTutorialStep next = switch (fromStep) {
            case INTRO -> EncyclopediaTutorialStep.COMPLETE;
            case ZONES_AND_REWARDS -> EncyclopediaTutorialStep.COMPLETE;
            default -> null;
        };
        // Steps with no listed successor leave both the stored step and the client untouched.
        if (next == null) {
            return;
        }
        data.setEncyclopediaTutorialStep(player, next);
        EncyclopediaTutorialSyncPacket.sendToPlayer(player, next);
    }

    public static void dismiss(ServerPlayer player) {
        FishCatchSavedData.getOrCreate(player.level().getServer())
                .setEncyclopediaTutorialStep(player, EncyclopediaTutorialStep.COMPLETE);
        EncyclopediaTutorialSyncPacket.sendToPlayer(player, EncyclopediaTutorialStep.COMPLETE);
    }

    public static void replay(ServerPlayer player) {
        // Replay overwrites whatever step is stored, including COMPLETE, so the tutorial shows
        // again from INTRO.
        FishCatchSavedData.getOrCreate(player.level().getServer())
                .setEncyclopediaTutorialStep(player, EncyclopediaTutorialStep.INTRO);
        EncyclopediaTutorialSyncPacket.sendToPlayer(player, EncyclopediaTutorialStep.INTRO);
    }
}
