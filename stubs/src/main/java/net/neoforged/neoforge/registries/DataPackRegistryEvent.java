// Stand-in for NeoForge's DataPackRegistryEvent (not served by Maven Central): written from this project's callers.
package net.neoforged.neoforge.registries;

import com.mojang.serialization.Codec;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.Event;

import java.util.ArrayList;
import java.util.List;

public abstract class DataPackRegistryEvent extends Event {
    /** A registry whose entries come from JSON files in data packs. */
    public record Entry<T>(ResourceKey<Registry<T>> key, Codec<T> codec, Codec<T> networkCodec) {}

    /** Every data pack registry the mods asked for. */
    public static final List<Entry<?>> REGISTRIES = new ArrayList<>();

    /** Posted on the mod bus: the time to add data pack registries. */
    public static class NewRegistry extends DataPackRegistryEvent {
        public <T> void dataPackRegistry(ResourceKey<Registry<T>> key, Codec<T> codec, Codec<T> networkCodec) {
            REGISTRIES.add(new Entry<>(key, codec, networkCodec));
        }
    }
}
