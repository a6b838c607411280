// Stand-in for NeoForge's ClientPlayerNetworkEvent (not served by Maven Central): written from this project's callers.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/**
 * Carries no player or connection, unlike NeoForge's event.
 */
public abstract class ClientPlayerNetworkEvent extends Event {
    /** The client is leaving the world. */
    public static class LoggingOut extends ClientPlayerNetworkEvent {}
}
