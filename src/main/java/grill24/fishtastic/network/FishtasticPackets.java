/*
 * Holds the resource ids for the mod's custom payloads and binds every payload type to its codec
 * and handler. register must be given the platform's PayloadRegistrar during payload registration.
 * Each playToClient entry routes a packet sent by the server to that class's handleServerToClient,
 * and each playToServer entry routes a packet sent by a client to handleClientToServer. Both kinds
 * of handler receive an IPacketContext made by adapt, so packet classes depend only on that small
 * interface and never see the platform's context type.
 */
package grill24.fishtastic.network;

import grill24.fishtastic.Fishtastic;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** The mod's payload ids and their registration with the platform. */
public final class FishtasticPackets {
    /**
     * Each id is built by Fishtastic.id from a path and backs one payload Type, as the Type fields
     * in EncyclopediaTutorialSyncPacket, QuestSyncPacket, RequestFishEncyclopediaPacket and
     * TutorialSyncPacket show. Paths must stay distinct so each payload type keeps its own id.
     */
    public static final ResourceLocation AMBIENT_CONTEXT_REQUEST_ID = Fishtastic.id("ambient_context_request");
    public static final ResourceLocation AMBIENT_CONTEXT_RESPONSE_ID = Fishtastic.id("ambient_context_response");
    public static final ResourceLocation BOND_COMPANION_ID = Fishtastic.id("bond_companion");
    public static final ResourceLocation CLAIM_ALL_ENCYCLOPEDIA_REWARDS_ID = Fishtastic.id("claim_all_encyclopedia_rewards");
    public static final ResourceLocation CLAIM_ENCYCLOPEDIA_REWARD_ID = Fishtastic.id("claim_encyclopedia_reward");
    public static final ResourceLocation COMPANION_FEEDBACK_ID = Fishtastic.id("companion_feedback");
    public static final ResourceLocation COMPANION_PARTY_SYNC_ID = Fishtastic.id("companion_party_sync");
    public static final ResourceLocation COMPANION_SCENE_ID = Fishtastic.id("companion_scene");
    public static final ResourceLocation COMPLETE_QUEST_ID = Fishtastic.id("complete_quest");
    public static final ResourceLocation REFRESH_SHOP_ID = Fishtastic.id("refresh_shop");
    public static final ResourceLocation RENAME_COMPANION_ID = Fishtastic.id("rename_companion");
    public static final ResourceLocation REQUEST_LEADERBOARD_SCREEN_ID = Fishtastic.id("request_leaderboard_screen");
    public static final ResourceLocation SET_ASSEMBLY_SHAPE_ID = Fishtastic.id("set_assembly_shape");
    public static final ResourceLocation TAKE_PILE_FISH_ID = Fishtastic.id("take_pile_fish");
    public static final ResourceLocation FISH_ENCYCLOPEDIA_SYNC_ID = Fishtastic.id("fish_encyclopedia_sync");
    public static final ResourceLocation QUEST_SYNC_ID = Fishtastic.id("quest_sync");
    public static final ResourceLocation REQUEST_FISH_ENCYCLOPEDIA_ID = Fishtastic.id("request_fish_encyclopedia");
    public static final ResourceLocation ENCYCLOPEDIA_TUTORIAL_SYNC_ID = Fishtastic.id("encyclopedia_tutorial_sync");
    public static final ResourceLocation TUTORIAL_SYNC_ID = Fishtastic.id("tutorial_sync");

    /**
     * Only constants and static methods live here, so instances are not allowed.
     */
    private FishtasticPackets() {
    }

    /** What a packet handler sees of where its packet arrived. */
    public interface IPacketContext {
        /**
         * Schedules work to run later instead of inside the network callback; every handler in
         * this document touches game state or client handlers only from such work.
         */
        void enqueueWork(Runnable work);

        /**
         * The player on the connection the packet came in on. Server-side handlers such as
         * RequestFishEncyclopediaPacket check that it is a ServerPlayer before using it.
         */
        Player getPlayer();
    }

    /**
     * Builds a fresh anonymous wrapper for each packet that forwards enqueueWork to the platform's
     * enqueueWork and getPlayer to its player(). Nothing is cached, so every call reads the
     * platform context directly.
     */
    private static IPacketContext adapt(IPayloadContext context) {
        return new IPacketContext() {
            @Override
            public void enqueueWork(Runnable work) {
                context.enqueueWork(work);
            }

            @Override
            public Player getPlayer() {
                return context.player();
            }
        };
    }

