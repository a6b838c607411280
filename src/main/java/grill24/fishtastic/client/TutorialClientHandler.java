/*
 * Keeps the two tutorial steps the server sent most recently, each updated on its own by its sync
 * packet; the getters return whatever arrived last. Both start at COMPLETE and reset returns them
 * there, so with no sync received both read as finished.
 */
package grill24.fishtastic.client;

import grill24.fishtastic.network.EncyclopediaTutorialSyncPacket;
import grill24.fishtastic.network.TutorialSyncPacket;
import grill24.fishtastic.tutorial.EncyclopediaTutorialStep;
import grill24.fishtastic.tutorial.TutorialStep;

/** Mirrors the main and encyclopedia tutorial steps the server sends. */
public final class TutorialClientHandler {
    /**
     * Volatile so that a step written while a packet is handled is visible to any thread that
     * reads it afterwards.
     */
    private static volatile TutorialStep currentStep = TutorialStep.COMPLETE;
    private static volatile EncyclopediaTutorialStep encyclopediaStep = EncyclopediaTutorialStep.COMPLETE;

    private TutorialClientHandler() {
    }

    public static void onSync(TutorialSyncPacket packet) {
        currentStep = packet.step();
    }

    public static void onEncyclopediaSync(EncyclopediaTutorialSyncPacket packet) {
        encyclopediaStep = packet.step();
    }

    public static TutorialStep getCurrentStep() {
        return currentStep;
    }

    public static EncyclopediaTutorialStep getEncyclopediaStep() {
        return encyclopediaStep;
    }

    public static void reset() {
        currentStep = TutorialStep.COMPLETE;
        encyclopediaStep = EncyclopediaTutorialStep.COMPLETE;
    }
}
