package grill24.fishtastic.client.companion;

import com.mojang.blaze3d.vertex.PoseStack;

import grill24.fishsim.companion.Ambient;
import grill24.fishsim.companion.CompanionWorld;
import grill24.fishsim.companion.CrossScene;
import grill24.fishsim.companion.PartyGrouping;
import grill24.fishsim.companion.PartyLayer;
import grill24.fishsim.companion.PointOfInterest;
import grill24.fishsim.companion.Temperament;
import grill24.fishsim.companion.Vec;
import grill24.fishtastic.client.FishtasticClientConfig;
import grill24.fishtastic.companion.CompanionGroups;
import grill24.fishtastic.companion.CompanionParty;
import grill24.fishtastic.companion.CompanionSceneType;
import grill24.fishtastic.companion.CompanionStorage;
import grill24.fishtastic.network.CompanionScenePacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The client's companions: every player's synced party built into {@link ClientCompanion}s and one
 * fishsim {@link PartyLayer}, stepped each client tick in the world {@link CompanionWorldAdapter}
 * reads, and drawn each frame. Also keeps the dev phantoms, the shared {@link WorldFeatureIndex}, the
 * crossing scenes the server starts, and the cost counters the dev overlay shows.
 */
public final class ClientCompanions {
    private ClientCompanions() {
    }

    /** A party and the companions built from it; its layer is built on the first step. */
    public static final class OwnerParty {
        @Nullable private final Player owner;
        @Nullable private final CompanionParty party;
        /**
         * Fixed at construction. Position i lines up with layer.unit(i), which attach() hands out
         * in step().
         */
        private final List<ClientCompanion> companions;
        private final CompanionAmbient.Sampler sampler = new CompanionAmbient.Sampler();
        /**
         * Null until step() builds it, so a freshly built party has no layer for its first tick.
         */
        @Nullable private PartyLayer layer;

        public OwnerParty(@Nullable Player owner, @Nullable CompanionParty party, List<ClientCompanion> companions) {
            this.owner = owner;
            this.party = party;
            this.companions = List.copyOf(companions);
        }

        @Nullable
        public Player owner() {
            return owner;
        }

        public List<ClientCompanion> companions() {
            return companions;
        }
    }

    /** Players' parties by owner id. */
    public static final Map<UUID, OwnerParty> PARTIES = new LinkedHashMap<>();
    /** Dev phantoms (ownerless parties round an imaginary eye) by a random id. */
    public static final Map<UUID, OwnerParty> PHANTOMS = new LinkedHashMap<>();
    /** Dev temperament per party slot for the local party; null = the species' own. */
    public static final Temperament[] temperamentOverrides = new Temperament[CompanionParty.SIZE];

    /**
     * One entry per tick, so the ring covers 20 ticks, one second at the normal tick rate.
     */
    private static final int COST_TICKS = 20;
    /** The cost ring: per tick, block reads, their nanoseconds and the party steps' nanoseconds. */
    public static final long[] costSamples = new long[COST_TICKS];
    public static final long[] costSampleNanos = new long[COST_TICKS];
    public static final long[] costStepNanos = new long[COST_TICKS];
    /**
     * The peaks only ever rise. reset() leaves them and the ring untouched.
     */
    public static long peakSamples;
    public static long peakStepNanos;
    private static int costTick;

    /** Perch render layer calls and perched bodies submitted. */
    public static int perchLayerCalls;
    public static int perchSubmits;

    @Nullable private static ClientLevel currentLevel;
    @Nullable private static WorldFeatureIndex index;
    private static final List<Scene> SCENES = new ArrayList<>();

    /** One crossing scene: the two owners' halves, each played by that owner's party. */
    private static final class Scene {
        final CompanionScenePacket packet;
        final CrossScene first;
        final CrossScene second;
        @Nullable PartyLayer.Unit firstUnit;
        @Nullable PartyLayer.Unit secondUnit;

        Scene(CompanionScenePacket packet, CrossScene.Kind kind) {
            this.packet = packet;
            this.first = new CrossScene(kind, 0);
            this.second = new CrossScene(kind, 1);
        }

        /**
         * A scene is finished only when both halves report an end reason.
         */
        boolean over() {
            return first.endReason() != null && second.endReason() != null;
        }
    }

    // ---- queries ----

    /** The local player's party layer, or null without a party. */
    @Nullable
    public static PartyLayer localLayer() {
        OwnerParty local = localParty();
        return local == null ? null : local.layer;
    }

    /** The local player's companions (empty without a party). */
    public static List<ClientCompanion> localCompanions() {
        OwnerParty local = localParty();
        return local == null ? List.of() : local.companions;
    }

