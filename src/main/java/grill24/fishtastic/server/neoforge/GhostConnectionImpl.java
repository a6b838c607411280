/*
 * Hands the given connection to NeoForge's network registry so that it is configured as a mock
 * connection.
 */
package grill24.fishtastic.server.neoforge;

import net.minecraft.network.Connection;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class GhostConnectionImpl {
    public static void configure(Connection connection) {
        NetworkRegistry.configureMockConnection(connection);
    }
}
