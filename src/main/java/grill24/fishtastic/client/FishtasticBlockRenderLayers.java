/*
 * Assigns render types to the mod's glass blocks through a caller-supplied registrar. Every clear
 * and borderless stained glass variant is translucent, while the plain clear and borderless glass
 * use cutout.
 */
package grill24.fishtastic.client;

import grill24.fishtastic.FishtasticBlocks;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.level.block.Block;

public final class FishtasticBlockRenderLayers {
    @FunctionalInterface
    public interface Registrar {
        void register(Block block, RenderType renderType);
    }

    private FishtasticBlockRenderLayers() {}

    public static void register(Registrar registrar) {
        for (var glass : FishtasticBlocks.CLEAR_STAINED_GLASS.values()) {
            registrar.register(glass.value(), RenderType.translucent());
        }
        for (var glass : FishtasticBlocks.BORDERLESS_STAINED_GLASS.values()) {
            registrar.register(glass.value(), RenderType.translucent());
        }
        // Uncolored glass uses cutout, so each pixel is either drawn or discarded rather than
        // blended.
        registrar.register(FishtasticBlocks.CLEAR_GLASS.value(), RenderType.cutout());
        registrar.register(FishtasticBlocks.BORDERLESS_GLASS.value(), RenderType.cutout());
    }
}