    @Nullable
    private static OwnerParty localParty() {
        Player player = Minecraft.getInstance().player;
        return player == null ? null : PARTIES.get(player.getUUID());
    }

    /** The companion in {@code slot}: the one it leads, or with {@code leaderOnly} false any holding it. */
    @Nullable
    public static ClientCompanion inSlot(List<ClientCompanion> companions, int slot, boolean leaderOnly) {
        for (ClientCompanion c : companions) {
            if (leaderOnly ? c.leaderSlot() == slot : c.holdsSlot(slot)) {
                return c;
            }
        }
        return null;
    }

    /** Tracked companions (groups), phantoms included. */
    public static int count() {
        int n = 0;
        for (OwnerParty p : all()) {
            n += p.companions.size();
        }
        return n;
    }

    /** Tracked fish bodies, phantoms included. */
    public static int bodyCount() {
        int n = 0;
        for (OwnerParty p : all()) {
            for (ClientCompanion c : p.companions) {
                n += c.bodyCount();
            }
        }
        return n;
    }

    @Nullable
    public static WorldFeatureIndex featureIndex() {
        return index;
    }

    /** A player's companions, for the perch layer. */
    public static Iterable<ClientCompanion> companionsOf(AbstractClientPlayer player) {
        OwnerParty party = PARTIES.get(player.getUUID());
        // This is an identity check. A party built for an earlier Player object with the same id
        // yields nothing until syncParties rebuilds it.
        return party == null || party.owner != player ? List.of() : party.companions;
    }

    /** Whether a companion's perched bodies are drawn: not when the hide settings hide its owner's. */
    public static boolean shouldDrawOnPerch(ClientCompanion companion) {
        return !hidden(companion.owner(), companion.isLocal());
    }

    /**
     * Ownerless parties, the phantoms, are never hidden.
     */
    private static boolean hidden(@Nullable Player owner, boolean local) {
        if (owner == null) {
            return false;
        }
        if (!local) {
            return FishtasticClientConfig.isHideOtherCompanions();
        }
        return FishtasticClientConfig.isHideOwnCompanionFirstPerson()
                && Minecraft.getInstance().options.getCameraType().isFirstPerson();
    }

    /**
     * This is a fresh list with players' parties first and phantoms after. tick() relies on this
     * order for index k.
     */
    private static List<OwnerParty> all() {
        List<OwnerParty> out = new ArrayList<>(PARTIES.values());
        out.addAll(PHANTOMS.values());
        return out;
    }

    // ---- world events ----

    public static void onBlockChanged(BlockPos pos) {
        if (index != null) {
            index.changed(pos);
        }
        invalidateBlocks();
    }

    public static void onChunkLoaded(ChunkPos pos) {
        if (index != null) {
            index.chunkChanged(pos);
        }
        invalidateBlocks();
    }

    public static void onChunkUnloaded(ChunkPos pos) {
        // An unload is handled like a load: the chunk is marked changed and cached blocks are
        // dropped.
        onChunkLoaded(pos);
    }

    /**
     * Any block or chunk change drops every companion's cached blocks, phantoms included.
     */
    private static void invalidateBlocks() {
        for (OwnerParty p : all()) {
            for (ClientCompanion c : p.companions) {
                c.invalidateBlocks();
            }
        }
    }

    /** A crossing scene from the server: played by both owners' parties once they are here. */
    public static void onScene(CompanionScenePacket packet) {
        // Same-species scenes play as a ring. Every other scene type plays as a figure eight.
        SCENES.add(new Scene(packet, packet.scene() == CompanionSceneType.G1_SAME_SPECIES
                ? CrossScene.Kind.RING : CrossScene.Kind.EIGHT));
    }

    /** Forgets everything (leaving the world). */
    public static void reset() {
        PARTIES.clear();
        PHANTOMS.clear();
        SCENES.clear();
        index = null;
        currentLevel = null;
    }

    // ---- tick ----

    /** One client tick: sync the parties with the players' synced parties, then step every party. */
    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Nothing steps while paused or without a level and player, so the cost ring also holds
        // still.
        if (level == null || mc.player == null || mc.isPaused()) {
            return;
        }
        // A new level discards all parties, phantoms and scenes and starts a fresh feature index.
        // This keeps anything from referring to the old level.
        if (level != currentLevel) {
            reset();
            currentLevel = level;
            index = new WorldFeatureIndex(level);
        }
        syncParties(level);
        CompanionDevPoints.tick(level);

