// Stand-in for Minecraft's TooltipComponent (not served by Maven Central): written from this project's callers.
package net.minecraft.world.inventory.tooltip;

public interface TooltipComponent {
}
