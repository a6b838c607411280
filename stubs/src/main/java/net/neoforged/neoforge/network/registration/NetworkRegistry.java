// Stand-in for NeoForge's NetworkRegistry (not served by Maven Central): the payload types the mods
// registered, with their codecs and handlers.
package net.neoforged.neoforge.network.registration;

import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

import java.util.HashMap;
import java.util.Map;

public final class NetworkRegistry {
    record Entry(StreamCodec<? super RegistryFriendlyByteBuf, ? extends CustomPacketPayload> codec,
                 IPayloadHandler<? extends CustomPacketPayload> handler, PacketFlow flow) {}

    private static final Map<ResourceLocation, Entry> PAYLOADS = new HashMap<>();

    private NetworkRegistry() {}

    static void register(ResourceLocation id, Entry entry) {
        if (PAYLOADS.putIfAbsent(id, entry) != null) throw new IllegalStateException("Duplicate payload registration: " + id);
    }

    private static Entry entry(ResourceLocation id, PacketFlow flow) {
        Entry e = PAYLOADS.get(id);
        if (e == null || e.flow() != flow) {
            throw new UnsupportedOperationException("Payload " + id + " is not registered to travel " + flow);
        }
        return e;
    }

    /** Writes a payload with its registered codec; {@code flow} is the side that will receive it. */
    @SuppressWarnings("unchecked")
    public static void encode(CustomPacketPayload payload, PacketFlow flow, RegistryFriendlyByteBuf buf) {
        ((StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) entry(payload.type().id(), flow).codec()).encode(buf, payload);
    }

    public static CustomPacketPayload decode(ResourceLocation id, PacketFlow flow, RegistryFriendlyByteBuf buf) {
        return entry(id, flow).codec().decode(buf);
    }

    /** Runs the handler registered for the payload's type. */
    @SuppressWarnings("unchecked")
    public static void handle(CustomPacketPayload payload, PacketFlow flow, IPayloadContext context) {
        ((IPayloadHandler<CustomPacketPayload>) entry(payload.type().id(), flow).handler()).handle(payload, context);
    }

    public static boolean isRegistered(ResourceLocation id) {
        return PAYLOADS.containsKey(id);
    }

    /** Prepares a connection that has no remote end (a fake player's) to be placed in the world. */
    public static void configureMockConnection(Connection connection) {
        connection.markMock();
    }
}
