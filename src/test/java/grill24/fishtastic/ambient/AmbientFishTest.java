package grill24.fishtastic.ambient;

import grill24.fishtastic.client.ambient.AmbientContextClient;
import grill24.fishtastic.client.ambient.AmbientContextStore;
import grill24.fishtastic.client.ambient.AmbientFishRuntime;
import grill24.fishtastic.client.ambient.ClientAmbientFish;
import grill24.fishtastic.client.renderer.FishAnimator;
import grill24.fishtastic.data.FishAnimationConfig;
import grill24.fishtastic.network.AmbientContextResponsePacket;
import grill24.fishtastic.server.AmbientContextServer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.main.GameSession;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.joml.Vector3f;

import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

class AmbientFishTest {
    @TempDir
    Path dir;

    static List<ItemRenderer.Drawn> frame(GameSession game) {
        game.render(0.5f);
        return game.client().getItemRenderer().drawn();
    }

    static double distance(Vec3 a, Vec3 b) {
        return Math.sqrt((a.x - b.x) * (a.x - b.x) + (a.y - b.y) * (a.y - b.y) + (a.z - b.z) * (a.z - b.z));
    }

    @Test
    void fishSwimInThePondFromTheOfferedSpeciesKeepOffThePlayerAndFadeOut() {
        AmbientContextServer.resetForTest();
        // Turned off again in finally, so other tests run without the invariant checks.
        AmbientFishRuntime.setInvariantStats(true);
        try (GameSession game = GameSession.start(dir, "Dev")) {
            game.chat("/fishtasticambient enabled true");
            game.chat("/fishtasticambient density 100");
            game.tick(400);
            AmbientFishRuntime.Stats stats = ClientAmbientFish.natural().stats();
            // The pond (x,z 4..11, water y 60 to 62.89) holds volume for 14 fish at full density.
            assertEquals(14, stats.individuals);
            // No open face yet: the smallest open-face distance stays "none" (Float.MAX_VALUE means no face).
            assertEquals(Double.MAX_VALUE, stats.minOpenFaceDistance);
            Set<String> offered = AmbientContextClient.store().states().keySet().stream()
                    .map(AmbientContextClient.store()::freshContext)
                    .flatMap(c -> c.candidates().stream()).map(c -> c.species().toString()).collect(Collectors.toSet());
            assertEquals(Set.of("fishtastic:bluegill", "fishtastic:betta", "fishtastic:arctic_char"), offered);

            // Each frame draws them as their fish items, in the water; the camera looks at the pond from above.
            game.move(0.5, 66, 0.5, -45, 45, false);
            // One draw per fish, all fixed-display fish items.
            List<ItemRenderer.Drawn> drawn = frame(game);
            assertEquals(14, drawn.size());
            for (ItemRenderer.Drawn d : drawn) {
                assertTrue(offered.contains(BuiltInRegistries.ITEM.getKey(d.stack().getItem()).toString()));
                assertEquals(ItemDisplayContext.FIXED, d.context());
                assertTrue(d.at().x > 4 && d.at().x < 12 && d.at().z > 4 && d.at().z < 12, d.at().toString());
                // The surface is at 62.89, so 62.9 is just above it.
                assertTrue(d.at().y > 60 && d.at().y < 62.9, d.at().toString());
            }

            // Standing over the middle of the pond: the flock keeps its distance from the player's eye.
            game.move(7.5, 63, 7.5, 0, 90, false);
            Vec3 eye = game.client().player.getEyePosition();
            for (int i = 0; i < 10; i++) {
                game.tick(10);
                // Checked every 10 ticks over 100 ticks. Every fish must stay more than 2.5 blocks
                // from the eye.
                for (ItemRenderer.Drawn d : frame(game)) assertTrue(distance(d.at(), eye) > 2.5, d.at() + " near " + eye);
            }

            // Walking away west brings the scan's edge into the pond: fish at the open face fade, then go.
            game.move(-21.5, 63, 0.5, 0, 0, false);
            // Standing at x -21.5 puts the pond at the scan's edge, so its near face opens.
            game.tick(10);
            assertTrue(stats.retireOpenFace > 0);
            assertTrue(stats.minOpenFaceDistance < 32, "a real distance: " + stats.minOpenFaceDistance);
            assertTrue(stats.retiring > 0);
            // After 40 more ticks every fade has finished.
            game.tick(40);
            assertEquals(0, stats.retiring);
            int left = stats.individuals;
            // Only the fish near the open face went, so some remain.
            assertTrue(left > 0 && left < 14, "left " + left);

            // The server stops answering for the patch (the player is far above it there): the context
            // goes stale and every fish fades out.
            long invalid = stats.retireInvalid;
            // At y 140 the server answers REJECTED_FAR. After 360 ticks the context has gone
            // stale.
            game.player().moveTo(-20.5, 140, 0.5, 0, 0);
            game.tick(360);
            assertEquals(Set.of(AmbientContextStore.State.REJECTED), Set.copyOf(AmbientContextClient.store().states().values()));
            assertEquals(AmbientContextResponsePacket.Status.REJECTED_FAR,
                    AmbientContextClient.store().rejectionOf(AmbientContextClient.store().states().keySet().iterator().next()));
            assertEquals(0, stats.individuals);
            assertTrue(stats.retireInvalid > invalid);
            assertTrue(frame(game).isEmpty());
        } finally {
            AmbientFishRuntime.setInvariantStats(false);
        }
    }

    @Test
    void aSwimmersTailMovesLittleBetweenFramesAsItsSpeedChangesLate() {
        // Two frames a long while into the clock, the fish a little faster in the second.
        PoseStack before = new PoseStack(), after = new PoseStack();
        // Same seed, clock 6000 and 6000.1, speed 0.50 and 0.51. A 0.01 speed change times a clock
        // of 6000 is 60, so a phase taken as clock × speed would jump. Here the tail must turn
        // under 3 degrees.
        FishAnimator.applySwimming(before, FishAnimationConfig.HorizontalSwim.DEFAULT, new Random(1), 6000f, 90f, false, 0.50f, 0f, 0f, 1f);
        FishAnimator.applySwimming(after, FishAnimationConfig.HorizontalSwim.DEFAULT, new Random(1), 6000.1f, 90f, false, 0.51f, 0f, 0f, 1f);
        Vector3f tail = before.last().pose().transformDirection(new Vector3f(0, 0, 1));
        double turned = Math.toDegrees(tail.angle(after.last().pose().transformDirection(new Vector3f(0, 0, 1))));
        assertTrue(turned < 3, "the tail jumped " + turned + " degrees in a frame");
    }
}
