package grill24.fishtastic.fishtank;

import grill24.fishtastic.blockentity.FishTankBlockEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Footprint/coordinate math shared by cosmetic structures: rotating the grid footprint and local
 * offsets by a {@link Rotation}, and resolving the tank blocks and per-tank cells a rotated
 * structure occupies from a grid anchor.
 *
 * @see CosmeticStructure
 */
public final class CosmeticStructures {

    private CosmeticStructures() {
    }

    /**
     * How far (in cells, per horizontal axis) a standing structure can rest away from a floor
     * tank it is linked to.
     */
    public static final int MAX_FLOOR_REACH = 1;

    /**
     * Rotates a footprint cell about the origin with {@code StructureTemplate.transform}, using no
     * mirroring.
     */
    public static CosmeticStructure.GridOffset rotateFootprintCell(Rotation rotation, CosmeticStructure.GridOffset cell) {
        BlockPos rotated = StructureTemplate.transform(new BlockPos(cell.dx(), 0, cell.dz()), Mirror.NONE, rotation,
                BlockPos.ZERO);
        return new CosmeticStructure.GridOffset(rotated.getX(), rotated.getZ());
    }

    /**
     * Rotates a local horizontal offset by {@code rotation}, with the same convention as the
     * footprint but continuous (no flooring), so fractional offsets keep their exact values.
     */
    public static float[] rotateOffset(Rotation rotation, float x, float z) {
        // Matches the clockwise convention of the footprint rotation, so (1.5, 0.5) turned
        // CLOCKWISE_90 becomes (-0.5, 1.5).
        return switch (rotation) {
            case CLOCKWISE_90 -> new float[]{-z, x};
            case CLOCKWISE_180 -> new float[]{-x, -z};
            case COUNTERCLOCKWISE_90 -> new float[]{z, -x};
            default -> new float[]{x, z};
        };
    }

    /**
     * Which tank block a rotated offset from {@code anchor}'s grid lands on, relative to the
     * anchor's tank — floor division because grid indices can be negative. The block's Y is
     * always 0.
     */
    public static BlockPos tankOf(CosmeticGridCell anchor, CosmeticStructure.GridOffset offset) {
        // Each tank holds 3 grid cells per axis. With gridX 1 and dx -2 the sum is -1, and
        // floorDiv gives tank -1 where plain division would give 0.
        int x = Math.floorDiv(anchor.gridX() + offset.dx(), 3);
        int z = Math.floorDiv(anchor.gridZ() + offset.dz(), 3);
        return new BlockPos(x, 0, z);
    }

    /** Per-tile cell coordinate (0..2 both axes, floor-mod) for a rotated offset from anchor. */
    public static CosmeticGridCell cellOf(CosmeticGridCell anchor, CosmeticStructure.GridOffset offset) {
        // The same sum of -1 maps to cell 2 in the neighbouring tank, so tankOf and cellOf always
        // agree.
        int gx = Math.floorMod(anchor.gridX() + offset.dx(), 3);
        int gz = Math.floorMod(anchor.gridZ() + offset.dz(), 3);
        return new CosmeticGridCell(gx, gz);
    }

    /**
     * The rotated footprint's cells grouped by the tank block they land on, in footprint order.
     */
    public static Map<BlockPos, List<CosmeticGridCell>> footprintByTank(CosmeticStructure structure,
                                                                        Rotation rotation,
                                                                        CosmeticGridCell anchor) {
        // A LinkedHashMap keeps tanks in the order the footprint first reaches them. An empty
        // footprint yields an empty map.
        Map<BlockPos, List<CosmeticGridCell>> out = new LinkedHashMap<>();
        for (CosmeticStructure.GridOffset offset : structure.occupied()) {
            CosmeticStructure.GridOffset rotated = rotateFootprintCell(rotation, offset);
            out.computeIfAbsent(tankOf(anchor, rotated), k -> new ArrayList<>())
                    .add(cellOf(anchor, rotated));
        }
        return out;
    }

    /**
     * On every horizontally adjacent fish tank that has structure links, clears the link pointing
     * back at {@code owner}'s {@code anchor}.
     */
    public static void clearNeighbourLinks(Level level, FishTankBlockEntity owner, CosmeticGridCell anchor) {
        BlockPos pos = owner.getBlockPos();
        // Covers all eight horizontal neighbours, diagonals included, at the owner's Y level only.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) continue;
                // Tanks without links are skipped, so no clear call is made on them.
                if (level.getBlockEntity(pos.offset(dx, 0, dz)) instanceof FishTankBlockEntity neighbour
                        && !neighbour.getStructureLinks().isEmpty()) {
                    // Key relative to the neighbour, pointing back at us.
                    neighbour.clearStructureLinks(new FishTankBlockEntity.StructureLink(new BlockPos(-dx, 0, -dz), anchor));
                }
            }
        }
    }
}
