/*
 * Starts a dev game session and checks the chunk render layer of each tank glass block: every dyed
 * clear and borderless glass is translucent, and the two undyed ones are cut out. It then puts one
 * pane of each kind over a column and checks that the sky still counts as seen beneath them.
 */
package grill24.fishtastic.client;

import grill24.fishtastic.FishtasticBlocks;

import net.minecraft.client.main.GameSession;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.registries.DeferredHolder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class FishtasticBlockRenderLayersTest {
    @TempDir
    Path dir;

    /**
     * Reads the layer from the block's default state as the chunk renderer would. The assertSame
     * checks rely on RenderType.translucent() and RenderType.cutout() returning one shared
     * instance each.
     */
    static RenderType layer(DeferredHolder<Block, Block> block) {
        return ItemBlockRenderTypes.getChunkRenderType(block.value().defaultBlockState());
    }

    @Test
    void tankGlassGetsItsLayersAtClientSetup() {
        try (GameSession game = GameSession.start(dir, "Dev")) {
            // Walks every DyeColor, so a colour added to the map without a layer fails here.
            for (DyeColor color : DyeColor.values()) {
                assertSame(RenderType.translucent(), layer(FishtasticBlocks.CLEAR_STAINED_GLASS.get(color)));
                assertSame(RenderType.translucent(), layer(FishtasticBlocks.BORDERLESS_STAINED_GLASS.get(color)));
            }
            assertSame(RenderType.cutout(), layer(FishtasticBlocks.CLEAR_GLASS));
            assertSame(RenderType.cutout(), layer(FishtasticBlocks.BORDERLESS_GLASS));

            // A tank's glass lets the daylight in: under a pane the sky is still seen.
            var level = game.server().overworld();
            level.setBlock(new BlockPos(1, 66, 1), FishtasticBlocks.CLEAR_GLASS.value().defaultBlockState(), 3);
            level.setBlock(new BlockPos(1, 67, 1), FishtasticBlocks.BORDERLESS_STAINED_GLASS.get(DyeColor.BLUE).value().defaultBlockState(), 3);
            // The panes sit at y 66 and 67, three and four blocks above the checked position at y
            // 63, so both lie in its line to the sky.
            assertTrue(level.canSeeSky(new BlockPos(1, 63, 1)));
        }
    }
}
