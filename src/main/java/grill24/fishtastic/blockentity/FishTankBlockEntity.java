package grill24.fishtastic.blockentity;

import grill24.fishtastic.fishtank.CosmeticGridCell;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A fish tank block: which of its cosmetic cells are taken by structures anchored in other tanks. */
public class FishTankBlockEntity extends BlockEntity {
    /**
     * A cell of this tank taken by a structure anchored elsewhere: the anchor's tank, relative to this one,
     * and the anchor's cell there.
     */
    public record StructureLink(BlockPos tankOffset, CosmeticGridCell anchor) {
    }

    private final Map<CosmeticGridCell, StructureLink> structureLinks = new LinkedHashMap<>();

    public FishTankBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    /** This tank's cells taken by structures anchored elsewhere, with the link of each. */
    public Map<CosmeticGridCell, StructureLink> getStructureLinks() {
        return structureLinks;
    }

    /** Frees every cell the structure behind {@code link} takes in this tank. */
    public void clearStructureLinks(StructureLink link) {
        if (structureLinks.values().removeIf(link::equals)) {
            setChanged();
        }
    }
}
