// Stand-in for NeoForge's ClientTickEvent (not served by Maven Central): written from this project's callers.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientTickEvent extends Event {

    public static class Post extends ClientTickEvent {}
}
