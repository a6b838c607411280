/*
 * Sends one player's quest progress, token count and unlocked companion ids from the server to
 * that client. sendToPlayer reads the player's PlayerQuestState from FishCatchSavedData, flattens
 * its progress map into Progress records and copies the companion snapshot. The codec writes both
 * lists with a cap of 1024 entries each. On the client, handleServerToClient hands the packet to
 * the handler set through registerClientHandler inside queued work.
 */
package grill24.fishtastic.network;

import grill24.fishtastic.server.FishCatchSavedData;
import grill24.fishtastic.server.PlayerQuestState;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/** S2C: the player's quest progress, quest tokens and companion bonds. */
public record QuestSyncPacket(List<Progress> quests, int questTokens, List<ResourceLocation> companionBonds)
        implements CustomPacketPayload {
    public static final Type<QuestSyncPacket> TYPE = new Type<>(FishtasticPackets.QUEST_SYNC_ID);

    /** One quest's progress as the quest log shows it. */
    public record Progress(ResourceLocation quest, int progress, boolean completed, boolean claimed) {
        /**
         * The composite order is the wire order: the id, then progress as a VarInt, then the
         * completed and claimed flags. Reading follows the same order, so client and server must
         * agree on it.
         */
        static final StreamCodec<RegistryFriendlyByteBuf, Progress> STREAM_CODEC = StreamCodec.composite(
                ResourceLocation.STREAM_CODEC, Progress::quest,
                ByteBufCodecs.VAR_INT, Progress::progress,
                ByteBufCodecs.BOOL, Progress::completed,
                ByteBufCodecs.BOOL, Progress::claimed,
                Progress::new);
    }

    /**
     * ByteBufCodecs.list(1024) caps each list at 1024 entries, and the codec rejects a longer
     * list.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, QuestSyncPacket> STREAM_CODEC = StreamCodec.composite(
            Progress.STREAM_CODEC.apply(ByteBufCodecs.list(1024)), QuestSyncPacket::quests,
            ByteBufCodecs.VAR_INT, QuestSyncPacket::questTokens,
            ResourceLocation.STREAM_CODEC.apply(ByteBufCodecs.list(1024)), QuestSyncPacket::companionBonds,
            QuestSyncPacket::new);

    /**
     * The no-op default drops syncs until a client handler is registered.
     */
    private static Consumer<QuestSyncPacket> clientHandler = packet -> {};

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void registerClientHandler(Consumer<QuestSyncPacket> handler) {
        clientHandler = handler;
    }

    public static void handleServerToClient(QuestSyncPacket packet, FishtasticPackets.IPacketContext ctx) {
        ctx.enqueueWork(() -> clientHandler.accept(packet));
    }

    public static void sendToPlayer(ServerPlayer player, FishCatchSavedData data) {
        // This goes through the record lookup, so a player with no record gets one with a fresh
        // PlayerQuestState, and their stored name is refreshed.
        PlayerQuestState state = data.getOrCreateQuestState(player);
        List<Progress> quests = new ArrayList<>();
        // Entries follow the iteration order of getAllProgress. For example, a quest at progress 3
        // that is completed but unclaimed becomes Progress(id, 3, true, false).
        state.getAllProgress().forEach((id, p) -> quests.add(new Progress(id, p.progress(), p.completed(), p.claimed())));
        // List.copyOf gives the packet its own immutable list and throws if the snapshot holds a
        // null.
        FishtasticTransport.sendToPlayer(player, new QuestSyncPacket(quests, state.getQuestTokens(),
                List.copyOf(state.getUnlockedCompanionSnapshot())));
    }
}
