package grill24.fishtastic.client.ambient;

import com.mojang.blaze3d.vertex.PoseStack;

import grill24.FishtasticRegistries;
import grill24.fishsim.ambient.WaterColumn;
import grill24.fishsim.ambient.WaterDiscovery;
import grill24.fishsim.core.FishSpec;
import grill24.fishsim.core.FlockEngine;
import grill24.fishsim.core.Locomotion;
import grill24.fishsim.core.Tunables;
import grill24.fishsim.domain.WaterDomain;
import grill24.fishtastic.Fishtastic;
import grill24.fishtastic.client.renderer.FishVisuals;
import grill24.fishtastic.client.renderer.GroupFishPose;
import grill24.fishtastic.data.FishAnimationConfig;
import grill24.fishtastic.data.FishProfile;
import grill24.fishtastic.network.AmbientContextResponsePacket;
import grill24.fishtastic.util.ItemSizeHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client ambient-fish runtime. Discovers nearby water patches, turns the selected ones into
 * domains with their own flock engine, spawns and retires fish according to the server-provided
 * species context, and submits the fish for rendering.
 *
 * <p>Membership changes are limited to 2 per tick; retiring fish fade out before they are removed.
 */
public final class AmbientFishRuntime {
    public static final float DEFAULT_SIZE_CM = 30.0f;
    public static final int MAX_DOMAINS = 4;
    public static final int MAX_INDIVIDUALS = 64;
    /** Patches with fewer columns than this form no domain. */
    public static final int MIN_PATCH_COLUMNS = 4;
    public static final int REBUILD_INTERVAL_TICKS = 20;
    public static final int REFILL_TIMEOUT_TICKS = 200;
    /**
     * Shared by removals and spawns within one tick.
     */
    public static final int MEMBERSHIP_CHANGES_PER_TICK = 2;
    public static final int FADE_TICKS = 24;
    public static final int OMISSION_RETRY_TICKS = 20;
    public static final float SPAWN_RADIUS = 10.0f;

    public static final float SPAWN_NEAREST = 2.5f;

    /** Minimum spawn spacing in blocks (sphere). */
    public static final float SPAWN_SEPARATION = 0.5f;
    /** Maximum vertical water range a domain column keeps. */
    public static final float DISPLAY_DEPTH = 4.0f;

    /** Candidate draws each spawn attempt gets to find a fitting, separated center. */
    private static final int SPAWN_ATTEMPTS = 24;

    /** Rotation jitter range in degrees. */
    private static final float ROTATION_JITTER = 20.0f;

    /**
     * Retire reason codes stored in Member.retireReason, with −1 meaning none.
     */
    public static final int REASON_OPEN_FACE = 0;
    public static final int REASON_INVALID = 1;
    public static final int REASON_DOMAIN_LOST = 2;
    public static final int REASON_EXCLUDED = 3;
    public static final int REASON_EXPIRED = 4;

    /** One ambient fish inside a domain. */
    static final class Member {
        final long id;
        final String species;
        final FishSpec spec;
        final WaterDomain.BodyBox body;
        final ItemStack stack;
        final FishAnimationConfig anim;
        final long bornTick;
        final int lifetimeTicks;
        int slot;
        AABB bounds;
        Matrix4f retirementPose;
        /**
         * −1 until the first reseed gives the member an engine slot.
         */
        int engineIndex = -1;
        /**
         * Long.MIN_VALUE means not retiring. retireReason −1 goes with it.
         */
        long retireTick = Long.MIN_VALUE;
        int retireReason = -1;
        int fadeTicks = FADE_TICKS;
        float fade = 1.0f;

        Member(long id, String species, FishSpec spec, WaterDomain.BodyBox body, ItemStack stack,
                FishAnimationConfig anim, long bornTick, int lifetimeTicks) {
            this.id = id;
            this.species = species;
            this.spec = spec;
            this.body = body;
            this.stack = stack;
            this.anim = anim;
            this.bornTick = bornTick;
            this.lifetimeTicks = lifetimeTicks;
        }

        boolean retiring() {
            return retireTick != Long.MIN_VALUE;
        }
    }

    /** Runtime counters read by the diagnostics page. */
    public static final class Stats {
        public int domains, individuals, active, retiring;
        public long spawns, omissions;
        // Retirement-cause counters: one increments per retire decision with that reason.
        public long retireOpenFace, retireInvalid, retireDomainLost, retireExcluded, retireExpired;
        public long domainsLost, revivals;
        public long buildRejections;
        public long unhostable;
        public long retirements, rebuilds;
        public long domainBuilds;
        public double peakBuildMillis, totalBuildMillis;
        public int peakDiscoveryCells, peakDiscoveryColumns;
        public long discoveryCells, discoveryColumns;
        public long unloadedScans, truncatedColumns;
        public long columnsChanged, columnsEvicted, patchMerges, revalidationsDeferred;
        /**
         * MAX_VALUE means no sample recorded yet.
         */
        public double minSurfaceClearance = Double.MAX_VALUE;
        public double minBedClearance = Double.MAX_VALUE;
        /** Smallest live-member distance to an open face. */
        public double minOpenFaceDistance = Double.MAX_VALUE;
        public long outsideWater;
        public long rebuildInvalidatedCenters;
        public long spawnFitChecks, spawnFitFailures, bodyFitsFailures;
        public long steps, worldReads;
        public long ticks; public double totalTickMillis, peakTickMillis;
        public long renderFrames; public double totalSubmitMillis, peakSubmitMillis;
        public long samplerBuilds, unrepresentableOmissions, exclusions, contextGaps;
        /** Ticks on which no spawn was possible, by reason: no server context vs. an empty sampler. */
        public long spawnsBlockedNoContext, spawnsBlockedEmptyPool;
        public long retainedStores, retainedRestores, retainedExpiries;

        public double meanBuildMillis() {
            return domainBuilds == 0 ? 0.0 : totalBuildMillis / domainBuilds;
        }
    }

    private record SpeciesVisual(String species, ResourceLocation id, ItemStack stack, FishSpec spec, WaterDomain.BodyBox body, FishAnimationConfig anim) {
    }

    // `patch` is rebound (not final) whenever the live patch for this key is refreshed or revived;
    // `builtColumns` and the other built* fields snapshot the inputs of the last rebuild.
    static final class DomainState {
        final long patchKey;
        final FlockEngine engine = new FlockEngine(Tunables.GROUP);
        final List<Member> members = new ArrayList<>();

        final AmbientRandom speciesRandom;
        /** Per-slot spawn rolls: species and expiry chosen together. */
        AmbientPopulationRolls rolls = new AmbientPopulationRolls();
        WaterDiscovery.Patch patch;
        WaterDomain domain;
        int builtColumns = -1;
        // Long.MIN_VALUE = never built.
        long builtTick = Long.MIN_VALUE;
        // Duration of the last domain build, for the page readout.
        long buildNanos;
        boolean dying;
        boolean refilling;
        long refillSince;
        int spawnCount;
        long lastOmissionTick = Long.MIN_VALUE;
        boolean contextOk;
        long unknownSince = Long.MIN_VALUE;
        VisualSampler sampler;
        long appliedFingerprint = Long.MIN_VALUE;
        long builtGeometrySignature = Long.MIN_VALUE;
        long samplerGeometrySignature = Long.MIN_VALUE;
        float topMargin;
        /**
         * NaN never compares equal, so the first staleness check always sees a changed top margin.
         */
        float builtTopMargin = Float.NaN;
        long builtVersion = Long.MIN_VALUE;
        int builtPx, builtPy, builtPz;
        double waterVolume;

