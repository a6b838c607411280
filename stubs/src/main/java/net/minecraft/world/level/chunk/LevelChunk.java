// Stand-in for Minecraft's LevelChunk (not served by Maven Central): a chunk's sections, bottom to top.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Unlike Minecraft's chunk, which is built from its level and also keeps heightmaps and block
 * entities, this one takes its position, lowest Y and height directly and holds only block
 * sections.
 */
public class LevelChunk {
    private final ChunkPos pos;
    private final int minY;
    private final LevelChunkSection[] sections;

    public LevelChunk(ChunkPos pos, int minY, int height) {
        this.pos = pos;
        this.minY = minY;
        this.sections = new LevelChunkSection[height >> 4];
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection();
    }

    /** A copy for the other side of the connection. */
    public LevelChunk copy() {
        LevelChunk out = new LevelChunk(pos, minY, sections.length << 4);
        for (int i = 0; i < sections.length; i++) out.sections[i] = sections[i].copy();
        return out;
    }

    public ChunkPos getPos() { return pos; }

    public int getSectionIndex(int y) { return (y - minY) >> 4; }

    public LevelChunkSection getSection(int index) { return sections[index]; }

    public BlockState getBlockState(BlockPos p) {
        int i = getSectionIndex(p.getY());
        if (i < 0 || i >= sections.length) return net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
        return sections[i].getBlockState(p.getX(), p.getY(), p.getZ());
    }

    public BlockState setBlockState(BlockPos p, BlockState state) {
        int i = getSectionIndex(p.getY());
        if (i < 0 || i >= sections.length) return state;
        return sections[i].setBlockState(p.getX(), p.getY(), p.getZ(), state);
    }
}
