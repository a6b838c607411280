/*
 * Registers three item data components in the mod's namespace through a NeoForge deferred
 * register: a float size, a bait effect and a charm effect. Each is built with a persistent codec,
 * so its value is saved with the stack, and a stream codec, so it is sent to clients. A holder's
 * value is usable only after DATA_COMPONENTS has been registered on the mod event bus and the
 * registry event has run.
 */
package grill24.fishtastic;

import com.mojang.serialization.Codec;

import grill24.fishtastic.component.BaitEffect;
import grill24.fishtastic.component.CharmEffect;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** The mod's item data components. */
public final class FishtasticDataComponents {
    /**
     * Each register call below only queues its supplier here; the component type itself is built
     * when the registry event fires, not when this class loads.
     */
    public static final DeferredRegister<DataComponentType<?>> DATA_COMPONENTS =
            DeferredRegister.create(Registries.DATA_COMPONENT_TYPE, Fishtastic.MOD_ID);

    /** A caught fish's length in centimetres. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Float>> SIZE = DATA_COMPONENTS.register("size",
            () -> DataComponentType.<Float>builder().persistent(Codec.FLOAT).networkSynchronized(ByteBufCodecs.FLOAT).build());

    /** What a bait item does to the fishing pool. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<BaitEffect>> BAIT_EFFECT = DATA_COMPONENTS.register("bait_effect",
            () -> DataComponentType.<BaitEffect>builder().persistent(BaitEffect.CODEC).networkSynchronized(BaitEffect.STREAM_CODEC).build());

    /** What a charm item does to the fishing pool. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<CharmEffect>> CHARM_EFFECT = DATA_COMPONENTS.register("charm_effect",
            () -> DataComponentType.<CharmEffect>builder().persistent(CharmEffect.CODEC).networkSynchronized(CharmEffect.STREAM_CODEC).build());

    private FishtasticDataComponents() {
    }
}
