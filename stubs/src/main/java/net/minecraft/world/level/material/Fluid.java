// Stand-in for Minecraft's Fluid (not served by Maven Central): written from this project's callers.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;

/** A kind of fluid. */
public class Fluid {
    private final FluidState defaultState = new FluidState(this, this instanceof FlowingFluid ? 8 : 0);

    public FluidState defaultFluidState() { return defaultState; }

    @Override public String toString() { return String.valueOf(BuiltInRegistries.FLUID.getKey(this)); }
}
