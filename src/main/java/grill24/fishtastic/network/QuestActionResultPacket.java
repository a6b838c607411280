/*
 * Sends the result of a client-requested quest action back to that player, and keeps a short
 * per-player record of results by request id so that a retried request is not applied twice. A
 * handler calls respond with the request id, an action name, a target id and a supplier that
 * performs the action. respond either replays the stored result, reports "duplicate", or runs the
 * supplier and stores its result. It always sends a fresh quest sync before the result. On the
 * client, the packet is passed on the main thread to whatever consumer is stored in clientHandler.
 */
package grill24.fishtastic.network;

import grill24.fishtastic.Fishtastic;
import grill24.fishtastic.server.FishCatchSavedData;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public record QuestActionResultPacket(long requestId, String action, ResourceLocation target, String result) implements CustomPacketPayload {
    public static final Type<QuestActionResultPacket> TYPE = new Type<>(Fishtastic.id("quest_action_result"));
    public static final StreamCodec<RegistryFriendlyByteBuf, QuestActionResultPacket> STREAM_CODEC = StreamCodec.composite(ByteBufCodecs.VAR_LONG, QuestActionResultPacket::requestId, ByteBufCodecs.stringUtf8(16), QuestActionResultPacket::action, ResourceLocation.STREAM_CODEC, QuestActionResultPacket::target, ByteBufCodecs.stringUtf8(32), QuestActionResultPacket::result, QuestActionResultPacket::new);
    /**
     * Weak keys let a player's receipts go once the ServerPlayer is no longer referenced
     * elsewhere; each LinkedHashMap keeps insertion order so the oldest receipt can be evicted
     * first.
     */
    private static final Map<ServerPlayer, LinkedHashMap<Long, QuestActionResultPacket>> RECEIPTS = new WeakHashMap<>();
    /**
     * Defaults to a no-op, so results that arrive before client code installs a handler are
     * dropped.
     */
    public static Consumer<QuestActionResultPacket> clientHandler = packet -> {};

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void respond(ServerPlayer player, long requestId, String action, ResourceLocation target, Supplier<String> run) {
        var receipts = RECEIPTS.computeIfAbsent(player, ignored -> new LinkedHashMap<>());
        // A request id of zero or below turns off the replay check: the supplier always runs and
        // nothing is stored.
        QuestActionResultPacket previous = requestId > 0 ? receipts.get(requestId) : null;
        QuestActionResultPacket response;
        if (previous != null) {
            // Reusing an id for a different action or target does not run anything and answers
            // "duplicate" instead; a matching retry gets the identical earlier packet.
            response = previous.action.equals(action) && previous.target.equals(target)
                    ? previous
                    : new QuestActionResultPacket(requestId, action, target, "duplicate");
        } else {
            response = new QuestActionResultPacket(requestId, action, target, run.get());
            if (requestId > 0) {
                receipts.put(requestId, response);
                // Caps each player at 64 receipts by dropping the first-inserted one, so storing a
                // 65th id makes the oldest id run again if it is ever resent.
                if (receipts.size() > 64) receipts.remove(receipts.keySet().iterator().next());
            }
        }
        // The sync goes out ahead of the result on the same connection, so the client holds the
        // updated quest state by the time the result arrives, replays included.
        QuestSyncPacket.sendToPlayer(player, FishCatchSavedData.getOrCreate(player.level().getServer()));
        player.connection.send(new ClientboundCustomPayloadPacket(response));
    }

    public static void handleServerToClient(QuestActionResultPacket packet, FishtasticPackets.IPacketContext context) {
        context.enqueueWork(() -> clientHandler.accept(packet));
    }
}
