// Stand-in for Minecraft's BundleContents (not served by Maven Central): written from this project's callers.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

import java.util.List;

/** The stacks held inside a bundle-like item. */
public final class BundleContents {
    public static final BundleContents EMPTY = new BundleContents(List.of());
    public static final Codec<BundleContents> CODEC = ItemStack.CODEC.listOf().xmap(BundleContents::new, b -> b.items);
    public static final StreamCodec<RegistryFriendlyByteBuf, BundleContents> STREAM_CODEC =
            ItemStack.STREAM_CODEC.apply(ByteBufCodecs.list(Integer.MAX_VALUE)).map(BundleContents::new, b -> b.items);

    private final List<ItemStack> items;

    public BundleContents(List<ItemStack> items) {
        this.items = items.stream().map(ItemStack::copy).toList();
    }

    public Iterable<ItemStack> items() {
        return items;
    }

    @Override public boolean equals(Object o) {
        if (!(o instanceof BundleContents b) || b.items.size() != items.size()) return false;
        for (int i = 0; i < items.size(); i++) {
            if (!ItemStack.matches(items.get(i), b.items.get(i))) return false;
        }
        return true;
    }

    @Override public int hashCode() {
        // Hashes only the list size, unlike vanilla, which hashes each stack's item, count and
        // components; equal contents still hash alike.
        return items.size();
    }
}
