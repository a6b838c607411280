// Stand-in for Minecraft's MenuProvider (not served by Maven Central): written from this project's callers.
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.MenuConstructor;

/** Something that opens a menu with a title. */
public interface MenuProvider extends MenuConstructor {
    Component getDisplayName();
}
