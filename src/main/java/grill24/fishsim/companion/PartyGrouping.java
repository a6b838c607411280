package grill24.fishsim.companion;

import grill24.fishsim.core.Locomotion;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * The rules that turn a party into walking units.
 *
 * <ul>
 *   <li><b>Free-swimmers school.</b> With mixed shoals enabled they join other free-swimmers
 *       of the same predator kind or the same species; otherwise only the same species.</li>
 *   <li><b>Ground walkers form by species.</b> Benthic members with a gait group with
 *       matching ones; everything else is a solo.</li>
 *   <li><b>Members are arranged by length,</b> shortest first, with slot breaking ties.</li>
 * </ul>
 */
public final class PartyGrouping {
    /** Number of party slots: 0..2. */
    public static final int SLOTS = 3;

    private PartyGrouping() {}

    public enum Kind {
        /** One creature. */
        SOLO,
        /** Two or three free-swimmers. */
        SCHOOL,
        /** Two or three ground walkers of one species. */
        GROUND
    }

    /**
     * One party member as the grouping rules see them. {@code slot} is the member's party slot,
     * {@code stackSeed} is the base for its seed, and {@code formation} is the preferred ground
     * formation, or null.
     */
    public record Member(String species, Locomotion locomotion, GroundGait gait,
                         BenthicGroup.Formation formation, float length, long stackSeed, int slot,
                         boolean predator) {
        public Member {
            Objects.requireNonNull(species);
            Objects.requireNonNull(locomotion);
            // Slots are 0..2, which also caps a party at three distinct members.
            if (slot < 0 || slot >= SLOTS) throw new IllegalArgumentException("slot must be 0.." + (SLOTS - 1));
        }

        /** A non-predatory member. */
        public Member(String species, Locomotion locomotion, GroundGait gait,
                      BenthicGroup.Formation formation, float length, long stackSeed, int slot) {
            this(species, locomotion, gait, formation, length, stackSeed, slot, false);
        }

        /** The creature's seed: slot 0 keeps the stack seed; other slots derive their own. */
        public long seed() { return memberSeed(stackSeed, slot); }

        boolean groundWalker() {
            return locomotion == Locomotion.BENTHIC && gait != null;
        }
    }

    /** A walking unit: {@code members} is in formation order, shortest first. A solo has one
     *  member; the leader is members[0]. */
    public record Group(Kind kind, List<Member> members) {
        public Group {
            // Immutable copy, so later changes to the caller's list cannot break the size rules
            // checked below.
            members = List.copyOf(members);
            if (members.isEmpty()) {
                throw new IllegalArgumentException("empty group");
            }
            if (kind == Kind.SOLO && members.size() != 1) {
                throw new IllegalArgumentException("a solo has one member");
            }
            if (kind != Kind.SOLO && (members.size() < 2 || members.size() > SLOTS)) {
                throw new IllegalArgumentException("a group has 2 or 3 members");
            }
        }

        public Member leader() { return members.get(0); }

        /** The leader's party slot. */
        public int leaderSlot() { return leader().slot(); }

        /** The lowest party slot among the unit's members. */
        public int lowestSlot() {
            // SLOTS is above any valid slot. Groups are never empty, so it is always replaced.
            int lowest = SLOTS;
            for (Member member : members) lowest = Math.min(lowest, member.slot());
            return lowest;
        }

        public long seed() { return leader().seed(); }

        public int[] slots() { return members.stream().mapToInt(Member::slot).toArray(); }

        public float[] lengths() {
            float[] lengths = new float[members.size()];
            for (int i = 0; i < lengths.length; i++) lengths[i] = members.get(i).length();
            return lengths;
        }

        // The leader's formation, or a line when it has none.
        public BenthicGroup.Formation formation() {
            BenthicGroup.Formation formation = leader().formation();
            return formation == null ? BenthicGroup.Formation.LINE : formation;
        }

        /** Builds the schooling model for this unit. */
        public CompanionGroup school(CompanionTunables t, Temperament temperament, CompanionWorld world) {
            if (kind != Kind.SCHOOL) throw new IllegalStateException(kind + " is not a school");
            return new CompanionGroup(t, seed(), lengths(), temperament, world);
        }

