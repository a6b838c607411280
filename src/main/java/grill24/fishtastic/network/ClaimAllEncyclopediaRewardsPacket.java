/*
 * Lets a client claim every encyclopedia reward tier it has earned, for all registered fish
 * profiles or for one given id. The handler gathers the fish ids, then claimAll calls claimFish
 * for each fish. claimFish checks each reward section's threshold against the player's catch count
 * and records the claim in the quest state. Catch counts come from FishCatchSavedData under the
 * resolved player key, and thresholds come from EncyclopediaTiers. The save is marked dirty and a
 * sync sent only when at least one reward was newly claimed.
 */
package grill24.fishtastic.network;

import grill24.FishtasticRegistries;
import grill24.fishtastic.data.EncyclopediaRewardSection;
import grill24.fishtastic.data.EncyclopediaTiers;
import grill24.fishtastic.data.FishEncyclopediaEntry;
import grill24.fishtastic.server.FishCatchSavedData;
import grill24.fishtastic.server.PlayerQuestState;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.ToIntFunction;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * C→S: claim every reward currently earned in the encyclopedia — every registered species, or one
 * when {@link #fishId} is present. Thresholds are derived server-side and each already-claimed
 * reward is skipped. When anything was claimed, replies with a {@link FishEncyclopediaSyncPacket}.
 */
public record ClaimAllEncyclopediaRewardsPacket(Optional<ResourceLocation> fishId)
        implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<ClaimAllEncyclopediaRewardsPacket> TYPE =
            new CustomPacketPayload.Type<>(FishtasticPackets.CLAIM_ALL_ENCYCLOPEDIA_REWARDS_ID);

    public static final StreamCodec<RegistryFriendlyByteBuf, ClaimAllEncyclopediaRewardsPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.optional(ResourceLocation.STREAM_CODEC),
                    ClaimAllEncyclopediaRewardsPacket::fishId,
                    ClaimAllEncyclopediaRewardsPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Mark every reward {@code catchCount} has reached for one fish as claimed.
     *
     * @return how many were newly claimed (already-claimed rewards no-op)
     */
    public static int claimFish(
            PlayerQuestState state,
            ResourceLocation fishId,
            FishEncyclopediaEntry.UnlockThresholds thresholds,
            int catchCount) {
        int claimed = 0;
        for (EncyclopediaRewardSection section : EncyclopediaRewardSection.values()) {
            // The threshold check comes first, so claimEncyclopediaReward, which returns false for
            // a reward already claimed, is only called for reached tiers; with catchCount 10, a
            // section at threshold 5 is claimed once and one at 20 is skipped.
            if (catchCount >= section.threshold(thresholds) && state.claimEncyclopediaReward(fishId, section)) {
                claimed++;
            }
        }
        return claimed;
    }

    /**
     * Claim over many fish: thresholds and catch counts resolved by the given functions.
     *
     * @return how many were newly claimed across all fish
     */
    public static int claimAll(
            PlayerQuestState state,
            Iterable<ResourceLocation> fishIds,
            Function<ResourceLocation, FishEncyclopediaEntry.UnlockThresholds> thresholds,
            ToIntFunction<ResourceLocation> catchCount) {
        int total = 0;
        for (ResourceLocation fishId : fishIds) {
            // Both lookup functions are called once per fish id; an empty id list yields 0.
            total += claimFish(state, fishId, thresholds.apply(fishId), catchCount.applyAsInt(fishId));
        }
        return total;
    }

    public static void handleClientToServer(ClaimAllEncyclopediaRewardsPacket packet, FishtasticPackets.IPacketContext ctx) {
        ctx.enqueueWork(() -> {
            Player player = ctx.getPlayer();
            if (!(player instanceof ServerPlayer serverPlayer)) return;

            // The server is reached through the player's level, cast to ServerLevel since the
            // sender is a server player.
            MinecraftServer server = ((ServerLevel) serverPlayer.level()).getServer();
            if (server == null) return;

            FishCatchSavedData data = FishCatchSavedData.getOrCreate(server);
            // Catch counts are keyed by the resolved player key, while quest state is looked up
            // from the player directly.
            UUID playerKey = data.resolvePlayerKey(serverPlayer);
            PlayerQuestState state = data.getOrCreateQuestState(serverPlayer);
            // Without a fish id, every key in the fish profile registry is checked;
            // registryOrThrow throws if that registry is absent from the registry access.
            List<ResourceLocation> fishIds = packet.fishId().isPresent()
                    ? List.of(packet.fishId().get())
                    : server.registryAccess()
                            .registryOrThrow(FishtasticRegistries.FISH_PROFILE_REGISTRY_KEY)
                            .keySet().stream().toList();
            int claimed = claimAll(
                    state,
                    fishIds,
                    id -> EncyclopediaTiers.thresholdsFor(server.registryAccess(), id),
                    id -> data.getCatchCount(playerKey, id));
            // No new claim means nothing changed, so the save is left clean and no sync is sent.
            if (claimed == 0) return;

            data.setDirty();
            FishEncyclopediaSyncPacket.sendToPlayer(serverPlayer, data);
        });
    }
}
