/*
 * Tests the exchange in which the client asks the server for the species pool at each water patch
 * and keeps the answers in a store. The game test enables ambient fish and lets the client send
 * requests, then reads the single pond patch's context from the client store. It then puts a rod
 * in hand on both sides and expects a new pool and a new fingerprint. Next it calls the server's
 * response builder directly with crafted origins to check each rejection status and the per-player
 * token bucket. A unit test drives the store on its own and shows that an answer arriving after
 * its patch was forgotten and noted again over other water is discarded.
 */
package grill24.fishtastic.ambient;

import grill24.fishtastic.FishtasticItems;
import grill24.fishtastic.client.ambient.AmbientContextClient;
import grill24.fishtastic.client.ambient.AmbientContextStore;
import grill24.fishtastic.network.AmbientContextRequestPacket;
import grill24.fishtastic.network.AmbientContextResponsePacket;
import grill24.fishtastic.network.AmbientContextResponsePacket.Status;
import grill24.fishtastic.network.FishtasticPackets;
import grill24.fishtastic.server.AmbientContextServer;

import net.minecraft.client.main.GameSession;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

class AmbientContextExchangeTest {
    @TempDir
    Path dir;

    /**
     * The dimension id that the crafted origins use when they should pass the dimension check.
     */
    static final ResourceLocation OVERWORLD = ResourceLocation.withDefaultNamespace("overworld");

    /** The single patch's fresh context, as the client store holds it. */
    static AmbientContextStore.Context pondContext() {
        // Only patches in state OK are counted; the pond forms one patch, so exactly one key is
        // expected and that key's fresh context is returned.
        AmbientContextStore store = AmbientContextClient.store();
        List<Long> ok = store.states().entrySet().stream()
                .filter(e -> e.getValue() == AmbientContextStore.State.OK).map(Map.Entry::getKey).toList();
        assertEquals(1, ok.size(), "one pond, one patch: " + store.states());
        return store.freshContext(ok.get(0));
    }

    static Map<String, Integer> weights(AmbientContextStore.Context context) {
        // Keying by the species id string lets the result equal a Map.of literal whatever the
        // candidate order; toMap throws on a duplicate key, so a species listed twice fails the
        // test.
        return context.candidates().stream().collect(Collectors.toMap(c -> c.species().toString(),
                AmbientContextResponsePacket.Candidate::weight));
    }