        /** Builds the grounded model for this unit with its formation. */
        public BenthicGroup ground(CompanionTunables t, Temperament temperament, CompanionWorld world) {
            if (kind != Kind.GROUND) throw new IllegalStateException(kind + " is not a ground formation");
            return new BenthicGroup(t, seed(), lengths(), temperament, leader().gait(), formation(), world);
        }
    }

    /**
     * Splits a party into units with mixed shoals enabled. Members are processed in slot order;
     * duplicate {@link Member#slot()} values are rejected. Units are returned in the order of the
     * lowest slot each contains.
     */
    public static List<Group> group(List<Member> party) {
        return group(party, true);
    }

    /**
     * Groups a party with an explicit preference for mixed free-swimming shoals.
     *
     * <p>Each not-yet-used member in slot order leads a unit and gathers the later members that
     * {@link #groupsWith(Member, Member, boolean)} accepts.
     */
    public static List<Group> group(List<Member> party, boolean mixedShoal) {
        // Checked before duplicates: more than three members is rejected outright.
        if (party.size() > SLOTS) {
            throw new IllegalArgumentException("a party has at most " + SLOTS + " members");
        }
        List<Member> sorted = new ArrayList<>(party);
        // Slot order makes each lead the lowest unused slot, which gives the output its
        // lowest-slot order.
        sorted.sort(Comparator.comparingInt(Member::slot));
        for (int i = 1; i < sorted.size(); i++) {
            if (sorted.get(i).slot() == sorted.get(i - 1).slot()) {
                throw new IllegalArgumentException("two members in slot " + sorted.get(i).slot());
            }
        }
        List<Group> out = new ArrayList<>();
        boolean[] used = new boolean[sorted.size()];
        for (int i = 0; i < sorted.size(); i++) {
            if (used[i]) continue;
            Member lead = sorted.get(i);
            used[i] = true;
            // The kind comes from the lead alone. A benthic lead without a gait is a solo and
            // gathers no one.
            Kind kind = lead.locomotion() == Locomotion.FREE_SWIM ? Kind.SCHOOL
                    : lead.groundWalker() ? Kind.GROUND : Kind.SOLO;
            List<Member> members = new ArrayList<>();
            members.add(lead);
            if (kind != Kind.SOLO) {
                for (int j = i + 1; j < sorted.size(); j++) {
                    if (used[j]) continue;
                    Member follower = sorted.get(j);
                    // Followers are matched only against the lead, never against each other, so
                    // the rule need not be transitive.
                    if (groupsWith(lead, follower, mixedShoal)) {
                        members.add(follower);
                        used[j] = true;
                    }
                }
            }
            // After sorting, the leader is the shortest member, not necessarily the lowest slot.
            // The unit's seed, gait and formation come from it.
            members.sort(FORMATION_ORDER);
            // A unit left with a single member is a solo.
            out.add(new Group(members.size() == 1 ? Kind.SOLO : kind, members));
        }
        return out;
    }

    /** Arrangement order within a unit: shortest first, slot breaks ties. */
    static final Comparator<Member> FORMATION_ORDER =
            Comparator.comparingDouble(Member::length).thenComparingInt(Member::slot);

    // With mixed shoals, free-swimmers join free-swimmers of the same predator kind or the same
    // species. Otherwise members must share species, locomotion and ground-walking.
    private static boolean groupsWith(Member lead, Member candidate, boolean mixedShoal) {
        if (mixedShoal && lead.locomotion() == Locomotion.FREE_SWIM) {
            return candidate.locomotion() == Locomotion.FREE_SWIM
                    && (lead.predator() == candidate.predator()
                    || lead.species().equals(candidate.species()));
        }
        // Also the rule for every lead that is not free-swimming, including ground walkers.
        // Followers' gaits may differ; only the leader's gait is used.
        return lead.species().equals(candidate.species())
                && lead.locomotion() == candidate.locomotion()
                && lead.groundWalker() == candidate.groundWalker();
    }

    /** Deterministic per-slot seed: slot 0 keeps the stack seed; other slots mix it with a
        SplitMix64-style finalizer. */
    public static long memberSeed(long stackSeed, int slot) {
        // Slot 0 keeps the stack seed unchanged.
        if (slot == 0) return stackSeed;
        // Long arithmetic wraps on overflow, which the mixing relies on. The >>> shifts bring in
        // zeros regardless of sign.
        long z = stackSeed + slot * 0x9E3779B97F4A7C15L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }
}
