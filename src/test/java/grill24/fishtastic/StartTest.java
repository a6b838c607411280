/*
 * Starts the game in a temporary directory and checks that the mod's content registers and that
 * its companion data persists. One test checks that every listed species carries the fish tag and
 * that the party sync packet is registered. It also checks that an unknown subcommand produces the
 * standard command error. The other test writes a named fish into companion slot 1, closes the
 * session and starts a second one in the same directory, so the slot can only come back through
 * saved data. It then reads that slot from the client cache, from the client player and from a
 * respawned server player.
 */
package grill24.fishtastic;

import grill24.fishtastic.companion.CompanionParty;
import grill24.fishtastic.companion.CompanionPartyClientCache;
import grill24.fishtastic.companion.CompanionStorage;
import grill24.fishtastic.network.FishtasticPackets;

import net.minecraft.client.main.GameSession;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class StartTest {
    /**
     * JUnit gives each test a fresh directory; both sessions inside one test share it, which is
     * what lets the second session load what the first one saved.
     */
    @TempDir
    Path dir;

    /**
     * Builds a one-item stack of whatever item is registered under the mod's id for the species;
     * the tests call it only while a session is running.
     */
    static ItemStack fish(String species) {
        return new ItemStack(BuiltInRegistries.ITEM.get(Fishtastic.id(species)));
    }

    @Test
    void gameStartsWithTheModLoaded() {
        try (GameSession game = GameSession.start(dir, "Dev")) {
            for (String species : FishtasticItems.SPECIES) {
                assertTrue(fish(species).is(FishtasticItemTags.FISH), species);
            }
            assertTrue(NetworkRegistry.isRegistered(FishtasticPackets.COMPANION_PARTY_SYNC_ID));
            game.chat("/fishtastic nope");
            // The expected chat is exactly two lines: the parser's error, then the end of the
            // typed input cut to its last characters and followed by the cursor marker.
            assertEquals(List.of("Incorrect argument for command", "...ishtastic nope<--[HERE]"),
                    game.client().getChat().stream().map(Component::getString).toList());
        }
    }

    @Test
    void partyIsSavedSyncedOnJoinAndKeptThroughRespawn() {
        // Declared outside both sessions so that the same named stack can be compared against what
        // the second session loads.
        ItemStack bluegill;
        try (GameSession game = GameSession.start(dir, "Dev")) {
            bluegill = fish("bluegill");
            bluegill.set(DataComponents.CUSTOM_NAME, Component.literal("Gill"));
            // Slot 1 rather than 0, so the slot 0 check below shows that the fish stays in its own
            // slot and an unfilled slot stays empty.
            CompanionStorage.set(game.player(), 1, bluegill);
        }
        try (GameSession game = GameSession.start(dir, "Dev")) {
            ServerPlayer player = game.player();
            // The cache is keyed by the player's UUID and nothing here requests the party, so it
            // has to have been sent when the player joined.
            CompanionParty synced = CompanionPartyClientCache.get(player.getUUID());
            // ItemStack.matches compares item, count and components, so the custom name "Gill" has
            // to survive both the save and the sync.
            assertTrue(ItemStack.matches(bluegill, synced.get(1)));
            assertTrue(synced.get(0).isEmpty());
            assertTrue(ItemStack.matches(bluegill, CompanionStorage.get(game.client().player, 1)));

            // The respawn builds a new ServerPlayer, as assertNotSame checks, so finding the fish
            // on the new entity shows that the party carries across.
            ServerPlayer respawned = game.server().getPlayerList().respawn(player, false);
            assertNotSame(player, respawned);
            assertTrue(ItemStack.matches(bluegill, CompanionStorage.get(respawned, 1)));
        }
    }
}
