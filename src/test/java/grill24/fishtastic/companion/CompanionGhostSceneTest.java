package grill24.fishtastic.companion;

import static grill24.fishtastic.companion.CompanionGame.*;
import static org.junit.jupiter.api.Assertions.*;

import grill24.fishtastic.network.CompanionScenePacket;
import grill24.fishtastic.server.CompanionGhost;
import grill24.fishtastic.server.CompanionSceneManager;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.main.GameSession;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CompanionGhostSceneTest {
    @TempDir
    Path dir;

    private final List<CompanionScenePacket> scenes = new ArrayList<>();
    private CompanionScenePacket.ClientHandler previous;

    @BeforeEach
    void listen() {
        CompanionSceneManager.resetForTest();
        previous = CompanionScenePacket.clientHandler;
        CompanionScenePacket.registerClientHandler(scenes::add);
    }

    @AfterEach
    void restore() {
        CompanionScenePacket.registerClientHandler(previous);
    }

    private static AbstractClientPlayer seen(GameSession game, Player player) {
        for (AbstractClientPlayer p : game.client().level.players()) if (p.getId() == player.getId()) return p;
        return null;
    }

    @Test
    void ghostWalksUpStopsThenLeavesAndDespawnsAsClientsSee() {
        try (GameSession game = GameSession.start(dir, "Dev")) {
            ServerPlayer owner = game.player();
            ServerPlayer ghost = CompanionGhost.add(owner, List.of(fish("betta", 1), fish("discus", 1)));
            game.tick(1);
            assertTrue(CompanionStorage.get(ghost, 1).is(fish("discus", 1).getItem()));
            assertEquals(12.0, Math.sqrt(ghost.distanceToSqr(owner)), 0.3);
            assertNotNull(seen(game, ghost));

            game.tick(50);
            assertEquals(CompanionGhost.STAND_OFF, Math.sqrt(ghost.distanceToSqr(owner)), 1e-3);
            assertTrue(CompanionGhost.describe().startsWith("Ghost stand at"), CompanionGhost.describe());
            assertEquals(ghost.getZ(), seen(game, ghost).getZ(), 1e-9);

            CompanionGhost.walk(CompanionGhost.Mode.LEAVE, CompanionGhost.STAND_OFF);
            game.tick(70);
            assertNull(CompanionGhost.ghost());
            assertNull(seen(game, ghost));
            assertEquals("No ghost", CompanionGhost.describe());
        }
    }

    @Test
    void twoFreeSwimmingPartiesNearEachOtherPlayOneSceneForTheClientsAround() {
        try (GameSession game = GameSession.start(dir, "Dev")) {
            ServerPlayer owner = game.player();
            Companions.equip(owner, 0, fish("bluegill", 1));
            ServerPlayer ghost = CompanionGhost.add(owner, List.of(fish("bluegill", 1)));
            game.tick(25);
            assertTrue(scenes.isEmpty(), "still more than 6 blocks apart");
            game.tick(30);
            assertEquals(1, scenes.size());
            CompanionScenePacket scene = scenes.get(0);
            assertEquals(grill24.fishtastic.companion.CompanionSceneType.G1_SAME_SPECIES, scene.scene());
            assertEquals(List.of(owner.getUUID(), ghost.getUUID()), List.of(scene.first(), scene.second()));
            assertTrue(CompanionSceneManager.isBusy(owner.getUUID(), 0, owner.level().getGameTime()));

            long now = owner.level().getGameTime();
            String forced = CompanionSceneManager.devForceScene(owner.serverLevel(), owner, ghost,
                    CompanionSceneType.G2_FREE_SWIM_EIGHT, 30);
            game.tick(1);
            assertEquals("Scene G2_FREE_SWIM_EIGHT between Dev (slot 1) and CompanionGhost (slot 1), 30 ticks late", forced);
            assertEquals(now - 30, scenes.get(1).startTime());
            CompanionGhost.remove(game.server());
        }
    }

    @Test
    void noSceneWithoutAFreeSwimmerOrWhileFishing() {
        try (GameSession game = GameSession.start(dir, "Dev")) {
            ServerPlayer owner = game.player();
            Companions.equip(owner, 0, fish("lionfish", 1));
            ServerPlayer ghost = CompanionGhost.add(owner, List.of(fish("bluegill", 1)));
            assertEquals("Both players need a free-swimming companion", CompanionSceneManager.devForceScene(
                    owner.serverLevel(), owner, ghost, CompanionSceneType.G1_SAME_SPECIES, 0));

            Companions.equip(owner, 0, fish("bluegill", 1));
            grill24.fishtastic.server.FishingMinigameManager.get(owner.serverLevel()).startSession(owner, 0.5f, false);
            game.tick(55);
            assertTrue(scenes.isEmpty());
            CompanionGhost.remove(game.server());
        }
    }
}
