package grill24.fishtastic.server;

import grill24.FishtasticRegistries;
import grill24.fishtastic.item.CopperFishingRod;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The fishing minigame sessions open in one level, one per player. A session starts at the spot the
 * player fishes (the bobber, or the player when there is none) and stays active until it is replaced or
 * {@link #SESSION_TICKS} have passed in the level.
 */
public final class FishingMinigameManager {

    /** Ticks a session stays open (30 s). */
    public static final int SESSION_TICKS = 600;

    private static final Map<ServerLevel, FishingMinigameManager> MANAGERS = new WeakHashMap<>();

    /** One player's open session. */
    record Session(Vec3 origin, float difficulty, boolean withRod, long startTick) {}

    private final ServerLevel level;
    private final Map<UUID, Session> sessions = new HashMap<>();
    /** The pool each session rolls, fixed when it opens. */
    private final Map<UUID, FishingPoolResolver.SessionSnapshot> snapshots = new HashMap<>();

    private FishingMinigameManager(ServerLevel level) {
        this.level = level;
    }

    /** The level's manager, made on first use. */
    public static FishingMinigameManager get(ServerLevel level) {
        return MANAGERS.computeIfAbsent(level, FishingMinigameManager::new);
    }

    /**
     * Opens a session for the player, replacing any open one. {@code withRod} is false for a session
     * started without a rod.
     */
    public void startSession(ServerPlayer player, float difficulty, boolean withRod) {
        Vec3 origin = player.fishing != null ? player.fishing.position() : player.position();
        sessions.put(player.getUUID(), new Session(origin, difficulty, withRod, level.getGameTime()));
        snapshots.put(player.getUUID(), snapshotOf(player, origin, withRod));
    }

    /** The session's spot, rod and the pool it rolls: the rod's bait and charm, or the worms baseline without one. */
    private FishingPoolResolver.SessionSnapshot snapshotOf(ServerPlayer player, Vec3 origin, boolean withRod) {
        ItemStack rod = withRod ? findFishtasticRod(player) : ItemStack.EMPTY;
        FishingPoolResolver.Inputs inputs = rod.isEmpty() ? FishingPoolResolver.Inputs.standardWormsBaseline()
                : FishingPoolResolver.Inputs.heldRodPreview(rod, player);
        FishingPoolResolver.SpeciesContext species = FishingPoolResolver.resolve(
                level.registryAccess().registryOrThrow(Registries.ITEM),
                level.registryAccess().registryOrThrow(FishtasticRegistries.FISH_PROFILE_REGISTRY_KEY),
                FishingPoolResolver.resolveEnvironment(level, BlockPos.containing(origin), inputs.charmEffect()), inputs);
        return new FishingPoolResolver.SessionSnapshot(origin,
                rod.isEmpty() ? null : BuiltInRegistries.ITEM.getKey(rod.getItem()), inputs, species);
    }

    /** The pool the player's open session rolls, or null when none is open. */
    @Nullable
    public FishingPoolResolver.SessionSnapshot getSessionSnapshot(UUID player) {
        return activeSession(player) == null ? null : snapshots.get(player);
    }

    /** The Fishtastic rod in the player's hand (main hand first), or an empty stack. */
    public static ItemStack findFishtasticRod(Player player) {
        if (player.getMainHandItem().getItem() instanceof CopperFishingRod) return player.getMainHandItem();
        if (player.getOffhandItem().getItem() instanceof CopperFishingRod) return player.getOffhandItem();
        return ItemStack.EMPTY;
    }

    public boolean isPlayerInActiveSession(UUID player) {
        return activeSession(player) != null;
    }

    /** The player's session while it is open; an expired one is dropped. */
    @Nullable
    Session activeSession(UUID player) {
        Session session = sessions.get(player);
        if (session != null && level.getGameTime() - session.startTick() >= SESSION_TICKS) {
            sessions.remove(player);
            return null;
        }
        return session;
    }
}
