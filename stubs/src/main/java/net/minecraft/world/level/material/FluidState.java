// Stand-in for Minecraft's FluidState (not served by Maven Central): written from this project's callers.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;

/** A fluid and its amount (8 for a source). */
public final class FluidState {
    private final Fluid fluid;
    private final int amount;

    FluidState(Fluid fluid, int amount) {
        this.fluid = fluid;
        this.amount = amount;
    }

    public Fluid getType() { return fluid; }

    public boolean isEmpty() { return amount == 0; }

    public boolean is(TagKey<Fluid> tag) { return BuiltInRegistries.FLUID.wrapAsHolder(fluid).is(tag); }

    /** The surface height inside its block: 8/9 for a source, a full block under the same fluid. */
    public float getOwnHeight() { return amount / 9.0f; }

    public float getHeight(BlockGetter level, BlockPos pos) {
        return level.getFluidState(pos.above()).getType() == fluid && !isEmpty() ? 1.0f : getOwnHeight();
    }
}
