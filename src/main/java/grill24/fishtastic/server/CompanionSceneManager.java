package grill24.fishtastic.server;

import grill24.fishsim.core.Locomotion;
import grill24.fishtastic.Fishtastic;
import grill24.fishtastic.companion.CompanionGroups;
import grill24.fishtastic.companion.CompanionParty;
import grill24.fishtastic.companion.CompanionSceneType;
import grill24.fishtastic.companion.CompanionStorage;
import grill24.fishtastic.network.CompanionScenePacket;
import grill24.fishtastic.network.FishtasticTransport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * Passive companion signaling: when two players hold eligible free-swim companions near each
 * other while neither is fishing, a scene may play on nearby clients.
 *
 * <p>The manager owns scene choice, cooldowns, and recipients.
 */
public final class CompanionSceneManager {

    /** Maximum distance between two owners for a scene. */
    public static final double RANGE = 6.0;

    /** Minimum owner separation for the eight-heading scene; closer pairs get no scene. */
    public static final double G2_MIN_OWNER_DISTANCE = 2.5;

    /** Cooldown tail added to each busy window (≈1 min). */
    public static final int COOLDOWN_TICKS = 1200;

    /** Players within this distance of either owner receive the scene. */
    private static final double REACH = 128.0;

    private CompanionSceneManager() {}

    /** One party slot. */
    public record Member(UUID owner, int slot) {}

    /**
     * A scene slot is also its busy slot: once two members begin a scene, neither can begin a
     * scene with anyone for the scene's length plus the shared cooldown.
     */
    private static final Map<Member, Long> BUSY_UNTIL = new HashMap<>();

    /** The partner a member is busy with, so a pair still playing its scene is not matched again. */
    private static final Map<Member, Member> PARTNER = new HashMap<>();

    /** Test seam: when set, scene packets go here instead of through the transport. */
    @Nullable
    public static BiConsumer<ServerPlayer, CompanionScenePacket> packetSinkForTest;

    /**
     * Each level is ticked in its own try, so an exception in one level is logged and the
     * remaining levels still tick.
     */
    public static void tick(MinecraftServer server) {
        for (ServerLevel level : server.getAllLevels()) {
            try {
                tickLevel(level, level.getGameTime());
            } catch (Exception e) {
                Fishtastic.LOGGER.error("Error ticking companion scene manager for level {}", level.dimension().location(), e);
            }
        }
    }

    /**
     * A candidate is identified by its owner plus the group's leader slot, so busy state is
     * tracked per leader slot.
     */
    private record Candidate(ServerPlayer player, CompanionGroups.Group group) {
        Member member() {
            return new Member(player.getUUID(), group.leader());
        }
    }

    /** Entry point for tests (the live caller is {@link #tick}). */
    public static void tickLevel(ServerLevel level, long now) {
        // Only windows already past are dropped. An entry ending exactly at now stays, matching
        // isBusy, which treats until == now as still busy.
        BUSY_UNTIL.values().removeIf(until -> until < now);
        // Partner links never outlive their busy entry, so any partner found below belongs to a
        // member who is still busy.
        PARTNER.keySet().retainAll(BUSY_UNTIL.keySet());

        List<ServerPlayer> holders = new ArrayList<>();
        for (ServerPlayer player : level.players()) {
            if (!CompanionStorage.party(player).isEmpty()) {
                holders.add(player);
            }
        }
        // At least two players with non-empty parties are needed to form a pair.
        if (holders.size() < 2) {
            return;
        }

        Candidate bestFirst = null, bestSecond = null;
        CompanionSceneType bestScene = null;
        // A lower scene ordinal means a higher priority. At most one scene starts per level per
        // tick.
        int bestPriority = Integer.MAX_VALUE;

        for (int i = 0; i < holders.size(); i++) {
            for (int j = i + 1; j < holders.size(); j++) {
                ServerPlayer a = holders.get(i), b = holders.get(j);
                // Pair-level checks run once, before the more expensive group-by-group matching.
                if (!ownersFree(level, a, b, now)) {
                    continue;
                }
                for (CompanionGroups.Group ga : CompanionGroups.of(CompanionStorage.party(a), level.registryAccess())) {
                    for (CompanionGroups.Group gb : CompanionGroups.of(CompanionStorage.party(b), level.registryAccess())) {
                        Candidate first = new Candidate(a, ga), second = new Candidate(b, gb);
                        CompanionSceneType scene = choose(first, second, now);
                        // The comparison is strict, so on equal priority the first pair and group
                        // combination found wins.
                        if (scene != null && scene.ordinal() < bestPriority) {
                            bestPriority = scene.ordinal();
                            bestFirst = first;
                            bestSecond = second;
                            bestScene = scene;
                        }
                    }
                }
            }
        }
        if (bestScene == null) {
            return;
        }
        start(level, bestFirst, bestSecond, bestScene, now);
    }

