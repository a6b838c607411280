package grill24.fishtastic;

import net.minecraft.resources.ResourceLocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The mod's common constants. The platform start is {@link grill24.fishtastic.neoforge.FishtasticNeoForge}. */
public final class Fishtastic {
    public static final String MOD_ID = "fishtastic";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    private Fishtastic() {
    }

    /** An id in the mod's namespace. */
    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }
}
