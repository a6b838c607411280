/*
 * Carries a companion scene from server to client: the scene type, two participants each given as
 * a UUID plus a slot number, and a start time. The codec reads and writes these fields in
 * declaration order. On receipt, the handler queues work that passes the packet to whichever
 * ClientHandler is stored in the static field at the moment that work runs. If no handler is
 * registered by then, the packet is dropped.
 */
package grill24.fishtastic.network;

import grill24.fishtastic.companion.CompanionSceneType;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * S2C: a companion scene for the client to play.
 */
public record CompanionScenePacket(
        CompanionSceneType scene,
        UUID first,
        int firstSlot,
        UUID second,
        int secondSlot,
        long startTime
) implements CustomPacketPayload {
    public static final Type<CompanionScenePacket> TYPE = new Type<>(FishtasticPackets.COMPANION_SCENE_ID);

    /**
     * Field order here is the wire order, and both sides must agree on it. Slots are written as
     * VarInts and the start time as a VarLong, so small values take fewer bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CompanionScenePacket> STREAM_CODEC =
            StreamCodec.composite(
                    CompanionSceneType.STREAM_CODEC, CompanionScenePacket::scene,
                    UUIDUtil.STREAM_CODEC, CompanionScenePacket::first,
                    ByteBufCodecs.VAR_INT, CompanionScenePacket::firstSlot,
                    UUIDUtil.STREAM_CODEC, CompanionScenePacket::second,
                    ByteBufCodecs.VAR_INT, CompanionScenePacket::secondSlot,
                    ByteBufCodecs.VAR_LONG, CompanionScenePacket::startTime,
                    CompanionScenePacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Client-side handler, set through {@link #registerClientHandler}; packets are ignored
     * while none is registered.
     */
    public interface ClientHandler {
        void handle(CompanionScenePacket packet);
    }

    /**
     * Only one handler can be held at a time, and each registration replaces the previous one.
     */
    public static ClientHandler clientHandler;

    public static void registerClientHandler(ClientHandler handler) {
        clientHandler = handler;
    }

    public static void handleServerToClient(CompanionScenePacket packet, FishtasticPackets.IPacketContext ctx) {
        ctx.enqueueWork(() -> {
            // The null check runs inside the queued work rather than at receipt, so a handler
            // registered in between still receives the packet.
            if (clientHandler != null) {
                clientHandler.handle(packet);
            }
        });
    }
}
