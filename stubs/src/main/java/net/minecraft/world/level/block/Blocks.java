// Stand-in for Minecraft's Blocks (not served by Maven Central): the vanilla blocks the mod and the stand-in world use.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluids;

/**
 * Only these eight blocks are registered here, where the game's Blocks holds every vanilla block,
 * so any other block is absent.
 */
public final class Blocks {
    public static final Block AIR = register("air", new Block(Block.Properties.of().noCollission()));
    public static final Block STONE = register("stone", new Block(Block.Properties.of()));
    public static final Block GRASS_BLOCK = register("grass_block", new Block(Block.Properties.of()));
    public static final Block TORCH = register("torch", new Block(Block.Properties.of().noCollission().lightLevel(14)));
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER, Block.Properties.of()));
    public static final Block LAVA = register("lava", new LiquidBlock(Fluids.LAVA, Block.Properties.of().lightLevel(15)));
    public static final Block CAMPFIRE = register("campfire", new CampfireBlock(Block.Properties.of()));
    public static final Block NOTE_BLOCK = register("note_block", new NoteBlock(Block.Properties.of()));

    private Blocks() {}

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(name), block);
    }
}
