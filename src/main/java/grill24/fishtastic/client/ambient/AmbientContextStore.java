package grill24.fishtastic.client.ambient;

import grill24.fishtastic.network.AmbientContextResponsePacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * MC-free state machine for client ambient-context generations: decides which server responses
 * apply to which patches and keeps per-patch state bounded.
 */
public final class AmbientContextStore {
    /** Ticks (~5 s) before a pending request drops its tokens. */
    public static final int PENDING_TIMEOUT_TICKS = 100;
    /** Bounded per-patch bookkeeping; an entry is evicted when full. */
    public static final int MAX_PATCHES = 16;

    /** Per-patch derived state. */
    public enum State {
        /** No current context and no request outstanding. */
        NONE,
        /** Request dispatched, no current answer. */
        PENDING,
        /** Fresh context for the current generation tokens. */
        OK,
        /** Previously had a context, now invalidated. */
        STALE,
        /** Rejection for the current generation tokens: stays until they change. */
        REJECTED
    }

    /** A fresh context for one patch. */
    public record Context(boolean sessionSourced, boolean heldRod, boolean truncated,
                          long fingerprint, List<AmbientContextResponsePacket.Candidate> candidates) {
        /**
         * The list is copied, so a Context does not follow later changes to the source.
         * List.copyOf rejects a null list and null elements.
         */
        public Context {
            candidates = List.copyOf(candidates);
        }
    }

    public enum Outcome {
        /** Stored as this patch's current context. */
        APPLIED_OK,
        /** Stored as a rejection for the current tokens. */
        APPLIED_REJECTED,
        /** Response session differs from the current one. */
        DROPPED_OLD_SESSION,
        DROPPED_UNKNOWN_PATCH,
        /** Patch geometry changed after dispatch. */
        DROPPED_STALE_GEOMETRY,
        /** Context generation changed after dispatch. */
        DROPPED_STALE_CONTEXT,
        /** A newer request generation for this patch already applied. */
        DROPPED_OLDER_REQUEST
    }

    public record EntryOutcome(long patchKey, Outcome outcome) {
    }

    private static final class Patch {
        /**
         * This is a placeholder, since noteGeometry always assigns a store-wide token when it
         * creates a patch.
         */
        int geometryGeneration = 1;
        long geometrySignature = Long.MIN_VALUE;
        /**
         * -1 means none; real request generations start at 1 because beginDispatch pre-increments.
         */
        int pendingRequestGeneration = -1;
        long pendingSinceTick = Long.MIN_VALUE;
        int appliedRequestGeneration = -1;   // -1 until a response applies
        // Current OK context (valid only while its tokens still match).
        boolean hasValue;
        boolean valueSessionSourced;
        boolean valueHeldRod;
        boolean valueTruncated;
        long valueFingerprint;
        List<AmbientContextResponsePacket.Candidate> valueCandidates = List.of();
        int valueContextGeneration;
        int valueGeometryGeneration;
        // Current rejection.
        AmbientContextResponsePacket.Status rejection;
        int rejectionContextGeneration;
        int rejectionGeometryGeneration;

    }

    /**
     * Patches are only added through putBounded, so the map holds at most MAX_PATCHES entries.
     */
    private final Map<Long, Patch> patches = new HashMap<>();
    private long session;
    private int contextGeneration;
    private int requestGeneration;
    /** Geometry tokens are drawn store-wide, so a patch noted again never repeats a token of its earlier self. */
    private int geometryGenerations;

    private long responsesIn, entriesApplied, rejectionsApplied;
    private long droppedOldSession, droppedUnknownPatch, droppedStaleGeometry,
            droppedStaleContext, droppedOlderRequest;
    private long timeouts;

    /** Session 0 means no session started yet. */
    public AmbientContextStore() {
        this(0L);
    }

    public AmbientContextStore(long session) {
        this.session = session;
    }

    public long session() {
        return session;
    }

    public int contextGeneration() {
        return contextGeneration;
    }

    public int requestGeneration() {
        return requestGeneration;
    }

    /** Starts a new session: clears all patches, bumps the context generation and restarts request generations. */
    public void reset(long newSession) {
        this.session = newSession;
        patches.clear();
        // This is incremented rather than zeroed so that context tokens from before the reset
        // cannot match again. Request generations can restart at 0 because the old patches and
        // their applied generations are cleared.
        contextGeneration++;
        requestGeneration = 0;
    }

    /** Invalidates every current context; pending requests stay. */
    public void invalidateContexts() {
        contextGeneration++;
    }

    /** Begins a dispatch and returns its request generation, shared by all origins in the packet. */
    public int beginDispatch() {
        return ++requestGeneration;
    }