    /**
     * Both owners are within {@link #RANGE} of each other (compared squared), neither player is
     * fishing, and no pair of their slots is still playing a scene together.
     */
    private static boolean ownersFree(ServerLevel level, ServerPlayer a, ServerPlayer b, long now) {
        // Distances are compared squared. Owners exactly RANGE apart still qualify.
        if (a.position().distanceToSqr(b.position()) > RANGE * RANGE) {
            return false;
        }
        if (busyFishing(level, a) || busyFishing(level, b)) {
            return false;
        }
        // Every slot pair is checked, because the earlier scene may have used leaders other than
        // the groups being matched now.
        for (int sa = 0; sa < CompanionParty.SIZE; sa++) {
            for (int sb = 0; sb < CompanionParty.SIZE; sb++) {
                if (sharing(new Member(a.getUUID(), sa), new Member(b.getUUID(), sb), now)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Partnered, and their shared scene is still playing (the busy window before its cooldown tail). */
    private static boolean sharing(Member a, Member b, long now) {
        // isBusy must come first. It guarantees BUSY_UNTIL holds the key, so the unboxing in the
        // next clause cannot throw. During the cooldown tail the pair no longer counts as sharing,
        // but choose still rejects the busy leaders themselves.
        return b.equals(PARTNER.get(a))
                && isBusy(a, now)
                && BUSY_UNTIL.get(a) - COOLDOWN_TICKS >= now;
    }

    /**
     * Which scene to play, or {@code null}. Both members must be free and free-swimming.
     * <ul>
     *   <li>Same species, neither shoaling → {@link CompanionSceneType#G1_SAME_SPECIES}</li>
     *   <li>Otherwise, owners at least {@link #G2_MIN_OWNER_DISTANCE} apart →
     *       {@link CompanionSceneType#G2_FREE_SWIM_EIGHT}</li>
     * </ul>
     */
    @Nullable
    private static CompanionSceneType choose(Candidate a, Candidate b, long now) {
        // The busy check covers the cooldown tail as well as the scene itself.
        if (isBusy(a.member(), now) || isBusy(b.member(), now)) {
            return null;
        }
        if (a.group().locomotion() != Locomotion.FREE_SWIM || b.group().locomotion() != Locomotion.FREE_SWIM) {
            return null;
        }
        // Same-species matching is tried before the distance rule, so owners closer than
        // G2_MIN_OWNER_DISTANCE can still get G1.
        if (a.group().species() == b.group().species()
                && a.group().kind() != CompanionGroups.Kind.SHOAL && b.group().kind() != CompanionGroups.Kind.SHOAL) {
            return CompanionSceneType.G1_SAME_SPECIES;
        }
        if (a.player().position().distanceToSqr(b.player().position()) < G2_MIN_OWNER_DISTANCE * G2_MIN_OWNER_DISTANCE) {
            return null;
        }
        return CompanionSceneType.G2_FREE_SWIM_EIGHT;
    }

    /** "Fishing" for scene rules: an active fishing minigame session or a live bobber. */
    private static boolean busyFishing(ServerLevel level, ServerPlayer player) {
        FishingMinigameManager manager = FishingMinigameManager.get(level);
        if (manager != null && manager.isPlayerInActiveSession(player.getUUID())) {
            return true;
        }
        // A bobber that has been removed but not yet cleared from player.fishing does not count as
        // fishing.
        return player.fishing != null && !player.fishing.isRemoved();
    }

    private static void start(ServerLevel level, Candidate first, Candidate second, CompanionSceneType scene, long now) {
        // One busy window for both leaders, from the same instant: the scene's length plus the cooldown.
        long until = now + scene.durationTicks() + COOLDOWN_TICKS;
        BUSY_UNTIL.put(first.member(), until);
        BUSY_UNTIL.put(second.member(), until);
        // The partner links go both ways, so sharing matches from either member.
        PARTNER.put(first.member(), second.member());
        PARTNER.put(second.member(), first.member());

        CompanionScenePacket packet = new CompanionScenePacket(
                scene,
                first.player().getUUID(), first.group().leader(),
                second.player().getUUID(), second.group().leader(),
                now
        );
        Fishtastic.LOGGER.debug("Companion scene {} between {} (slot {}) and {} (slot {})",
                scene, first.player().getName().getString(), first.group().leader(),
                second.player().getName().getString(), second.group().leader());

        // Recipients: anyone within reach of either owner.
        for (ServerPlayer recipient : level.players()) {
            // A player is skipped only when far from both owners. A player exactly REACH away
            // still receives the scene.
            if (recipient.distanceToSqr(first.player()) > REACH * REACH
                    && recipient.distanceToSqr(second.player()) > REACH * REACH) {
                continue;
            }
            send(recipient, packet);
        }
    }

    private static void send(ServerPlayer recipient, CompanionScenePacket packet) {
        // The field is read once, so the null check and the call use the same sink.
        BiConsumer<ServerPlayer, CompanionScenePacket> sink = packetSinkForTest;
        if (sink != null) {
            sink.accept(recipient, packet);
        } else {
            FishtasticTransport.sendToPlayer(recipient, packet);
        }
    }

    // --- Dev / test hooks --------------------------------------------------------------------

    public static boolean isBusy(UUID owner, int slot, long now) {
        return isBusy(new Member(owner, slot), now);
    }

    private static boolean isBusy(Member member, long now) {
        Long until = BUSY_UNTIL.get(member);
        return until != null && until >= now;
    }

    /**
     * This clears all static state. The maps are static, so without a reset they carry over
     * between tests.
     */
    public static void resetForTest() {
        BUSY_UNTIL.clear();
        PARTNER.clear();
        packetSinkForTest = null;
    }

    /**
     * Pick two free-swimming slots — one per owner — and play {@code type} between them, bypassing
     * proximity, fishing and busy checks. Returns a description, or why nothing played.
     * {@code delayTicks} backdates the scene's start so playback begins part-way through it; the
     * busy window is backdated along with it.
     */
    public static String devForceScene(ServerLevel level, ServerPlayer a, ServerPlayer b, CompanionSceneType type, int delayTicks) {
        // Each player's first free-swimming group, in CompanionGroups order, is used regardless of
        // its busy state.
        CompanionGroups.Group ga = firstSwimmer(a, level), gb = firstSwimmer(b, level);
        if (ga == null || gb == null) {
            return "Both players need a free-swimming companion";
        }
        long now = level.getGameTime();
        Candidate first = new Candidate(a, ga), second = new Candidate(b, gb);
        BUSY_UNTIL.remove(first.member());
        BUSY_UNTIL.remove(second.member());
        // A negative delay is treated as zero. Example: tick 1000 with delay 40 starts the scene
        // at 960, and the busy window ends 40 ticks earlier too.
        start(level, first, second, type, now - Math.max(0, delayTicks));
        // Leader slots are zero-based, and the message shows them one-based.
        return "Scene " + type + " between " + a.getName().getString() + " (slot " + (ga.leader() + 1) + ")"
                + " and " + b.getName().getString() + " (slot " + (gb.leader() + 1) + ")"
                + (delayTicks > 0 ? ", " + delayTicks + " ticks late" : "");
    }

    @Nullable
    private static CompanionGroups.Group firstSwimmer(ServerPlayer player, ServerLevel level) {
        for (CompanionGroups.Group g : CompanionGroups.of(CompanionStorage.party(player), level.registryAccess())) {
            if (g.locomotion() == Locomotion.FREE_SWIM) {
                return g;
            }
        }
        return null;
    }
}
