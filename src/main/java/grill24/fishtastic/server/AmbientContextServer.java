package grill24.fishtastic.server;

import grill24.FishtasticRegistries;
import grill24.fishtastic.Fishtastic;
import grill24.fishtastic.data.FishProfile;
import grill24.fishtastic.network.AmbientContextRequestPacket;
import grill24.fishtastic.network.AmbientContextResponsePacket;
import grill24.fishtastic.network.FishtasticTransport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The ambient-context request/response responder. A client sends one request carrying up
 * to four water origins; this class resolves the fingerprint and species candidates for
 * each origin and sends one batched response.
 *
 * <p>All resolution goes through {@link FishingPoolResolver}. When a fishing session is open
 * for the requester and the origin is near the snapshot's origin, the session's snapshot
 * species are used, so the preview tracks the authoritative pool even mid-session.
 * Otherwise the server falls back to its own idle-pool preview inputs: the held rod's
 * preview inputs when a Fishtastic rod is in hand, or the standard worms baseline when
 * rodless.
 *
 * <p>Every origin is validated server-side: dimension, distance from the requester, loaded
 * chunk and water fluid. Rejected origins answer {@code REJECTED_*} and never reach the
 * resolver.
 *
 * <p>Rate limiting ({@link AmbientRequestThrottle} per player) is enforced inside
 * {@link #buildResponse} — the single chokepoint before any resolution.
 */
public final class AmbientContextServer {

    private AmbientContextServer() {}

    /** Horizontal distance around the snapshot origin within which it is used (blocks). */
    public static final double SESSION_SNAPSHOT_RADIUS = 4.0;

    /** Vertical pad around the snapshot origin (blocks). */
    public static final double SESSION_SNAPSHOT_VERTICAL = 8.0;

    /** Ceiling on distinct tracked players before pruning. */
    static final int MAX_TRACKED_PLAYERS = 512;

    /**
     * Keyed by player UUID. throttleFor prunes before every insert, so the map never grows past
     * MAX_TRACKED_PLAYERS entries.
     */
    private static final Map<UUID, AmbientRequestThrottle> THROTTLES = new HashMap<>();

    /**
     * Builds the response (or drops it) via {@link #buildResponse} and sends it back to the
     * player through {@link FishtasticTransport#sendToPlayer}.
     */
    public static void handle(ServerPlayer player, AmbientContextRequestPacket packet) {
        // The level's game time is the throttle's clock; tokens refill only as it advances.
        long tick = player.level().getGameTime();
        AmbientContextResponsePacket response = buildResponse(player, packet, tick);
        if (response == null) return; // rate-limited
        // An empty entry list sends no packet at all, rather than an empty one.
        if (response.entries().isEmpty()) return;
        FishtasticTransport.sendToPlayer(player, response);

        // The first few responses plus every hundredth are logged in full at info level;
        // the rest only at debug level, to keep the log readable.
        responsesSent++;
        // Example: responses 1 to 10, then 100, 200, 300 and so on go to info; every other one
        // goes to debug.
        if (responsesSent <= 10 || responsesSent % 100 == 0) {
            StringBuilder sb = new StringBuilder(96);
            for (AmbientContextResponsePacket.Entry e : response.entries()) {
                if (e.status() == AmbientContextResponsePacket.Status.OK) {
                    sb.append(" [key=").append(e.patchKey())
                            .append(" fp=").append(Long.toHexString(e.fingerprint()))
                            .append(" n=").append(e.candidates().size())
                            .append(" mode=").append(e.sessionSourced() ? "session"
                                    : (e.heldRod() ? "rod" : "worms"))
                            .append(e.truncated() ? " truncated" : "")
                            .append(']');
                } else {
                    sb.append(" [key=").append(e.patchKey())
                            .append(' ').append(e.status()).append(']');
                }
            }
            Fishtastic.LOGGER.info("Ambient context response #{} to {} (session={}, reqGen={}):{}",
                    responsesSent, player.getName().getString(), packet.session(),
                    packet.requestGeneration(), sb);
        } else {
            Fishtastic.LOGGER.debug("Ambient context response #{} to {}: {} entries",
                    responsesSent, player.getName().getString(), response.entries().size());
        }
    }

    /**
     * These counters are shared across all players and levels. Only resetForTest clears them.
     */
    private static long responsesSent = 0;
    private static long originsResolved = 0;
    private static long originsRejected = 0;

    /**
     * Applies the per-player rate limit, then resolves. Returns {@code null} when the
     * request has no origins or is rate-limited — one drop for all origins, never a
     * partial response.
     *
     * @param serverTick the server tick this request was processed on; tests pass their
     *                   own synthetic ticks
     */
    @Nullable
    public static AmbientContextResponsePacket buildResponse(ServerPlayer player,
                                                             AmbientContextRequestPacket packet,
                                                             long serverTick) {
        List<AmbientContextRequestPacket.Origin> origins = packet.origins();
        // An empty request returns before the throttle, so it costs the player no token.
        if (origins.isEmpty()) return null;
        // Origins past MAX_ORIGINS are ignored rather than rejected, and no entry comes back for
        // them.
        if (origins.size() > AmbientContextRequestPacket.MAX_ORIGINS) {
            origins = origins.subList(0, AmbientContextRequestPacket.MAX_ORIGINS);
        }

        // The throttle runs before any registry lookup or world probe, so a dropped request does
        // no resolution work.
        AmbientRequestThrottle throttle = throttleFor(player.getUUID(), serverTick);
        if (!throttle.tryAcquire(serverTick)) {
            // Logged at info on power-of-two counts (1, 2, 4, ...) so sustained abuse
            // stays a breadcrumb, not spam.
            long dropped = throttle.dropped();
            // Only a power of two has a bit count of one. Example: dropped counts 8 and 16 log at
            // info, 9 through 15 at debug.
            if (Long.bitCount(dropped) == 1) {
                Fishtastic.LOGGER.info(
                        "Ambient context request from {} dropped by rate limit ({} dropped so far)",
                        player.getName().getString(), dropped);
            } else {
                Fishtastic.LOGGER.debug(
                        "Ambient context request from {} dropped by rate limit",
                        player.getName().getString());
            }
            return null;
        }

        ServerLevel level = player.serverLevel();
        Registry<Item> itemRegistry = level.registryAccess().registryOrThrow(Registries.ITEM);
        Registry<FishProfile> profileRegistry = level.registryAccess()
                .registryOrThrow(FishtasticRegistries.FISH_PROFILE_REGISTRY_KEY);
        FishingMinigameManager manager = FishingMinigameManager.get(level);
        // Fetched once and shared by every origin in this request. It is null when the player has
        // no open session.
        FishingPoolResolver.SessionSnapshot snapshot = manager.getSessionSnapshot(player.getUUID());

        List<AmbientContextResponsePacket.Entry> entries = new ArrayList<>(origins.size());
        for (AmbientContextRequestPacket.Origin origin : origins) {
            entries.add(resolveOrigin(player, level, itemRegistry, profileRegistry, snapshot, origin));
        }
        return new AmbientContextResponsePacket(packet.session(), packet.requestGeneration(), entries);
    }

    private static AmbientContextResponsePacket.Entry resolveOrigin(
            ServerPlayer player, ServerLevel level,
            Registry<Item> itemRegistry, Registry<FishProfile> profileRegistry,
            @Nullable FishingPoolResolver.SessionSnapshot snapshot,
            AmbientContextRequestPacket.Origin origin) {

        AmbientContextResponsePacket.Status rejection = validate(player, level, origin);
        if (rejection != null) {
            originsRejected++;
            return AmbientContextResponsePacket.Entry.rejected(
                    origin.patchKey(), origin.geometryGeneration(), origin.contextGeneration(), rejection);
        }

        // Every origin resolves its own environment at its own position.
        BlockPos pos = origin.pos();
        // A session alone is not enough: only origins inside the snapshot box use the session's
        // species.
        boolean useSession = snapshot != null && nearSnapshot(snapshot.origin(), pos);
        FishingPoolResolver.SpeciesContext species;
        boolean heldRod;
        if (useSession) {
            // Session case: the snapshot's species are the authoritative pool. Used only
            // when the origin sits near the snapshot's recorded origin; other origins fall
            // through to the idle-pool preview.
            species = snapshot.species();
            // In the session case this reflects the rod recorded in the snapshot, not the item in
            // hand now.
            heldRod = snapshot.rodId() != null;
        } else {
            ItemStack rod = FishingMinigameManager.findFishtasticRod(player);
            FishingPoolResolver.Inputs inputs = rod.isEmpty()
                    ? FishingPoolResolver.Inputs.standardWormsBaseline()
                    : FishingPoolResolver.Inputs.heldRodPreview(rod, player);
            // The environment is read at this origin's position, with the charm effect of
            // whichever inputs were chosen above.
            FishingPoolResolver.EnvironmentContext env =
                    FishingPoolResolver.resolveEnvironment(level, pos, inputs.charmEffect());
            species = FishingPoolResolver.resolve(itemRegistry, profileRegistry, env, inputs);
            heldRod = !rod.isEmpty();
        }

        // The fingerprint sent is the resolver's and is not touched by the cap. A truncated list
        // therefore still carries the whole pool's fingerprint.
        var capped = toCandidates(species.candidates());
        originsResolved++;
        return new AmbientContextResponsePacket.Entry(
                origin.patchKey(), origin.geometryGeneration(), origin.contextGeneration(),
                AmbientContextResponsePacket.Status.OK, useSession, heldRod, capped.truncated(),
                species.fingerprint(), capped.list());
    }

    /**
     * Origin validation runs in cheap-to-expensive order — dimension, distance, then the
     * chunk/fluid probes. Returns {@code null} when the origin is acceptable.
     */
    @Nullable
    private static AmbientContextResponsePacket.Status validate(
            ServerPlayer player, ServerLevel level, AmbientContextRequestPacket.Origin origin) {
        // Dimensions are compared by resource location, not by level instance.
        if (!origin.dimension().equals(level.dimension().location())) {
            return AmbientContextResponsePacket.Status.REJECTED_DIMENSION;
        }
        BlockPos pos = origin.pos();
        // Distances run from the block centre to the player's position. Example: offsets of 45.5
        // on both x and z give 4140.5 > 4096, so the origin is REJECTED_FAR.
        double cdx = pos.getX() + 0.5 - player.getX();
        double cdz = pos.getZ() + 0.5 - player.getZ();
        double cdy = pos.getY() + 0.5 - player.getY();
        // Horizontal reach is a circle of radius 64, compared squared to avoid a square root.
        // Vertical reach is a separate ±64 band.
        if (cdx * cdx + cdz * cdz > MAX_ORIGIN_HORIZONTAL_DISTANCE * MAX_ORIGIN_HORIZONTAL_DISTANCE
                || Math.abs(cdy) > MAX_ORIGIN_VERTICAL_DISTANCE) {
            return AmbientContextResponsePacket.Status.REJECTED_FAR;
        }
        // The loaded check comes before the fluid check, so the fluid probe only ever reads loaded
        // positions.
        if (!level.isLoaded(pos)) {
            return AmbientContextResponsePacket.Status.REJECTED_UNLOADED;
        }
        // Only the fluid state is tested against the water tag, so waterlogged blocks pass as well
        // as source water.
        if (!level.getFluidState(pos).is(FluidTags.WATER)) {
            return AmbientContextResponsePacket.Status.REJECTED_NOT_WATER;
        }
        return null;
    }

    /** Blocks — the horizontal reach every origin must sit within of the requester. */
    public static final double MAX_ORIGIN_HORIZONTAL_DISTANCE = 64.0;

    /** Blocks — vertical counterpart. */
    public static final double MAX_ORIGIN_VERTICAL_DISTANCE = 64.0;

    /**
     * This is a box, not a sphere: each axis is checked on its own, with inclusive bounds.
     * Horizontal corners reach about 5.66 blocks from the snapshot origin.
     */
    private static boolean nearSnapshot(Vec3 snapshotOrigin, BlockPos pos) {
        double dx = snapshotOrigin.x - (pos.getX() + 0.5);
        double dz = snapshotOrigin.z - (pos.getZ() + 0.5);
        double dy = snapshotOrigin.y - (pos.getY() + 0.5);
        return Math.abs(dx) <= SESSION_SNAPSHOT_RADIUS
                && Math.abs(dz) <= SESSION_SNAPSHOT_RADIUS
                && Math.abs(dy) <= SESSION_SNAPSHOT_VERTICAL;
    }

    /** Capped candidate projection plus whether low-weight fish were dropped. */
    private record Candidates(List<AmbientContextResponsePacket.Candidate> list, boolean truncated) {}

    /**
     * Projects resolver output onto the wire shape, applying the per-entry cap of 96
     * candidates. When the cap bites, the <b>lowest</b>-weight entries are dropped.
     * Survivors keep the resolver's order either way.
     */
    private static Candidates toCandidates(List<FishingPoolResolver.WeightedFish> weighted) {
        List<AmbientContextResponsePacket.Candidate> all = new ArrayList<>(weighted.size());
        for (FishingPoolResolver.WeightedFish wf : weighted) {
            Optional<ResourceKey<Item>> key = wf.item().unwrapKey();
            // Skipped holders do not count toward the cap, so truncated reflects only the cap.
            if (key.isEmpty()) continue; // unregistered holder
            all.add(new AmbientContextResponsePacket.Candidate(key.get().location(), wf.weight()));
        }
        // A list of exactly MAX_CANDIDATES is sent whole and not marked truncated.
        if (all.size() <= AmbientContextResponsePacket.MAX_CANDIDATES) {
            return new Candidates(List.copyOf(all), false);
        }
        // Truncation: keep the heaviest 96, ties broken by index order for determinism.
        int[] weights = new int[all.size()];
        for (int i = 0; i < weights.length; i++) weights[i] = all.get(i).weight();
        int[] keep = topWeightIndices(weights, AmbientContextResponsePacket.MAX_CANDIDATES);
        List<AmbientContextResponsePacket.Candidate> kept = new ArrayList<>(keep.length);
        for (int idx : keep) kept.add(all.get(idx));
        return new Candidates(List.copyOf(kept), true);
    }

    /**
     * Indices of the {@code max} heaviest entries, returned in ascending order so the
     * capped list preserves the input order. Ties break by the lowest index for
     * determinism. When {@code max} covers every entry, all indices are returned.
     */
    static int[] topWeightIndices(int[] weights, int max) {
        int n = weights.length;
        // When nothing needs dropping, the identity order is returned without sorting.
        if (max >= n) {
            int[] all = new int[n];
            for (int i = 0; i < n; i++) all[i] = i;
            return all;
        }
        List<Integer> ranked = new ArrayList<>(n);
        for (int i = 0; i < n; i++) ranked.add(i);
        // Sorts by weight descending, then by index ascending. Example: weights [5, 9, 5, 1] with
        // max 2 rank as 1, 0, 2, 3; keep is [1, 0], which sorts to [0, 1].
        ranked.sort((l, r) -> {
            int byWeight = Integer.compare(weights[r], weights[l]);
            return byWeight != 0 ? byWeight : Integer.compare(l, r);
        });
        int[] keep = new int[max];
        for (int i = 0; i < max; i++) keep[i] = ranked.get(i);
        // Sorting the indices back into ascending order restores the resolver's original order
        // among the survivors.
        Arrays.sort(keep);
        return keep;
    }

    static AmbientRequestThrottle throttleFor(UUID playerId, long serverTick) {
        // Pruning must run before computeIfAbsent, so a new player never pushes the map over its
        // cap.
        pruneIfCrowded(playerId, serverTick);
        return THROTTLES.computeIfAbsent(playerId, id -> new AmbientRequestThrottle());
    }

    private static void pruneIfCrowded(UUID incoming, long now) {
        // A player already tracked never triggers pruning. Only a newcomer arriving at the cap
        // does.
        if (THROTTLES.size() < MAX_TRACKED_PLAYERS || THROTTLES.containsKey(incoming)) return;
        // 1) anyone idle long enough to count as expired
        THROTTLES.values().removeIf(t -> t.idleExpired(now));
        // LRU eviction happens only if expiry alone did not free a slot.
        if (THROTTLES.size() < MAX_TRACKED_PLAYERS) return;
        // 2) still crowded — evict the least-recently-used player
        UUID eldest = null;
        long eldestUse = Long.MAX_VALUE;
        for (Map.Entry<UUID, AmbientRequestThrottle> e : THROTTLES.entrySet()) {
            long use = e.getValue().lastUseTick();
            // Strict less-than keeps the first of any equal ticks found. HashMap iteration order
            // decides which one that is. A bucket whose lastUseTick is NEVER sorts oldest.
            if (use < eldestUse) {
                eldestUse = use;
                eldest = e.getKey();
            }
        }
        if (eldest != null) THROTTLES.remove(eldest);
    }

    /** Test hook: empty the throttle map and counters. */
    public static void resetForTest() {
        THROTTLES.clear();
        responsesSent = 0;
        originsResolved = 0;
        originsRejected = 0;
    }

    public static long responsesSent() {
        return responsesSent;
    }

    public static long originsResolved() {
        return originsResolved;
    }

    public static long originsRejected() {
        return originsRejected;
    }

    static int trackedThrottleCount() {
        return THROTTLES.size();
    }
}
