// Stand-in for NeoForge's FMLPaths (not served by Maven Central): written from this project's callers.
package net.neoforged.fml.loading;

import java.nio.file.Path;
import java.nio.file.Paths;

/** The game's folders, under the game directory (system property fml.gameDir, default "run"). */
public enum FMLPaths {
    GAMEDIR(""), CONFIGDIR("config");

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        return Paths.get(System.getProperty("fml.gameDir", "run")).resolve(relative).toAbsolutePath();
    }
}
