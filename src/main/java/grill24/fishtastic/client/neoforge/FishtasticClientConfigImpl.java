/*
 * Returns the NeoForge loader's config directory path.
 */
package grill24.fishtastic.client.neoforge;

import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

public class FishtasticClientConfigImpl {
    public static Path getConfigDirectory() {
        return FMLPaths.CONFIGDIR.get();
    }
}
