package grill24.fishtastic.companion;

import dev.architectury.injectables.annotations.ExpectPlatform;
import dev.architectury.injectables.annotations.ExpectPlatform$Transformed;

import grill24.fishtastic.companion.neoforge.CompanionStorageImpl;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Reads and writes a player's companion party. Persistence of the whole party is
 * platform-specific; the slot helpers build on it.
 */
public final class CompanionStorage {
    private CompanionStorage() {}

    /** The whole perched party. */
    @ExpectPlatform
    @ExpectPlatform$Transformed
    public static CompanionParty party(Player player) {
        // The platform implementation supplies the stored party.
        return CompanionStorageImpl.party(player);
    }

    /** Replace the whole party. */
    @ExpectPlatform
    @ExpectPlatform$Transformed
    public static void setParty(Player player, CompanionParty party) {
        CompanionStorageImpl.setParty(player, party);
    }

    /** One companion slot's contents. */
    public static ItemStack get(Player player, int slot) {
        // An invalid slot reads as empty rather than throwing.
        return party(player).get(slot);
    }

    /** The lead slot's contents. */
    public static ItemStack lead(Player player) {
        return get(player, CompanionParty.LEAD);
    }

    /** Replace one slot's contents (an empty stack vacates it), leaving the rest untouched. */
    public static void set(Player player, int slot, ItemStack stack) {
        // Read-modify-write of the whole party. An invalid slot throws in with() before anything
        // is stored.
        setParty(player, party(player).with(slot, stack));
    }

    /** Vacate every slot. */
    public static void clear(Player player) {
        // EMPTY is stored as three empty slots.
        setParty(player, CompanionParty.EMPTY);
    }

}
