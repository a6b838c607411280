/*
 * Wires the client side of the mod into NeoForge when the client mod is constructed. Listeners on
 * the mod bus handle startup registration: key mappings, player render layers, particle providers,
 * block render layers and menu screens. Listeners on the game bus drive work each tick, world and
 * HUD rendering, tooltips, client commands and item use. Sync packets get client handlers that
 * fill client caches. Several separate logout listeners clear that client state, so nothing from
 * one server session carries into the next.
 */
package grill24.fishtastic.neoforge;

import grill24.fishtastic.Fishtastic;
import grill24.fishtastic.client.CompanionBondInput;
import grill24.fishtastic.menu.CompanionMenu;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import grill24.fishtastic.FishtasticItems;
import grill24.fishtastic.FishtasticMenuTypes;
import grill24.fishtastic.client.CompanionScreen;
import grill24.fishtastic.client.CompanionTutorialClientHandler;
import grill24.fishtastic.client.encyclopedia.EncyclopediaScreen;
import grill24.fishtastic.network.CompanionTutorialSyncPacket;
import grill24.fishtastic.client.FishtasticKeyBinds;
import grill24.fishtastic.client.companion.ClientCompanions;
import grill24.fishtastic.client.companion.ClientCompanionsDev;
import grill24.fishtastic.client.companion.CompanionMusic;
import grill24.fishtastic.client.companion.CompanionPerchLayer;
import grill24.fishtastic.mixin.accessor.LivingEntityRendererInvoker;
import grill24.fishtastic.network.AmbientContextResponsePacket;
import grill24.fishtastic.network.CompanionScenePacket;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import grill24.fishtastic.FishtasticParticleTypes;
import grill24.fishtastic.client.FishtasticBlockRenderLayers;
import grill24.fishtastic.client.particle.TankBubbleParticle;
import grill24.fishtastic.client.particle.TankBubblePopParticle;
import grill24.fishtastic.client.CompanionClientState;
import grill24.fishtastic.client.FishEncyclopediaClientCache;
import grill24.fishtastic.client.QuestClientCache;
import grill24.fishtastic.client.TutorialClientHandler;
import grill24.fishtastic.client.ambient.AmbientClientCommands;
import grill24.fishtastic.client.ambient.AmbientContextClient;
import grill24.fishtastic.client.ambient.ClientAmbientFish;
import grill24.fishtastic.companion.CompanionPartyClientCache;
import grill24.fishtastic.network.CompanionFeedbackPacket;
import grill24.fishtastic.network.EncyclopediaTutorialSyncPacket;
import grill24.fishtastic.network.FishEncyclopediaSyncPacket;
import grill24.fishtastic.network.QuestSyncPacket;
import grill24.fishtastic.network.TutorialSyncPacket;