        DomainState(WaterDiscovery.Patch patch, long seed) {
            this.patch = patch;
            this.patchKey = patch.key();
            this.speciesRandom = new AmbientRandom(seed);
        }

        int originX() { return patch.originX(); }

        int originY() { return patch.originY(); }

        int originZ() { return patch.originZ(); }
    }

    private record Retained(long streamState, int spawnCount, long storedTick, AmbientPopulationRolls rolls) {
    }

    final WaterDiscovery discovery = new WaterDiscovery();
    /** World access adapter with read counters. */
    private final AmbientWaterSource source = new AmbientWaterSource();
    final Map<Long, DomainState> domains = new LinkedHashMap<>();
    final Stats stats = new Stats();
    private final Random random = new Random(20261013L);
    private final Random poseRandom = new Random(7L);
    /** species id → resolved ambient visual. */
    private final Map<String, SpeciesVisual> visuals = new LinkedHashMap<>();
    /** Species without a usable item, or whose locomotion does not match their animation. */
    private final Set<String> unrepresentable = new LinkedHashSet<>();

    /** Random stream, spawn count and rolls of domains whose patch went away, keyed by patch
     *  key, so a returning patch continues where it left off. Bounded (drop-oldest). */
    final Map<Long, Retained> retained = new LinkedHashMap<>();

    /** {@link #retireFinished} scratch, reused across ticks. */
    private final List<Member> scratchMembers = new ArrayList<>();

    private ClientLevel level;

    /** Fish submitted in the current render frame. */
    int worldSubmitsThisFrame;
    /** Why the last spawn attempt did not spawn, as readable cause text for the page. */
    String lastSpawnSkip = "not-ticked";

    public boolean start(ClientLevel level) {
        return start(level, AmbientBudget.forDensity(100));
    }

    /** Enter a world under the given budget. A full {@link #clear} runs first. */
    public boolean start(ClientLevel level, AmbientBudget budget) {
        if (level == null) return false;
        clear();
        this.level = level;
        this.source.setLevel(level);
        configure(budget);
        this.armed = true;
        return true;
    }

    /** The resolved budget — the spawn path reads its caps from here. */
    public AmbientBudget budget() { return budget; }

    /** Apply a budget change: spawning caps read it directly each tick; the
     *  discovery is reconfigured. Idempotent for an equal budget while armed. */
    public void configure(AmbientBudget budget) {
        // clear() resets armed, so start() always applies the budget even when it is equal.
        if (this.budget.equals(budget) && armed) return;
        this.budget = budget;
        this.discovery.configure(budget.radius(), WaterDiscovery.DEFAULT_Y_ABOVE, WaterDiscovery.DEFAULT_Y_BELOW, budget.columnsPerTick(), budget.cellsPerTick());
    }

    AmbientBudget budget = AmbientBudget.forDensity(100);

    /** Leave the world: drop every domain, engine, visual and retained state. Safe to call repeatedly. */
    public void clear() {
        // Only the gauge stats are reset; cumulative counters keep counting across worlds.
        this.patchDistances = Map.of();
        sampleGeometry.clear();
        this.armed = false;
        this.domains.clear();
        this.discovery.reset();
        this.source.setLevel(null);
        this.source.resetCounters();
        this.level = null;
        this.lastTick = Long.MIN_VALUE;
        this.nextId = 1;
        this.worldSubmitsThisFrame = 0;
        this.visuals.clear();
        this.unrepresentable.clear();
        this.retained.clear();
        this.scratchMembers.clear();
        this.depthScratch = new float[0];
        this.orderScratch = new int[0];
        this.stats.domains = this.stats.individuals = this.stats.active = this.stats.retiring = 0;
    }

    // ---- Read accessors for the page + HUD ----

    public boolean armed() {
        return armed;
    }

    public Stats stats() {
        return stats;
    }

    private final AmbientDiagnostics diagnostics = new AmbientDiagnostics(this);
    public AmbientDiagnostics diagnostics() { return diagnostics; }

    public WaterDiscovery discovery() {
        return discovery;
    }

    public AmbientWaterSource waterSource() {
        return source;
    }

    /** Fish submitted in the most recent render frame. */
    public int submitsThisFrame() {
        return worldSubmitsThisFrame;
    }

    public int domainCount() { return domains.size(); }

    /** Simulation steps run. */
    public long steps() { return stats.steps; }

    boolean armed;
    long lastTick = Long.MIN_VALUE;

    private long nextId = 1;

    /** Record why a spawn attempt did not spawn; returns 0 membership changes. */
    private int spawnSkip(String why) { lastSpawnSkip = why; return 0; }

    /** A patch key with a loaded block at its water surface and the patch's geometry fingerprint. */
    public record PatchSample(long patchKey, BlockPos pos, long geometrySignature) {}

    /** One sample point per live (non-dying) domain; domains without a loaded host column are skipped. */
    public List<PatchSample> patchSamples() {
        List<PatchSample> out = new ArrayList<>(domains.size());
        for (DomainState st : domains.values()) {
            if (st.dying) continue;
            PatchSample sample = sampleOf(st.patchKey);
            if (sample != null) out.add(sample);
        }
        // Prunes cache entries for patches that no longer have a domain, dying ones included.
        sampleGeometry.keySet().removeIf(key -> !domains.containsKey(key));
        return List.copyOf(out);
    }

    /** Cached geometry of one patch: the patch version and seed it was computed for, the sorted
     *  columns, their signature, and the column nearest to the seed. */
    private record SampleGeometry(long version, int seedX, int seedZ, List<WaterDiscovery.Column> sorted, long signature, @Nullable WaterDiscovery.Column nearest) {
        @Nullable
        public WaterDiscovery.Column nearest() { return nearest; }
    }
    private final Map<Long, SampleGeometry> sampleGeometry = new HashMap<>();

    private SampleGeometry sampleGeometry(WaterDiscovery.Patch patch) {
        long version = discovery.patchVersion(patch.key());
        SampleGeometry g = sampleGeometry.get(patch.key());
        // The cache is reused only while both the patch version and the seed column are unchanged.
        if (g != null && g.version() == version
                && g.seedX() == patch.seedX() && g.seedZ() == patch.seedZ()) return g;
        // Sort by (x, z) so the signature and the nearest-column choice don't depend on discovery order.
        List<WaterDiscovery.Column> columns = discovery.patchColumns(patch.key());
        columns.sort(Comparator.comparingInt(WaterDiscovery.Column::x)
                .thenComparingInt(WaterDiscovery.Column::z));
        g = new SampleGeometry(version, patch.seedX(), patch.seedZ(),
                List.copyOf(columns), geometrySignature(columns),
                nearestToSeed(patch, columns, false));
        sampleGeometry.put(patch.key(), g);
        return g;
    }

    /** The non-empty column nearest to the patch seed; ties go to the smaller (x, z). With
     *  {@code loadedOnly}, columns whose chunk is not loaded are skipped. */
    @Nullable
    private WaterDiscovery.Column nearestToSeed(WaterDiscovery.Patch patch,
            List<WaterDiscovery.Column> sorted, boolean loadedOnly) {
        Comparator<WaterDiscovery.Column> byDistance = Comparator
                .<WaterDiscovery.Column>comparingLong(c -> {
                    // Long arithmetic so squared offsets cannot overflow int.
                    long dx = c.x() - patch.seedX();
                    long dz = c.z() - patch.seedZ();
                    return dx * dx + dz * dz;
                })
                .thenComparingInt(WaterDiscovery.Column::x)
                .thenComparingInt(WaterDiscovery.Column::z);
        return sorted.stream()
                .filter(c -> !c.water().isEmpty() && !(loadedOnly && !loaded(c)))
                .min(byDistance).orElse(null);
    }

