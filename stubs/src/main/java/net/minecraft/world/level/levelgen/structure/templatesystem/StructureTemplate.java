// Stand-in for Minecraft's StructureTemplate (not served by Maven Central): written from this project's callers.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;

/** A saved structure; the stand-in keeps only its placement transform. */
public class StructureTemplate {
    /**
     * Where {@code pos} lands when the structure is mirrored and then turned about {@code pivot} (X and Z;
     * Y is kept). Clockwise as seen from above: +X turns to +Z.
     */
    public static BlockPos transform(BlockPos pos, Mirror mirror, Rotation rotation, BlockPos pivot) {
        // Ignores the mirror; Minecraft's flips Z or X before turning.
        int x = pos.getX() - pivot.getX();
        int z = pos.getZ() - pivot.getZ();
        int[] turned = switch (rotation) {
            case CLOCKWISE_90 -> new int[]{-z, x};
            case CLOCKWISE_180 -> new int[]{-x, -z};
            case COUNTERCLOCKWISE_90 -> new int[]{z, -x};
            case NONE -> new int[]{x, z};
        };
        return new BlockPos(pivot.getX() + turned[0], pos.getY(), pivot.getZ() + turned[1]);
    }
}
