/*
 * Checks that using the test item starts a fishing minigame session on the server and that the
 * same use pushes the client animation's hook upward. The test puts the item in the main hand and
 * attaches a fresh FishingMinigameAnimation to the client game renderer. It then uses the item,
 * ticks the session for SESSION_TICKS, and expects the session to have ended.
 */
package grill24.fishtastic.server;

import grill24.fishtastic.FishtasticItems;
import grill24.fishtastic.util.FishingMinigameAnimation;
import grill24.fishtastic.util.IGameRendererExtension;

import net.minecraft.client.main.GameSession;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class FishingMinigameManagerTest {
    @TempDir
    Path dir;

    @Test
    void usingTheTestItemOpensASessionAndLiftsTheOpenMinigamesHook() {
        try (GameSession game = GameSession.start(dir, "Dev")) {
            ServerPlayer player = game.player();
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(FishtasticItems.TEST_ITEM.value()));
            game.tick(1);
            FishingMinigameAnimation minigame = new FishingMinigameAnimation();
            ((IGameRendererExtension) game.client().gameRenderer).fishtastic$displayItemActivation(minigame);
            FishingMinigameManager manager = FishingMinigameManager.get(player.serverLevel());
            assertFalse(manager.isPlayerInActiveSession(player.getUUID()));

            // The hook position is read before the use, so the change the use causes can be
            // compared against it.
            float hook = minigame.getMinigameState().getHookPosition();
            game.use();
            assertTrue(manager.isPlayerInActiveSession(player.getUUID()));
            // One tick after the impulse the hook has risen instead of sinking.
            assertEquals(hook + FishingMinigameAnimation.IMPULSE - FishingMinigameAnimation.SINK,
                    minigame.getMinigameState().getHookPosition(), 1e-6);

            // SESSION_TICKS ticks after the use, the player must no longer be in a session.
            game.tick(FishingMinigameManager.SESSION_TICKS);
            assertFalse(manager.isPlayerInActiveSession(player.getUUID()));
        }
    }
}