    /** Record a patch's current geometry signature, bumping its generation on change. Unknown
     * patches are added (bounded). Returns the patch's current geometry-generation token. */
    public int noteGeometry(long patchKey, long signature) {
        Patch patch = patches.get(patchKey);
        if (patch == null) {
            patch = new Patch();
            patch.geometrySignature = signature;
            // Example: patch A is noted with token 3, evicted, then noted again and given 7, so a
            // late response still carrying 3 drops as stale geometry.
            patch.geometryGeneration = ++geometryGenerations;
            putBounded(patchKey, patch);
            return patch.geometryGeneration;
        }
        if (patch.geometrySignature != signature) {
            patch.geometrySignature = signature;
            patch.geometryGeneration = ++geometryGenerations;
        }
        return patch.geometryGeneration;
    }

    /** Forgets patches not in shownKeys; late responses for them drop as unknown patches. */
    public void retainPatches(Iterable<Long> shownKeys) {
        List<Long> keep = new ArrayList<>();
        for (long key : shownKeys) keep.add(key);
        // Keys are boxed Longs, so contains matches by value. An empty iterable clears every
        // patch.
        patches.keySet().removeIf(key -> !keep.contains(key));
    }

    private void putBounded(long patchKey, Patch patch) {
        // HashMap iteration order is not insertion order, so which patch gets evicted is not tied
        // to its age or use.
        if (patches.size() >= MAX_PATCHES) {
            // Evict the first entry in map iteration order.
            Iterator<Long> it = patches.keySet().iterator();
            if (it.hasNext()) {
                it.next();
                it.remove();
            }
        }
        patches.put(patchKey, patch);
    }

    /** Mark an included origin pending for the generation just dispatched. */
    public void markPending(long patchKey, int requestGeneration, long tick) {
        Patch patch = patches.get(patchKey);
        // A patch evicted since it was noted is skipped without effect.
        if (patch == null) return;
        patch.pendingRequestGeneration = requestGeneration;
        patch.pendingSinceTick = tick;
    }

    /** Ages pending requests; pendings older than the timeout drop their tokens. Returns the
     * timed-out patch keys (caller logs). */
    public List<Long> age(long nowTick) {
        List<Long> timedOut = null;
        for (Map.Entry<Long, Patch> entry : patches.entrySet()) {
            Patch patch = entry.getValue();
            // The comparison is strictly greater: a request marked at tick 1000 times out on the
            // first age call at 1101 or later. Patches never marked pending are skipped.
            if (patch.pendingRequestGeneration >= 0
                    && patch.pendingSinceTick != Long.MIN_VALUE
                    && nowTick - patch.pendingSinceTick > PENDING_TIMEOUT_TICKS) {
                patch.pendingRequestGeneration = -1;
                patch.pendingSinceTick = Long.MIN_VALUE;
                timeouts++;
                if (timedOut == null) timedOut = new ArrayList<>();
                timedOut.add(entry.getKey());
            }
        }
        // An immutable empty list is returned when nothing timed out.
        return timedOut == null ? List.of() : timedOut;
    }

    /** Whether any tracked patch still has an outstanding request. */
    public boolean hasPending() {
        for (Patch patch : patches.values()) {
            if (patch.pendingRequestGeneration >= 0) return true;
        }
        return false;
    }

