/*
 * Runs Example.main as a user would, with System.in and System.out swapped for in-memory streams.
 * It feeds "tick 2", then "ticklish fish today", then "quit". The check is that the second line,
 * although its first word begins with "tick", is printed as a chat message from Dev.
 */
package grill24.fishtastic.example;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The example as a user runs it: typed lines in, what the player sees out. */
class ExampleTest {
    @TempDir
    Path dir;

    @Test
    void aChatLineWhoseFirstWordBeginsWithTickIsSentAsChat() throws Exception {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            System.setIn(new ByteArrayInputStream("tick 2\nticklish fish today\nquit\n".getBytes(UTF_8)));
            System.setOut(new PrintStream(printed, true, UTF_8));
            Example.main(new String[] {dir.toString()});
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        // The whole printed output serves as the failure message, so a mismatch shows what was
        // actually printed.
        assertTrue(printed.toString(UTF_8).contains("[chat] <Dev> ticklish fish today"), printed.toString(UTF_8));
    }
}
