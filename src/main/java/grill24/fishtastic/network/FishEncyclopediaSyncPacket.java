/*
 * Carries one player's per-fish encyclopedia state from server to client. sendToPlayer merges
 * catch counts and claimed milestones from FishCatchSavedData into one entry per fish. The stream
 * codecs below write those entries. On arrival, handleServerToClient hands the packet to whatever
 * handler the client side has registered.
 */
package grill24.fishtastic.network;

import grill24.fishtastic.data.EncyclopediaRewardSection;
import grill24.fishtastic.server.FishCatchSavedData;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/** S2C: the player's encyclopedia: catch count and claimed milestones of each fish. */
public record FishEncyclopediaSyncPacket(List<Entry> entries) implements CustomPacketPayload {
    public static final Type<FishEncyclopediaSyncPacket> TYPE = new Type<>(FishtasticPackets.FISH_ENCYCLOPEDIA_SYNC_ID);

    /** One fish: its catches and the milestones claimed. */
    public record Entry(ResourceLocation fish, int catches, List<EncyclopediaRewardSection> claimed) {
        /**
         * Claimed sections travel as var-int ordinals, so both sides need the same enum order. A
         * list longer than the number of sections is rejected, and an unknown ordinal fails on
         * lookup.
         */
        static final StreamCodec<RegistryFriendlyByteBuf, Entry> STREAM_CODEC = StreamCodec.composite(
                ResourceLocation.STREAM_CODEC, Entry::fish,
                ByteBufCodecs.VAR_INT, Entry::catches,
                ByteBufCodecs.VAR_INT.map(i -> EncyclopediaRewardSection.values()[i], Enum::ordinal)
                        .apply(ByteBufCodecs.list(EncyclopediaRewardSection.values().length)), Entry::claimed,
                Entry::new);
    }

    /**
     * One packet holds at most 4096 fish entries.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FishEncyclopediaSyncPacket> STREAM_CODEC = StreamCodec.composite(
            Entry.STREAM_CODEC.apply(ByteBufCodecs.list(4096)), FishEncyclopediaSyncPacket::entries,
            FishEncyclopediaSyncPacket::new);

    /**
     * Until registerClientHandler is called, arriving packets are accepted and ignored.
     */
    private static Consumer<FishEncyclopediaSyncPacket> clientHandler = packet -> {};

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void registerClientHandler(Consumer<FishEncyclopediaSyncPacket> handler) {
        clientHandler = handler;
    }

    public static void handleServerToClient(FishEncyclopediaSyncPacket packet, FishtasticPackets.IPacketContext ctx) {
        // The handler runs as queued work from the context, not inside this call.
        ctx.enqueueWork(() -> clientHandler.accept(packet));
    }

    public static void sendToPlayer(ServerPlayer player, FishCatchSavedData data) {
        // Catch counts are read under the resolved player key. Claims are read from the player's
        // quest state.
        UUID key = data.resolvePlayerKey(player);
        Map<ResourceLocation, Integer> catches = data.getCatchCounts(key);
        Map<ResourceLocation, List<EncyclopediaRewardSection>> claims = data.getOrCreateQuestState(player).encyclopediaClaimLists();
        // Caught fish keep their order and come first; fish that only have claims follow. A fish
        // with claims but no catches gets a count of 0. A fish with catches but no claims gets an
        // empty list.
        Set<ResourceLocation> fish = new LinkedHashSet<>(catches.keySet());
        fish.addAll(claims.keySet());
        List<Entry> entries = new ArrayList<>();
        for (ResourceLocation id : fish) {
            entries.add(new Entry(id, catches.getOrDefault(id, 0), claims.getOrDefault(id, List.of())));
        }
        FishtasticTransport.sendToPlayer(player, new FishEncyclopediaSyncPacket(entries));
    }
}
