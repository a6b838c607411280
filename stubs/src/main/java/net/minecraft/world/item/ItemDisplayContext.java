// Stand-in for Minecraft's ItemDisplayContext (not served by Maven Central): written from this project's callers.
package net.minecraft.world.item;

/** How an item is shown: in the GUI, on the ground, or fixed in the world (frames and companions). */
public enum ItemDisplayContext {
    NONE, GUI, GROUND, FIXED
}
