// Stand-in for Minecraft's ClickType (not served by Maven Central): written from this project's callers.
package net.minecraft.world.inventory;

/** How a slot in an open menu was clicked. */
public enum ClickType {
    /** A plain click: button 0 takes or places the whole stack, button 1 half of it or one item. */
    PICKUP,
    /** A shift-click: the menu's quickMoveStack moves the stack elsewhere. */
    QUICK_MOVE,
    /** A number key (button 0-8) or the offhand key (button 40): swaps the slot with that inventory slot. */
    SWAP,
    /** A double-click: gathers matching items into the carried stack. */
    PICKUP_ALL
}
