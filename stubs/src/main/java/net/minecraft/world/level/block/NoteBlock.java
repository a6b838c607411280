// Stand-in for Minecraft's NoteBlock (not served by Maven Central): written from this project's callers.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

import java.util.List;

public class NoteBlock extends Block {
    public static final IntegerProperty NOTE = IntegerProperty.create("note", 0, 24);

    public NoteBlock(Properties properties) {
        super(properties, List.of(NOTE));
    }

    /** Used: tuned one semitone up (24 wraps to 0), then played. */
    @Override
    public boolean use(BlockState state, Level level, BlockPos pos, Player player) {
        BlockState tuned = state.setValue(NOTE, (state.getValue(NOTE) + 1) % 25);
        level.setBlock(pos, tuned, 3);
        level.blockEvent(pos, this, 0, 0);
        return true;
    }

    /** A block event: the note sounds; on the client a note particle rises above the block. */
    @Override
    public boolean triggerEvent(BlockState state, Level level, BlockPos pos, int id, int param) {
        if (level.isClientSide()) {
            level.addParticle(ParticleTypes.NOTE, pos.getX() + 0.5, pos.getY() + 1.2, pos.getZ() + 0.5, state.getValue(NOTE) / 24.0, 0, 0);
        }
        return true;
    }
}
