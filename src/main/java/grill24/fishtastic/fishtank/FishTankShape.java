package grill24.fishtastic.fishtank;

import grill24.FishtasticRegistries;
import grill24.fishtastic.Fishtastic;
import grill24.fishtastic.data.Quest;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.Registry;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceKey;

import java.util.function.Predicate;

/** The shapes a fish tank can be assembled in; some are locked until their quest is claimed. */
public enum FishTankShape {
    CUBE(null),
    WIDE("first_catch");

    public static final StreamCodec<ByteBuf, FishTankShape> STREAM_CODEC = ByteBufCodecs.idMapper(i -> FishTankShape.values()[i], Enum::ordinal);

    /** The quest whose claim unlocks this shape, or null when it is always available. */
    private final ResourceKey<Quest> unlockQuest;

    FishTankShape(String unlockQuest) {
        this.unlockQuest = unlockQuest == null ? null : ResourceKey.create(FishtasticRegistries.QUEST_REGISTRY_KEY, Fishtastic.id(unlockQuest));
    }

    /** Whether the shape may be used: it needs no quest, its quest is not loaded, or that quest was claimed. */
    public boolean isUnlockedFor(Registry<Quest> quests, Predicate<ResourceKey<Quest>> claimed) {
        return unlockQuest == null || !quests.containsKey(unlockQuest.location()) || claimed.test(unlockQuest);
    }
}
