// Stand-in for Minecraft's Connection (not served by Maven Central): a loopback between the integrated
// server and the client in one JVM. Custom payloads cross it as bytes, encoded and decoded with the
// STREAM_CODEC registered for their type.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelInboundHandlerAdapter;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import java.util.ArrayDeque;
import java.util.Deque;

public class Connection extends ChannelInboundHandlerAdapter {
    private final PacketFlow receiving;
    private Connection peer;
    private final Deque<Object> inbound = new ArrayDeque<>();
    private PacketListener listener;
    private RegistryAccess registryAccess;
    private boolean open = true;
    boolean mock;

    public Connection(PacketFlow receiving) {
        this.receiving = receiving;
    }

    /** A connected client/server pair. */
    public static Connection[] connectLocal(RegistryAccess registries) {
        Connection server = new Connection(PacketFlow.SERVERBOUND), client = new Connection(PacketFlow.CLIENTBOUND);
        server.peer = client;
        client.peer = server;
        server.registryAccess = client.registryAccess = registries;
        return new Connection[]{server, client};
    }

    public void setListener(PacketListener listener) { this.listener = listener; }

    public void setRegistryAccess(RegistryAccess registryAccess) { this.registryAccess = registryAccess; }

    public boolean isConnected() { return open && peer != null; }

    /** Marks this connection as a stand-in one that sends nowhere (a fake player's). */
    public void markMock() { this.mock = true; }

    private record Encoded(net.minecraft.resources.ResourceLocation id, byte[] bytes) {}

    public void send(Packet<?> packet) {
        if (!isConnected()) return;
        CustomPacketPayload payload = packet instanceof ClientboundCustomPayloadPacket c ? c.payload()
                : packet instanceof ServerboundCustomPayloadPacket s ? s.payload() : null;
        if (payload == null) {
            // Packets other than custom payloads reach the peer as the same object and are never
            // encoded, unlike Minecraft, which serializes every packet through its Netty pipeline.
            peer.inbound.add(packet);
            return;
        }
        PacketFlow flow = receiving == PacketFlow.SERVERBOUND ? PacketFlow.CLIENTBOUND : PacketFlow.SERVERBOUND;
        ByteBuf raw = Unpooled.buffer();
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(raw, registryAccess);
        NetworkRegistry.encode(payload, flow, buf);
        byte[] bytes = new byte[buf.readableBytes()];
        buf.readBytes(bytes);
        buf.release();
        peer.inbound.add(new Encoded(payload.type().id(), bytes));
    }

    /** Handles everything received so far, in order. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void tick() {
        Object next;
        // Received packets wait here until tick is called and are then handled on the calling
        // thread, whereas Minecraft takes them in on Netty's threads as they arrive.
        while (open && (next = inbound.poll()) != null) {
            if (next instanceof Encoded e) {
                RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(e.bytes()), registryAccess);
                CustomPacketPayload payload = NetworkRegistry.decode(e.id(), receiving, buf);
                buf.release();
                listener.handleCustomPayload(payload);
            } else {
                ((Packet) next).handle(listener);
            }
        }
    }
}
