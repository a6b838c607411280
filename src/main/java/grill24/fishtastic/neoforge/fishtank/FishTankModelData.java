package grill24.fishtastic.neoforge.fishtank;

import grill24.fishtastic.client.compositemodel.TankCosmeticMesh;
import grill24.fishtastic.fishtank.FishTankCompositeModelData;

import java.util.List;

import net.neoforged.neoforge.client.model.data.ModelProperty;

/**
 * Model-data property keys for the fish tank model: the {@link FishTankCompositeModelData}
 * and the tinted cosmetic quads.
 */
public final class FishTankModelData {

    /**
     * ModelProperty keys are matched by instance, so this same constant must be used both to put
     * and to read the data.
     */
    public static final ModelProperty<FishTankCompositeModelData> DATA_PROPERTY = new ModelProperty<>();

    /**
     * Tinted cosmetic quads.
     */
    public static final ModelProperty<List<TankCosmeticMesh.Quad>> TINTED_COSMETICS_PROPERTY = new ModelProperty<>();

    /**
     * Holder for constants only; never instantiated.
     */
    private FishTankModelData() {
    }
}
