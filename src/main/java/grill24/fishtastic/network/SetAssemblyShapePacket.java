/*
 * Lets a client choose the shape for the fish tank assembly menu it has open. The server checks
 * the request against its own view: the sender must still have that menu open and must have
 * unlocked the shape through claimed quests. Only then is the shape set on the menu. A rejected
 * request is dropped with no reply.
 */
package grill24.fishtastic.network;

import grill24.FishtasticRegistries;
import grill24.fishtastic.data.Quest;
import grill24.fishtastic.fishtank.FishTankShape;
import grill24.fishtastic.menu.FishTankAssemblyMenu;
import grill24.fishtastic.server.FishCatchSavedData;
import grill24.fishtastic.server.PlayerQuestState;

import net.minecraft.core.Registry;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public record SetAssemblyShapePacket(FishTankShape shape) implements CustomPacketPayload {
    public static final Type<SetAssemblyShapePacket> TYPE = new Type<>(FishtasticPackets.SET_ASSEMBLY_SHAPE_ID);
    public static final StreamCodec<RegistryFriendlyByteBuf, SetAssemblyShapePacket> STREAM_CODEC = StreamCodec.composite(
            FishTankShape.STREAM_CODEC, SetAssemblyShapePacket::shape,
            SetAssemblyShapePacket::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handleClientToServer(SetAssemblyShapePacket packet, FishtasticPackets.IPacketContext ctx) {
        ctx.enqueueWork(() -> {
            // The shape goes to the menu currently open on the server, so a packet arriving after
            // the menu closed or changed does nothing.
            if (!(ctx.getPlayer() instanceof ServerPlayer player) || !(player.containerMenu instanceof FishTankAssemblyMenu assembly)) {
                return;
            }
            MinecraftServer server = ((ServerLevel) player.level()).getServer();
            if (server == null) {
                return;
            }
            PlayerQuestState state = FishCatchSavedData.getOrCreate(server).getOrCreateQuestState(player);
            Registry<Quest> quests = player.level().registryAccess()
                    .registryOrThrow(FishtasticRegistries.QUEST_REGISTRY_KEY);
            // A quest counts toward unlocking only once its reward is claimed; having its progress
            // complete but unclaimed is not enough.
            if (!packet.shape().isUnlockedFor(quests, quest -> state.getProgress(quest).claimed())) {
                return;
            }
            assembly.setShape(packet.shape());
        });
    }
}