        CompanionWorldAdapter.LevelBlocks blocks = new CompanionWorldAdapter.LevelBlocks(level);
        List<PointOfInterest> devPoints = CompanionDevPoints.points();
        List<OwnerParty> parties = all();
        // each party's groups as points for the other parties, by a party-unique id
        Map<OwnerParty, List<PointOfInterest>> points = new IdentityHashMap<>();
        for (int k = 0; k < parties.size(); k++) {
            List<PointOfInterest> own = new ArrayList<>();
            for (ClientCompanion c : parties.get(k).companions) {
                // The id depends on party position k and the group's lowest slot, so it is
                // distinct across parties as long as the slot stays below SIZE. For example, k = 2
                // and lowest slot 1 give -1001 - 2 * SIZE.
                PointOfInterest p = c.asPoint(-1000 - k * CompanionParty.SIZE - c.lowestSlot());
                if (p != null) {
                    own.add(p);
                }
            }
            points.put(parties.get(k), own);
        }
        // Scenes are updated before stepping. A party's layer is built in step(), so its half of a
        // scene is handed over on the following tick.
        updateScenes(level);
        long stepNanos = 0;
        for (OwnerParty party : parties) {
            List<PointOfInterest> others = new ArrayList<>();
            for (OwnerParty other : parties) {
                if (other != party) {
                    others.addAll(points.get(other));
                }
            }
            // A party sees the other parties' groups as points, never its own.
            stepNanos += step(party, level, blocks, others, devPoints);
        }
        List<BlockPos> owners = new ArrayList<>();
        for (OwnerParty party : parties) {
            if (!party.companions.isEmpty()) {
                // The index follows each party's first companion.
                owners.add(party.companions.get(0).featureOwner());
            }
        }
        index.tick(owners);
        WorldFeatureIndex.Cost cost = index.cost();
        // The block reads for this tick include both the adapter's direct reads and the index's
        // reads.
        recordCost(blocks.samples + cost.reads(), blocks.nanos + cost.nanos(), stepNanos);
    }

    /** Builds the parties of players who have one, rebuilds changed ones, drops the rest. */
    private static void syncParties(ClientLevel level) {
        Map<UUID, Player> present = new HashMap<>();
        for (Player player : level.players()) {
            present.put(player.getUUID(), player);
            CompanionParty party = CompanionStorage.party(player);
            OwnerParty known = PARTIES.get(player.getUUID());
            // An empty synced party removes the entry. A party is rebuilt when it is new, was
            // built for another Player object, or no longer matches the synced contents.
            if (party.isEmpty()) {
                PARTIES.remove(player.getUUID());
            } else if (known == null || known.owner != player || !known.party.matches(party)) {
                PARTIES.put(player.getUUID(), build(player, party, level));
            }
        }
        // Parties whose player has left the level are dropped.
        PARTIES.keySet().removeIf(id -> !present.containsKey(id));
    }

    /** A player's party as companions, one per {@link PartyGrouping} group, in group order. */
    private static OwnerParty build(Player owner, CompanionParty party, ClientLevel level) {
        UUID id = owner.getUUID();
        // Dev temperament overrides apply only to the local player's party and are looked up by
        // each group's leader slot.
        boolean local = owner == Minecraft.getInstance().player;
        List<PartyGrouping.Group> groups = PartyGrouping.group(CompanionGroups.members(party, level.registryAccess(),
                s -> ClientCompanion.trueLength(s, level), s -> ClientCompanion.stackSeed(id, s)));
        List<ClientCompanion> companions = new ArrayList<>();
        for (PartyGrouping.Group group : groups) {
            List<ItemStack> stacks = new ArrayList<>();
            for (PartyGrouping.Member m : group.members()) {
                stacks.add(party.get(m.slot()));
            }
            companions.add(new ClientCompanion(owner, null, 0f, group, stacks, level,
                    local ? temperamentOverrides[group.leaderSlot()] : null));
        }
        return new OwnerParty(owner, party, companions);
    }

    /** Steps one party's layer (building it on the first step); returns the step's nanoseconds. */
    private static long step(OwnerParty party, ClientLevel level, CompanionWorldAdapter.LevelBlocks blocks,
                             List<PointOfInterest> others, List<PointOfInterest> devPoints) {
        if (party.companions.isEmpty()) {
            return 0;
        }
        // Ambient is sampled once per party, at the first companion's eye, and shared by all its
        // groups.
        Vec3 eye = party.companions.get(0).featureEye();
        Ambient ambient = party.sampler.sample(level, eye);
        // Phantoms have no owner, so they get no owner points.
        CompanionWorldAdapter.OwnerPoints ownerPoints = party.owner == null
                ? null : CompanionWorldAdapter.ownerPoints(level, party.owner);
        // Both maps are keyed by group identity, matching the group objects the layer holds.
        Map<PartyGrouping.Group, CompanionWorld> worlds = new IdentityHashMap<>();
        Map<PartyGrouping.Group, ClientCompanion> byGroup = new IdentityHashMap<>();
        for (ClientCompanion c : party.companions) {
            worlds.put(c.group(), c.world(level, blocks, others, devPoints, ambient, ownerPoints));
            byGroup.put(c.group(), c);
        }
        if (party.layer == null) {
            List<PartyGrouping.Group> groups = new ArrayList<>();
            for (ClientCompanion c : party.companions) {
                groups.add(c.group());
            }
            // Groups are passed in companion order so that unit(i) belongs to companions.get(i).
            // The first group's world seeds the layer.
            party.layer = new PartyLayer(ClientCompanion.TUNABLES, groups,
                    m -> leaderOf(byGroup, m).temperament(), m -> leaderOf(byGroup, m).driftStyle(),
                    worlds.get(groups.get(0)));
            for (int i = 0; i < party.companions.size(); i++) {
                party.companions.get(i).attach(party.layer.unit(i));
            }
        }
        long start = System.nanoTime();
        // Only the layer step is timed. Building the worlds above is not counted.
        party.layer.step(unit -> worlds.get(unit.group()));
        long nanos = System.nanoTime() - start;
        for (ClientCompanion c : party.companions) {
            c.afterStep(nanos);
        }
        return nanos;
    }

    private static ClientCompanion leaderOf(Map<PartyGrouping.Group, ClientCompanion> byGroup, PartyGrouping.Member m) {
        for (Map.Entry<PartyGrouping.Group, ClientCompanion> e : byGroup.entrySet()) {
            if (e.getKey().leader() == m) {
                return e.getValue();
            }
        }
        // Every member the layer asks about must lead one of this party's groups.
        throw new IllegalStateException("no companion leads " + m);
    }

    /**
     * Keeps each crossing scene current (its clock from the server's start time, both owners' feet and
     * the partner dancer) and hands each half to its party's layer once that party is stepping.
     */
    private static void updateScenes(ClientLevel level) {
        var it = SCENES.iterator();
        while (it.hasNext()) {
            Scene s = it.next();
            OwnerParty a = PARTIES.get(s.packet.first());
            OwnerParty b = PARTIES.get(s.packet.second());
            // If either owner's party is gone or both halves have ended, both halves are cancelled
            // and the scene is dropped.
            if (a == null || b == null || s.over()) {
                s.first.cancel("owner gone");
                s.second.cancel("owner gone");
                it.remove();
                continue;
            }
            // The elapsed time is clamped at zero so a start time ahead of the client's clock
            // cannot make it negative.
            int elapsed = (int) Math.max(0L, level.getGameTime() - s.packet.startTime());
            Vec firstFeet = feet(a.owner);
            Vec secondFeet = feet(b.owner);
            // Each half follows the other half's dancer, which is null until that half has a unit.
            s.first.update(elapsed, firstFeet, secondFeet, dancer(s.secondUnit));
            s.second.update(elapsed, firstFeet, secondFeet, dancer(s.firstUnit));
            // A party rebuilt mid-scene has a new layer: hand the scene to it again.
            if (a.layer != null && (s.firstUnit == null || !a.layer.units().contains(s.firstUnit)) && s.first.active()) {
                s.firstUnit = a.layer.crossScene(s.packet.firstSlot(), s.first);
            }
            if (b.layer != null && (s.secondUnit == null || !b.layer.units().contains(s.secondUnit)) && s.second.active()) {
                s.secondUnit = b.layer.crossScene(s.packet.secondSlot(), s.second);
            }
        }
    }

    private static Vec feet(Player owner) {
        return new Vec(owner.getX(), owner.getY(), owner.getZ());
    }

    @Nullable
    private static Vec dancer(@Nullable PartyLayer.Unit unit) {
        return unit == null ? null : unit.leader().position();
    }

    private static void recordCost(long samples, long sampleNanos, long stepNanos) {
        // The slot cycles 0 to 19, overwriting the oldest tick.
        int i = costTick++ % COST_TICKS;
        costSamples[i] = samples;
        costSampleNanos[i] = sampleNanos;
        costStepNanos[i] = stepNanos;
        peakSamples = Math.max(peakSamples, samples);
        peakStepNanos = Math.max(peakStepNanos, stepNanos);
    }

    // ---- render ----

    /** Draws every shown party's in-world bodies and, while owners sneak, their names. */
    public static void render(PoseStack poseStack, MultiBufferSource buffers, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        for (OwnerParty party : all()) {
            for (ClientCompanion c : party.companions) {
                // This uses the same hide rules as the perch layer, applied to both bodies and
                // names.
                if (hidden(c.owner(), c.isLocal())) {
                    continue;
                }
                c.submitWorld(poseStack, buffers, cam, partialTick);
                c.submitNames(poseStack, buffers, cam, partialTick);
            }
        }
    }
}
