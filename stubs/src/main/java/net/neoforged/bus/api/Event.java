// Stand-in for NeoForge's Event (not served by Maven Central): written from this project's callers.
package net.neoforged.bus.api;

/** Something that happened, posted on a bus. */
public abstract class Event {
}