    /**
     * Receives one response packet. Session first, then entry by entry: known patch,
     * generation tokens, request order, then state application.
     */
    public List<EntryOutcome> accept(AmbientContextResponsePacket packet) {
        responsesIn++;
        List<EntryOutcome> outcomes = new ArrayList<>(packet.entries().size());
        // This is decided once per packet; a foreign session drops every entry before any patch
        // lookup.
        boolean oldSession = packet.session() != session;
        for (AmbientContextResponsePacket.Entry entry : packet.entries()) {
            if (oldSession) {
                droppedOldSession++;
                outcomes.add(new EntryOutcome(entry.patchKey(), Outcome.DROPPED_OLD_SESSION));
                continue;
            }
            Patch patch = patches.get(entry.patchKey());
            if (patch == null) {
                droppedUnknownPatch++;
                outcomes.add(new EntryOutcome(entry.patchKey(), Outcome.DROPPED_UNKNOWN_PATCH));
                continue;
            }
            // Checks run in a fixed order, and each entry is counted only under the first check it
            // fails.
            if (entry.geometryGeneration() != patch.geometryGeneration) {
                droppedStaleGeometry++;
                outcomes.add(new EntryOutcome(entry.patchKey(), Outcome.DROPPED_STALE_GEOMETRY));
                continue;
            }
            if (entry.contextGeneration() != contextGeneration) {
                droppedStaleContext++;
                outcomes.add(new EntryOutcome(entry.patchKey(), Outcome.DROPPED_STALE_CONTEXT));
                continue;
            }
            // Less-or-equal also drops a repeat of the generation already applied. Example: after
            // 5 applied, a second response for 5 or one for 4 is dropped, while 6 applies.
            if (packet.requestGeneration() <= patch.appliedRequestGeneration) {
                droppedOlderRequest++;
                outcomes.add(new EntryOutcome(entry.patchKey(), Outcome.DROPPED_OLDER_REQUEST));
                continue;
            }
            // Applies. Consumption clears pending for this patch.
            patch.appliedRequestGeneration = packet.requestGeneration();
            // Any applied entry ends the wait, even one answering an older request than the one
            // pending.
            patch.pendingRequestGeneration = -1;
            patch.pendingSinceTick = Long.MIN_VALUE;
            if (entry.status() == AmbientContextResponsePacket.Status.OK) {
                patch.hasValue = true;
                patch.valueSessionSourced = entry.sessionSourced();
                patch.valueHeldRod = entry.heldRod();
                patch.valueTruncated = entry.truncated();
                patch.valueFingerprint = entry.fingerprint();
                patch.valueCandidates = List.copyOf(entry.candidates());
                patch.valueContextGeneration = entry.contextGeneration();
                patch.valueGeometryGeneration = entry.geometryGeneration();
                // An OK clears the rejection and a rejection clears the value, so at most one of
                // them is current.
                patch.rejection = null;
                entriesApplied++;
                outcomes.add(new EntryOutcome(entry.patchKey(), Outcome.APPLIED_OK));
            } else {
                patch.hasValue = false;
                patch.valueCandidates = List.of();
                patch.rejection = entry.status();
                patch.rejectionContextGeneration = entry.contextGeneration();
                patch.rejectionGeometryGeneration = entry.geometryGeneration();
                rejectionsApplied++;
                outcomes.add(new EntryOutcome(entry.patchKey(), Outcome.APPLIED_REJECTED));
            }
        }
        return List.copyOf(outcomes);
    }

    // ---- Per-patch queries ----

    public State stateOf(long patchKey) {
        Patch patch = patches.get(patchKey);
        if (patch == null) return State.NONE;
        // Tokens are compared on read, so invalidation only bumps a counter. Precedence is OK,
        // then REJECTED, then PENDING, then STALE, then NONE.
        if (patch.hasValue && patch.valueContextGeneration == contextGeneration
                && patch.valueGeometryGeneration == patch.geometryGeneration) {
            return State.OK;
        }
        if (patch.rejection != null && patch.rejectionContextGeneration == contextGeneration
                && patch.rejectionGeometryGeneration == patch.geometryGeneration) {
            return State.REJECTED;
        }
        if (patch.pendingRequestGeneration >= 0) return State.PENDING;
        // A value whose tokens no longer match is kept and reported STALE until a new response
        // replaces it.
        if (patch.hasValue) return State.STALE;
        return State.NONE;
    }

    /** The fresh context, or null when none is currently valid. */
    public Context freshContext(long patchKey) {
        if (stateOf(patchKey) != State.OK) return null;
        Patch patch = patches.get(patchKey);
        return new Context(patch.valueSessionSourced, patch.valueHeldRod, patch.valueTruncated,
                patch.valueFingerprint, patch.valueCandidates);
    }

    /** Current geometry-generation token for a known patch (-1 when unknown). */
    public int geometryGenerationOf(long patchKey) {
        Patch patch = patches.get(patchKey);
        return patch == null ? -1 : patch.geometryGeneration;
    }

    /** Reason of the patch's fresh rejection, or null when not REJECTED. */
    public AmbientContextResponsePacket.Status rejectionOf(long patchKey) {
        return stateOf(patchKey) == State.REJECTED && patches.get(patchKey) != null
                ? patches.get(patchKey).rejection : null;
    }

    public int trackedPatches() {
        return patches.size();
    }

    /** patchKey → state snapshot for every tracked patch. */
    public Map<Long, State> states() {
        // This is a snapshot in the map's current iteration order; later changes to the store do
        // not affect it.
        Map<Long, State> out = new LinkedHashMap<>();
        for (long key : patches.keySet()) {
            out.put(key, stateOf(key));
        }
        return out;
    }

    // ---- Counters ----

    public long responsesIn() {
        return responsesIn;
    }

    public long entriesApplied() {
        return entriesApplied;
    }

    public long rejectionsApplied() {
        return rejectionsApplied;
    }

    public long droppedOldSession() {
        return droppedOldSession;
    }

    public long droppedUnknownPatch() {
        return droppedUnknownPatch;
    }

    public long droppedStaleGeometry() {
        return droppedStaleGeometry;
    }

    public long droppedStaleContext() {
        return droppedStaleContext;
    }

    public long droppedOlderRequest() {
        return droppedOlderRequest;
    }

    public long timeouts() {
        return timeouts;
    }
}
