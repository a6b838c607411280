// Stand-in for Minecraft's CampfireBlock (not served by Maven Central): written from this project's callers.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

import java.util.List;

public class CampfireBlock extends Block {
    public static final BooleanProperty LIT = BooleanProperty.create("lit");

    public CampfireBlock(Properties properties) {
        super(properties, List.of(LIT));
    }

    @Override public int lightEmission(BlockState state) { return state.getValue(LIT) ? 15 : 0; }
}
