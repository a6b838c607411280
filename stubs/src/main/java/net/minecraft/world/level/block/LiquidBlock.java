// Stand-in for Minecraft's LiquidBlock (not served by Maven Central): a source block of a fluid.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;

public class LiquidBlock extends Block {
    private final FlowingFluid fluid;

    public LiquidBlock(FlowingFluid fluid, Properties properties) {
        super(properties.noCollission());
        this.fluid = fluid;
    }

    @Override public FluidState fluidState(BlockState state) { return fluid.defaultFluidState(); }
}
