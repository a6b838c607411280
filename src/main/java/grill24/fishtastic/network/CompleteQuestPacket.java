/*
 * Handles a client's request to claim a quest reward, identified by quest id, with a requestId
 * that is passed back through QuestActionResultPacket.respond together with the action "claim".
 * The checks run inside respond's supplier, which returns a status string: "unavailable",
 * "expired", "already_claimed", "not_ready" or "success". Steps run in this order: registry
 * lookup, daily expiry, already-claimed, readiness, then granting items, recording the claim,
 * daily bookkeeping, marking saved data dirty and notifying the tutorial. Any failure returns
 * before items are handed out.
 */
package grill24.fishtastic.network;

import grill24.FishtasticRegistries;
import grill24.fishtastic.data.Quest;
import grill24.fishtastic.data.QuestCategory;
import grill24.fishtastic.data.QuestReward;
import grill24.fishtastic.server.FishCatchSavedData;
import grill24.fishtastic.server.PlayerQuestState;
import grill24.fishtastic.server.QuestTracker;
import grill24.fishtastic.tutorial.TutorialManager;

import net.minecraft.core.Registry;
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
import net.minecraft.world.item.ItemStack;

public record CompleteQuestPacket(ResourceLocation questId, long requestId) implements CustomPacketPayload {
    /**
     * Convenience constructor that uses 0 as the requestId.
     */
    public CompleteQuestPacket(ResourceLocation questId) {
        this(questId, 0L);
    }

    public static final Type<CompleteQuestPacket> TYPE = new Type<>(FishtasticPackets.COMPLETE_QUEST_ID);

    public static final StreamCodec<RegistryFriendlyByteBuf, CompleteQuestPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ResourceLocation.STREAM_CODEC,
                    CompleteQuestPacket::questId,
                    ByteBufCodecs.VAR_LONG,
                    CompleteQuestPacket::requestId,
                    CompleteQuestPacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handleClientToServer(CompleteQuestPacket packet, FishtasticPackets.IPacketContext ctx) {
        ctx.enqueueWork(() -> {
            Player player = ctx.getPlayer();
            if (!(player instanceof ServerPlayer serverPlayer)) return;

            MinecraftServer server = ((ServerLevel) serverPlayer.level()).getServer();
            if (server == null) return;

            QuestActionResultPacket.respond(serverPlayer, packet.requestId(), "claim", packet.questId(), () -> {
                ResourceKey<Quest> questKey = ResourceKey.create(FishtasticRegistries.QUEST_REGISTRY_KEY, packet.questId());
                Registry<Quest> questRegistry;
                try {
                    // If the quest registry is absent, registryOrThrow throws, and the claim is
                    // answered with "unavailable".
                    questRegistry = server.registryAccess().registryOrThrow(FishtasticRegistries.QUEST_REGISTRY_KEY);
                } catch (Exception e) {
                    return "unavailable";
                }

                Quest quest = questRegistry.getOptional(questKey).orElse(null);
                if (quest == null) return "expired";

                FishCatchSavedData data = FishCatchSavedData.getOrCreate(server);
                PlayerQuestState state = data.getOrCreateQuestState(serverPlayer);
                // The game day is overworld game time divided by 24000 ticks. For example, time
                // 50000 gives day 2.
                long day = server.overworld().getGameTime() / 24000L;
                if (quest.category() == QuestCategory.DAILY) {
                    // A daily quest counts as expired if it is not among today's active dailies,
                    // or if its progress was last reset on an earlier day. For example, progress
                    // last reset on day 1 is stale on day 2. This value is computed before
                    // resetDailyIfNeeded runs, and that reset still happens even when the claim is
                    // then refused.
                    boolean expired = !QuestTracker.getActiveDailies(questRegistry, day).contains(questKey)
                            || state.getProgress(questKey).lastResetGameDay() < day;
                    state.resetDailyIfNeeded(questKey, day);
                    if (expired) return "expired";
                }

                // The already-claimed check comes before readiness, so a finished and claimed
                // quest reports "already_claimed" rather than "not_ready".
                if (state.getProgress(questKey).claimed()) return "already_claimed";
                int targetCount = quest.objective().effectiveTargetCount(server.registryAccess());
                if (!state.canClaim(questKey, targetCount)) return "not_ready";

                for (QuestReward.RewardItem item : quest.reward().items()) {
                    // Each reward item becomes its own stack. Inventory.add shrinks the stack by
                    // the amount it manages to insert, so whatever remains is the overflow.
                    ItemStack stack = item.toStack();
                    serverPlayer.getInventory().add(stack);
                    // Whatever did not fit into the inventory is dropped at the player's feet
                    if (!stack.isEmpty()) {
                        serverPlayer.drop(stack, false);
                    }
                }

                // The claim and its token reward are recorded only after every item has been given
                // or dropped.
                state.claim(questKey, quest.reward().questTokens());
                if (quest.category() == QuestCategory.DAILY) {
                    long currentDay = server.overworld().getGameTime() / 24000L;
                    QuestTracker.onDailyQuestClaimed(server.registryAccess(), state, questRegistry, currentDay);
                }
                // Marks the saved data dirty so the changed quest state is written out when the
                // world saves.
                data.setDirty();
                TutorialManager.onQuestClaimed(serverPlayer, packet.questId());
                return "success";
            });
        });
    }
}
