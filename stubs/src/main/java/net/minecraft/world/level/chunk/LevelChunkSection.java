// Stand-in for Minecraft's LevelChunkSection (not served by Maven Central): 16x16x16 block states.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import java.util.Arrays;
import java.util.function.Predicate;

public class LevelChunkSection {
    private final BlockState[] states = new BlockState[4096];
    private int nonAir;

    public LevelChunkSection() {
        Arrays.fill(states, Blocks.AIR.defaultBlockState());
    }

    public LevelChunkSection copy() {
        LevelChunkSection out = new LevelChunkSection();
        System.arraycopy(states, 0, out.states, 0, states.length);
        out.nonAir = nonAir;
        return out;
    }

    private static int index(int x, int y, int z) { return (y & 15) << 8 | (z & 15) << 4 | (x & 15); }

    public BlockState getBlockState(int x, int y, int z) { return states[index(x, y, z)]; }

    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        int i = index(x, y, z);
        BlockState old = states[i];
        if (!old.isAir()) nonAir--;
        if (!state.isAir()) nonAir++;
        states[i] = state;
        return old;
    }

    public boolean hasOnlyAir() { return nonAir == 0; }

    /** Whether any state in the section may pass the test. */
    public boolean maybeHas(Predicate<BlockState> test) {
        // Scans all 4096 states, so the answer is exact; the game tests its palette instead, which
        // can still hold states no longer placed.
        for (BlockState s : states) if (test.test(s)) return true;
        return false;
    }
}
