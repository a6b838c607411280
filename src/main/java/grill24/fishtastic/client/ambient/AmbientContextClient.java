/*
 * Drives client requests for per-patch ambient context. Each armed tick it samples the shown
 * patches and folds equipment and environment into signatures. A dispatch is requested when patch
 * membership, geometry, equipment, environment or a periodic timer calls for it, and sending is
 * rate-limited. Responses enter through handle, which hands them to the shared store to apply or
 * drop entry by entry. All state is static; a level change or resetSession rolls a new nonzero
 * session token and clears the store, so late responses from the earlier session drop.
 */
package grill24.fishtastic.client.ambient;

import grill24.fishtastic.Fishtastic;
import grill24.fishtastic.client.FishingMinigameClientHandler;
import grill24.fishtastic.network.AmbientContextRequestPacket;
import grill24.fishtastic.network.AmbientContextResponsePacket;
import grill24.fishtastic.network.FishtasticTransport;
import grill24.fishtastic.server.FishingMinigameManager;
import grill24.fishtastic.server.FishingPoolResolver;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Client-side ambient-context pipeline (orchestrator). */
public final class AmbientContextClient {
    /** Periodic re-check interval (~10 s). */
    public static final int PERIODIC_RECHECK_TICKS = 200;
    /**
     * A requested dispatch within 20 ticks of the last one waits; dispatchRequested stays set, so
     * it fires on the first tick past the gap.
     */
    public static final int MIN_DISPATCH_INTERVAL_TICKS = 20;

    /**
     * The single store shared by tick, dispatch, handle and debugState; its session and generation
     * tokens decide which responses apply.
     */
    private static final AmbientContextStore STORE = new AmbientContextStore();

    private static ClientLevel lastLevel;
    /**
     * Long.MIN_VALUE means nothing has been sent yet, which skips the rate limit for the first
     * dispatch.
     */
    private static long lastDispatchTick = Long.MIN_VALUE;
    /**
     * Long.MIN_VALUE forces a periodic dispatch on the first tick after a session starts.
     */
    private static long nextPeriodicTick = Long.MIN_VALUE;
    private static boolean dispatchRequested;
    private static boolean equipmentKnown;
    private static long equipmentSignature;
    /**
     * Null until the first environment hash is recorded, so the first tick records it without
     * invalidating contexts.
     */
    private static Integer environmentSignature;
    /**
     * Compared with List.equals, so a reordering of the same keys also counts as a change.
     */
    private static List<Long> lastShownKeys = List.of();

    // Instrumentation.
    private static long dispatches, originsSent, responsePackets;
    private static long requestBytes, responseBytes;
    private static long ticks;
    private static double totalTickMillis, peakTickMillis;
    private static String lastResponseSummary = "none";

    private AmbientContextClient() {
    }

