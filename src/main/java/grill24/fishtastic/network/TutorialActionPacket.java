/*
 * Applies a tutorial dismissal or replay for the sending player. The request is decoded into one
 * of the Action values and then run on the server's work queue. handle maps each action onto the
 * fishing, encyclopedia and companion tutorial managers.
 */
package grill24.fishtastic.network;

import grill24.fishtastic.Fishtastic;
import grill24.fishtastic.tutorial.CompanionTutorialManager;
import grill24.fishtastic.tutorial.EncyclopediaTutorialManager;
import grill24.fishtastic.tutorial.TutorialManager;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/**
 * C2S: a tutorial dismissal or replay request, applied by the server for the sending player.
 */
public record TutorialActionPacket(TutorialActionPacket.Action action) implements CustomPacketPayload {
    public enum Action { DISMISS_ALL, DISMISS_FISHING, DISMISS_ENCYCLOPEDIA, DISMISS_COMPANIONS, REPLAY_FISHING, REPLAY_ENCYCLOPEDIA, REPLAY_COMPANIONS }

    public static final Type<TutorialActionPacket> TYPE = new Type<>(Fishtastic.id("tutorial_action"));
    /**
     * The action travels as its enum name; an unknown name makes valueOf throw while decoding, so
     * such a packet never reaches the handler.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TutorialActionPacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8.map(Action::valueOf, Enum::name), TutorialActionPacket::action,
            TutorialActionPacket::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handleClientToServer(TutorialActionPacket packet, FishtasticPackets.IPacketContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.getPlayer() instanceof ServerPlayer player)) {
                return;
            }
            handle(player, packet.action());
        });
    }

    /**
     * Public so server code can apply an action to a player without a packet.
     */
    public static void handle(ServerPlayer player, Action action) {
        switch (action) {
            // Dismisses all three tutorials, fishing first.
            case DISMISS_ALL -> {
                TutorialManager.dismiss(player);
                EncyclopediaTutorialManager.dismiss(player);
                CompanionTutorialManager.dismiss(player);
            }
            case DISMISS_FISHING -> TutorialManager.dismiss(player);
            case DISMISS_ENCYCLOPEDIA -> EncyclopediaTutorialManager.dismiss(player);
            case DISMISS_COMPANIONS -> CompanionTutorialManager.dismiss(player);
            case REPLAY_FISHING -> TutorialManager.replay(player);
            // Replaying the encyclopedia or companion tutorial first dismisses the fishing
            // tutorial.
            case REPLAY_ENCYCLOPEDIA -> {
                TutorialManager.dismiss(player);
                EncyclopediaTutorialManager.replay(player);
            }
            case REPLAY_COMPANIONS -> {
                TutorialManager.dismiss(player);
                // The companion tutorial is restarted through reset, not replay as the other two
                // are.
                CompanionTutorialManager.reset(player);
            }
        }
    }
}