    /** Whether the chunk holding a column's water surface is loaded. */
    private boolean loaded(WaterDiscovery.Column c) {
        return level != null
                && level.hasChunkAt(new BlockPos(c.x(), (int) Math.floor(c.water().surfaceY() - 1.0e-4), c.z()));
    }

    /** The per-patch sample, or {@code null} when the patch is gone or no loaded column exists yet. */
    @Nullable
    private PatchSample sampleOf(long patchKey) {
        WaterDiscovery.Patch patch = discovery.patch(patchKey);
        if (patch == null) return null;
        SampleGeometry g = sampleGeometry(patch);
        // The cached nearest column is used when loaded; otherwise the nearest loaded one.
        WaterDiscovery.Column best = (g.nearest() != null && loaded(g.nearest())) ? g.nearest()
                : nearestToSeed(patch, g.sorted(), true);
        if (best == null) return null;
        int y = (int) Math.floor(best.water().surfaceY() - 1.0e-4);
        return new PatchSample(patchKey, new BlockPos(best.x(), y, best.z()), g.signature());
    }

    /** FNV-1a style fold of column keys, context signatures, truncation flags and water spans. */
    private static long geometrySignature(List<WaterDiscovery.Column> sortedColumns) {
        long hash = 0xcbf29ce484222325L;
        for (WaterDiscovery.Column c : sortedColumns) {
            // Standard 64-bit FNV offset basis and prime. Floats are folded by bit pattern, so the
            // result depends on column order and exact span values.
            hash = (hash ^ c.x()) * 0x100000001b3L;
            hash = (hash ^ c.z()) * 0x100000001b3L;
            hash = (hash ^ c.contextSignature()) * 0x100000001b3L;
            WaterColumn water = c.water();
            hash = (hash ^ (water.truncated() ? 1 : 0)) * 0x100000001b3L;
            for (int i = 0; i < water.spanCount(); i++) {
                hash = (hash ^ Float.floatToIntBits(water.lo(i))) * 0x100000001b3L;
                hash = (hash ^ Float.floatToIntBits(water.hi(i))) * 0x100000001b3L;
            }
        }
        return hash;
    }

    @Nullable
    private SpeciesVisual visualFor(ResourceLocation id, ClientLevel level) {
        String species = id.toString();
        SpeciesVisual cached = visuals.get(species);
        if (cached != null) return cached;
        // Failures are cached too, and are only forgotten by clear().
        if (unrepresentable.contains(species)) return null;
        Item item = BuiltInRegistries.ITEM.get(id);
        if (item == null || item == Items.AIR) {
            unrepresentable.add(species);
            return null;
        }
        ItemStack stack = new ItemStack(item);
        // The size is set before the descriptor is taken, so the spec length follows the profile
        // mean.
        ItemSizeHelper.setSize(stack, ambientSizeCm(item, level, DEFAULT_SIZE_CM));
        FishSpec spec = FishVisuals.descriptor(stack, level, false);
        FishAnimationConfig anim = FishVisuals.resolve(stack, level).animation();
        // A species whose spec locomotion differs from its animation's locomotion cannot be shown.
        if (spec.locomotion() != FishVisuals.locomotionOf(anim)) {
            unrepresentable.add(species);
            return null;
        }
        SpeciesVisual visual = new SpeciesVisual(species, id, stack, spec, bodyFor(spec.locomotion(), spec.length()), anim);
        visuals.put(species, visual);
        return visual;
    }

    /** Mean size of the species' fish profile, or {@code fallback} when there is none. */
    private static float ambientSizeCm(Item item, ClientLevel level, float fallback) {
        Optional<ResourceKey<Item>> key = BuiltInRegistries.ITEM.getResourceKey(item);
        if (key.isEmpty()) return fallback;
        // The profile is looked up under the same location as the item id.
        ResourceKey<FishProfile> profileKey = ResourceKey.create(FishtasticRegistries.FISH_PROFILE_REGISTRY_KEY,
                key.get().location());
        return level.registryAccess().registryOrThrow(FishtasticRegistries.FISH_PROFILE_REGISTRY_KEY)
                .getOptional(profileKey).map(p -> p.size().mean()).orElse(fallback);
    }

    /** The body box a fish of the given locomotion and length occupies. */
    public static WaterDomain.BodyBox bodyFor(Locomotion loco, float length) {
        // Example: length 0.4 → reach ≈ 0.283. The default case gives (0.283, 0.408, 0.408), and
        // bottom dwellers get (0.283, 0.4, 0).
        float reach = 0.7071f * length;
        return switch (loco) {
            case BENTHIC, ANCHORED -> new WaterDomain.BodyBox(reach, length, 0f);
            case GLIDE -> new WaterDomain.BodyBox(reach, reach + 0.08f, reach + 0.08f);
            case DRIFT -> new WaterDomain.BodyBox(reach, reach + 0.05f, reach + 0.05f);
            default -> new WaterDomain.BodyBox(reach, reach + 0.125f, reach + 0.125f);
        };
    }

    /** Advance the runtime by one game tick; does nothing while paused or for a tick already processed. */
    public void tick(Minecraft mc) {
        if (!armed) return;
        ClientLevel lvl = mc.level;
        if (lvl == null) {
            clear();
            return;
        }
        // A different level restarts the runtime, clearing all domains under the current budget.
        if (lvl != level) start(lvl, budget);
        if (mc.isPaused() || !lvl.tickRateManager().runsNormally()) return;
        long time = lvl.getGameTime();
        // Game time is used as a tick id, so a second call within the same game tick does nothing.
        if (time == lastTick) return;
        lastTick = time;
        long tickStarted = System.nanoTime();
        // The skip reason is reset before the player check, so a tick without a player reports
        // "no-spawn".
        lastSpawnSkip = "no-spawn";
        if (mc.player == null) return;
        BlockPos player = mc.player.blockPosition();
        int px = player.getX(), py = player.getY(), pz = player.getZ();
        discovery.tick(source, px, py, pz, time);
        syncDomains(time, px, py, pz);
        applyContexts(time);
        expireMembers(time);
        // Retirement checks run before updateFades, so a fish retired this tick gets its first
        // fade value in the same tick.
        retireAtFaces(time);
        updateFades(time);
        // Removals are counted first and their number is passed to spawnOne, so removals plus
        // spawns never exceed 2 per tick.
        int changes = retireFinished(time);
        changes += spawnOne(time, px, py, pz, changes);
        // Engines step after all membership changes of the tick, so they run on the reseeded
        // member set.
        stepEngines();
        dropDeadDomains(time);
        sweepRetained(time);
        // stats.individuals is refreshed here. spawnOne on the next tick reads this value for its
        // cap.
        recordStats();
        double millis = (System.nanoTime() - tickStarted) / 1e6;
        stats.ticks++;
        stats.totalTickMillis += millis;
        stats.peakTickMillis = Math.max(stats.peakTickMillis, millis);
    }

