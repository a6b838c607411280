package grill24.fishsim.companion;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A species' ecological claims &mdash; home ground, and the conditions it thrives in.
 *
 * @param homes        place tokens this species claims as home ({@code zone:ocean}, {@code sub_biome:salt_marsh});
 * @param weather      per-condition interest multipliers (absent = 1.0, neutral);
 * @param hours        per-daypart interest multipliers (absent = 1.0);
 * @param fullMoon     extra multiplier for a full moon (1.0 = neutral);
 * @param climate      the species' native climate ({@code null} reads as temperate).
 */
public record Habitat(
        Set<String> homes,
        Map<Ambient.Weather, Float> weather,
        Map<Ambient.DayPart, Float> hours,
        float fullMoon,
        Habitat.Climate climate
) {

    /** A species' native climate. */
    public enum Climate {TEMPERATE, COLD, HOT}

    /**
     * copyOf makes the record immutable and throws NullPointerException for a null collection or
     * null entry.
     */
    public Habitat {
        // Unknown climate stays neutral.
        if (climate == null) climate = Climate.TEMPERATE;
        homes = Set.copyOf(homes);
        weather = Map.copyOf(weather);
        hours = Map.copyOf(hours);
    }

    /**
     * No ecological claims &mdash; every lookup returns neutral.
     */
    public static final Habitat NONE = new Habitat(Set.of(), Map.of(), Map.of(), 1.0f, Climate.TEMPERATE);

    /**
     * Does this species claim the water zone {@code zone}? The zone may arrive unprefixed
     * ({@code "ocean"}, lower-cased here) or namespaced ({@code "zone:ocean"}). {@code zone:deep_ocean}
     * counts as home for a species that claims {@code zone:ocean}.
     */
    public boolean ownWater(String zone) {
        // Only an unprefixed name is lower-cased. A token already starting with "zone:" is matched
        // exactly as given.
        String token = zone.startsWith("zone:") ? zone : "zone:" + zone.toLowerCase(Locale.ROOT);
        // The fallback runs one way only: claiming deep ocean does not make plain ocean home.
        return homes.contains(token) || (token.equals("zone:deep_ocean") && homes.contains("zone:ocean"));
    }

    /** Is this species drawn to the night more than to a neutral daypart (night multiplier above 1)? */
    public boolean nightActive() {
        // Strictly above 1, so a missing NIGHT entry, read as 1.0, is not night-active.
        return hours(Ambient.DayPart.NIGHT) > 1f;
    }

    /**
     * Interest multiplier for a weather condition.
     */
    public float weather(Ambient.Weather w) {
        return weather.getOrDefault(w, 1f);
    }

    /**
     * Interest multiplier for a daypart.
     */
    public float hours(Ambient.DayPart part) {
        return hours.getOrDefault(part, 1f);
    }

    /**
     * Do the companion's surroundings read as its home ground?
     *
     * @param ambient the companion's current place/weather/daypart (raw place tokens)
     * @return {@code true} when any current place token is one the species claims
     */
    public boolean atHome(Ambient ambient) {
        for (String token : ambient.place()) {
            // A single match is enough, and an empty place list is never home.
            if (homes.contains(token)) return true;
        }
        return false;
    }
}
