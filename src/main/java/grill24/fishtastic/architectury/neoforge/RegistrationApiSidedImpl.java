/*
 * Supplies the NeoForge registration API by handing back its shared instance from the platform
 * hook.
 */
package grill24.fishtastic.architectury.neoforge;

import grill24.fishtastic.architectury.IRegistrationApi;

public class RegistrationApiSidedImpl
{
    public static IRegistrationApi getInstance()
    {
        return NeoForgeRegistrationApi.INSTANCE;
    }
}