    /** Apply the server-provided species context to each domain. Without a context for 100 ticks,
     *  all members retire; a changed context or geometry rebuilds the sampler and reconciles members. */
    private void applyContexts(long time) {
        for (DomainState st : domains.values()) {
            AmbientContextStore.Context ctx = AmbientContextClient.store().freshContext(st.patchKey);
            st.contextOk = ctx != null;
            if (ctx == null) {
                stats.contextGaps++;
                if (st.unknownSince == Long.MIN_VALUE) st.unknownSince = time;
                // After 100 ticks without a context, every member retires. beginRetire ignores
                // fish already retiring, so repeating this each tick is harmless.
                if (time - st.unknownSince >= 100) {
                    for (Member member : st.members) {
                        beginRetire(st, member, REASON_INVALID, time);
                    }
                }
                continue;
            }
            st.unknownSince = Long.MIN_VALUE;
            // The fingerprint is not applied while the domain is unbuilt. The sampler is therefore
            // built on the first tick after the domain exists.
            if (st.domain == null) continue; // still building; sampler waits
            // Rebuild the sampler whenever the context fingerprint changes or the domain geometry
            // changed since the last sampler build.
            if (st.sampler == null || ctx.fingerprint() != st.appliedFingerprint
                    || st.samplerGeometrySignature != st.builtGeometrySignature) {
                st.appliedFingerprint = ctx.fingerprint();
                buildSampler(st, ctx);
                // Reconcile runs only together with a sampler rebuild, that is, when context or
                // geometry changed.
                reconcile(st, ctx, time);
            }
        }
    }

    /** Build the domain's species sampler from the context candidates that have a visual, pass the
     *  engine gate and have a placement in this domain. */
    private void buildSampler(DomainState st, AmbientContextStore.Context ctx) {
        List<WaterDiscovery.Column> placementColumns = discovery.columnsOf(st.patchKey);
        placementColumns.sort(Comparator.comparingInt(WaterDiscovery.Column::x)
                .thenComparingInt(WaterDiscovery.Column::z));
        int unrepresentableCount = 0;
        for (AmbientContextResponsePacket.Candidate candidate : ctx.candidates()) {
            // This loop also fills the visuals cache, which the lookups below rely on. A species
            // with no visual is counted again on every sampler build.
            if (visualFor(candidate.species(), level) == null) unrepresentableCount++;
        }
        st.sampler = VisualSampler.build(ctx.candidates(),
                id -> {
                    SpeciesVisual candidateVisual = visualFor(id, level);
                    return candidateVisual != null
                            && st.engine.passesGate(candidateVisual.spec().locomotion(), candidateVisual.spec().length())
                            && hasPlacement(st, candidateVisual, placementColumns);
                });
        stats.samplerBuilds++;
        st.samplerGeometrySignature = st.builtGeometrySignature;
        stats.unrepresentableOmissions += unrepresentableCount;
        stats.exclusions += st.sampler.omitted().size();
        float top = 0f;
        for (VisualSampler.Entry entry : st.sampler.entries()) {
            SpeciesVisual visual = visuals.get(entry.species());
            if (visual != null) top = Math.max(top, visual.body().above());
        }
        // The largest upward body extent among sampled species. A change to it marks the domain
        // stale in syncDomains.
        st.topMargin = top;
    }

    /** True when the species' body fits at its placement height over any of up to 32 probed
     *  columns of this domain. */
    private static boolean hasPlacement(DomainState st, SpeciesVisual visual, List<WaterDiscovery.Column> columns) {
        WaterDomain.BodyBox body = visual.body();
        int probes = Math.min(32, columns.size());
        for (int i = 0; i < probes; i++) {
            // Probes are spread evenly across the sorted columns. Example: 100 columns, 32 probes
            // → indices 0, 3, 6, …, 96.
            WaterDiscovery.Column c = columns.get(i * columns.size() / probes);
            float l = c.x() + 0.5f - st.originX(), d = c.z() + 0.5f - st.originZ();
            if ((visual.spec().locomotion() == Locomotion.BENTHIC || visual.spec().locomotion() == Locomotion.ANCHORED)
                    && !Float.isFinite(st.domain.bedAt(l, d))) continue;
            float low = st.domain.bottomAt(l, d) + body.below() + 0.02f;
            float high = st.domain.surfaceAt(l, d) - body.above() - 0.02f;
            // The fixed 0.5 picks a mid placement; the spawn path draws this value at random
            // instead.
            float y = AmbientPlacement.height(visual.spec().locomotion(), st.domain.bedAt(l, d), low, high, 0.5f);
            if (high > low && st.domain.bodyFits(l, y, d, body)) return true;
        }
        return false;
    }

    /** Retire every member whose species is no longer in the context's candidate pool. */
    private void reconcile(DomainState st, AmbientContextStore.Context ctx, long time) {
        Set<String> pool = new HashSet<>(ctx.candidates().size());
        for (AmbientContextResponsePacket.Candidate candidate : ctx.candidates()) {
            // Species are compared as id strings, the same form Member.species holds.
            pool.add(candidate.species().toString());
        }
        for (Member m : st.members) {
            if (m.retiring()) continue;
            if (pool.contains(m.species)) continue;
            beginRetire(st, m, REASON_EXCLUDED, time);
        }
    }

    private void expireMembers(long time) {
        for (DomainState st : domains.values()) {
            for (Member m : st.members) {
                if (m.retiring()) continue;
                if (time - m.bornTick >= m.lifetimeTicks) beginRetire(st, m, REASON_EXPIRED, time);
            }
        }
    }

    /** Refresh / add / kill domains from the selected patches, close refills and run at most one rebuild. */
    private void syncDomains(long time, int px, int py, int pz) {
        List<WaterDiscovery.Patch> live = new ArrayList<>();
        for (WaterDiscovery.Patch p : discovery.livePatches()) {
            if (p.columns() >= MIN_PATCH_COLUMNS) live.add(p);
        }
        // Patches that currently host fish are passed to the selection as occupied.
        HashSet<Long> occupied = new HashSet<>();
        for (DomainState st : domains.values()) {
            if (!st.dying && !st.members.isEmpty()) occupied.add(st.patchKey);
        }
        AmbientPatchSelection.Selection selection = AmbientPatchSelection.select(
                live, discovery.nearestSquaredDistances(px, pz), occupied, budget.domains());
        live = selection.patches();
        patchDistances = selection.distances();

        // Existing domains: refresh, revive or start dying depending on whether their patch is still selected.
        for (DomainState st : domains.values()) {
            boolean stillLive = false;
            for (WaterDiscovery.Patch p : live) {
                if (p.key() != st.patchKey) continue;
                if (st.dying) revive(st, p, time);
                else st.patch = p;
                stillLive = true;
                break;
            }
            if (!stillLive) beginDying(st, time);
        }
        for (WaterDiscovery.Patch p : live) {
            DomainState st = domains.get(p.key());
            if (st != null) continue;
            // The cap counts dying domains too, so a new patch waits until a dying one is dropped.
            if (domains.size() >= budget.domains()) break;
            // The patch key seeds the species stream. A patch adopted without retained state still
            // replays the same sequence.
            DomainState adopted = new DomainState(p, p.key());
            // Restore before the domain is visible, so its first spawn already uses the continued
            // stream.
            restoreRetained(adopted, time);
            domains.put(p.key(), adopted);
        }

        // Refill ends once the patch regrew to its built size or the timeout passed.
        for (DomainState st : domains.values()) {
            // Math.max guards the −1 "never built" value. Refill ends when the patch has regrown
            // to its last built size, or after 200 ticks.
            if (st.refilling && (st.patch.columns() >= Math.max(0, st.builtColumns) || time - st.refillSince >= REFILL_TIMEOUT_TICKS)) {
                st.refilling = false;
            }
        }

        // Rebuild at most one stale domain per tick, the nearest one.
        DomainState nearestStale = null;
        int bestDistance = Integer.MAX_VALUE;
        for (DomainState st : domains.values()) {
            if (st.dying || st.refilling) continue;
            int distance = patchDistance(st.patch);
            // && binds tighter than ||, so only the inputsMoved term is throttled. An unbuilt
            // domain, a changed column count or a changed top margin forces a rebuild at once.
            // Example: built at tick 100, player moves at 105 → next rebuild no earlier than tick
            // 120.
            boolean inputsMoved = st.builtVersion != discovery.patchVersion(st.patchKey)
                    || st.builtPx != px || st.builtPy != py || st.builtPz != pz;
            // Patch version or player movement only forces a rebuild once per interval.
            boolean stale = st.builtTick == Long.MIN_VALUE
                    || st.builtColumns != st.patch.columns()
                    || st.builtTopMargin != st.topMargin
                    || inputsMoved && !recent(st.builtTick, time, REBUILD_INTERVAL_TICKS);
            // Strict <: a stale domain whose patch has no recorded distance is never rebuilt here.
            if (stale && distance < bestDistance) {
                bestDistance = distance;
                nearestStale = st;
            }
        }
        if (nearestStale != null) rebuild(nearestStale, time, px, py, pz);
    }

