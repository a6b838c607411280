/*
 * Returns the NeoForge loader's config folder as the directory for server config files.
 */
package grill24.fishtastic.config.neoforge;

import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

public class FishtasticServerConfigImpl {
    public static Path getConfigDirectory() {
        return FMLPaths.CONFIGDIR.get();
    }
}
