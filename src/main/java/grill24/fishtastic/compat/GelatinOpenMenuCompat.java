package grill24.fishtastic.compat;

import net.minecraft.server.level.ServerPlayer;

/** Opens the mod's Gelatin UI menus for a player. */
public final class GelatinOpenMenuCompat {
    private GelatinOpenMenuCompat() {
    }

    /** The "fishtastic" menu: the leaderboard and the quest log. */
    public static void openFishtasticMenu(ServerPlayer player) {
        GelatinMenus.openMenuById(player, "fishtastic");
    }
}
