/*
 * Registers the fish tank glass blocks under the mod's namespace through one deferred block
 * register: two plain glasses and, for each of the clear and borderless kinds, one stained glass
 * per dye colour. Each is a transparent block without occlusion.
 */
package grill24.fishtastic;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.TransparentBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** The mod's blocks: the fish tank glass, clear (thin frame) or borderless, plain or stained in each dye colour. */
public final class FishtasticBlocks {
    /**
     * Declared first because static fields initialize in textual order; placed below the glass
     * fields, glass() would register into a null register.
     */
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(Registries.BLOCK, Fishtastic.MOD_ID);

    public static final DeferredHolder<Block, Block> CLEAR_GLASS = glass("clear_glass");
    public static final DeferredHolder<Block, Block> BORDERLESS_GLASS = glass("borderless_glass");
    public static final Map<DyeColor, DeferredHolder<Block, Block>> CLEAR_STAINED_GLASS = stained("clear");
    public static final Map<DyeColor, DeferredHolder<Block, Block>> BORDERLESS_STAINED_GLASS = stained("borderless");

    private FishtasticBlocks() {
    }

    private static DeferredHolder<Block, Block> glass(String name) {
        // noOcclusion stops the block from hiding neighbouring faces, so what lies behind the
        // glass still renders.
        return BLOCKS.register(name, () -> new TransparentBlock(Block.Properties.of().noOcclusion()));
    }

    /** One glass per dye colour, named {@code <kind>_<colour>_stained_glass}. */
    private static Map<DyeColor, DeferredHolder<Block, Block>> stained(String kind) {
        // An EnumMap iterates in DyeColor's declared order, the same order the colours are
        // registered in.
        Map<DyeColor, DeferredHolder<Block, Block>> out = new EnumMap<>(DyeColor.class);
        for (DyeColor color : DyeColor.values()) {
            out.put(color, glass(kind + "_" + color.getName() + "_stained_glass"));
        }
        return out;
    }
}
