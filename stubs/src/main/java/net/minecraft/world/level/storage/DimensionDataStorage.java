// Stand-in for Minecraft's DimensionDataStorage (not served by Maven Central): a level's saved data,
// read from and written to <folder>/<name>.json.
package net.minecraft.world.level.storage;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.saveddata.SavedData;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Unlike Minecraft, which keeps each saved data as compressed NBT in a .dat file, this stub reads
 * and writes plain JSON files with the value under a "data" key.
 */
public class DimensionDataStorage {
    private final Path folder;
    private final RegistryAccess registries;
    private final Map<String, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(Path folder, RegistryAccess registries) {
        this.folder = folder;
        this.registries = registries;
    }

    /** The data named {@code name}: loaded, read from its file, or made fresh. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T data = (T) cache.get(name);
        if (data == null) {
            Path file = folder.resolve(name + ".json");
            try {
                data = Files.exists(file)
                        ? factory.deserializer().apply(JsonParser.parseString(Files.readString(file)).getAsJsonObject().getAsJsonObject("data"), registries)
                        : factory.constructor().get();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            cache.put(name, data);
        }
        return data;
    }

    /** Writes every dirty entry. */
    public void save() {
        cache.forEach((name, data) -> {
            if (!data.isDirty()) return;
            JsonObject file = new JsonObject();
            file.add("data", data.save(new JsonObject(), registries));
            try {
                Files.createDirectories(folder);
                Files.writeString(folder.resolve(name + ".json"), file.toString());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            data.setDirty(false);
        });
    }
}
