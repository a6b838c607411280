/*
 * Handles a client request to reroll the token shop. The server runs the reroll through
 * QuestActionResultPacket.respond under action "reroll" and a market target, so a resent request
 * id gets its stored result back and the reroll is not charged again. applyReroll holds the game
 * rule on its own and works only on a state and a day number.
 */
package grill24.fishtastic.network;

import grill24.fishtastic.Fishtastic;
import grill24.fishtastic.data.ShopEntry;
import grill24.fishtastic.server.FishCatchSavedData;
import grill24.fishtastic.server.PlayerQuestState;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public record RefreshShopPacket(long requestId) implements CustomPacketPayload {
    /**
     * Request id 0 means the reroll always runs and its result is not remembered.
     */
    public RefreshShopPacket() { this(0L); }
    public static final Type<RefreshShopPacket> TYPE = new Type<>(FishtasticPackets.REFRESH_SHOP_ID);
    public static final StreamCodec<RegistryFriendlyByteBuf, RefreshShopPacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_LONG, RefreshShopPacket::requestId,
            RefreshShopPacket::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handleClientToServer(RefreshShopPacket packet, FishtasticPackets.IPacketContext ctx) {
        ctx.enqueueWork(() -> {
            Player player = ctx.getPlayer();
            if (player instanceof ServerPlayer serverPlayer) {
                MinecraftServer server = ((ServerLevel) serverPlayer.level()).getServer();
                if (server == null) {
                    return;
                }

                QuestActionResultPacket.respond(serverPlayer, packet.requestId(), "reroll", Fishtastic.id("market"), () -> {
                    FishCatchSavedData data = FishCatchSavedData.getOrCreate(server);
                    PlayerQuestState state = data.getOrCreateQuestState(serverPlayer);
                    // Whole in-game days from overworld time, for example time 50000 / 24000 = day
                    // 2.
                    String result = applyReroll(state, server.overworld().getGameTime() / 24000L);
                    if (!"success".equals(result)) {
                        return result;
                    }
                    // Saved data is marked dirty only on success; a failed reroll is assumed to
                    // have left the state unchanged.
                    data.setDirty();
                    return result;
                });
            }
        });
    }

    public static String applyReroll(PlayerQuestState state, long currentDay) {
        // The daily reset comes before the cost is read, so the cost uses the refresh count as it
        // stands for currentDay.
        state.resetDailyPurchasesIfNeeded(currentDay);
        // The price comes from how many refreshes have been made so far; refreshShop returning
        // false is reported as a token shortfall.
        if (!state.refreshShop(ShopEntry.refreshCost(state.getShopRefreshCount()))) {
            return "insufficient_tokens";
        }
        return "success";
    }
}
