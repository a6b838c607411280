/*
 * Reports whether the game is running in a development environment by delegating to the NeoForge
 * implementation.
 */
package grill24.fishtastic.env;

import dev.architectury.injectables.annotations.ExpectPlatform;

import grill24.fishtastic.env.neoforge.DevEnvironmentCheckImpl;

public class DevEnvironmentCheck {
    @ExpectPlatform
    public static boolean isDevelopmentEnvironment() {
        return DevEnvironmentCheckImpl.isDevelopmentEnvironment();
    }
}