    /** Whether {@code tick} is set and lies less than {@code window} ticks before {@code now}. */
    static boolean recent(long tick, long now, long window) {
        return tick != Long.MIN_VALUE && now - tick < window;
    }

    private void beginDying(DomainState st, long time) {
        // Refill is cancelled even for an already dying domain, before the early return.
        st.refilling = false;
        if (st.dying) return;
        st.dying = true;
        if (!st.members.isEmpty()) stats.domainsLost++;
        for (Member m : st.members) beginRetire(st, m, REASON_DOMAIN_LOST, time);
    }

    /** Bring a dying domain back whose patch is selected again: cancel domain-lost retirements,
     *  force a rebuild and enter refill. */
    private void revive(DomainState st, WaterDiscovery.Patch patch, long time) {
        st.dying = false;
        st.patch = patch;
        st.builtTick = Long.MIN_VALUE;
        // Refill holds off the forced rebuild (builtTick reset) until the patch regrows or the
        // refill times out.
        st.refilling = true;
        st.refillSince = time;
        stats.revivals++;
        for (Member m : st.members) {
            // Only domain-lost retirements are undone. Fish retiring for other reasons keep
            // fading.
            if (m.retireReason != REASON_DOMAIN_LOST) continue;
            m.retireTick = Long.MIN_VALUE;
            m.retireReason = -1;
            m.fade = 1.0f;
            m.retirementPose = null;
        }
    }

    /** Rebuild one patch's water domain from its discovered columns and revalidate its members. */
    private void rebuild(DomainState st, long time, int px, int py, int pz) {
        if (invariantStats) diagnostics.rebuilding(st, time, px, py, pz);
        List<WaterDiscovery.Column> columns = discovery.columnsOf(st.patchKey);
        // The built* inputs are recorded before the build can fail or find no columns. A rejected
        // build is therefore not retried every tick, only once one of these inputs differs again.
        st.builtTick = time;
        st.builtColumns = st.patch.columns();
        st.builtTopMargin = st.topMargin;
        st.builtVersion = discovery.patchVersion(st.patchKey);
        st.builtPx = px;
        st.builtPy = py;
        st.builtPz = pz;

        if (columns.isEmpty()) {
            beginDying(st, time);
            return;
        }

        int bandTop = py + discovery.yAbove(), bandBottom = py - discovery.yBelow();
        boolean[] faces = new boolean[6];
        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE;

        // Truncated columns touching the scan band open the bottom/top faces; only the top water span
        // is used, clamped to DISPLAY_DEPTH below its surface (which opens the bottom).
        List<WaterDomain.Column> domainColumns = new ArrayList<>(columns.size());
        st.waterVolume = 0.0;
        for (WaterDiscovery.Column c : columns) {
            boolean bottomOpen = c.water().truncated() && c.water().touchesBandBottom(bandBottom);
            boolean topOpen = c.water().truncated() && c.water().touchesBandTop(bandTop);
            if (bottomOpen) faces[2] = true;
            if (topOpen) faces[3] = true;
            int span = c.water().spanCount() - 1;
            float lo = c.water().lo(span), hi = c.water().hi(span);
            // Example: water from 60 to 66 is clamped to 62..66, and the bottom face opens.
            if (hi - lo > DISPLAY_DEPTH) {
                lo = hi - DISPLAY_DEPTH;
                bottomOpen = true;
                faces[2] = true;
            }
            domainColumns.add(new WaterDomain.Column(c.x(), c.z(), new float[]{lo, hi}, bottomOpen));
            // Each column adds its depth minus 0.25, never below 0. Example: 3 deep → 2.75, 0.2
            // deep → 0. The target count is derived from the total.
            st.waterVolume += Math.max(0.0, hi - lo - 0.25);
            minX = Math.min(minX, c.x());
            maxX = Math.max(maxX, c.x());
            minZ = Math.min(minZ, c.z());
            maxZ = Math.max(maxZ, c.z());
        }
        // Columns reaching the discovery radius mark that horizontal face as open.
        int radius = discovery.radius();
        // Face indices as set here: 0 −x, 1 +x, 2 bottom, 3 top, 4 −z, 5 +z. Example: radius 32,
        // px 100, maxX 132 → face 1 opens.
        if (maxX - px >= radius) faces[1] = true;
        if (px - minX >= radius) faces[0] = true;
        if (maxZ - pz >= radius) faces[5] = true;
        if (pz - minZ >= radius) faces[4] = true;

        long started = System.nanoTime();
        WaterDomain built = WaterDomain.build(domainColumns, st.originX(), st.originY(), st.originZ(), st.topMargin, faces);
        st.buildNanos = System.nanoTime() - started;
        stats.domainBuilds++;
        stats.totalBuildMillis += st.buildNanos / 1e6;
        stats.peakBuildMillis = Math.max(stats.peakBuildMillis, st.buildNanos / 1e6);
        // A null build whose grid does not fit is only counted. The domain keeps whatever domain
        // it had and stays alive. Any other null build starts dying.
        if (built == null) {
            if (!WaterDomain.gridFits(domainColumns)) {
                stats.buildRejections++;
                return;
            }
            beginDying(st, time);
            return;
        }
        st.domain = built;
        // Fingerprint the built geometry so applyContexts can tell when the sampler is stale.
        columns.sort(Comparator.comparingInt(WaterDiscovery.Column::x)
                .thenComparingInt(WaterDiscovery.Column::z));
        st.builtGeometrySignature = geometrySignature(columns);
        // Reseed before revalidating, so that index i below addresses this member's engine slot in
        // the rebuilt engine.
        reseed(st);
        stats.rebuilds++;

        // Revalidate members against the fresh domain.
        for (int i = 0; i < st.members.size(); i++) {
            Member m = st.members.get(i);
            if (m.retiring()) continue;
            if (!st.engine.residentFits(i, m.spec)) {
                stats.unhostable++;
                beginRetire(st, m, REASON_INVALID, time);
                continue;
            }
            // A center outside the water is only counted here. Whether the member retires is
            // decided by the body-fit check below.
            if (!built.contains(st.engine.posL()[i], st.engine.posY()[i], st.engine.posD()[i])) {
                stats.rebuildInvalidatedCenters++;
                if (invariantStats) {
                    Fishtastic.LOGGER.info("[ambient-invariant] rebuild invalidated id={} species={} columns={} refilling={} xyz={}/{}/{}",
                            m.id,
                            m.species,
                            st.builtColumns,
                            st.refilling,
                            st.engine.posL()[i],
                            st.engine.posY()[i],
                            st.engine.posD()[i]);
                }
            }
            if (!built.bodyFits(st.engine.posL()[i], st.engine.posY()[i], st.engine.posD()[i], m.body)) {
                beginRetire(st, m, REASON_INVALID, time);
            }
        }
    }

