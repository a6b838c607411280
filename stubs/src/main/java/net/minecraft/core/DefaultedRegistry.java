// Stand-in for Minecraft's DefaultedRegistry (not served by Maven Central): written from this project's callers.
package net.minecraft.core;

/** A registry whose unknown ids give its default entry. */
public interface DefaultedRegistry<T> extends Registry<T> {
}
