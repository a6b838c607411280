package grill24.fishtastic.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import grill24.fishtastic.FishtasticItemTags;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.Item;

import java.util.Locale;
import java.util.Optional;

/** A quest: what to catch, what it pays, and the companion bond it may unlock. */
public record Quest(QuestCategory category, Objective objective, QuestReward reward,
                    Optional<ResourceLocation> unlocksCompanion) {
    public static final Codec<Quest> CODEC = RecordCodecBuilder.create(i -> i.group(
            QuestCategory.CODEC.fieldOf("category").forGetter(Quest::category),
            Objective.CODEC.fieldOf("objective").forGetter(Quest::objective),
            QuestReward.CODEC.fieldOf("reward").forGetter(Quest::reward),
            ResourceLocation.CODEC.optionalFieldOf("unlocks_companion").forGetter(Quest::unlocksCompanion)
    ).apply(i, Quest::new));

    /** The companion species {@code quest} unlocks once it is completed or claimed. */
    public static Optional<ResourceLocation> companionUnlockedBy(Quest quest, boolean completed, boolean claimed) {
        return completed || claimed ? quest.unlocksCompanion() : Optional.empty();
    }

    /** Catch {@code count} fish of the tag, or {@code count} different species of it. */
    public record Objective(Type type, TagKey<Item> fish, int count) {
        public static final Codec<Objective> CODEC = RecordCodecBuilder.create(i -> i.group(
                Type.CODEC.fieldOf("type").forGetter(Objective::type),
                ResourceLocation.CODEC.xmap(id -> TagKey.create(Registries.ITEM, id), TagKey::location)
                        .optionalFieldOf("fish", FishtasticItemTags.FISH).forGetter(Objective::fish),
                Codec.INT.fieldOf("count").forGetter(Objective::count)
        ).apply(i, Objective::new));

        /** The count to reach; a species objective never asks for more species than the tag holds. */
        public int effectiveTargetCount(RegistryAccess access) {
            if (type == Type.CATCH) return count;
            int species = 0;
            for (var ignored : access.registryOrThrow(Registries.ITEM).getTagOrEmpty(fish)) species++;
            return Math.min(count, species);
        }

        public enum Type implements StringRepresentable {
            CATCH,
            CATCH_SPECIES;

            public static final Codec<Type> CODEC = StringRepresentable.fromEnum(Type::values);

            @Override
            public String getSerializedName() {
                return name().toLowerCase(Locale.ROOT);
            }
        }
    }
}