    private void reseed(DomainState st) {
        if (st.domain == null) return;
        int n = st.members.size();
        FishSpec[] specs = new FishSpec[n];
        int[] carry = new int[n];
        for (int i = 0; i < n; i++) {
            Member m = st.members.get(i);
            specs[i] = m.spec;
            // A new member carries -1 here, having no prior engine state. Existing members carry
            // the index they had before this rebuild.
            carry[i] = m.engineIndex;
        }
        // Rebuild the engine with the current members, carrying state over from their previous indices.
        st.engine.rebuildPreserving(specs, carry, st.patchKey, 0.0f, ROTATION_JITTER, st.domain);
        // Invariant relied on everywhere: after a reseed, a member's list index equals its engine
        // index. posL()[i], renderX[i] and the like are read with the member's list position, so
        // any change to the member list must be followed by a reseed.
        for (int i = 0; i < n; i++) st.members.get(i).engineIndex = i;
    }

    /** Mark a fish retiring with the given reason, which starts its fade. */
    private void beginRetire(DomainState st, Member m, int reason, long time) {
        if (m.retiring()) return;
        m.retireTick = time;
        m.retireReason = reason;
        // Excluded and expired fish fade over 40 ticks; the other reasons over FADE_TICKS.
        m.fadeTicks = reason == REASON_EXCLUDED || reason == REASON_EXPIRED ? 40 : FADE_TICKS;
        // Count the decision, not the later removal.
        if (reason == REASON_OPEN_FACE) stats.retireOpenFace++;
        else if (reason == REASON_INVALID) stats.retireInvalid++;
        else if (reason == REASON_DOMAIN_LOST) stats.retireDomainLost++;
        else if (reason == REASON_EXCLUDED) stats.retireExcluded++;
        else if (reason == REASON_EXPIRED) stats.retireExpired++;
    }

    /** Remove fully faded members, at most MEMBERSHIP_CHANGES_PER_TICK per tick. Returns the count removed. */
    private int retireFinished(long time) {
        int removed = 0;
        for (DomainState st : domains.values()) {
            scratchMembers.clear();
            for (Member m : st.members) {
                // One counter across all domains caps total removals per tick at 2. Fish beyond
                // the cap stay at fade 0 until a later tick.
                if (m.retiring() && m.fade <= 0.0f && removed < MEMBERSHIP_CHANGES_PER_TICK) {
                    scratchMembers.add(m);
                    removed++;
                }
            }
            if (scratchMembers.isEmpty()) continue;
            st.members.removeAll(scratchMembers);
            stats.retirements += scratchMembers.size();
            // Removal shifts indices, so the engine is rebuilt to restore index alignment.
            reseed(st);
        }
        return removed;
    }

    /** Update retirement fades: time-driven over fadeTicks; an open-face retirement also fades
     *  with the distance to the open face. Fades never increase. */
    private void updateFades(long time) {
        for (DomainState st : domains.values()) {
            WaterDomain d = st.domain;
            for (int i = 0; i < st.members.size(); i++) {
                Member m = st.members.get(i);
                if (!m.retiring()) continue;
                // Linear from 1 at retireTick to 0 after fadeTicks ticks. Example: fadeTicks 24,
                // 12 ticks in → 0.5.
                float timeFade = 1.0f - (float) (time - m.retireTick) / m.fadeTicks;
                float fade = timeFade;
                if (m.retireReason == REASON_OPEN_FACE && d != null) {
                    float open = d.openFaceDistance(st.engine.posL()[i], st.engine.posY()[i], st.engine.posD()[i]);
                    if (open != Float.MAX_VALUE) {
                        // The open-face fade scales over the same 0.6 used to trigger the
                        // retirement, then is squared. Example: 0.3 from the face → 0.5² = 0.25.
                        float t = Math.max(0.0f, Math.min(1.0f, open / 0.6f));
                        fade = Math.min(fade, t * t);
                    }
                }
                // Taking the min with the stored fade keeps fades from increasing. The value is
                // clamped to [0, 1].
                m.fade = Math.max(0.0f, Math.min(Math.min(m.fade, 1.0f), fade));
            }
        }
    }

    /** Remove dying domains without members, retaining their state. */
    private void dropDeadDomains(long time) {
        Iterator<Map.Entry<Long, DomainState>> it = domains.entrySet().iterator();
        while (it.hasNext()) {
            DomainState st = it.next().getValue();
            if (st.dying && st.members.isEmpty()) {
                retainState(st, time);
                it.remove();
            }
        }
    }

    /** Store a domain's random stream, spawn count and rolls; at most 16 entries, dropping the oldest. */
    private void retainState(DomainState st, long time) {
        // Replacing an existing key never evicts. Otherwise, with 16 entries, the one with the
        // smallest storedTick is dropped.
        if (retained.size() >= 16 && !retained.containsKey(st.patchKey)) {
            Map.Entry<Long, Retained> oldest = null;
            for (Map.Entry<Long, Retained> entry : retained.entrySet()) {
                if (oldest == null || entry.getValue().storedTick() < oldest.getValue().storedTick()) {
                    oldest = entry;
                }
            }
            if (oldest != null) {
                retained.remove(oldest.getKey());
                stats.retainedExpiries++;
            }
        }
        retained.put(st.patchKey, new Retained(st.speciesRandom.state(), st.spawnCount, time, st.rolls));
        stats.retainedStores++;
    }

    private void restoreRetained(DomainState st, long time) {
        // The entry is removed whether or not it is still usable.
        Retained state = retained.remove(st.patchKey);
        if (state == null) return;
        // Retained state is only restored within 600 ticks of being stored.
        if (time - state.storedTick() > 600) {
            stats.retainedExpiries++;
            return;
        }
        st.speciesRandom.restore(state.streamState());
        st.rolls = state.rolls();
        st.spawnCount = state.spawnCount();
        stats.retainedRestores++;
    }

    private void sweepRetained(long time) {
        retained.entrySet().removeIf(entry -> {
            boolean expired = time - entry.getValue().storedTick() > 600;
            if (expired) stats.retainedExpiries++;
            return expired;
        });
    }

