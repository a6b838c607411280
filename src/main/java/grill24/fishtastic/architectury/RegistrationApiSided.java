/*
 * Resolves the platform registration API through an Architectury expect-platform hook whose body
 * delegates to the NeoForge implementation.
 */
package grill24.fishtastic.architectury;

import dev.architectury.injectables.annotations.ExpectPlatform;

import grill24.fishtastic.architectury.neoforge.RegistrationApiSidedImpl;

public class RegistrationApiSided
{
    @ExpectPlatform
    public static IRegistrationApi getInstance()
    {
        return RegistrationApiSidedImpl.getInstance();
    }
}