    @Test
    void patchesGetThePoolForTheirPlaceAndRodAndBadOriginsAreRejected() {
        // The server side is reached through static methods, so its counters and buckets are reset
        // first to keep earlier tests out of the counts asserted below.
        AmbientContextServer.resetForTest();
        try (GameSession game = GameSession.start(dir, "Dev")) {
            assertTrue(NetworkRegistry.isRegistered(FishtasticPackets.AMBIENT_CONTEXT_REQUEST_ID));
            assertTrue(NetworkRegistry.isRegistered(FishtasticPackets.AMBIENT_CONTEXT_RESPONSE_ID));
            game.chat("/fishtasticambient enabled true");
            // Two hundred ticks leave the client time to find the pond, send at least one request
            // and store the answer.
            game.tick(200);
            assertTrue(AmbientContextClient.dispatches() >= 1);
            // Rodless: the worms baseline, the river fish of the plains pond at dawn (FishtasticFishItem's weights).
            AmbientContextStore.Context worms = pondContext();
            assertFalse(worms.heldRod() || worms.sessionSourced());
            assertEquals(Map.of("fishtastic:bluegill", 149, "fishtastic:betta", 30, "fishtastic:arctic_char", 38), weights(worms));

            // An empty Fishtastic rod in hand: no bait, so vanilla fish join at their plain weight.
            ServerPlayer player = game.player();
            ItemStack rod = new ItemStack(FishtasticItems.COPPER_FISHING_ROD.value());
            player.setItemInHand(InteractionHand.MAIN_HAND, rod);
            // The rod goes in hand on both the server and the client player, the client getting a
            // copy so the two entities do not share one stack; the next 40 ticks let the client
            // ask again.
            game.client().player.setItemInHand(InteractionHand.MAIN_HAND, rod.copy());
            game.tick(40);
            AmbientContextStore.Context held = pondContext();
            assertTrue(held.heldRod());
            // Without the worms baseline each mod fish loses its x1.5: 149/1.5 ≈ 99, 30/1.5 = 20
            // and 38/1.5 ≈ 25, while cod joins the pool.
            assertEquals(Map.of("minecraft:cod", 10, "fishtastic:bluegill", 99, "fishtastic:betta", 20,
                    "fishtastic:arctic_char", 25), weights(held));
            // The fingerprint has to change whenever the pool changes, as it does here.
            assertNotEquals(worms.fingerprint(), held.fingerprint());

            // Origins the server refuses (another dimension, too far, no water) beside a good one. (The stand-in
            // server generates any chunk asked for, so it never answers REJECTED_UNLOADED.)
            long tick = game.server().overworld().getGameTime() + 1000;
            // A second reset makes the rejection count start at zero and refills the bucket before
            // the crafted requests.
            AmbientContextServer.resetForTest();
            // Session 7, request 3; the origins are the nether, an overworld block 70 along x, a
            // block at y 63 with no water, and the pond at (6, 62, 6), and the entries come back
            // in that order.
            AmbientContextResponsePacket response = AmbientContextServer.buildResponse(player, new AmbientContextRequestPacket(7L, 3, List.of(
                    new AmbientContextRequestPacket.Origin(ResourceLocation.withDefaultNamespace("the_nether"), 1, 1, 1, new BlockPos(6, 62, 6)),
                    new AmbientContextRequestPacket.Origin(OVERWORLD, 2, 1, 1, new BlockPos(70, 62, 0)),
                    new AmbientContextRequestPacket.Origin(OVERWORLD, 3, 1, 1, new BlockPos(0, 63, 0)),
                    new AmbientContextRequestPacket.Origin(OVERWORLD, 4, 1, 1, new BlockPos(6, 62, 6)))), tick);
            assertEquals(List.of(Status.REJECTED_DIMENSION, Status.REJECTED_FAR, Status.REJECTED_NOT_WATER, Status.OK),
                    response.entries().stream().map(AmbientContextResponsePacket.Entry::status).toList());
            // The response echoes the request's session so the client can match the answer to its
            // store.
            assertEquals(7L, response.session());
            // Only the rejected origins are counted: three of the four.
            assertEquals(3, AmbientContextServer.originsRejected());

            // A burst past the bucket of four is dropped whole; one more token comes back every 20 ticks.
            AmbientContextRequestPacket pond = new AmbientContextRequestPacket(7L, 4, List.of(
                    new AmbientContextRequestPacket.Origin(OVERWORLD, 5, 1, 1, new BlockPos(6, 62, 6))));
            // The bucket starts with four tokens at this tick: the crafted request above spent one
            // and these three calls spend the rest, so the bucket is empty.
            for (int i = 0; i < 3; i++) assertNotNull(AmbientContextServer.buildResponse(player, pond, tick));
            // At 19 ticks less than one token has come back, so the whole request is dropped and
            // null is returned rather than a response with rejected entries.
            assertNull(AmbientContextServer.buildResponse(player, pond, tick + 19));
            AmbientContextResponsePacket later = AmbientContextServer.buildResponse(player, pond, tick + 20);
            assertEquals(Status.OK, later.entries().get(0).status());
            // The player still holds the empty rod, so the answer lists the four species of the
            // held-rod pool.
            assertEquals(4, later.entries().get(0).candidates().size());
        }
    }

    @Test
    void aLateAnswerForAPatchSinceForgottenIsNotTakenForItsNewWater() {
        // The store belongs to session 7, the session that the forged answer below carries.
        AmbientContextStore store = new AmbientContextStore(7L);
        // The returned int is the geometry stamp that an answer for this patch must carry; it is
        // kept so the late answer can be forged with the old stamp.
        int geometry = store.noteGeometry(1L, 100L);
        int request = store.beginDispatch();
        // Patch 1 is tied to the request id returned by beginDispatch, as a real dispatch would
        // do.
        store.markPending(1L, request, 0L);
        store.retainPatches(List.of());                             // the patch leaves the view...
        store.noteGeometry(1L, 200L);                               // ...and comes back over other water
        // The late answer carries the old geometry stamp and the current context generation, so
        // only the geometry mismatch can cause it to be dropped.
        AmbientContextResponsePacket late = new AmbientContextResponsePacket(7L, request, List.of(new AmbientContextResponsePacket.Entry(
                1L, geometry, store.contextGeneration(), Status.OK, false, false, false, 1L, List.of())));
        assertEquals(List.of(new AmbientContextStore.EntryOutcome(1L, AmbientContextStore.Outcome.DROPPED_STALE_GEOMETRY)), store.accept(late));
        // A dropped answer leaves no context behind for the patch.
        assertNull(store.freshContext(1L));
    }
}
