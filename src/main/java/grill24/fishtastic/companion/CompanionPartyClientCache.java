package grill24.fishtastic.companion;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The client's mirror of every player's {@link CompanionParty}. Empty parties are removed,
 * so absence means empty.
 */
public final class CompanionPartyClientCache {

    /**
     * A concurrent map, so reads can proceed while sync entries are applied from another thread.
     */
    private static final Map<UUID, CompanionParty> PARTIES = new ConcurrentHashMap<>();

    private CompanionPartyClientCache() {}

    /** A player's party — empty when nothing is perched (or the player is unknown). */
    public static CompanionParty get(UUID owner) {
        return PARTIES.getOrDefault(owner, CompanionParty.EMPTY);
    }

    /** Apply one sync entry; an empty party clears the entry. */
    public static void apply(UUID owner, CompanionParty party) {
        // A removed entry and an empty party read the same, since get falls back to EMPTY.
        if (party.isEmpty()) {
            PARTIES.remove(owner);
        } else {
            PARTIES.put(owner, party);
        }
    }

    /** Forget everything. */
    public static void reset() {
        // Clears every cached party; get returns EMPTY for all players until new entries arrive.
        PARTIES.clear();
    }
}
