/*
 * Handles a client's claim of one encyclopedia reward section for one fish. The server rebuilds
 * the fish profile key from the sent id and looks up that fish's unlock thresholds. It compares
 * the player's stored catch count against the section's threshold before recording the claim in
 * the quest state.
 */
package grill24.fishtastic.network;

import grill24.FishtasticRegistries;
import grill24.fishtastic.data.EncyclopediaRewardSection;
import grill24.fishtastic.data.EncyclopediaTiers;
import grill24.fishtastic.data.FishEncyclopediaEntry;
import grill24.fishtastic.data.FishProfile;
import grill24.fishtastic.server.FishCatchSavedData;
import grill24.fishtastic.server.PlayerQuestState;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * C→S: claim one fish's encyclopedia reward tier.
 *
 * <p>The server re-derives the threshold for {@link #section} and reads the catch count from
 * {@link FishCatchSavedData}; the claim is recorded once in the {@link PlayerQuestState}. On success
 * the save is marked dirty and a {@link FishEncyclopediaSyncPacket} is re-sent.
 */
public record ClaimEncyclopediaRewardPacket(ResourceLocation fishId, EncyclopediaRewardSection section)
        implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<ClaimEncyclopediaRewardPacket> TYPE =
            new CustomPacketPayload.Type<>(FishtasticPackets.CLAIM_ENCYCLOPEDIA_REWARD_ID);

    /**
     * The section travels as its ordinal, so both sides need the same EncyclopediaRewardSection
     * constant order; decoding indexes values() directly with the received number.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ClaimEncyclopediaRewardPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ResourceLocation.STREAM_CODEC,
                    ClaimEncyclopediaRewardPacket::fishId,
                    ByteBufCodecs.VAR_INT.map(i -> EncyclopediaRewardSection.values()[i], Enum::ordinal),
                    ClaimEncyclopediaRewardPacket::section,
                    ClaimEncyclopediaRewardPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handleClientToServer(ClaimEncyclopediaRewardPacket packet, FishtasticPackets.IPacketContext ctx) {
        ctx.enqueueWork(() -> {
            Player player = ctx.getPlayer();
            // Packets whose sender is not a server player are dropped.
            if (!(player instanceof ServerPlayer serverPlayer)) {
                return;
            }
            MinecraftServer server = ((ServerLevel) serverPlayer.level()).getServer();
            if (server == null) {
                return;
            }

            // The key is built from whatever id the client sent; thresholds are looked up by this
            // key, while the catch count uses the plain id.
            ResourceKey<FishProfile> fishKey =
                    ResourceKey.create(
                            FishtasticRegistries.FISH_PROFILE_REGISTRY_KEY, packet.fishId());
            FishEncyclopediaEntry.UnlockThresholds thresholds = EncyclopediaTiers.thresholdsFor(server.registryAccess(), fishKey);

            FishCatchSavedData data = FishCatchSavedData.getOrCreate(server);
            // Catch counts are read under the key resolved here for the player.
            UUID playerKey = data.resolvePlayerKey(serverPlayer);
            int catchCount = data.getCatchCount(playerKey, packet.fishId());

            // Threshold gate: reject a claim for a tier the player hasn't caught up to yet.
            if (catchCount < packet.section().threshold(thresholds)) {
                return;
            }

            PlayerQuestState state = data.getOrCreateQuestState(serverPlayer);
            // claimEncyclopediaReward returns false when the section was already claimed for this
            // fish, so a repeated packet changes nothing and sends no sync.
            if (!state.claimEncyclopediaReward(packet.fishId(), packet.section())) {
                return; // already claimed
            }

            // Marking the save dirty before syncing makes the new claim persist; for example, at
            // 12 catches a section with threshold 10 passes the gate and is recorded here.
            data.setDirty();
            // Echo the refreshed state back.
            FishEncyclopediaSyncPacket.sendToPlayer(serverPlayer, data);
        });
    }
}
