package grill24.fishtastic.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

/** A fish's encyclopedia page text, keyed by the fish id. */
public record FishEncyclopediaEntry(Optional<String> lore) {
    public static final FishEncyclopediaEntry DEFAULT = new FishEncyclopediaEntry(Optional.empty());

    public static final Codec<FishEncyclopediaEntry> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.optionalFieldOf("lore").forGetter(FishEncyclopediaEntry::lore)
    ).apply(i, FishEncyclopediaEntry::new));

    /** Catches needed for each {@link EncyclopediaRewardSection}, in section order. */
    public record UnlockThresholds(int nameRevealCatches, int statsCatches, int typesCatches,
                                   int spawnConditionsCatches, int loreCatches) {
    }
}
