// Stand-in for Minecraft's InteractionResultHolder (not served by Maven Central): written from this project's callers.
package net.minecraft.world;

/** The outcome of using an item, with the stack left in the hand. */
public record InteractionResultHolder<T>(boolean consumed, T object) {
    public static <T> InteractionResultHolder<T> pass(T object) {
        return new InteractionResultHolder<>(false, object);
    }

    public static <T> InteractionResultHolder<T> sidedSuccess(T object, boolean clientSide) {
        return new InteractionResultHolder<>(true, object);
    }

    public T getObject() { return object; }
}
