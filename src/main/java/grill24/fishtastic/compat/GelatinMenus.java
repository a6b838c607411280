/*
 * Connects Fishtastic to Gelatin UI. registerMenus adds a listener that registers four debug menus
 * by id when Gelatin UI fires its menu registration event, and openMenuById passes a player and
 * menu id on to Gelatin UI.
 */
package grill24.fishtastic.compat;

import io.github.currenj.gelatinui.GelatinUi;
import io.github.currenj.gelatinui.registration.menu.MenuRegistration;
import io.github.currenj.gelatinui.registration.menu.MenuRegistrationEvent;

import net.minecraft.server.level.ServerPlayer;

public class GelatinMenus {

    public static void registerMenus() {
        MenuRegistrationEvent.registerListener(GelatinMenus::_registerMenus);

        // This only confirms that the listener was added. The menus themselves are registered
        // later, when the event calls _registerMenus.
        GelatinUi.LOGGER.info("Registered Fishtastic menu registration listener with Gelatin UI.");
    }

    public static void openMenuById(ServerPlayer serverPlayer, String menuId) {
        MenuRegistration.openMenuById(serverPlayer, menuId);
    }

    private static void _registerMenus(MenuRegistrationEvent.MenuRegistrar registrar) {
        registrar.registerDebugMenu("fishtastic");
        registrar.registerDebugMenu("leaderboard");
        registrar.registerDebugMenu("quest_log");
        registrar.registerDebugMenu("fish_encyclopedia");
        GelatinUi.LOGGER.info("Registered Fishtastic menu with Gelatin UI.");
    }

}
