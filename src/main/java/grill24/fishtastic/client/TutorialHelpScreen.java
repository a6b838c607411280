package grill24.fishtastic.client;

import grill24.fishtastic.network.FishtasticTransport;
import grill24.fishtastic.network.TutorialActionPacket;

/** The tutorial help: asks the server to dismiss or replay a tutorial. */
public final class TutorialHelpScreen {
    private TutorialHelpScreen() {}

    public static void send(TutorialActionPacket.Action action) {
        FishtasticTransport.sendToServer(new TutorialActionPacket(action));
    }
}
