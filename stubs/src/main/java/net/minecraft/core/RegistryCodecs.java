// Stand-in for Minecraft's RegistryCodecs (not served by Maven Central): written from this project's callers.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public final class RegistryCodecs {
    private RegistryCodecs() {}

    /**
     * Entries of one registry, written {@code "#ns:tag"}, {@code "ns:id"} or {@code ["ns:id", ...]};
     * read with {@link RegistryOps}, which hold the registry.
     */
    public static <E> Codec<HolderSet<E>> homogeneousList(ResourceKey<? extends Registry<E>> key) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, HolderSet<E> input) {
                return input.unwrap().map(
                        tag -> DataResult.success(ops.createString("#" + tag.location())),
                        list -> {
                            List<T> ids = new ArrayList<>();
                            for (Holder<E> h : list) {
                                if (h.unwrapKey().isEmpty()) return DataResult.error(() -> "Unregistered entry in " + key.location());
                                ids.add(ops.createString(h.unwrapKey().get().location().toString()));
                            }
                            // A one-entry list is still written as a list; vanilla writes it as a
                            // bare id, though both read back alike.
                            return DataResult.success(ops.createList(ids.stream()));
                        });
            }

            @Override
            public <T> DataResult<HolderSet<E>> parse(DynamicOps<T> ops, T input) {
                if (!(ops instanceof RegistryOps<T> registryOps)) return DataResult.error(() -> "Not a registry-aware format: " + ops);
                Optional<Registry<E>> found = registryOps.registry(key);
                if (found.isEmpty()) return DataResult.error(() -> "Unknown registry: " + key.location());
                Registry<E> registry = found.get();
                DataResult<String> single = ops.getStringValue(input);
                if (single.isSuccess() && single.getOrThrow().startsWith("#")) {
                    ResourceLocation tag = ResourceLocation.parse(single.getOrThrow().substring(1));
                    return DataResult.success(HolderSet.tag(registry, TagKey.create(key, tag)));
                }
                DataResult<List<T>> ids = single.isSuccess() ? DataResult.success(List.of(input)) : ops.getList(input);
                return ids.flatMap(list -> {
                    List<Holder<E>> holders = new ArrayList<>();
                    for (T element : list) {
                        DataResult<String> id = ops.getStringValue(element);
                        if (id.isError()) return DataResult.error(() -> "Not an id: " + element);
                        Optional<Holder.Reference<E>> holder = registry.getHolder(ResourceKey.create(key, ResourceLocation.parse(id.getOrThrow())));
                        if (holder.isEmpty()) return DataResult.error(() -> "Unknown " + key.location() + " entry: " + id.getOrThrow());
                        holders.add(holder.get());
                    }
                    return DataResult.success(HolderSet.direct(holders));
                });
            }
        };
    }
}
