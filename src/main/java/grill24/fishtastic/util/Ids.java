package grill24.fishtastic.util;

import net.minecraft.resources.ResourceLocation;

/** Resource ids by namespace and path. */
public final class Ids {
    private Ids() {}

    public static ResourceLocation of(String namespace, String path) {
        return ResourceLocation.fromNamespaceAndPath(namespace, path);
    }

    /** An id in the {@code minecraft} namespace. */
    public static ResourceLocation withDefaultNamespace(String path) {
        return of("minecraft", path);
    }
}
