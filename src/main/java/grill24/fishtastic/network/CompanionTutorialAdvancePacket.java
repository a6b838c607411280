/*
 * Asks the server to move the player's companion tutorial on from a given step, with a flag that
 * requests a skip instead of a normal advance. On the server, the handler queues work that looks
 * up the sender and passes the step and flag to CompanionTutorialManager.advanceStep.
 */
package grill24.fishtastic.network;

import grill24.fishtastic.Fishtastic;
import grill24.fishtastic.tutorial.CompanionTutorialManager;
import grill24.fishtastic.tutorial.CompanionTutorialStep;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * C2S: tells the server to advance (or, with {@code skip}, jump past) the companion tutorial
 * step {@code fromStep}.
 */
public record CompanionTutorialAdvancePacket(CompanionTutorialStep fromStep, boolean skip) implements CustomPacketPayload {
    /**
     * A single-argument constructor that sets skip to false, so callers get a plain advance unless
     * they ask for a skip.
     */
    public CompanionTutorialAdvancePacket(CompanionTutorialStep fromStep) {
        this(fromStep, false);
    }

    public static final Type<CompanionTutorialAdvancePacket> TYPE =
            new Type<>(Fishtastic.id("companion_tutorial_advance"));

    /**
     * The step is encoded with the step type's own codec, followed by the skip flag as a single
     * boolean byte.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CompanionTutorialAdvancePacket> STREAM_CODEC =
            StreamCodec.composite(
                    CompanionTutorialStep.STREAM_CODEC, CompanionTutorialAdvancePacket::fromStep,
                    ByteBufCodecs.BOOL, CompanionTutorialAdvancePacket::skip,
                    CompanionTutorialAdvancePacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handleClientToServer(CompanionTutorialAdvancePacket packet, FishtasticPackets.IPacketContext ctx) {
        ctx.enqueueWork(() -> {
            Player player = ctx.getPlayer();
            // A sender that is not a ServerPlayer is ignored, and this includes a null player,
            // because instanceof is false for null.
            if (player instanceof ServerPlayer serverPlayer) {
                CompanionTutorialManager.advanceStep(serverPlayer, packet.fromStep(), packet.skip());
            }
        });
    }
}
