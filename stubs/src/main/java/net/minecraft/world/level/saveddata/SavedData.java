// Stand-in for Minecraft's SavedData (not served by Maven Central): written from this project's callers.
// The stand-in keeps saved data as JSON (in <world>/data/<name>.json) where the game keeps NBT.
package net.minecraft.world.level.saveddata;

import com.google.gson.JsonObject;
import net.minecraft.core.RegistryAccess;

import java.util.function.BiFunction;
import java.util.function.Supplier;

/** World data kept beside the level and written when the server saves, if marked dirty. */
public abstract class SavedData {
    private boolean dirty;

    /** Writes this data into {@code tag} and returns it. */
    public abstract JsonObject save(JsonObject tag, RegistryAccess registries);

    public void setDirty() { setDirty(true); }

    public void setDirty(boolean dirty) { this.dirty = dirty; }

    public boolean isDirty() { return dirty; }

    /** How to make the data fresh, and how to read it back. */
    public record Factory<T extends SavedData>(Supplier<T> constructor, BiFunction<JsonObject, RegistryAccess, T> deserializer) {}
}
