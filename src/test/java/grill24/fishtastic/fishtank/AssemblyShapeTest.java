/*
 * Checks the fish tank assembly menu's quest-gated shape choice. The world is written beforehand
 * with first_catch progress. The menu is opened on the server, and shape and quest packets go
 * through QuestFlowsTest.send, with both the server and client menus read back.
 */
package grill24.fishtastic.fishtank;

import grill24.fishtastic.Fishtastic;
import grill24.fishtastic.menu.FishTankAssemblyMenu;
import grill24.fishtastic.network.CompleteQuestPacket;
import grill24.fishtastic.network.SetAssemblyShapePacket;

import net.minecraft.client.main.GameSession;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static grill24.fishtastic.quest.QuestFlowsTest.send;
import static grill24.fishtastic.quest.QuestFlowsTest.writeProgress;
import static org.junit.jupiter.api.Assertions.*;

class AssemblyShapeTest {
    @TempDir
    Path dir;

    /** WIDE waits for first_catch to be claimed; the world is written with that quest ready to claim. */
    @Test
    void lockedShapeIsRefusedUntilItsQuestIsClaimed() throws Exception {
        writeProgress(dir, "\"fishtastic:first_catch\":{\"progress\":1}");
        try (GameSession game = GameSession.start(dir, "Dev")) {
            ServerPlayer player = game.player();
            // The menu is opened on the server side. The following tick lets it reach the client,
            // so both menus exist for the checks.
            player.openMenu(new SimpleMenuProvider((id, inventory, p) -> new FishTankAssemblyMenu(id, inventory),
                    Component.literal("Tank")));
            game.tick(1);
            FishTankAssemblyMenu menu = assertInstanceOf(FishTankAssemblyMenu.class, player.containerMenu);
            FishTankAssemblyMenu clientMenu = assertInstanceOf(FishTankAssemblyMenu.class, game.client().player.containerMenu);

            send(game, new SetAssemblyShapePacket(FishTankShape.WIDE));
            // The refused request leaves the menu on CUBE.
            assertEquals(FishTankShape.CUBE, menu.getShape());

            // Claiming first_catch through its packet is what unlocks WIDE for the next request.
            send(game, new CompleteQuestPacket(Fishtastic.id("first_catch")));
            send(game, new SetAssemblyShapePacket(FishTankShape.WIDE));
            assertEquals(FishTankShape.WIDE, menu.getShape());
            // The client menu also shows WIDE, so the change was synced.
            assertEquals(FishTankShape.WIDE, clientMenu.getShape());
        }
    }
}
