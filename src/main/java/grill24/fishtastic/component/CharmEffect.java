package grill24.fishtastic.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * What a charm on the rod does, carried by charm items as a data component: it may make every hour
 * fish like the night, adds to the weights at night, and favours or disfavours fish groups as baits do.
 */
public record CharmEffect(boolean forceNightFishing, float nightMultiplierBonus,
                          List<BaitEffect.FishGroupAffinity> fishGroupAffinities) {

    public static final Codec<CharmEffect> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.BOOL.optionalFieldOf("force_night_fishing", false).forGetter(CharmEffect::forceNightFishing),
            Codec.FLOAT.optionalFieldOf("night_multiplier_bonus", 0.0f).forGetter(CharmEffect::nightMultiplierBonus),
            BaitEffect.FishGroupAffinity.CODEC.listOf().optionalFieldOf("fish_group_affinities", List.of())
                    .forGetter(CharmEffect::fishGroupAffinities)
    ).apply(i, CharmEffect::new));

    public static final StreamCodec<ByteBuf, CharmEffect> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, CharmEffect::forceNightFishing,
            ByteBufCodecs.FLOAT, CharmEffect::nightMultiplierBonus,
            BaitEffect.FishGroupAffinity.STREAM_CODEC.apply(ByteBufCodecs.list(64)), CharmEffect::fishGroupAffinities,
            CharmEffect::new);
}
