// Stand-in for GelatinUI's menu registration (not served by Maven Central): written from this project's callers.
package io.github.currenj.gelatinui.registration.menu;

import net.minecraft.server.level.ServerPlayer;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** The registered menus, and the one each player has open. */
public final class MenuRegistration {
    private static final Set<String> MENUS = new LinkedHashSet<>();
    private static final Map<UUID, String> OPEN = new ConcurrentHashMap<>();

    private MenuRegistration() {}

    static synchronized void register(String menuId) {
        MENUS.add(menuId);
    }

    /** Opens a registered menu for the player; an unknown id opens nothing. */
    public static synchronized void openMenuById(ServerPlayer player, String menuId) {
        if (MENUS.contains(menuId)) OPEN.put(player.getUUID(), menuId);
    }

    /** The id of the menu the player has open, or null. */
    public static String openMenu(ServerPlayer player) {
        return OPEN.get(player.getUUID());
    }
}