    /** Registers every payload with its handler. */
    public static void register(PayloadRegistrar registrar) {
        // Each entry pairs a Type with its STREAM_CODEC, which decodes the incoming bytes into the
        // record before the lambda runs. playToClient registers a payload the server sends to
        // clients, and playToServer registers one that clients send to the server.
        registrar.playToClient(CompanionPartySyncPacket.TYPE, CompanionPartySyncPacket.STREAM_CODEC,
                (p, c) -> CompanionPartySyncPacket.handleServerToClient(p, adapt(c)));
        // Saved data, encyclopedia rewards, quests, shop, leaderboard and tutorials.
        registrar.playToClient(FishEncyclopediaSyncPacket.TYPE, FishEncyclopediaSyncPacket.STREAM_CODEC,
                (p, c) -> FishEncyclopediaSyncPacket.handleServerToClient(p, adapt(c)));
        registrar.playToClient(QuestSyncPacket.TYPE, QuestSyncPacket.STREAM_CODEC,
                (p, c) -> QuestSyncPacket.handleServerToClient(p, adapt(c)));
        registrar.playToClient(QuestActionResultPacket.TYPE, QuestActionResultPacket.STREAM_CODEC,
                (p, c) -> QuestActionResultPacket.handleServerToClient(p, adapt(c)));
        registrar.playToClient(EncyclopediaTutorialSyncPacket.TYPE, EncyclopediaTutorialSyncPacket.STREAM_CODEC,
                (p, c) -> EncyclopediaTutorialSyncPacket.handleServerToClient(p, adapt(c)));
        registrar.playToClient(TutorialSyncPacket.TYPE, TutorialSyncPacket.STREAM_CODEC,
                (p, c) -> TutorialSyncPacket.handleServerToClient(p, adapt(c)));
        registrar.playToClient(CompanionTutorialSyncPacket.TYPE, CompanionTutorialSyncPacket.STREAM_CODEC,
                (p, c) -> CompanionTutorialSyncPacket.handleServerToClient(p, adapt(c)));
        // First payload accepted from clients: its handler replies with a
        // FishEncyclopediaSyncPacket and may notify the tutorial managers.
        registrar.playToServer(RequestFishEncyclopediaPacket.TYPE, RequestFishEncyclopediaPacket.STREAM_CODEC,
                (p, c) -> RequestFishEncyclopediaPacket.handleClientToServer(p, adapt(c)));
        registrar.playToServer(ClaimEncyclopediaRewardPacket.TYPE, ClaimEncyclopediaRewardPacket.STREAM_CODEC,
                (p, c) -> ClaimEncyclopediaRewardPacket.handleClientToServer(p, adapt(c)));
        registrar.playToServer(ClaimAllEncyclopediaRewardsPacket.TYPE, ClaimAllEncyclopediaRewardsPacket.STREAM_CODEC,
                (p, c) -> ClaimAllEncyclopediaRewardsPacket.handleClientToServer(p, adapt(c)));
        registrar.playToServer(CompleteQuestPacket.TYPE, CompleteQuestPacket.STREAM_CODEC,
                (p, c) -> CompleteQuestPacket.handleClientToServer(p, adapt(c)));
        registrar.playToServer(RefreshShopPacket.TYPE, RefreshShopPacket.STREAM_CODEC,
                (p, c) -> RefreshShopPacket.handleClientToServer(p, adapt(c)));
        registrar.playToServer(RequestLeaderboardScreenPacket.TYPE, RequestLeaderboardScreenPacket.STREAM_CODEC,
                (p, c) -> RequestLeaderboardScreenPacket.handleClientToServer(p, adapt(c)));
        registrar.playToServer(TutorialActionPacket.TYPE, TutorialActionPacket.STREAM_CODEC,
                (p, c) -> TutorialActionPacket.handleClientToServer(p, adapt(c)));
        registrar.playToServer(CompanionTutorialAdvancePacket.TYPE, CompanionTutorialAdvancePacket.STREAM_CODEC,
                (p, c) -> CompanionTutorialAdvancePacket.handleClientToServer(p, adapt(c)));
        // The companion scene and feedback payloads go to clients, while the bond, rename, menu,
        // pile-fish and assembly-shape payloads that follow are accepted from clients.
        registrar.playToClient(CompanionScenePacket.TYPE, CompanionScenePacket.STREAM_CODEC,
                (p, c) -> CompanionScenePacket.handleServerToClient(p, adapt(c)));
        registrar.playToClient(CompanionFeedbackPacket.TYPE, CompanionFeedbackPacket.STREAM_CODEC,
                (p, c) -> CompanionFeedbackPacket.handleServerToClient(p, adapt(c)));
        registrar.playToServer(BondCompanionPacket.TYPE, BondCompanionPacket.STREAM_CODEC,
                (p, c) -> BondCompanionPacket.handleClientToServer(p, adapt(c)));
        registrar.playToServer(RenameCompanionPacket.TYPE, RenameCompanionPacket.STREAM_CODEC,
                (p, c) -> RenameCompanionPacket.handleClientToServer(p, adapt(c)));
        registrar.playToServer(OpenCompanionMenuPacket.TYPE, OpenCompanionMenuPacket.STREAM_CODEC,
                (p, c) -> OpenCompanionMenuPacket.handleClientToServer(p, adapt(c)));
        registrar.playToServer(TakePileFishPacket.TYPE, TakePileFishPacket.STREAM_CODEC,
                (p, c) -> TakePileFishPacket.handleClientToServer(p, adapt(c)));
        registrar.playToServer(SetAssemblyShapePacket.TYPE, SetAssemblyShapePacket.STREAM_CODEC,
                (p, c) -> SetAssemblyShapePacket.handleClientToServer(p, adapt(c)));
        // The ambient context pair is registered in both directions: the request type from
        // clients, the response type to clients.
        registrar.playToServer(AmbientContextRequestPacket.TYPE, AmbientContextRequestPacket.STREAM_CODEC,
                (p, c) -> AmbientContextRequestPacket.handleClientToServer(p, adapt(c)));
        registrar.playToClient(AmbientContextResponsePacket.TYPE, AmbientContextResponsePacket.STREAM_CODEC,
                (p, c) -> AmbientContextResponsePacket.handleServerToClient(p, adapt(c)));
    }
}
