/*
 * Tests how cosmetic structure footprints are rotated and split across fish tanks, and how tanks
 * keep and save their links to a structure. Cells rotate by quarter turns, then each one splits
 * into a tank offset and a cell inside that tank, three cells per tank per axis. The later tests
 * place tank block entities into the level with the tank helper, so that link clearing and saving
 * can be checked on real objects.
 */
package grill24.fishtastic.fishtank;

import grill24.fishtastic.blockentity.FishTankBlockEntity;
import grill24.fishtastic.blockentity.FishTankBlockEntity.StructureLink;
import grill24.fishtastic.fishtank.CosmeticStructure.GridOffset;

import net.minecraft.client.main.GameSession;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class CosmeticStructuresTest {
    @TempDir
    Path dir;

    @Test
    void footprintCellsAndOffsetsTurnTheSameWay() {
        GridOffset cell = new GridOffset(2, 1);
        assertEquals(new GridOffset(2, 1), CosmeticStructures.rotateFootprintCell(Rotation.NONE, cell));
        // A clockwise quarter turn maps (x, z) to (-z, x), so (2, 1) becomes (-1, 2). A half turn
        // negates both coordinates, and a counterclockwise turn gives (z, -x).
        assertEquals(new GridOffset(-1, 2), CosmeticStructures.rotateFootprintCell(Rotation.CLOCKWISE_90, cell));
        assertEquals(new GridOffset(-2, -1), CosmeticStructures.rotateFootprintCell(Rotation.CLOCKWISE_180, cell));
        assertEquals(new GridOffset(1, -2), CosmeticStructures.rotateFootprintCell(Rotation.COUNTERCLOCKWISE_90, cell));
        // Fractional offsets turn by the same rule: (0.5, 0.25) becomes (-0.25, 0.5) clockwise.
        assertArrayEquals(new float[]{-0.25f, 0.5f}, CosmeticStructures.rotateOffset(Rotation.CLOCKWISE_90, 0.5f, 0.25f));
        assertArrayEquals(new float[]{0.25f, -0.5f}, CosmeticStructures.rotateOffset(Rotation.COUNTERCLOCKWISE_90, 0.5f, 0.25f));
    }

    @Test
    void rotatedFootprintSplitsIntoTanksAndCellsAcrossNegativeGrid() {
        // An L of three cells anchored in the first column of its tank; turned a quarter clockwise it
        // reaches into the tank west (x -1: tank -1, cell 2) and the one south of that (z 3: tank 1, cell 0).
        CosmeticStructure ell = () -> List.of(new GridOffset(0, 0), new GridOffset(0, 1), new GridOffset(1, 1));
        CosmeticGridCell anchor = new CosmeticGridCell(0, 2);
        assertEquals(new BlockPos(-1, 0, 1), CosmeticStructures.tankOf(anchor, new GridOffset(-1, 1)));
        assertEquals(new CosmeticGridCell(2, 0), CosmeticStructures.cellOf(anchor, new GridOffset(-1, 1)));
        // Rotated clockwise the cells are (0,0), (-1,0) and (-1,1). Adding the anchor gives (0,2),
        // (-1,2) and (-1,3), which fall in tanks (0,0), (-1,0) and (-1,1), with cells (0,2), (2,2)
        // and (2,0).
        assertEquals(Map.of(
                        new BlockPos(0, 0, 0), List.of(new CosmeticGridCell(0, 2)),
                        new BlockPos(-1, 0, 0), List.of(new CosmeticGridCell(2, 2)),
                        new BlockPos(-1, 0, 1), List.of(new CosmeticGridCell(2, 0))),
                CosmeticStructures.footprintByTank(ell, Rotation.CLOCKWISE_90, anchor));
    }

    @Test
    void removingAStructureClearsTheLinksOfTheEightNeighboursOnly() {
        try (GameSession game = GameSession.start(dir, "Dev")) {
            ServerLevel level = game.player().serverLevel();
            BlockPos origin = new BlockPos(4, 70, 4);
            CosmeticGridCell anchor = new CosmeticGridCell(1, 1);
            FishTankBlockEntity owner = tank(level, origin);
            StructureLink other = new StructureLink(new BlockPos(1, 0, 0), new CosmeticGridCell(0, 0));
            // Every tank in the 5-by-5 ring around the owner gets two links pointing back to the
            // owner's anchor, plus one unrelated link. Each back link stores the offset from that
            // tank to the owner.
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    if (dx == 0 && dz == 0) continue;
                    FishTankBlockEntity tank = tank(level, origin.offset(dx, 0, dz));
                    tank.getStructureLinks().put(new CosmeticGridCell(0, 0), new StructureLink(new BlockPos(-dx, 0, -dz), anchor));
                    tank.getStructureLinks().put(new CosmeticGridCell(0, 1), new StructureLink(new BlockPos(-dx, 0, -dz), anchor));
                    tank.getStructureLinks().put(new CosmeticGridCell(2, 2), other);
                }
            }
            CosmeticStructures.clearNeighbourLinks(level, owner, anchor);
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    if (dx == 0 && dz == 0) continue;
                    var links = ((FishTankBlockEntity) level.getBlockEntity(origin.offset(dx, 0, dz))).getStructureLinks();
                    boolean neighbour = Math.abs(dx) <= 1 && Math.abs(dz) <= 1;
                    // Only the eight tanks touching the owner lose the two links to it. The outer
                    // ring keeps all 3, even though its links also point at the owner, and the
                    // unrelated link survives everywhere.
                    assertEquals(neighbour ? 1 : 3, links.size(), dx + "," + dz);
                    assertEquals(other, links.get(new CosmeticGridCell(2, 2)));
                }
            }
        }
    }

    @Test
    void aTanksLinksAreSavedAndLoadedWithTheWorld() {
        BlockPos at = new BlockPos(4, 70, 4);
        StructureLink link = new StructureLink(new BlockPos(-1, 0, 0), new CosmeticGridCell(2, 1));
        // Closing the first session saves the world into dir. The second session loads that same
        // directory and must find the identical link map.
        try (GameSession game = GameSession.start(dir, "Dev")) {
            tank(game.player().serverLevel(), at).getStructureLinks().put(new CosmeticGridCell(0, 1), link);
        }
        try (GameSession game = GameSession.start(dir, "Dev")) {
            FishTankBlockEntity tank = assertInstanceOf(FishTankBlockEntity.class, game.player().serverLevel().getBlockEntity(at));
            assertEquals(Map.of(new CosmeticGridCell(0, 1), link), tank.getStructureLinks());
        }
    }

    /**
     * The helper returns the same entity it placed, so tests can edit its links directly.
     */
    static FishTankBlockEntity tank(ServerLevel level, BlockPos pos) {
        FishTankBlockEntity tank = new FishTankBlockEntity(pos, Blocks.STONE.defaultBlockState());
        level.setBlockEntity(tank);
        return tank;
    }
}
