package grill24.fishtastic.companion;

import grill24.fishtastic.server.FishCatchSavedData;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * The Companion Bond gate: a species can be perched as a companion only once the player has
 * unlocked its bond.
 */
public final class CompanionBondGate {
    private CompanionBondGate() {}

    /**
     * Whether {@code player} may perch {@code fish} as a companion. Runs
     * {@link CompanionBondUnlocks#refresh(ServerPlayer)} first so freshly earned bonds count
     * right away, then reads the player's bond set.
     */
    public static boolean isUnlocked(ServerPlayer player, ItemStack fish) {
        ResourceLocation species = BuiltInRegistries.ITEM.getKey(fish.getItem());
        // Refresh runs before the bond set is read, so a bond earned since the last check counts
        // on this call. It may also persist new bonds and fire the bond tutorial.
        CompanionBondUnlocks.refresh(player);
        return FishCatchSavedData.getOrCreate(player.level().getServer())
                .getOrCreateQuestState(player)
                .isCompanionBondUnlocked(species);
    }
}