    /** Spawn at most one new fish into the nearest eligible domain below its target. Returns the
     *  membership changes applied (0 or 1). */
    private int spawnOne(long time, int px, int py, int pz, int changesSoFar) {
        if (changesSoFar >= MEMBERSHIP_CHANGES_PER_TICK) return spawnSkip("changes");
        if (stats.individuals >= budget.individuals()) return spawnSkip("cap");

        // Nearest eligible domain.
        DomainState best = null;
        int bestDistance = Integer.MAX_VALUE;
        int dying = 0, unbuilt = 0, full = 0, retry = 0, noCtx = 0, empty = 0;
        for (DomainState st : domains.values()) {
            if (st.dying) { dying++; continue; }
            if (st.domain == null) { unbuilt++; continue; }
            if (st.members.size() >= targetFor(st)) { full++; continue; }
            // A domain that just failed to place a fish is skipped for 20 ticks.
            if (recent(st.lastOmissionTick, time, OMISSION_RETRY_TICKS)) { retry++; continue; }
            if (!st.contextOk) { noCtx++; continue; }
            if (st.sampler == null || st.sampler.isEmpty()) { empty++; continue; }
            int distance = patchDistance(st.patch);
            // Strict <: a domain with no recorded distance (MAX_VALUE) is never chosen, and ties
            // keep the first domain in insertion order.
            if (distance < bestDistance) {
                bestDistance = distance;
                best = st;
            }
        }
        if (best == null) {
            // A blocked tick is counted only when no domain is eligible. A missing context takes
            // precedence over an empty pool.
            if (noCtx > 0) stats.spawnsBlockedNoContext++;
            else if (empty > 0) stats.spawnsBlockedEmptyPool++;
            return spawnSkip("none d=" + dying + " u=" + unbuilt + " f=" + full + " r=" + retry + " c=" + noCtx + " e=" + empty);
        }

        // Lowest slot number in 0..63 that no member of this domain holds.
        int slot = 0;
        while (slot < MAX_INDIVIDUALS) {
            boolean occupied = false;
            for (Member member : best.members) {
                if (member.slot == slot) {
                    occupied = true;
                    break;
                }
            }
            if (!occupied) break;
            slot++;
        }
        if (slot == MAX_INDIVIDUALS) return spawnSkip("slots");

        DomainState chosen = best;
        // The choice is keyed by slot and the applied context fingerprint. The predicate says
        // whether a species is still offered by the sampler. The supplier draws a fresh species
        // and expiry, both from the domain's own stream, which is what retention preserves.
        AmbientPopulationRolls.Choice choice = best.rolls.choose(slot, best.appliedFingerprint, time,
                species -> chosen.sampler.entries().stream().anyMatch(entry -> entry.species().equals(species)),
                () -> new AmbientPopulationRolls.Choice(chosen.sampler.sample(chosen.speciesRandom),
                        time + AmbientTuning.lifetimeTicks(chosen.speciesRandom)));
        String species = choice.species();
        // The count advances even when no species comes back, so every roll attempt is counted.
        best.spawnCount++;
        if (species == null) return spawnSkip("norep");
        SpeciesVisual visual = visuals.get(species);
        if (visual == null) return spawnSkip("novisual " + species);

        FishSpec spec = visual.spec();
        WaterDomain.BodyBox body = visual.body();

        // Mirroring draws from the shared random, not the domain stream. It therefore does not
        // shift the retained species sequence.
        boolean mirrored = random.nextBoolean();
        spec = new FishSpec(spec.length(), spec.locomotion(), mirrored, spec.species(), spec.shelterUse());

        if (!best.engine.passesGate(spec.locomotion(), spec.length())) {
            best.lastOmissionTick = time;
            stats.omissions++;
            return spawnSkip("gate " + spec.species());
        }

        float[] found = new float[3];
        if (!findSpawn(best, spec, body, px, pz, found)) {
            best.lastOmissionTick = time;
            stats.omissions++;
            return spawnSkip("nowhere " + spec.species());
        }
        spawnSkip("spawned " + spec.species());

        Member m = new Member(nextId++, species, spec, body, visual.stack().copy(), visual.anim(),
                time, (int) Math.max(1L, choice.expiresTick() - time));
        m.slot = slot;
        best.members.add(m);
        // The reseed appends the new member's engine slot last, matching idx = size − 1. placeFish
        // then sets its position.
        reseed(best);
        int idx = best.members.size() - 1;
        best.engine.placeFish(idx, found[0], found[1], found[2]);
        if (invariantStats) {
            stats.spawnFitChecks++;
            if (!best.domain.bodyFits(best.engine.posL()[idx], best.engine.posY()[idx], best.engine.posD()[idx], body)) {
                stats.spawnFitFailures++;
            }
        }
        stats.spawns++;
        return 1;
    }

    /** Target member count for a domain, from its water volume. */
    int targetFor(DomainState st) {
        return budget.target(st.waterVolume);
    }

    /** Find a spawn position between SPAWN_NEAREST and SPAWN_RADIUS from the player inside this
     *  domain, clear of other members and the open faces; may fail after SPAWN_ATTEMPTS draws.
     *  Writes local coords into out. */
    private boolean findSpawn(DomainState st, FishSpec spec, WaterDomain.BodyBox body, int px, int pz, float[] out) {
        WaterDomain d = st.domain;
        if (d == null) return false;
        for (int attempt = 0; attempt < SPAWN_ATTEMPTS; attempt++) {
            // Square draw, rejected outside the ring.
            float wx = px + 0.5f + (random.nextFloat() * 2.0f - 1.0f) * SPAWN_RADIUS;
            float wz = pz + 0.5f + (random.nextFloat() * 2.0f - 1.0f) * SPAWN_RADIUS;
            float dx = wx - (px + 0.5f), dz = wz - (pz + 0.5f);
            float dist2 = dx * dx + dz * dz;
            if (dist2 < SPAWN_NEAREST * SPAWN_NEAREST || dist2 > SPAWN_RADIUS * SPAWN_RADIUS) continue;

            // World coordinates become domain-local ones by subtracting the patch origin. Engine
            // positions and WaterDomain queries use local coordinates.
            float l = wx - st.originX(), dep = wz - st.originZ();
            if ((spec.locomotion() == Locomotion.BENTHIC || spec.locomotion() == Locomotion.ANCHORED)
                    && !Float.isFinite(d.bedAt(l, dep))) continue;
            float bed = d.bottomAt(l, dep);
            float surface = d.surfaceAt(l, dep);
            if (!Float.isFinite(bed) || !Float.isFinite(surface)) continue;
            float lo = bed + body.below() + 0.02f, hi = surface - body.above() - 0.02f;
            if (hi <= lo) continue;
            float y = AmbientPlacement.height(spec.locomotion(), d.bedAt(l, dep), lo, hi, random.nextFloat());
            // The margin 0.65000004 is above the 0.6 that retireAtFaces uses. A fresh fish is
            // therefore not retired at an open face on the next tick.
            if (!d.bodyFits(l, y, dep, body) || d.openFaceDistance(l, y, dep) <= 0.65000004f) continue;
            boolean crowded = false;
            for (int i = 0; i < st.members.size(); i++) {
                float dl = st.engine.posL()[i] - l, dy = st.engine.posY()[i] - y, dd = st.engine.posD()[i] - dep;
                // Compared squared: with separation 0.5, any existing member within 0.25 squared
                // distance rejects the draw.
                if (dl * dl + dy * dy + dd * dd < SPAWN_SEPARATION * SPAWN_SEPARATION) { crowded = true; break; }
            }
            if (crowded) continue;
            out[0] = l;
            out[1] = y;
            out[2] = dep;
            return true;
        }
        return false;
    }

    /** Advance every built domain engine one step, with the player's eye as watcher. */
    private void stepEngines() {
        Minecraft mc = Minecraft.getInstance();
        Vec3 eye = mc.player != null ? mc.player.getEyePosition() : null;
        for (DomainState st : domains.values()) {
            if (st.domain == null) continue;
            // The watcher is given in domain-local coordinates, like the engine positions.
            if (eye != null) st.engine.setWatcher(true,
                    (float) (eye.x - st.originX()), (float) (eye.y - st.originY()), (float) (eye.z - st.originZ()));
            else st.engine.setWatcher(false, 0f, 0f, 0f);
            st.engine.step();
            stats.steps++;
        }
    }

    /** Enable or disable the invariant checks and their logging. */
    public static void setInvariantStats(boolean enabled) { invariantStats = enabled; }
    private static boolean invariantStats;

