// Stand-in for GelatinUI's menu registration event (not served by Maven Central): written from this project's callers.
package io.github.currenj.gelatinui.registration.menu;

import java.util.function.Consumer;

/** Where mods add their Gelatin menus; a listener runs once, when it is registered. */
public final class MenuRegistrationEvent {
    private MenuRegistrationEvent() {}

    public static void registerListener(Consumer<MenuRegistrar> listener) {
        listener.accept(new MenuRegistrar());
    }

    /** Adds menus by id. */
    public static final class MenuRegistrar {
        MenuRegistrar() {}

        /** A menu that shows its id and nothing else until the mod builds its screen. */
        public void registerDebugMenu(String menuId) {
            MenuRegistration.register(menuId);
        }
    }
}
