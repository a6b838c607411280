/*
 * Drives the client ambient-fish commands through chat and checks the replies, the runtime's armed
 * state and the saved properties file. The first session turns the feature on and sets the
 * density. It then sees an out-of-range density refused by the integer argument's bound and reads
 * the debug dump. The second session, started in the same directory, has to come up armed from the
 * saved settings alone. Setting density to 0 disarms the runtime as enabled false does, and
 * raising the density again re-arms it.
 */
package grill24.fishtastic.ambient;

import grill24.fishtastic.client.ambient.ClientAmbientFish;

import net.minecraft.client.main.GameSession;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class AmbientCommandsTest {
    @TempDir
    Path dir;

    @Test
    void commandsAnswerArmTheRuntimeAndPersist() throws Exception {
        try (GameSession game = GameSession.start(dir, "Dev")) {
            assertFalse(ClientAmbientFish.natural().armed(), "off until turned on");
            game.chat("/fishtasticambient enabled true");
            game.chat("/fishtasticambient density 40");
            // The argument parser caps density at 100, so 101 yields the parser's error plus the
            // echoed input, and the stored density stays at 40.
            game.chat("/fishtasticambient density 101");
            game.chat("/fishtasticambient debug");
            // Replies are turned into plain strings so their order can be compared; the debug
            // command supplies the fifth and sixth lines.
            List<String> chat = game.client().getChat().stream().map(Component::getString).toList();
            assertEquals(List.of("Ambient fish enabled.", "Ambient fish density: 40%.",
                    "Integer must not be more than 100, found 101", "...t density 101<--[HERE]"), chat.subList(0, 4));
            // Only the start of each debug line is fixed, so startsWith is used and the full line
            // is printed if the check fails.
            assertTrue(chat.get(4).startsWith("ambient armed=true budget[density=40 radius=16 domains=2 individuals=26]"), chat.get(4));
            assertTrue(chat.get(5).startsWith("ctx session="), chat.get(5));
            assertEquals(40, ClientAmbientFish.natural().budget().density());
        }
        // Read only after the first session has closed; the two keys checked are the settings that
        // the commands above changed.
        String saved = Files.readString(dir.resolve("config/fishtastic-client.properties"));
        assertTrue(saved.contains("ambientFishEnabled=true") && saved.contains("ambientFishDensity=40"), saved);
        try (GameSession game = GameSession.start(dir, "Dev")) {
            assertTrue(ClientAmbientFish.natural().armed(), "the saved settings arm it on the next join");
            assertEquals(40, ClientAmbientFish.natural().budget().density());
            // Armed depends on both settings: enabled stays true here, so the density alone turns
            // the runtime off and back on.
            game.chat("/fishtasticambient density 0");
            assertFalse(ClientAmbientFish.natural().armed(), "density 0 means no fish");
            game.chat("/fishtasticambient density 25");
            assertTrue(ClientAmbientFish.natural().armed());
            game.chat("/fishtasticambient enabled false");
            assertFalse(ClientAmbientFish.natural().armed());
            // getLast takes the newest chat line, which is the reply to the command just sent.
            assertEquals("Ambient fish disabled.", game.client().getChat().getLast().getString());
        }
    }
}
