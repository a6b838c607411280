// Stand-in for Minecraft's DataComponents (not served by Maven Central): written from this project's callers.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.BundleContents;

/** The vanilla components the mod reads and writes. */
public final class DataComponents {
    /**
     * Any int is accepted when read here; vanilla's codec limits the size to 1 through 99.
     */
    public static final DataComponentType<Integer> MAX_STACK_SIZE = register("max_stack_size",
            DataComponentType.<Integer>builder().persistent(Codec.INT).networkSynchronized(ByteBufCodecs.VAR_INT).build());
    /** Custom names are plain text in this stand-in. */
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name",
            DataComponentType.<Component>builder()
                    .persistent(Codec.STRING.xmap(Component::literal, Component::getString))
                    .networkSynchronized(ByteBufCodecs.STRING_UTF8.map(Component::literal, Component::getString)).build());
    public static final DataComponentType<BundleContents> BUNDLE_CONTENTS = register("bundle_contents",
            DataComponentType.<BundleContents>builder().persistent(BundleContents.CODEC).networkSynchronized(BundleContents.STREAM_CODEC).build());

    /** Present on items that can be eaten. */
    public static final DataComponentType<FoodProperties> FOOD = register("food",
            DataComponentType.<FoodProperties>builder().persistent(FoodProperties.DIRECT_CODEC)
                    .networkSynchronized(FoodProperties.DIRECT_STREAM_CODEC).build());

    private DataComponents() {}

    private static <T> DataComponentType<T> register(String name, DataComponentType<T> type) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, ResourceLocation.withDefaultNamespace(name), type);
    }
}
