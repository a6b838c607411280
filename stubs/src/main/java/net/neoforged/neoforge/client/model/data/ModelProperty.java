// Stand-in for NeoForge's ModelProperty (not served by Maven Central): written from this project's callers.
package net.neoforged.neoforge.client.model.data;

/** A key for one value of a block's model data, compared by identity. */
public class ModelProperty<T> {
}
