/*
 * Reads a quest's payout from data as a list of item rewards plus a count of quest tokens. Every
 * field except a reward item's id may be left out. An item reward becomes a stack only when asked,
 * by looking its id up in the game's item registry.
 */
package grill24.fishtastic.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import java.util.List;

/** What claiming a quest pays: items and quest tokens. */
public record QuestReward(List<RewardItem> items, int questTokens) {
    /**
     * A missing items list decodes as empty and a missing quest_tokens as 0, so an entry may pay
     * only items, only tokens, or nothing.
     */
    public static final Codec<QuestReward> CODEC = RecordCodecBuilder.create(i -> i.group(
            RewardItem.CODEC.listOf().optionalFieldOf("items", List.of()).forGetter(QuestReward::items),
            Codec.INT.optionalFieldOf("quest_tokens", 0).forGetter(QuestReward::questTokens)
    ).apply(i, QuestReward::new));

    public record RewardItem(ResourceLocation item, int count) {
        /**
         * A missing count decodes as 1, so an entry with only an item id pays a single item.
         */
        public static final Codec<RewardItem> CODEC = RecordCodecBuilder.create(i -> i.group(
                ResourceLocation.CODEC.fieldOf("item").forGetter(RewardItem::item),
                Codec.INT.optionalFieldOf("count", 1).forGetter(RewardItem::count)
        ).apply(i, RewardItem::new));

        /** A fresh stack of the reward. */
        public ItemStack toStack() {
            // Builds a new stack on every call, so two claims never share one stack.
            return new ItemStack(BuiltInRegistries.ITEM.get(item), count);
        }
    }
}
