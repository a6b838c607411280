/*
 * Carries the server's answer to an ambient context request from server to client: a session and
 * request generation plus up to four per-origin entries. Each entry holds a status, the
 * generations it was computed for, three flags, a fingerprint and up to 96 weighted species
 * candidates. The nested records each own a stream codec, and the packet codec composes them, with
 * statuses sent as enum ordinals. On arrival the packet goes through enqueued work to the single
 * handler registered through registerClientHandler, or is logged when none is set.
 */
package grill24.fishtastic.network;

import grill24.fishtastic.Fishtastic;
import grill24.fishtastic.util.StreamCodecs;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * S2C: the ambient context result for each origin of the matching
 * {@link AmbientContextRequestPacket}.
 */
public record AmbientContextResponsePacket(long session, int requestGeneration, List<AmbientContextResponsePacket.Entry> entries) implements CustomPacketPayload {

    /** Cap on the number of entries per response. */
    public static final int MAX_ENTRIES = 4;

    /** Cap on the number of candidates per entry. */
    public static final int MAX_CANDIDATES = 96;

    // === Status =========================================================================================

    public enum Status {
        /**
         * Statuses are written by ordinal, so reordering or inserting constants changes what the
         * other side decodes; ids past the end fall back to REJECTED_NOT_WATER in statusById.
         */
        OK,
        REJECTED_DIMENSION,
        REJECTED_FAR,
        REJECTED_UNLOADED,
        REJECTED_NOT_WATER;
    }

    // === Candidate ======================================================================================

    /** One candidate species with its weight. */
    public record Candidate(ResourceLocation species, int weight) {
        public static final StreamCodec<RegistryFriendlyByteBuf, Candidate> STREAM_CODEC = StreamCodec.composite(
                ResourceLocation.STREAM_CODEC, Candidate::species,
                ByteBufCodecs.VAR_INT, Candidate::weight,
                Candidate::new);
    }

    // === Entry ==========================================================================================

    /**
     * One origin's result. {@code status} is always set; the context body is only meaningful when
     * {@code status == OK}.
     */
    public record Entry(
            long patchKey,
            int geometryGeneration,
            int contextGeneration,
            Status status,
            boolean sessionSourced,
            boolean heldRod,
            boolean truncated,
            long fingerprint,
            List<Candidate> candidates) {

        /**
         * The nine fields are encoded in declaration order; ByteBufCodecs.list with MAX_CANDIDATES
         * makes a candidate list longer than 96 fail to encode or decode instead of being cut.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Entry> STREAM_CODEC = StreamCodecs.composite(
                ByteBufCodecs.VAR_LONG, Entry::patchKey,
                ByteBufCodecs.VAR_INT, Entry::geometryGeneration,
                ByteBufCodecs.VAR_INT, Entry::contextGeneration,
                ByteBufCodecs.idMapper(AmbientContextResponsePacket::statusById, Status::ordinal), Entry::status,
                ByteBufCodecs.BOOL, Entry::sessionSourced,
                ByteBufCodecs.BOOL, Entry::heldRod,
                ByteBufCodecs.BOOL, Entry::truncated,
                ByteBufCodecs.VAR_LONG, Entry::fingerprint,
                Candidate.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_CANDIDATES)), Entry::candidates,
                Entry::new);

        /** An explicit non-OK reject for a known source identity, with no context body. */
        public static Entry rejected(
                long patchKey, int geometryGeneration, int contextGeneration, Status status) {
            // Flags false, fingerprint 0 and an empty candidate list fill the body so the entry
            // still encodes; readers must check status before using any of them.
            return new Entry(patchKey, geometryGeneration, contextGeneration, status, false, false, false, 0L, List.of());
        }
    }

    /** Unknown ids decode as {@link Status#REJECTED_NOT_WATER}. */
    public static Status statusById(int id) {
        Status[] values = Status.values();
        // For example, with five constants id 2 gives REJECTED_FAR, while -1 or 5 gives
        // REJECTED_NOT_WATER.
        return id < 0 || id >= values.length ? Status.REJECTED_NOT_WATER : values[id];
    }

    // === Packet =========================================================================================

    public static final CustomPacketPayload.Type<AmbientContextResponsePacket> TYPE =
            new CustomPacketPayload.Type<>(FishtasticPackets.AMBIENT_CONTEXT_RESPONSE_ID);

    public static final StreamCodec<RegistryFriendlyByteBuf, AmbientContextResponsePacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_LONG, AmbientContextResponsePacket::session,
            ByteBufCodecs.VAR_INT, AmbientContextResponsePacket::requestGeneration,
            Entry.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_ENTRIES)), AmbientContextResponsePacket::entries,
            AmbientContextResponsePacket::new);

    public AmbientContextResponsePacket {
        // List.copyOf gives an unmodifiable list and throws on a null list or a null entry, so the
        // packet never holds a mutable view of the caller's list.
        entries = List.copyOf(entries);
    }

    @Override
    public Type<AmbientContextResponsePacket> type() { return TYPE; }

    /**
     * Holds one handler for the whole class; it is null until registerClientHandler runs, and a
     * later registration replaces the earlier one.
     */
    private static ClientHandler clientHandler = null;

    @FunctionalInterface
    public interface ClientHandler {
        void handle(AmbientContextResponsePacket packet);
    }

    public static void registerClientHandler(ClientHandler handler) {
        clientHandler = handler;
    }

    public static void handleServerToClient(AmbientContextResponsePacket packet, FishtasticPackets.IPacketContext ctx) {
        // clientHandler is read when the queued work runs, not when the packet is received.
        ctx.enqueueWork(() -> {
            if (clientHandler != null) {
                clientHandler.handle(packet);
            } else {
                Fishtastic.LOGGER.warn("No client handler registered for AmbientContextResponsePacket");
            }
        });
    }
}
