// Stand-in for Minecraft's ItemBlockRenderTypes (not served by Maven Central): written from this project's callers.
package net.minecraft.client.renderer;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import java.util.HashMap;
import java.util.Map;

/** Which layer each block is drawn in; blocks nobody set are solid. */
public final class ItemBlockRenderTypes {
    /**
     * This map starts empty, so vanilla's own cutout and translucent blocks read as solid here.
     * Vanilla's map comes filled with them.
     */
    private static final Map<Block, RenderType> LAYERS = new HashMap<>();

    private ItemBlockRenderTypes() {}

    public static void setRenderLayer(Block block, RenderType type) { LAYERS.put(block, type); }

    public static RenderType getChunkRenderType(BlockState state) {
        return LAYERS.getOrDefault(state.getBlock(), RenderType.solid());
    }
}
