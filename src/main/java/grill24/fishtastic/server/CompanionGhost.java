package grill24.fishtastic.server;

import com.mojang.authlib.GameProfile;

import grill24.fishtastic.Fishtastic;
import grill24.fishtastic.companion.CompanionParty;
import grill24.fishtastic.companion.CompanionStorage;
import grill24.fishtastic.companion.Companions;

import io.netty.channel.embedded.EmbeddedChannel;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A server-side {@link ServerPlayer} placed near the real player and carrying a party of
 * companions, so companion handling can be tested against a genuine second player.
 *
 * <p>It is a <em>real</em> player: it is registered in the {@code PlayerList} through
 * {@code placeNewPlayer}, with an embedded channel standing in for the network connection.
 * It reports itself as creative and never as a spectator.
 *
 * <p>The party is loaded into it with {@link Companions#equip}.
 */
public final class CompanionGhost {
    public static final String NAME = "CompanionGhost";

    public enum Mode {
        /** Walking in toward the player until it is {@code standOff} away. */
        APPROACH,
        /** Standing still. */
        STAND,
        /** Walking away along its own bearing until it is gone. */
        LEAVE
    }

    /** A fixed UUID, so re-spawning keeps the same identity. */
    public static final UUID ID = UUID.nameUUIDFromBytes(("OfflinePlayer:" + NAME)
            .getBytes(StandardCharsets.UTF_8));

    /** How far out along the owner's facing it spawns when it arrives. */
    public static final double APPEAR = 12.0;

    /** The default distance from the player at which it stops approaching. */
    public static final double STAND_OFF = 3.0;

    /** How far away it must be before it despawns when leaving. */
    public static final double LEAVE = 16.0;

    /** Walking speed in blocks per tick. */
    private static final double WALK = 4.317 / 20;

    /**
     * Static state, so at most one ghost exists per server process.
     */
    @Nullable
    private static ServerPlayer ghost;
    @Nullable
    private static UUID owner;
    private static Mode mode = Mode.STAND;

    /** The distance the ghost is walking to, while approaching. */
    private static double standOff = STAND_OFF;

    private CompanionGhost() {}

    @Nullable
    public static ServerPlayer ghost() {
        // Returns null once the player has been removed, even if the field was not cleared.
        return ghost != null && !ghost.isRemoved() ? ghost : null;
    }

    /** Spawns (or replaces) the ghost out in front of {@code owner}. */
    public static ServerPlayer add(ServerPlayer owner, List<ItemStack> fish) {
        // Any earlier ghost is removed first, keeping a single ghost.
        remove(owner.level().getServer());

        ServerLevel level = owner.serverLevel();
        MinecraftServer server = level.getServer();
        var cookie = CommonListenerCookie.createInitial(new GameProfile(ID, NAME), false);
        ServerPlayer player = new ServerPlayer(server, level, cookie.gameProfile(), cookie.clientInformation()) {
            @Override public boolean isCreative() { return true; }
            @Override public boolean isSpectator() { return false; }
        };

        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        new EmbeddedChannel(connection);
        GhostConnection.configure(connection);

        // It spawns out along the owner's facing, not on top of them, so it reads as separate.
        var lean = Vec3.directionFromRotation(0f, owner.getYRot()).scale(APPEAR);
        var at = owner.position().add(lean.x, 0, lean.z);
        player.moveTo(at.x, owner.getY(), at.z, faceYaw(at, owner.position()), 0);

        server.getPlayerList().placeNewPlayer(connection, player, cookie);
        // The position is set again after joining, so the ghost ends up where it was computed here
        // whatever the join step did to it.
        player.moveTo(at.x, owner.getY(), at.z, faceYaw(at, owner.position()), 0);

        // Start from an empty party, then equip up to three of the given fish.
        CompanionStorage.clear(player);
        for (int i = 0; i < fish.size() && i < CompanionParty.SIZE; i++) {
            Companions.equip(player, i, fish.get(i));
        }

        CompanionGhost.ghost = player;
        CompanionGhost.owner = owner.getUUID();
        mode = Mode.APPROACH;
        standOff = STAND_OFF;
        Fishtastic.LOGGER.info("[ghost] added beside {} with {} fish", owner.getName().getString(), fish.size());
        return player;
    }

    /** Sets the ghost's mode and the distance it approaches to. */
    public static void walk(Mode newMode, double standOffBlocks) {
        mode = newMode;
        standOff = standOffBlocks;
    }

    public static void remove(MinecraftServer server) {
        ServerPlayer g = ghost;
        // The fields are cleared before removal, so ghost() and tick see no ghost from here on.
        ghost = null;
        owner = null;
        if (g == null || g.isRemoved()) return;
        server.getPlayerList().remove(g);
        Fishtastic.LOGGER.info("[ghost] removed");
    }

    /** Walks it toward the player and faces them. No pathfinding; it is a test dummy. */
    public static void tick(MinecraftServer server) {
        ServerPlayer g = ghost();
        if (g == null) return;

        ServerPlayer o = owner == null ? null : server.getPlayerList().getPlayer(owner);
        if (o == null || o.level() != g.level()) {
            // Its player logged out or went elsewhere; it has nothing to stand beside.
            remove(server);
            return;
        }

        Vec3 me = g.position();
        Vec3 them = o.position();
        // Distance is horizontal only. Height simply follows the owner's y each tick.
        Vec3 flat = new Vec3(me.x - them.x, 0, me.z - them.z);
        double d = flat.length();
        // When the ghost stands exactly on the owner, +X is used as the bearing instead of
        // dividing by zero.
        Vec3 away = d < 1e-6 ? new Vec3(1, 0, 0) : flat.scale(1.0 / d);

        // How far toward (negative) or away from (positive) the player it steps this tick.
        double speed = switch (mode) {
            // The step is clamped so it never passes standOff. Example: d 3.1 with standOff 3
            // steps 0.1.
            case APPROACH -> d > standOff ? -Math.min(WALK, d - standOff) : 0;
            case STAND -> 0;
            case LEAVE -> WALK;
        };
        Vec3 next = new Vec3(me.x + away.x * speed, them.y, me.z + away.z * speed);

        // While leaving it looks the way it is walking; otherwise it faces the player.
        float yaw = (mode == Mode.LEAVE ? faceYaw(me, me.add(away)) : faceYaw(next, them));
        g.moveTo(next.x, next.y, next.z, yaw, 0);
        g.setYHeadRot(yaw);
        g.setYBodyRot(yaw);

        // d is the distance before this step, so STAND begins the tick after arrival. The 1e-3
        // slack absorbs floating-point shortfall.
        if (mode == Mode.APPROACH && d <= standOff + 1e-3) mode = Mode.STAND;
        // Also uses the distance before this step, so the ghost despawns once it has been at least
        // 16 blocks out at the start of a tick.
        if (mode == Mode.LEAVE && d >= LEAVE) remove(server);
    }

    private static float faceYaw(Vec3 from, Vec3 to) {
        // Minecraft yaw is 0 facing +Z and 90 facing -X, which is why x is negated.
        return (float) Math.toDegrees(Math.atan2(-(to.x - from.x), to.z - from.z));
    }

    public static String describe() {
        ServerPlayer g = ghost();
        if (g == null) return "No ghost";
        return "Ghost " + mode.name().toLowerCase() + " at "
                + String.format("%.1f, %.1f, %.1f", g.getX(), g.getY(), g.getZ())
                + ", party " + CompanionStorage.party(g);
    }
}
