// Stand-in for Minecraft's GameNarrator (not served by Maven Central): written from this project's callers.
package net.minecraft.client;

import net.minecraft.network.chat.Component;

import java.util.ArrayList;
import java.util.List;

/** The screen reader. The stand-in has no speech: it keeps what it was asked to say, in order. */
public class GameNarrator {
    private final List<String> spoken = new ArrayList<>();

    public void sayNow(Component message) {
        spoken.add(message.getString());
    }

    /** Everything said so far. */
    public List<String> spoken() { return List.copyOf(spoken); }
}
