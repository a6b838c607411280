package grill24.fishtastic.client.ambient;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

/**
 * One roll per population slot of a domain: the species and the tick its fish expires, chosen
 * together. A slot refilled before its roll expires (after the fish left with its patch, say) gets the
 * same species back for the rest of the lifetime, so the population does not reshuffle.
 */
public final class AmbientPopulationRolls {
    /** A slot's roll; {@code species} is null when the sampler had nothing to offer. */
    public record Choice(@Nullable String species, long expiresTick) {
    }

    private record Roll(Choice choice, long fingerprint) {
    }

    private final Map<Integer, Roll> slots = new HashMap<>();

    /**
     * The slot's stored choice while it is for the same context {@code fingerprint}, has not expired at
     * {@code time} and its species is still in the sampler; otherwise a fresh {@code roll}, stored.
     */
    public Choice choose(int slot, long fingerprint, long time, Predicate<String> inSampler, Supplier<Choice> roll) {
        Roll stored = slots.get(slot);
        if (stored != null && stored.fingerprint() == fingerprint && stored.choice().expiresTick() > time
                && stored.choice().species() != null && inSampler.test(stored.choice().species())) {
            return stored.choice();
        }
        Choice fresh = roll.get();
        slots.put(slot, new Roll(fresh, fingerprint));
        return fresh;
    }
}
