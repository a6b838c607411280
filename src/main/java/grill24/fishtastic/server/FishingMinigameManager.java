package grill24.fishtastic.server;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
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