import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** The NeoForge client start: client-only hooks. */
@Mod(value = Fishtastic.MOD_ID, dist = Dist.CLIENT)
public final class FishtasticNeoForgeClient {
    public FishtasticNeoForgeClient(IEventBus modBus) {
        // Drops the cached companion party list on logout; the later logout listeners clear the
        // remaining client state the same way.
        NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingOut.class, e -> CompanionPartyClientCache.reset());
        // companions: the simulated parties, their drawing, the bond key and the scene packets
        CompanionScenePacket.registerClientHandler(ClientCompanions::onScene);
        modBus.addListener(RegisterKeyMappingsEvent.class, FishtasticKeyBinds::register);
        // Adds a companion perch layer to the player renderer of every skin model, so wide and
        // slim players both draw it. The invoker accessor reaches the renderer's layer-adding
        // method, which the renderer does not expose publicly.
        modBus.addListener(EntityRenderersEvent.AddLayers.class, e -> {
            for (PlayerSkin.Model model : e.getSkins()) {
                PlayerRenderer renderer = e.getSkin(model);
                ((LivingEntityRendererInvoker) renderer).fishtastic$addLayer(new CompanionPerchLayer(renderer));
            }
        });
        // Advances the simulated companions once per client tick, after the tick's own work.
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, e -> ClientCompanions.tick());
        // the bond key: held over an eligible fish in the inventory; its prompt in the fish's tooltip
        CompanionMenu.clientEligibility = CompanionBondInput::eligible;
        // Each tick, passes the bond input the open screen, the slot under the mouse when a
        // container screen is open (null otherwise), and whether the cursor is empty. It is
        // skipped while there is no player.
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, e -> {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player != null) {
                CompanionBondInput.tick(mc.screen, mc.screen instanceof AbstractContainerScreen<?> screen
                        ? screen.getSlotUnderMouse() : null, mc.player.containerMenu.getCarried().isEmpty());
            }
        });
        NeoForge.EVENT_BUS.addListener(ItemTooltipEvent.class, e -> {
            // The bond prompt joins an eligible item's tooltip only on the player inventory
            // screen, not in other container screens.
            if (Minecraft.getInstance().screen instanceof InventoryScreen && CompanionBondInput.eligible(e.getItemStack())) {
                e.getToolTip().add(CompanionBondInput.hint(e.getItemStack()));
            }
        });
        NeoForge.EVENT_BUS.addListener(RenderLevelStageEvent.class, e -> {
            // This event fires for each render stage, so the check draws companions once per
            // frame, after translucent blocks.
            if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
                ClientCompanions.render(e.getPoseStack(), e.getBufferSource(), e.getPartialTick());
            }
        });
        // Draws the ClientCompanionsDev HUD after the rest of the GUI each frame.
        NeoForge.EVENT_BUS.addListener(RenderGuiEvent.Post.class,
                e -> ClientCompanionsDev.renderHud(e.getGuiGraphics(), e.getPartialTick()));
        // On logout, clears the simulated companions, the companion music state and the companion
        // client state together.
        NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingOut.class, e -> {
            ClientCompanions.reset();
            CompanionMusic.clear();
            CompanionClientState.reset();
        });
        // Gives each tank bubble particle type a provider built from its sprite set, which the
        // client needs before it can show that particle.
        modBus.addListener(RegisterParticleProvidersEvent.class, e -> {
            e.registerSpriteSet(FishtasticParticleTypes.TANK_BUBBLE.value(), TankBubbleParticle.Provider::new);
            e.registerSpriteSet(FishtasticParticleTypes.TANK_BUBBLE_POP.value(), TankBubblePopParticle.Provider::new);
        });
        // At client setup, hands the vanilla render layer setter to the mod's block list, which
        // assigns each listed block its layer.
        modBus.addListener(FMLClientSetupEvent.class, e -> FishtasticBlockRenderLayers.register(ItemBlockRenderTypes::setRenderLayer));
        CompanionFeedbackPacket.registerClientHandler(CompanionClientState.PACKET_HANDLER);
        // Server sync packets feed the encyclopedia and quest caches and the tutorial handler;
        // these are the same objects reset by the logout listener below.
        FishEncyclopediaSyncPacket.registerClientHandler(FishEncyclopediaClientCache::apply);
        QuestSyncPacket.registerClientHandler(QuestClientCache::apply);
        TutorialSyncPacket.registerClientHandler(TutorialClientHandler::onSync);
        EncyclopediaTutorialSyncPacket.registerClientHandler(TutorialClientHandler::onEncyclopediaSync);
        // ambient fish: the context answers, /fishtasticambient, the runtime each tick and its drawing
        AmbientContextResponsePacket.registerClientHandler(AmbientContextClient::handle);
        // Output of /fishtasticambient goes back to the command source as a success message, with
        // broadcasting to operators turned off.
        NeoForge.EVENT_BUS.addListener(RegisterClientCommandsEvent.class, e -> AmbientClientCommands.register(
                e.getDispatcher(), (source, text) -> source.sendSuccess(() -> Component.literal(text), false)));
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, e -> ClientAmbientFish.tick());
        // Ambient fish are drawn at the same stage as companions, but they also receive the view
        // frustum.
        NeoForge.EVENT_BUS.addListener(RenderLevelStageEvent.class, e -> {
            if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
                ClientAmbientFish.render(e.getPoseStack(), e.getBufferSource(), e.getFrustum(), e.getPartialTick());
            }
        });
        NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingOut.class, e -> ClientAmbientFish.reset());
        // Clears the encyclopedia and quest caches and the tutorial state, so a new server starts
        // from empty until its sync packets arrive.
        NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingOut.class, e -> {
            FishEncyclopediaClientCache.reset();
            QuestClientCache.reset();
            TutorialClientHandler.reset();
        });
        // screens: the companion menu's screen, the Fishopedia opening the encyclopedia, the companion tutorial mirror
        modBus.addListener(RegisterMenuScreensEvent.class, e -> e.register(FishtasticMenuTypes.COMPANION.value(), CompanionScreen::new));
        // Opens the encyclopedia only on the client side of the right-click, and only for the
        // Fishopedia item.
        NeoForge.EVENT_BUS.addListener(PlayerInteractEvent.RightClickItem.class, e -> {
            if (e.getLevel().isClientSide() && e.getItemStack().is(FishtasticItems.FISHOPEDIA.value())) EncyclopediaScreen.open();
        });
        CompanionTutorialSyncPacket.registerClientHandler(CompanionTutorialClientHandler.PACKET_HANDLER);
    }
}
