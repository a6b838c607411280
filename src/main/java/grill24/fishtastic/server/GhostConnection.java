package grill24.fishtastic.server;

import dev.architectury.injectables.annotations.ExpectPlatform;

import grill24.fishtastic.server.neoforge.GhostConnectionImpl;

import net.minecraft.network.Connection;

/**
 * Platform hook that configures a vanilla {@link Connection}; each platform supplies the
 * implementation.
 */
public final class GhostConnection {

    private GhostConnection() {
    }

    /** Configures {@code connection}; implemented per platform. */
    @ExpectPlatform
    public static void configure(Connection connection) {
        // Architectury's ExpectPlatform routes this call to the platform's
        // GhostConnectionImpl.configure.
        GhostConnectionImpl.configure(connection);
    }
}
