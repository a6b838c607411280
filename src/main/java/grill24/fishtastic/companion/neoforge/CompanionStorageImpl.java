/*
 * Registers a per-player attachment that holds a CompanionParty in the "fishtastic" namespace and
 * gives read and write access to it through party and setParty. register must hand the deferred
 * register to the mod event bus before either accessor runs, or COMPANION has nothing registered
 * to resolve.
 */
package grill24.fishtastic.companion.neoforge;

import grill24.fishtastic.companion.CompanionParty;

import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * NeoForge binding of the companion attachment. Copy-on-death carries the
 * party across respawn.
 */
public final class CompanionStorageImpl {

    private CompanionStorageImpl() {
    }

    private static final DeferredRegister<AttachmentType<?>> ATTACHMENT_TYPES = DeferredRegister
            .create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "fishtastic");

    /**
     * A player with no stored party reads CompanionParty.EMPTY, so only non-empty parties are
     * written to save data. The stream codec keeps the client's copy in step with the server.
     */
    private static final DeferredHolder<AttachmentType<?>, AttachmentType<CompanionParty>> COMPANION = ATTACHMENT_TYPES
            .register("companion", () -> AttachmentType.builder(() -> CompanionParty.EMPTY)
                    .serialize(CompanionParty.CODEC, party -> !party.isEmpty())
                    .copyOnDeath()
                    .sync(CompanionParty.STREAM_CODEC)
                    .build());

    public static void register(IEventBus modEventBus) {
        ATTACHMENT_TYPES.register(modEventBus);
    }

    public static CompanionParty party(Player player) {
        return player.getData(COMPANION);
    }

    public static void setParty(Player player, CompanionParty party) {
        player.setData(COMPANION, party);
    }
}
