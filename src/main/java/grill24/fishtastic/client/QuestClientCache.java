/*
 * Holds the latest quest sync from the server in three static fields: apply replaces each one with
 * the packet's contents, and reset empties them again. Until the first packet arrives,
 * isBondUnlocked answers false for every species.
 */
package grill24.fishtastic.client;

import grill24.fishtastic.network.QuestSyncPacket;

import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/** The client's copy of the player's quests, tokens and bonds, from {@link QuestSyncPacket}. */
public final class QuestClientCache {
    private static volatile List<QuestSyncPacket.Progress> quests = List.of();
    private static volatile int questTokens;
    private static volatile Set<ResourceLocation> bonds = Set.of();

    private QuestClientCache() {
    }

    public static void apply(QuestSyncPacket packet) {
        // Stores unmodifiable copies, so later changes to the packet's collections don't reach the
        // cache.
        quests = List.copyOf(packet.quests());
        questTokens = packet.questTokens();
        bonds = Set.copyOf(packet.companionBonds());
    }

    public static boolean isBondUnlocked(ResourceLocation species) {
        return bonds.contains(species);
    }

    public static void reset() {
        quests = List.of();
        questTokens = 0;
        bonds = Set.of();
    }
}
