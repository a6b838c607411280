package grill24.fishtastic.example;

import net.minecraft.client.main.GameSession;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

/**
 * Starts the stand-in game with Fishtastic and a player named Dev, then reads typed lines: chat and
 * commands as the player types them, and the host inputs "tick N", "respawn" and "quit". Every chat
 * line the player would see is printed. The world is kept in the folder given as the first argument
 * (default "run").
 */
public final class Example {
    private Example() {
    }

    public static void main(String[] args) throws IOException {
        try (GameSession game = GameSession.start(Path.of(args.length > 0 ? args[0] : "run"), "Dev")) {
            game.client().chatListener = line -> System.out.println("[chat] " + line.getString());
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            System.out.println("Fishtastic example: type chat or /commands; tick N, respawn, quit.");
            for (String line; (line = in.readLine()) != null && !line.equals("quit"); ) {
                if (line.startsWith("tick")) {
                    game.tick(line.length() > 4 ? Integer.parseInt(line.substring(4).trim()) : 1);
                } else if (line.equals("respawn")) {
                    game.server().getPlayerList().respawn(game.player(), false);
                    game.tick(1);
                } else if (!line.isBlank()) {
                    game.chat(line);
                }
            }
        }
    }
}
