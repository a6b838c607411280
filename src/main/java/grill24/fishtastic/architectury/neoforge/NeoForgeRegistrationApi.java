/*
 * A stateless NeoForge implementation of IRegistrationApi, reached only through INSTANCE, with no
 * members of its own.
 */
package grill24.fishtastic.architectury.neoforge;

import grill24.fishtastic.architectury.IRegistrationApi;

public final class NeoForgeRegistrationApi implements IRegistrationApi {
    public static final NeoForgeRegistrationApi INSTANCE = new NeoForgeRegistrationApi();

    private NeoForgeRegistrationApi() {
    }
}