    /**
     * Unarmed ticks return before timing starts and are not counted; every other early return
     * still runs the finally block and adds to the timing totals.
     */
    public static void tick(Minecraft mc, AmbientFishRuntime runtime) {
        if (!runtime.armed()) return;
        long started = System.nanoTime();
        try {
            ClientLevel level = mc.level;
            if (level == null) return;
            // The level is compared by reference and checked before the pause test, so a new level
            // starts its session even while paused.
            if (level != lastLevel) startSession(level);
            if (mc.isPaused() || !level.tickRateManager().runsNormally()) return;
            if (mc.player == null) return;

            long tick = level.getGameTime();
            // Age pending requests: after 100 ticks (~5 s) their tokens drop.
            for (long patchKey : STORE.age(tick)) {
                Fishtastic.LOGGER.debug("Ambient context request for patch {} aged out after {} ticks",
                        patchKey, AmbientContextStore.PENDING_TIMEOUT_TICKS);
            }

            // Equipment changes invalidate cached contexts.
            updateEquipment(mc.player);

            List<AmbientFishRuntime.PatchSample> samples = runtime.patchSamples();
            // An environment change (time of day, weather, moon phase) invalidates every cached context.
            int environment = 1;
            for (AmbientFishRuntime.PatchSample sample : samples) {
                FishingPoolResolver.EnvironmentContext env = FishingPoolResolver.resolveEnvironment(level, sample.pos(), null);
                environment = 31 * environment + Objects.hash(env.timeOfDay(), env.weather(), env.moonPhase());
            }
            // Both sides are numeric (Integer unboxes against int), so only a real hash change
            // invalidates.
            if (environmentSignature != null && environmentSignature != environment) {
                STORE.invalidateContexts();
                dispatchRequested = true;
            }
            environmentSignature = environment;

            List<Long> keys = new ArrayList<>(samples.size());
            boolean geometryMoved = false;
            for (AmbientFishRuntime.PatchSample sample : samples) {
                // A patch not yet tracked yields -1 here, so it never counts as moved; the
                // key-list comparison below covers newly shown patches.
                int before = STORE.geometryGenerationOf(sample.patchKey());
                int after = STORE.noteGeometry(sample.patchKey(), sample.geometrySignature());
                if (before != -1 && after != before) geometryMoved = true;
                keys.add(sample.patchKey());
            }

            if (!keys.equals(lastShownKeys) || geometryMoved) {
                // Shown-patch membership or geometry changed: request a dispatch.
                lastShownKeys = keys;
                dispatchRequested = true;
            }
            if (nextPeriodicTick == Long.MIN_VALUE || tick >= nextPeriodicTick) {
                nextPeriodicTick = tick + PERIODIC_RECHECK_TICKS;
                dispatchRequested = true;
            }

            if (!dispatchRequested) return;
            // When throttled, the request survives until a later tick clears the interval.
            if (lastDispatchTick != Long.MIN_VALUE && tick - lastDispatchTick < MIN_DISPATCH_INTERVAL_TICKS) return;
            dispatch(mc, level, samples, tick);
        } finally {
            // Nanoseconds divided by 1e6 give milliseconds, e.g. 2,500,000 ns becomes 2.5 ms.
            double millis = (System.nanoTime() - started) / 1.0e6;
            ticks++;
            totalTickMillis += millis;
            peakTickMillis = Math.max(peakTickMillis, millis);
        }
    }

    /**
     * A new level gets a fresh token and sets dispatchRequested, so that level's first unpaused
     * tick with a player sends immediately.
     */
    private static void startSession(ClientLevel level) {
        lastLevel = level;
        long fresh;
        // Zero is excluded because the store uses session 0 to mean no session has started.
        do {
            fresh = ThreadLocalRandom.current().nextLong();
        } while (fresh == 0L);
        STORE.reset(fresh);
        equipmentKnown = false;
        environmentSignature = null;
        nextPeriodicTick = Long.MIN_VALUE;
        lastDispatchTick = Long.MIN_VALUE;
        dispatchRequested = true;
        lastShownKeys = List.of();
    }

    /** Forgets all state; the next armed tick on any level rolls a fresh session token and re-requests. */
    public static void resetSession() {
        lastLevel = null;
        long fresh;
        do {
            fresh = ThreadLocalRandom.current().nextLong();
        } while (fresh == 0L);
        STORE.reset(fresh);
        equipmentKnown = false;
        environmentSignature = null;
        nextPeriodicTick = Long.MIN_VALUE;
        lastDispatchTick = Long.MIN_VALUE;
        // Leaving this false is harmless: lastLevel is null, so the next armed tick runs
        // startSession, which sets it again.
        dispatchRequested = false;
        lastShownKeys = List.of();
        lastResponseSummary = "none";
    }

    /**
     * Combines bait and charm effect (from the held rod, or the worms baseline without one),
     * inventory diamonds, the minigame session id and the bobber position. Objects.hash yields an
     * int that widens to long.
     */
    private static long equipmentSignature(Player player) {
        ItemStack rod = FishingMinigameManager.findFishtasticRod(player);
        FishingPoolResolver.Inputs inputs = rod.isEmpty()
                ? FishingPoolResolver.Inputs.standardWormsBaseline()
                : FishingPoolResolver.Inputs.heldRodPreview(rod, player);
        return Objects.hash(
                inputs.baitEffect(), inputs.charmEffect(),
                FishingPoolResolver.PersonalEquipment.fromInventory(player).inventoryDiamonds(),
                FishingMinigameClientHandler.getCurrentSessionId(),
                player.fishing == null ? null : player.fishing.blockPosition());
    }

