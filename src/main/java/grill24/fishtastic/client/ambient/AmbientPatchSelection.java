package grill24.fishtastic.client.ambient;

import grill24.fishsim.ambient.WaterDiscovery;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Which water patches get a domain: at most {@code maxDomains}, patches that already host fish first
 * (so a fish's patch is not dropped for one that came a little closer), then nearest first.
 */
public final class AmbientPatchSelection {
    /** The chosen patches in order, and their squared distances to the player. */
    public record Selection(List<WaterDiscovery.Patch> patches, Map<Long, Integer> distances) {
    }

    private AmbientPatchSelection() {
    }

    public static Selection select(List<WaterDiscovery.Patch> live, Map<Long, Integer> nearestSquaredDistances,
                                   Set<Long> occupied, int maxDomains) {
        List<WaterDiscovery.Patch> ranked = new ArrayList<>(live);
        ranked.sort(Comparator.<WaterDiscovery.Patch>comparingInt(p -> occupied.contains(p.key()) ? 0 : 1)
                .thenComparingInt(p -> nearestSquaredDistances.getOrDefault(p.key(), Integer.MAX_VALUE))
                .thenComparingLong(WaterDiscovery.Patch::key));
        List<WaterDiscovery.Patch> chosen = ranked.subList(0, Math.min(Math.max(0, maxDomains), ranked.size()));
        Map<Long, Integer> distances = new HashMap<>();
        for (WaterDiscovery.Patch p : chosen) {
            Integer distance = nearestSquaredDistances.get(p.key());
            if (distance != null) distances.put(p.key(), distance);
        }
        return new Selection(List.copyOf(chosen), distances);
    }
}
