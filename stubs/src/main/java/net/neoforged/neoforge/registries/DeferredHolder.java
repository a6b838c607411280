// Stand-in for NeoForge's DeferredHolder (not served by Maven Central): written from this project's callers.
package net.neoforged.neoforge.registries;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Stream;

/** A registry entry known by key before it is registered; resolves once registration is done. */
public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    private final ResourceKey<R> key;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = key;
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<R> key) {
        return new DeferredHolder<>(key);
    }

    /**
     * Looks the holder up again on every call, where NeoForge's DeferredHolder binds once and
     * keeps it; a missing registry or entry gives null, so the value reads as unbound.
     */
    private Holder.Reference<R> reference() {
        Registry<R> registry = BuiltInRegistries.get(ResourceKey.createRegistryKey(key.registry()));
        return registry == null ? null : registry.getHolder(key).orElse(null);
    }

    @Override
    @SuppressWarnings("unchecked")
    public T value() {
        Holder.Reference<R> ref = reference();
        if (ref == null) throw new NullPointerException("Trying to access unbound value: " + key);
        return (T) ref.value();
    }

    @Override public T get() { return value(); }

    public net.minecraft.resources.ResourceLocation getId() { return key.location(); }

    @Override public Optional<ResourceKey<R>> unwrapKey() { return Optional.of(key); }

    @Override public boolean is(TagKey<R> tag) {
        Holder.Reference<R> ref = reference();
        return ref != null && ref.is(tag);
    }

    @Override public Stream<TagKey<R>> tags() {
        Holder.Reference<R> ref = reference();
        return ref == null ? Stream.empty() : ref.tags();
    }
}
