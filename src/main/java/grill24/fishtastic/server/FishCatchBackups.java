/*
 * Writes a JSON snapshot of FishCatchSavedData into the world's fishtastic_backups folder and
 * prunes old files. beforeDestructiveCommand serialises the data with its own save method, picks a
 * file name not already taken, writes the file, then lists the folder and deletes the oldest files
 * beyond KEEP. An I/O failure is logged and the method returns normally, so the calling command
 * still goes ahead.
 */
package grill24.fishtastic.server;

import com.google.gson.JsonObject;

import grill24.fishtastic.Fishtastic;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;

/**
 * Copies of the catch data taken before a command rewrites it, in
 * {@code <world>/fishtastic_backups/<time>_<tag>.json}; the newest {@link #KEEP} are kept.
 */
public final class FishCatchBackups {
    public static final int KEEP = 20;
    /**
     * Fixed-width timestamp down to milliseconds, so sorting names as text also sorts these files
     * by time.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS");

    private FishCatchBackups() {
    }

    public static void beforeDestructiveCommand(MinecraftServer server, String tag) {
        JsonObject copy = FishCatchSavedData.getOrCreate(server).save(new JsonObject(), server.registryAccess());
        Path dir = server.getWorldPath().resolve("fishtastic_backups");
        try {
            Files.createDirectories(dir);
            Path file = dir.resolve(TIME.format(LocalDateTime.now()) + "_" + tag + ".json");
            // If the name is taken, suffixes _2, _3 and so on are tried, each with a fresh
            // timestamp.
            for (int n = 2; Files.exists(file); n++) {
                file = dir.resolve(TIME.format(LocalDateTime.now()) + "_" + tag + "_" + n + ".json");
            }
            Files.writeString(file, copy.toString());
            List<Path> all;
            try (Stream<Path> files = Files.list(dir)) {
                // Sorted ascending by path, so the oldest timestamps come first.
                all = files.sorted().toList();
            }
            // For example, with 23 files the range is subList(0, 3), and the first three are
            // deleted. With 15 files, max(0, -5) is 0, giving an empty range. The count includes
            // the new file and any other file in the folder.
            for (Path old : all.subList(0, Math.max(0, all.size() - KEEP))) {
                Files.delete(old);
            }
        } catch (IOException e) {
            Fishtastic.LOGGER.error("Could not back up catch data before {}", tag, e);
        }
    }
}
