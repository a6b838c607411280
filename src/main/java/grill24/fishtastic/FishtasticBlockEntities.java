package grill24.fishtastic;

import grill24.fishtastic.blockentity.FishTankBlockEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** The mod's block entity types. */
public final class FishtasticBlockEntities {
    /**
     * FISH_TANK can only be resolved after this register has been attached to the mod event bus
     * and registration has run. FishTankBlockEntity's constructor calls FISH_TANK.get().
     */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, Fishtastic.MOD_ID);

    /** The fish tank's block entity (the tank block is outside this fragment, so no valid block is named). */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<FishTankBlockEntity>> FISH_TANK =
            BLOCK_ENTITY_TYPES.register("fish_tank", () -> BlockEntityType.Builder.of(FishTankBlockEntity::new).build(null));

    private FishtasticBlockEntities() {
    }
}