    private static void updateEquipment(Player player) {
        long signature = equipmentSignature(player);
        if (!equipmentKnown) {
            equipmentKnown = true;
            equipmentSignature = signature;
            // The first signature is only recorded; the session start has already requested a
            // dispatch.
            return; // initial derivation is the first request, not an invalidation
        }
        if (signature != equipmentSignature) {
            equipmentSignature = signature;
            STORE.invalidateContexts();
            dispatchRequested = true;
            Fishtastic.LOGGER.debug("Ambient context equipment changed; re-requesting at context generation {}",
                    STORE.contextGeneration());
        }
    }

    private static void dispatch(Minecraft mc, ClientLevel level, List<AmbientFishRuntime.PatchSample> samples, long tick) {
        // The flag is cleared and the tick stamped before the early returns, so an attempt without
        // a player or samples still counts toward the rate limit.
        dispatchRequested = false;
        lastDispatchTick = tick;
        if (mc.player == null) return;
        if (samples.isEmpty()) {
            // Nothing is shown, so every tracked patch is forgotten and no packet is sent.
            STORE.retainPatches(List.of());
            return;
        }
        if (samples.size() > AmbientContextRequestPacket.MAX_ORIGINS) {
            // Samples beyond MAX_ORIGINS are not requested and are dropped from the store by
            // retainPatches below.
            samples = samples.subList(0, AmbientContextRequestPacket.MAX_ORIGINS);
        }
        // One request generation covers the whole packet; the store drops a response whose
        // generation is not above the last one applied to that patch.
        int requestGeneration = STORE.beginDispatch();
        ResourceLocation dimensionId = level.dimension().location();
        List<AmbientContextRequestPacket.Origin> origins = new ArrayList<>(samples.size());
        List<Long> keys = new ArrayList<>(samples.size());
        for (AmbientFishRuntime.PatchSample sample : samples) {
            // tick has already noted these signatures, so this normally returns the same token
            // rather than bumping it.
            int geometryGeneration = STORE.noteGeometry(sample.patchKey(), sample.geometrySignature());
            STORE.markPending(sample.patchKey(), requestGeneration, tick);
            keys.add(sample.patchKey());
            origins.add(new AmbientContextRequestPacket.Origin(
                    dimensionId, sample.patchKey(), geometryGeneration, STORE.contextGeneration(), sample.pos()));
        }
        // Runs after noting geometry so the store keeps exactly the origins just sent.
        STORE.retainPatches(keys);
        AmbientContextRequestPacket packet = new AmbientContextRequestPacket(STORE.session(), requestGeneration, origins);
        // Encoding here only measures the payload size; the packet is sent separately below.
        requestBytes += encodedBytes(AmbientContextRequestPacket.STREAM_CODEC, packet, level);
        FishtasticTransport.sendToServer(packet);
        dispatches++;
        originsSent += origins.size();
        Fishtastic.LOGGER.debug("Ambient context request {} sent for {} origins (session={}, ctxGen={})",
                requestGeneration, origins.size(), STORE.session(), STORE.contextGeneration());
    }

