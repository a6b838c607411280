package grill24.fishtastic.client.ambient;

import grill24.fishtastic.network.AmbientContextResponsePacket;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

/**
 * Flatter / softened visual distribution for the client-local named-entity sampler.
 *
 * <p>
 * Takes the candidate weights, computes a {@code raw} share, a relatively flatter {@code sqrt}
 * share, then blends them 75% raw and 25% flattened.
 */
public final class VisualSampler {
    /**
     * One representable entry in a local visual sampler.
     *
     * @param id               species identifier
     * @param weight           relative weight, at least 1
     * @param rawShare         per-species raw share
     * @param flattenedShare   per-species square-root share
     * @param share            blended per-species flatter-visual share
     */
    public record Entry(
            ResourceLocation id,
            int weight,
            float rawShare,
            float flattenedShare,
            float share) {
        public String species() {
            return id.toString();
        }
    }

    private final List<Entry> entries;
    /** Species dropped because they were not representable. */
    private final List<String> omitted;
    /** Cumulative flatter-visual weight derived from {@link Entry#share()}. */
    private final double[] cumulative;

    private VisualSampler(
            List<Entry> entries,
            List<String> omitted,
            double[] cumulative) {
        // The lists are copied so later changes to the caller's lists do not reach the sampler.
        this.entries = List.copyOf(entries);
        this.omitted = List.copyOf(omitted);
        this.cumulative = cumulative;
    }

    /**
     * Build a local visual sampler from server-provided candidates.
     *
     * @param candidates    server-provided weighted candidates
     * @param representable predicate telling whether a species is visually representable locally
     */
    public static VisualSampler build(
            List<AmbientContextResponsePacket.Candidate> candidates,
            Predicate<ResourceLocation> representable) {
        List<AmbientContextResponsePacket.Candidate> kept = new ArrayList<>(candidates.size());
        List<String> omitted = new ArrayList<>(0);
        for (AmbientContextResponsePacket.Candidate candidate : candidates) {
            if (representable.test(candidate.species())) {
                kept.add(candidate);
            } else {
                omitted.add(candidate.species().toString());
            }
        }

        // The total is a long so that summing many large int weights cannot overflow.
        long totalWeight = 0L;
        double totalRoot = 0D;
        for (AmbientContextResponsePacket.Candidate candidate : kept) {
            // Weights of zero or below count as 1, so every kept species has a nonzero share and
            // the totals stay positive.
            int weight = Math.max(1, candidate.weight());
            totalWeight += weight;
            totalRoot += Math.sqrt(weight);
        }

        List<Entry> entries = new ArrayList<>(kept.size());
        double[] cumulative = new double[kept.size()];
        double accumulated = 0D;
        for (int i = 0; i < kept.size(); i++) {
            AmbientContextResponsePacket.Candidate candidate = kept.get(i);
            int weight = Math.max(1, candidate.weight());
            double raw = (double) weight / totalWeight;
            // totalRoot is zero only when nothing was kept, and then this loop never runs.
            double flattened = totalRoot == 0D ? 0D : Math.sqrt(weight) / totalRoot;
            // With weights 9 and 1: raw shares are 0.9 and 0.1, root shares 3/4 and 1/4, so
            // blended shares are 0.8625 and 0.1375.
            float share = (float) (0.75D * raw + 0.25D * flattened);
            // Summing float-rounded shares means the last cumulative value is only approximately
            // 1.
            accumulated += share;
            cumulative[i] = accumulated;
            entries.add(new Entry(candidate.species(), weight, (float) raw, (float) flattened, share));
        }
        return new VisualSampler(entries, omitted, cumulative);
    }

    /**
     * Pick a species id by its flatter-visual share, or {@code null} if the sampler is empty.
     *
     * @param random client-local RNG
     */
    public String sample(AmbientRandom random) {
        if (entries.isEmpty()) {
            return null;
        }
        double u = random.nextDouble();
        int lo = 0;
        int hi = cumulative.length - 1;
        while (lo < hi) {
            // The unsigned shift keeps the midpoint non-negative even if the sum overflows int.
            int mid = (lo + hi) >>> 1;
            if (cumulative[mid] > u) {
                hi = mid;
            } else {
                lo = mid + 1;
            }
        }
        // The search stops on the first cumulative value above u, or on the last index when none
        // is. Rounded float shares can total slightly under 1, so any u at or past the final sum
        // falls to the last entry.
        int index = u >= cumulative[lo] ? entries.size() - 1 : lo;
        return entries.get(index).species();
    }

    /**
     * Every visually representable candidate with both raw and flattened shares intact.
     */
    public List<Entry> entries() {
        return entries;
    }

    /**
     * Candidate species dropped as not visually representable.
     */
    public List<String> omitted() {
        return omitted;
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    public int size() {
        return entries.size();
    }

    /**
     * Does the sampler contain a candidate with this species id?
     */
    public boolean contains(String speciesId) {
        for (Entry entry : entries) {
            if (entry.species().equals(speciesId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The flatter-visual share backing this species in this sampler. Zero if absent.
     */
    public float shareOf(String speciesId) {
        // Duplicate species ids each keep their own entry, but only the first one's share is
        // returned.
        for (Entry entry : entries) {
            if (entry.species().equals(speciesId)) {
                return entry.share();
            }
        }
        return 0f;
    }
}
