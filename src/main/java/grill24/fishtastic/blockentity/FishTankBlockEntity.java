package grill24.fishtastic.blockentity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import grill24.fishtastic.FishtasticBlockEntities;
import grill24.fishtastic.fishtank.CosmeticGridCell;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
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

    /**
     * Insertion order is kept, so links are saved in the order they were added and read back in
     * that same order.
     */
    private final Map<CosmeticGridCell, StructureLink> structureLinks = new LinkedHashMap<>();

    public FishTankBlockEntity(BlockPos pos, BlockState state) {
        super(FishtasticBlockEntities.FISH_TANK.get(), pos, state);
    }

    @Override
    protected void saveAdditional(JsonObject tag, RegistryAccess registries) {
        JsonArray links = new JsonArray();
        structureLinks.forEach((cell, link) -> {
            JsonObject entry = new JsonObject();
            entry.addProperty("gridX", cell.gridX());
            entry.addProperty("gridZ", cell.gridZ());
            entry.addProperty("tankX", link.tankOffset().getX());
            entry.addProperty("tankY", link.tankOffset().getY());
            entry.addProperty("tankZ", link.tankOffset().getZ());
            entry.addProperty("anchorX", link.anchor().gridX());
            entry.addProperty("anchorZ", link.anchor().gridZ());
            links.add(entry);
        });
        tag.add("structureLinks", links);
    }

    @Override
    protected void loadAdditional(JsonObject tag, RegistryAccess registries) {
        // Clear first so a reload replaces the links rather than merging stale ones. Each saved
        // entry restores one cell and its link.
        structureLinks.clear();
        for (JsonElement saved : tag.getAsJsonArray("structureLinks")) {
            JsonObject entry = saved.getAsJsonObject();
            structureLinks.put(new CosmeticGridCell(entry.get("gridX").getAsInt(), entry.get("gridZ").getAsInt()),
                    new StructureLink(new BlockPos(entry.get("tankX").getAsInt(), entry.get("tankY").getAsInt(), entry.get("tankZ").getAsInt()),
                            new CosmeticGridCell(entry.get("anchorX").getAsInt(), entry.get("anchorZ").getAsInt())));
        }
    }

    /** This tank's cells taken by structures anchored elsewhere, with the link of each. */
    public Map<CosmeticGridCell, StructureLink> getStructureLinks() {
        // This is the live map. Callers that change it directly must call setChanged themselves,
        // or the change may not be saved.
        return structureLinks;
    }

    /** Frees every cell the structure behind {@code link} takes in this tank. */
    public void clearStructureLinks(StructureLink link) {
        // Several cells can share one link, so every cell whose link equals it is freed. Records
        // compare by tank offset and anchor cell. The entity is marked changed only if something
        // was removed.
        if (structureLinks.values().removeIf(link::equals)) {
            setChanged();
        }
    }
}
