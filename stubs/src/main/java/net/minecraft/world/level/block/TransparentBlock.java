// Stand-in for Minecraft's TransparentBlock (not served by Maven Central): a see-through full block
// such as glass, which lets sky light down.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class TransparentBlock extends Block {
    public TransparentBlock(Properties properties) {
        super(properties);
    }

    @Override
    public boolean propagatesSkylightDown(BlockState state) { return true; }
}
