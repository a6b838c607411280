package grill24.fishtastic.client;

import grill24.fishtastic.FishtasticBlocks;

import net.minecraft.client.main.GameSession;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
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

    static RenderType layer(DeferredHolder<Block, Block> block) {
        return ItemBlockRenderTypes.getChunkRenderType(block.value().defaultBlockState());
    }

    @Test
    void tankGlassGetsItsLayersAtClientSetup() {
        try (GameSession game = GameSession.start(dir, "Dev")) {
            for (DyeColor color : DyeColor.values()) {
                assertSame(RenderType.translucent(), layer(FishtasticBlocks.CLEAR_STAINED_GLASS.get(color)));
                assertSame(RenderType.translucent(), layer(FishtasticBlocks.BORDERLESS_STAINED_GLASS.get(color)));
            }
            assertSame(RenderType.cutout(), layer(FishtasticBlocks.CLEAR_GLASS));
            assertSame(RenderType.cutout(), layer(FishtasticBlocks.BORDERLESS_GLASS));
        }
    }
}
