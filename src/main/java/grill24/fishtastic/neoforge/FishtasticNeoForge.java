/*
 * Wires the mod into NeoForge at load time through two buses. The mod bus passed to the
 * constructor receives the deferred registers, the datapack registry hook and the payload
 * registration. The global NeoForge bus receives the /fishtastic command, a per-tick step for
 * companion ghosts and scenes, and login listeners that push each player's saved encyclopedia,
 * quest, tutorial and companion state.
 */
package grill24.fishtastic.neoforge;

import grill24.FishtasticRegistries;
import grill24.fishtastic.Fishtastic;
import grill24.fishtastic.FishtasticItems;
import grill24.fishtastic.FishtasticMenuTypes;
import grill24.fishtastic.FishtasticDataComponents;
import grill24.fishtastic.FishtasticBlocks;
import grill24.fishtastic.FishtasticBlockEntities;
import grill24.fishtastic.FishtasticParticleTypes;
import grill24.fishtastic.command.CompanionCommand;
import grill24.fishtastic.command.FishtasticPermissions;
import grill24.fishtastic.companion.neoforge.CompanionStorageImpl;
import grill24.fishtastic.compat.GelatinMenus;
import grill24.fishtastic.network.CompanionPartySyncPacket;
import grill24.fishtastic.network.FishEncyclopediaSyncPacket;
import grill24.fishtastic.network.FishtasticPackets;
import grill24.fishtastic.server.CompanionGhost;
import grill24.fishtastic.server.CompanionSceneManager;
import grill24.fishtastic.network.QuestSyncPacket;
import grill24.fishtastic.network.TutorialSyncPacket;
import grill24.fishtastic.server.FishCatchSavedData;
import grill24.fishtastic.tutorial.CompanionTutorialManager;
import grill24.fishtastic.tutorial.TutorialManager;

import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DataPackRegistryEvent;

/** The NeoForge start: registers the mod's content, payloads, commands and game hooks. */
@Mod(Fishtastic.MOD_ID)
public final class FishtasticNeoForge {
    public FishtasticNeoForge(IEventBus modBus) {
        FishtasticItems.ITEMS.register(modBus);
        FishtasticBlocks.BLOCKS.register(modBus);
        FishtasticBlockEntities.BLOCK_ENTITY_TYPES.register(modBus);
        FishtasticParticleTypes.PARTICLE_TYPES.register(modBus);
        FishtasticMenuTypes.MENU_TYPES.register(modBus);
        CompanionStorageImpl.register(modBus);
        modBus.addListener(DataPackRegistryEvent.NewRegistry.class, FishtasticRegistries::register);
        GelatinMenus.registerMenus();
        // The string given to the registrar is the payload protocol version. Every packet in
        // FishtasticPackets is registered under it.
        modBus.addListener(RegisterPayloadHandlersEvent.class, e -> FishtasticPackets.register(e.registrar("1")));

        // The whole /fishtastic tree, including the companion subcommands, is gated by the
        // gamemaster permission check.
        NeoForge.EVENT_BUS.addListener(RegisterCommandsEvent.class, e -> e.getDispatcher().register(
                Commands.literal("fishtastic").requires(FishtasticPermissions.gamemaster())
                        .then(CompanionCommand.build())));
        // The cast relies on login events carrying the server-side player.
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedInEvent.class,
                e -> CompanionPartySyncPacket.onPlayerJoin((ServerPlayer) e.getEntity()));
        // Post runs after the server's own tick work. Ghosts are stepped before scenes on every
        // tick.
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, e -> {
            CompanionGhost.tick(e.getServer());
            CompanionSceneManager.tick(e.getServer());
        });
        // This is a second login listener, separate from the party sync above.
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedInEvent.class, e -> {
            ServerPlayer player = (ServerPlayer) e.getEntity();
            // One saved-data instance is fetched per login and shared by the encyclopedia and
            // quest sync.
            FishCatchSavedData data = FishCatchSavedData.getOrCreate(player.getServer());
            FishEncyclopediaSyncPacket.sendToPlayer(player, data);
            QuestSyncPacket.sendToPlayer(player, data);
            TutorialSyncPacket.sendToPlayer(player, TutorialManager.getStep(player));
            CompanionTutorialManager.onPlayerJoin(player);
        });
        // Like the other content registers, this one is attached to the mod bus inside the
        // constructor.
        FishtasticDataComponents.DATA_COMPONENTS.register(modBus);
    }
}
