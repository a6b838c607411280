/*
 * Development means FML is not loading in production, so this returns the negated flag.
 */
package grill24.fishtastic.env.neoforge;

import net.neoforged.fml.loading.FMLEnvironment;

public class DevEnvironmentCheckImpl {
    public static boolean isDevelopmentEnvironment() {
        return !FMLEnvironment.production;
    }
}
