// Stand-in for Minecraft's OptionInstance (not served by Maven Central): written from this project's callers.
package net.minecraft.client;

/** One settable option value. */
public final class OptionInstance<T> {
    private final T value;

    public OptionInstance(T initial) {
        this.value = initial;
    }

    public T get() { return value; }
}
