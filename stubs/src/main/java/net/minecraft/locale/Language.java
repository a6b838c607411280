// Stand-in for Minecraft's Language (not served by Maven Central): written from this project's callers.
package net.minecraft.locale;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.server.packs.ResourceScan;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** en_us translations from every assets/<namespace>/lang/en_us.json on the class path. */
public final class Language {
    private static Language instance;
    private final Map<String, String> entries = new HashMap<>();

    public static synchronized Language getInstance() {
        if (instance == null) {
            instance = new Language();
            // Merges en_us from every namespace, unlike vanilla's default instance, which reads
            // only minecraft's own file; a key found in two files keeps the value read last.
            for (Map.Entry<String, URL> e : ResourceScan.list("assets", "lang", ".json").entrySet()) {
                if (!e.getKey().endsWith("/en_us.json")) continue;
                try (Reader r = new InputStreamReader(e.getValue().openStream(), StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(r).getAsJsonObject();
                    json.entrySet().forEach(kv -> instance.entries.put(kv.getKey(), kv.getValue().getAsString()));
                } catch (IOException ex) {
                    throw new UncheckedIOException(ex);
                }
            }
        }
        return instance;
    }

    public String getOrDefault(String key) {
        return entries.getOrDefault(key, key);
    }
}
