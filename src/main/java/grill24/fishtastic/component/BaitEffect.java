package grill24.fishtastic.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import grill24.fishtastic.FishtasticDataComponents;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * What a bait does to the fishing pool, carried by bait items as a data component: it may narrow the
 * pool to one fish tag, multiplies the weights of the mod's fish, flattens rarity (0 keeps the weights,
 * 1 makes every fish equally likely) and favours or disfavours fish groups.
 */
public record BaitEffect(Optional<TagKey<Item>> exclusiveFishPool, float modFishMultiplier, float rarityFlattening,
                         List<FishGroupAffinity> fishGroupAffinities) {

    /** A rod with nothing on its hook: the pool as it is, vanilla fish included. */
    public static final BaitEffect NO_BAIT = new BaitEffect(Optional.empty(), 1.0f, 0.0f, List.of());
    /** The standard bait: the mod's fish bite half again as often (and vanilla fish not at all). */
    public static final BaitEffect WORMS = new BaitEffect(Optional.empty(), 1.5f, 0.0f, List.of());

    static final Codec<TagKey<Item>> ITEM_TAG_CODEC =
            ResourceLocation.CODEC.xmap(id -> TagKey.create(Registries.ITEM, id), TagKey::location);
    static final StreamCodec<ByteBuf, TagKey<Item>> ITEM_TAG_STREAM_CODEC =
            ResourceLocation.STREAM_CODEC.map(id -> TagKey.create(Registries.ITEM, id), TagKey::location);

    public static final Codec<BaitEffect> CODEC = RecordCodecBuilder.create(i -> i.group(
            ITEM_TAG_CODEC.optionalFieldOf("exclusive_fish_pool").forGetter(BaitEffect::exclusiveFishPool),
            Codec.FLOAT.optionalFieldOf("mod_fish_multiplier", 1.0f).forGetter(BaitEffect::modFishMultiplier),
            Codec.FLOAT.optionalFieldOf("rarity_flattening", 0.0f).forGetter(BaitEffect::rarityFlattening),
            FishGroupAffinity.CODEC.listOf().optionalFieldOf("fish_group_affinities", List.of())
                    .forGetter(BaitEffect::fishGroupAffinities)
    ).apply(i, BaitEffect::new));

    public static final StreamCodec<ByteBuf, BaitEffect> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.optional(ITEM_TAG_STREAM_CODEC), BaitEffect::exclusiveFishPool,
            ByteBufCodecs.FLOAT, BaitEffect::modFishMultiplier,
            ByteBufCodecs.FLOAT, BaitEffect::rarityFlattening,
            FishGroupAffinity.STREAM_CODEC.apply(ByteBufCodecs.list(64)), BaitEffect::fishGroupAffinities,
            BaitEffect::new);

    /** The bait's effect; a stack without one counts as no bait. */
    public static BaitEffect fromStack(ItemStack stack) {
        return stack.getOrDefault(FishtasticDataComponents.BAIT_EFFECT.value(), NO_BAIT);
    }

    /**
     * A pull toward one fish group: members' weights are raised to {@code rarityExponent} (below 1
     * lifts the rare ones) and multiplied by {@code multiplier}; other fish by {@code nonMemberMultiplier}.
     */
    public record FishGroupAffinity(TagKey<Item> group, float multiplier, float nonMemberMultiplier, float rarityExponent) {
        public static final Codec<FishGroupAffinity> CODEC = RecordCodecBuilder.create(i -> i.group(
                ITEM_TAG_CODEC.fieldOf("group").forGetter(FishGroupAffinity::group),
                Codec.FLOAT.optionalFieldOf("multiplier", 1.0f).forGetter(FishGroupAffinity::multiplier),
                Codec.FLOAT.optionalFieldOf("non_member_multiplier", 1.0f).forGetter(FishGroupAffinity::nonMemberMultiplier),
                Codec.FLOAT.optionalFieldOf("rarity_exponent", 1.0f).forGetter(FishGroupAffinity::rarityExponent)
        ).apply(i, FishGroupAffinity::new));

        public static final StreamCodec<ByteBuf, FishGroupAffinity> STREAM_CODEC = StreamCodec.composite(
                ITEM_TAG_STREAM_CODEC, FishGroupAffinity::group,
                ByteBufCodecs.FLOAT, FishGroupAffinity::multiplier,
                ByteBufCodecs.FLOAT, FishGroupAffinity::nonMemberMultiplier,
                ByteBufCodecs.FLOAT, FishGroupAffinity::rarityExponent,
                FishGroupAffinity::new);
    }
}