    /**
     * Builds a summary such as "resp#3 reqGen=7 applied=1 42:APPLIED_OK 43:DROPPED_STALE_CONTEXT";
     * response bytes are skipped when no level is loaded.
     */
    public static void handle(AmbientContextResponsePacket packet) {
        responsePackets++;
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null) {
            responseBytes += encodedBytes(AmbientContextResponsePacket.STREAM_CODEC, packet, level);
        }
        List<AmbientContextStore.EntryOutcome> outcomes = STORE.accept(packet);
        int applied = 0;
        StringBuilder summary = new StringBuilder(64);
        for (AmbientContextStore.EntryOutcome outcome : outcomes) {
            // Both outcomes count as applied: a stored rejection replaces the patch's context just
            // as a stored OK does.
            if (outcome.outcome() == AmbientContextStore.Outcome.APPLIED_OK
                    || outcome.outcome() == AmbientContextStore.Outcome.APPLIED_REJECTED) applied++;
            summary.append(' ').append(outcome.patchKey()).append(':').append(outcome.outcome());
        }
        lastResponseSummary = "resp#" + responsePackets + " reqGen=" + packet.requestGeneration()
                + " applied=" + applied + summary;
        if (applied > 0) {
            Fishtastic.LOGGER.debug("Ambient context response {}: {} of {} entries applied",
                    packet.requestGeneration(), applied, packet.entries().size());
        } else {
            // Also taken for a packet with no entries.
            Fishtastic.LOGGER.debug("Ambient context response {}: all {} entries discarded (session/tokens/order)",
                    packet.requestGeneration(), packet.entries().size());
        }
    }

    /** Test seam: inject a packet as if received. */
    public static void injectForTest(AmbientContextResponsePacket packet) {
        handle(packet);
    }

    public static AmbientContextStore store() {
        return STORE;
    }

    /** Instrumentation accessors. */
    public static long dispatches() {
        return dispatches;
    }

    public static long originsSent() {
        return originsSent;
    }

    public static long responsePackets() {
        return responsePackets;
    }

    public static long ticks() {
        return ticks;
    }

    public static double totalTickMillis() {
        return totalTickMillis;
    }

    public static String lastResponseSummary() {
        return lastResponseSummary;
    }

    private static <T> int encodedBytes(StreamCodec<RegistryFriendlyByteBuf, T> codec,
                                        T packet, ClientLevel level) {
        // A fresh unpooled buffer carries the level's registry access so the codec can encode
        // registry-backed values; readableBytes after encoding is the payload size.
        RegistryFriendlyByteBuf buf =
                new RegistryFriendlyByteBuf(Unpooled.buffer(),
                        level.registryAccess());
        try {
            codec.encode(buf, packet);
            return buf.readableBytes();
        } finally {
            // Released in finally so a codec exception does not leak the buffer.
            buf.release();
        }
    }

    /** Compact one-line debug dump. */
    public static String debugState() {
        // The mean divides by at least 1, so it reads 0 before any tick instead of dividing by
        // zero.
        StringBuilder sb = new StringBuilder(192);
        Map<Long, AmbientContextStore.State> states = STORE.states();
        sb.append("ctx session=").append(Long.toHexString(STORE.session()))
                .append(" ctxGen=").append(STORE.contextGeneration())
                .append(" reqGen=").append(STORE.requestGeneration())
                .append(" dispatches=").append(dispatches)
                .append(" origins=").append(originsSent)
                .append(" responses=").append(responsePackets)
                .append(" tickMs[mean=").append(totalTickMillis / Math.max(1L, ticks))
                .append(" peak=").append(peakTickMillis).append(']')
                .append(" payloadBytes[request=").append(requestBytes).append(" response=").append(responseBytes).append(']')
                .append(" applied=").append(STORE.entriesApplied())
                .append(" timeouts=").append(STORE.timeouts())
                .append(" dropped[session=").append(STORE.droppedOldSession())
                .append(" geom=").append(STORE.droppedStaleGeometry())
                .append(" ctx=").append(STORE.droppedStaleContext())
                .append(" older=").append(STORE.droppedOlderRequest())
                .append(" unknown=").append(STORE.droppedUnknownPatch()).append(']');
        for (Map.Entry<Long, AmbientContextStore.State> entry : states.entrySet()) {
            sb.append(" [key=").append(entry.getKey()).append(' ').append(entry.getValue());
            // Non-null only while the patch is OK; a REJECTED patch shows its rejection status
            // instead.
            AmbientContextStore.Context context = STORE.freshContext(entry.getKey());
            if (context != null) {
                sb.append(" fp=").append(Long.toHexString(context.fingerprint()))
                        .append(" n=").append(context.candidates().size())
                        .append(" mode=").append(context.sessionSourced() ? "session"
                                : context.heldRod() ? "rod" : "worms");
            } else if (entry.getValue() == AmbientContextStore.State.REJECTED) {
                sb.append(" ").append(STORE.rejectionOf(entry.getKey()));
            }
            sb.append(']');
        }
        sb.append(" last=").append(lastResponseSummary);
        return sb.toString();
    }
}
