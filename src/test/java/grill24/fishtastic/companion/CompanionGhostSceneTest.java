/*
 * Tests a ghost player driven by chat commands and CompanionGhost, and the scenes
 * CompanionSceneManager plays between two nearby companion parties. Before each test the scene
 * manager is reset and the client's scene packet handler is swapped for one that records every
 * packet in scenes. After each test the earlier handler is put back. seen looks up a player's
 * client-side copy by entity id, so null means the client no longer has that player.
 */
package grill24.fishtastic.companion;

import static grill24.fishtastic.companion.CompanionGame.*;
import static org.junit.jupiter.api.Assertions.*;

import grill24.fishtastic.network.CompanionScenePacket;
import grill24.fishtastic.server.CompanionGhost;
import grill24.fishtastic.server.CompanionSceneManager;
import grill24.fishtastic.server.FishingMinigameManager;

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

    /**
     * The list is filled on the client as scene packets arrive. Tests read its size and order to
     * count the scenes played.
     */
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

    /**
     * Ids are compared because the client and server hold separate entity objects for the same
     * player.
     */
    private static AbstractClientPlayer seen(GameSession game, Player player) {
        for (AbstractClientPlayer p : game.client().level.players()) if (p.getId() == player.getId()) return p;
        return null;
    }

    @Test
    void ghostWalksUpStopsThenLeavesAndDespawnsAsClientsSee() {
        try (GameSession game = GameSession.start(dir, "Dev")) {
            ServerPlayer owner = game.player();
            // Typed before any ghost exists, this is refused and becomes the first chat line
            // checked below.
            game.chat("/fishtastic companion ghost walk stand");
            game.chat("/fishtastic companion ghost add fishtastic:betta fishtastic:discus");
            ServerPlayer ghost = CompanionGhost.ghost();
            // Added species fill party slots in order, so the second one, discus, is in slot 1.
            assertTrue(CompanionStorage.get(ghost, 1).is(fish("discus", 1).getItem()));
            // The ghost appears about 12 blocks from the owner.
            assertEquals(12.0, Math.sqrt(ghost.distanceToSqr(owner)), 0.3);
            assertNotNull(seen(game, ghost));

            game.tick(50);
            // After 50 ticks it has stopped at exactly the stand-off distance. The client copy's z
            // matching the server's shows the position was synced.
            assertEquals(CompanionGhost.STAND_OFF, Math.sqrt(ghost.distanceToSqr(owner)), 1e-3);
            assertEquals(ghost.getZ(), seen(game, ghost).getZ(), 1e-9);
            game.chat("/fishtastic companion ghost");
            game.chat("/fishtastic companion ghost walk leave");
            // Seventy ticks of leaving are enough for the ghost to despawn on the server and
            // vanish from the client level.
            game.tick(70);
            assertNull(CompanionGhost.ghost());
            assertNull(seen(game, ghost));
            game.chat("/fishtastic companion ghost");
            List<String> chat = game.client().getChat().stream().map(c -> c.getString()).toList();
            assertEquals("No ghost: /fishtastic companion ghost add <species> first", chat.get(0));
            assertTrue(chat.get(1).startsWith("Ghost added, walking up: Ghost approach"), chat.get(1));
            assertTrue(chat.get(2).startsWith("Ghost stand at"), chat.get(2));
            // The status command prints "Ghost stand at…" while a ghost stands and "No ghost" once
            // it is gone.
            assertEquals(List.of("Ghost: leave", "No ghost"), chat.subList(3, 5));
        }
    }

    @Test
    void twoFreeSwimmingPartiesNearEachOtherPlayOneSceneForTheClientsAround() {
        try (GameSession game = GameSession.start(dir, "Dev")) {
            ServerPlayer owner = game.player();
            Companions.equip(owner, 0, fish("bluegill", 1));
            ServerPlayer ghost = CompanionGhost.add(owner, List.of(fish("bluegill", 1)));
            // Both parties hold a bluegill, but after 25 ticks of approach they are still too far
            // apart for a scene.
            game.tick(25);
            assertTrue(scenes.isEmpty(), "still more than 6 blocks apart");
            game.tick(30);
            // By 55 ticks exactly one scene has played. Matching species choose G1_SAME_SPECIES,
            // with the owner first and the ghost second.
            assertEquals(1, scenes.size());
            CompanionScenePacket scene = scenes.get(0);
            assertEquals(CompanionSceneType.G1_SAME_SPECIES, scene.scene());
            assertEquals(List.of(owner.getUUID(), ghost.getUUID()), List.of(scene.first(), scene.second()));
            assertTrue(CompanionSceneManager.isBusy(owner.getUUID(), 0, owner.level().getGameTime()));

            long now = owner.level().getGameTime();
            // The forced G2 scene reports slots counting from 1. Its start time is set 30 ticks
            // before the time read just above.
            game.chat("/fishtastic companion ghost scene g2 30");
            assertEquals("Scene G2_FREE_SWIM_EIGHT between Dev (slot 1) and CompanionGhost (slot 1), 30 ticks late",
                    game.client().getChat().get(game.client().getChat().size() - 1).getString());
            assertEquals(now - 30, scenes.get(1).startTime());
            game.chat("/fishtastic companion ghost remove");
            assertNull(CompanionGhost.ghost());
        }
    }

    @Test
    void noSceneWithoutAFreeSwimmerOrWhileFishing() {
        try (GameSession game = GameSession.start(dir, "Dev")) {
            ServerPlayer owner = game.player();
            Companions.equip(owner, 0, fish("lionfish", 1));
            ServerPlayer ghost = CompanionGhost.add(owner, List.of(fish("bluegill", 1)));
            // A lionfish party does not count as free-swimming, so the forced scene is refused
            // with this message instead of playing.
            assertEquals("Both players need a free-swimming companion", CompanionSceneManager.devForceScene(
                    owner.serverLevel(), owner, ghost, CompanionSceneType.G1_SAME_SPECIES, 0));

            Companions.equip(owner, 0, fish("bluegill", 1));
            // An active fishing minigame session keeps the scene from playing, even over 55 ticks,
            // which was enough for a scene in the previous test.
            FishingMinigameManager.get(owner.serverLevel()).startSession(owner, 0.5f, false);
            game.tick(55);
            assertTrue(scenes.isEmpty());
            // The ghost is removed directly because this test never typed the remove command.
            CompanionGhost.remove(game.server());
        }
    }
}
