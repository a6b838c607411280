// Stand-in for Minecraft's FlowingFluid (not served by Maven Central): a fluid with levels; only sources are used.
package net.minecraft.world.level.material;

public class FlowingFluid extends Fluid {
}