    private void recordStats() {
        WaterDiscovery.Counters c = discovery.counters();
        stats.peakDiscoveryCells = Math.max(stats.peakDiscoveryCells, c.cellsThisTick);
        stats.peakDiscoveryColumns = Math.max(stats.peakDiscoveryColumns, c.scansThisTick);
        stats.discoveryCells = c.cellsClassified;
        stats.discoveryColumns = c.columnsScanned;
        stats.unloadedScans = c.unloadedScans;
        stats.truncatedColumns = c.truncatedColumns;
        stats.columnsChanged = c.columnsChanged;
        stats.columnsEvicted = c.columnsEvicted;
        stats.patchMerges = c.patchMerges;
        stats.revalidationsDeferred = c.revalidationsDeferred;
        stats.worldReads = source.flagReads() + source.fluidReads() + source.collisionReads();
        stats.domains = domains.size();
        int active = 0, retiring = 0;
        for (DomainState st : domains.values()) {
            for (int i = 0; i < st.members.size(); i++) {
                Member m = st.members.get(i);
                if (m.retiring()) retiring++;
                else {
                    active++;
                    WaterDomain d = st.domain;
                    if (d == null || !invariantStats) continue;
                    float l = st.engine.posL()[i];
                    float y = st.engine.posY()[i];
                    float dz = st.engine.posD()[i];
                    if (!d.contains(l, y, dz)) stats.outsideWater++;
                    if (!d.bodyFits(l, y, dz, m.body)) stats.bodyFitsFailures++;
                    float surface = d.surfaceAt(l, dz);
                    float bed = d.bedAt(l, dz);
                    if (Float.isFinite(surface)) stats.minSurfaceClearance = Math.min(stats.minSurfaceClearance, surface - y);
                    if (Float.isFinite(bed)) stats.minBedClearance = Math.min(stats.minBedClearance, y - bed);
                    double open = d.openFaceDistance(l, y, dz);
                    if (open != Float.MAX_VALUE) stats.minOpenFaceDistance = Math.min(stats.minOpenFaceDistance, open);
                }
            }
        }
        stats.active = active;
        stats.retiring = retiring;
        stats.individuals = active + retiring;
    }

    /** Retire active members whose chunk is unloaded (invalid) or that came within 0.6 of an open face. */
    private void retireAtFaces(long time) {
        for (DomainState st : domains.values()) {
            WaterDomain d = st.domain;
            if (d == null) continue;
            for (int i = 0; i < st.members.size(); i++) {
                Member m = st.members.get(i);
                if (m.retiring()) continue;
                // A fish whose chunk is unloaded retires as invalid rather than by open face.
                if (!level.hasChunkAt(BlockPos.containing(st.originX() + st.engine.posL()[i], st.originY() + st.engine.posY()[i], st.originZ() + st.engine.posD()[i]))) {
                    beginRetire(st, m, REASON_INVALID, time);
                    continue;
                }
                float open = d.openFaceDistance(st.engine.posL()[i], st.engine.posY()[i], st.engine.posD()[i]);
                if (open <= 0.6f) beginRetire(st, m, REASON_OPEN_FACE, time);
            }
        }
    }

    /** Patch distances to the player from the current tick's patch selection. */
    private Map<Long, Integer> patchDistances = Map.of();

    private int patchDistance(WaterDiscovery.Patch p) {
        return patchDistances.getOrDefault(p.key(), Integer.MAX_VALUE);
    }

    public void submitWorld(PoseStack poses, MultiBufferSource buffers, Frustum frustum, float partialTick) {
        // Reset first, so early returns report zero fish for this frame.
        worldSubmitsThisFrame = 0;
        Minecraft mc = Minecraft.getInstance();
        // Until tick() has caught up with a new level, nothing is drawn.
        if (!armed || mc.level != level) return;
        long submitStarted = System.nanoTime();
        Camera camera = mc.gameRenderer.getMainCamera();
        Vec3 cam = camera.getPosition();
        Vector3f forward = camera.getLookVector();
        float t = level.getGameTime() + partialTick;
        for (DomainState st : domains.values()) {
            int n = st.members.size();
            if (st.domain == null || n == 0) continue;
            // Interpolate before reading renderX/Y/Z for this frame.
            st.engine.interpolate(partialTick);
            // Scratch arrays only grow; clear() shrinks them.
            if (depthScratch.length < n) {
                depthScratch = new float[n];
                orderScratch = new int[n];
            }
            for (int i = 0; i < n; i++) {
                orderScratch[i] = i;
                Matrix4f frozen = st.members.get(i).retirementPose;
                // A frozen pose's translation is local to the domain origin, because it was built
                // without the camera offset. Depth uses it in place of the engine position.
                depthScratch[i] = (float) ((st.originX() + (frozen == null ? st.engine.renderX[i] : frozen.m30()) - cam.x) * forward.x()
                        + (st.originY() + (frozen == null ? st.engine.renderY[i] : frozen.m31()) - cam.y) * forward.y()
                        + (st.originZ() + (frozen == null ? st.engine.renderZ[i] : frozen.m32()) - cam.z) * forward.z());
            }
            // Sort back to front by depth along the view direction.
            for (int k = 1; k < n; k++) {
                int i = orderScratch[k];
                int at = k;
                // Insertion sort on descending depth, so the farthest fish is drawn first. The
                // strict < keeps fish of equal depth in member order, which keeps the draw order
                // stable from frame to frame.
                while (at > 0 && depthScratch[orderScratch[at - 1]] < depthScratch[i]) {
                    orderScratch[at] = orderScratch[at - 1];
                    at--;
                }
                orderScratch[at] = i;
            }
            for (int k = 0; k < n; k++) {
                int i = orderScratch[k];
                Member m = st.members.get(i);
                double x = st.originX() + st.engine.renderX[i];
                double y = st.originY() + st.engine.renderY[i];
                double z = st.originZ() + st.engine.renderZ[i];
                if (m.retirementPose != null) {
                    x = st.originX() + m.retirementPose.m30();
                    y = st.originY() + m.retirementPose.m31();
                    z = st.originZ() + m.retirementPose.m32();
                }
                // Cull radius is at least one block, otherwise twice the fish length. Example: 0.3
                // → 1.0, 0.8 → 1.6.
                double radius = Math.max(1.0, st.engine.lengths[i] * 2.0);
                if (!level.hasChunkAt(BlockPos.containing(x, y, z))
                        || !frustum.isVisible(new AABB(x - radius, y - radius, z - radius, x + radius, y + radius, z + radius))) continue;
                poses.pushPose();
                poses.translate(st.originX() - cam.x, st.originY() - cam.y, st.originZ() - cam.z);
                if (m.retiring()) {
                    // A retiring fish keeps the pose it had when its first retiring frame was drawn.
                    if (m.retirementPose == null) {
                        // Built in a fresh stack so the stored matrix excludes the camera
                        // translation applied above. mulPose then reapplies it relative to this
                        // frame's origin offset.
                        PoseStack frozen = new PoseStack();
                        GroupFishPose.apply(frozen, st.engine, m.anim, i, t, 0f, 0f, 0f, poseRandom);
                        m.retirementPose = new Matrix4f(frozen.last().pose());
                    }
                    poses.mulPose(m.retirementPose);
                } else {
                    GroupFishPose.apply(poses, st.engine, m.anim, i, t, 0f, 0f, 0f, poseRandom);
                }
                if (m.fade < 1.0f) {
                    // Model bounds are computed once per member, on its first faded frame.
                    if (m.bounds == null) m.bounds = AmbientModelBounds.of(m.stack, level);
                    AmbientFishFade.apply(poses, m.fade, m.anim, m.bounds);
                }
                int light = LevelRenderer.getLightColor(level, BlockPos.containing(x, y, z));
                mc.getItemRenderer().renderStatic(m.stack, ItemDisplayContext.FIXED, light, OverlayTexture.NO_OVERLAY, poses, buffers, level, 0);
                poses.popPose();
                worldSubmitsThisFrame++;
            }
        }
        double millis = (System.nanoTime() - submitStarted) / 1e6;
        stats.renderFrames++;
        stats.totalSubmitMillis += millis;
        stats.peakSubmitMillis = Math.max(stats.peakSubmitMillis, millis);
    }

    private float[] depthScratch = new float[0];
    private int[] orderScratch = new int[0];

}
