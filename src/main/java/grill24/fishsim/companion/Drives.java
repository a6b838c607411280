package grill24.fishsim.companion;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Inner life: the <em>items</em> that want attention and the <em>drives</em> that rank them. One
 * holder because they share a cadence: all of them tick once per {@link #update}.
 *
 * <p>A threat habituates by <em>dwelling</em>: every tick it is seen in range fills its habituation a
 * little, and out of sight the habituation fades back toward a stranger. Intensity is a distance
 * ramp per threat class, times one minus a share of the habituation.
 */
final class Drives {

    private static final int TPS = 20;
    /**
     * Seconds per tick, 0.05. Every per-second rate below is turned into a per-tick step with
     * this.
     */
    private static final double DT = 1.0 / TPS;

    private int tick;

    // --- items of interest --------------------------------------------------

    /** Novelty of an object held by the owner; {@code 0} means it never draws attention. */
    static double novelty(CompanionWorld.Held h) {
        // Held kinds not listed here, PREDATOR among them, get 0, so sense never makes an interest
        // for them.
        return switch (h) {
            case BAIT ->
                1.0;
            case ROD, SAME_SPECIES ->
                0.9;
            case NAME_TAG ->
                0.7;
            case FOOD ->
                0.62;
            default ->
                0.0;
        };
    }

    /** Novelty of a sensed point: warmth first, then other companions, then everything else. */
    static double novelty(PointOfInterest.Kind k) {
        return k == PointOfInterest.Kind.WARMTH ? 0.85 : k == PointOfInterest.Kind.COMPANION ? 0.8 : 0.7;
    }

    /** How long an engaged item holds us before it bores, in seconds. */
    private static double inspectSeconds(Interest i) {
        // Bait and rod hold 6 s, food 2.5 s, anything else 4 s. These are the times to drain a
        // full interest while engaged.
        return i.held == CompanionWorld.Held.BAIT || i.held == CompanionWorld.Held.ROD
                ? 6.0
                : i.held == CompanionWorld.Held.FOOD ? 2.5 : 4.0;
    }

    // --- rest -------------------------------------------------------------

    /** Ticks the owner must stay still before rest starts to build. */
    private static final int REST_ONSET_TICKS = 200;

    private final Temperament temperament;

    Drives(Temperament temperament) {
        this.temperament = temperament;
    }

    Temperament temperament() {
        return temperament;
    }

    /** Development shortcut: skip the onset wait and start rest at the settle threshold. */
    void devDrowsy() {
        // One past the onset, because rest only builds once stillTicks is strictly above
        // REST_ONSET_TICKS.
        stillTicks = Math.max(stillTicks, REST_ONSET_TICKS + 1);
        rest = Math.max(rest, SETTLE_AT);
    }

    void update(CompanionWorld w) {
        tick++;
        // Capped at half of Integer.MAX_VALUE so the increment can never overflow while the owner
        // stays unhurt.
        sinceHurt = w.hurt() ? 0 : Math.min(Integer.MAX_VALUE / 2, sinceHurt + 1);
        // Order matters. sense sets the presence and positions that wariness and curiosity read,
        // and rest reads this tick's curiosity and wariness.
        sense(w);
        updateWariness(w.owner());
        updateCuriosity(w.owner());
        updateRest(w);
    }

    /** Counts a tick of engagement while the body is within reach of the item. */
    void engage(Interest i, double distance, double holdDistance) {
        // 0.6 of slack past the hold distance, so a body hovering at its hold point still counts
        // as engaged.
        if (distance < holdDistance + 0.6) {
            i.engaged++;
        }
    }

    // --- dispositions --------------------------------------------------------

    /** Within this, something can pull our eyes or get avoided. */
    static final double SENSE_RANGE = 10.0;
    /** Distance from the owner's chest at which an unheld item is fully within reach of curiosity. */
    static final double CURIOSITY_REACH = 4.0;

    private void sense(CompanionWorld w) {
        Vec chest = w.owner().chest();
        // Presence is rebuilt from scratch every tick, so anything not sensed below reads as
        // absent.
        for (Interest i : interests.values()) {
            i.present = false;
        }
        for (Fear f : fears.values()) {
            f.present = false;
        }
        // Nearby hostiles and cats fill our fear.
        for (PointOfInterest p : w.points()) {
            if (p.kind() == PointOfInterest.Kind.HOSTILE || p.kind() == PointOfInterest.Kind.CAT) {
                // Range is measured from the owner's chest, not from the companion.
                if (p.pos().distanceTo(chest) <= SENSE_RANGE) {
                    fear(p.id(), p.kind() == PointOfInterest.Kind.CAT ? Threat.CAT : Threat.HOSTILE, p.pos());
                }
                continue;
            }
            // Interests: dropped items and other companions, things to glance at rather than flee.
            if (p.kind() != PointOfInterest.Kind.DROPPED_ITEM && p.kind() != PointOfInterest.Kind.COMPANION) continue;
            if (p.pos().distanceTo(chest) > SENSE_RANGE)
                continue;
            // The point id is widened to long, so the same id keeps one interest across ticks.
            Interest i = interests.computeIfAbsent((long) p.id(), k -> new Interest(k, p.kind(), null));
            see(i, p.pos(), p.vel(), p.radius());
        }
        // Ambient warmth near the owner, only while the mood wants it.
        if (mood.wantsWarmth) {
            for (Vec p : w.moodAmbient().warmth()) {
                if (p.distanceTo(chest) > SENSE_RANGE)
                    continue;
                // Deterministic id from the block position, so the same spot keeps its interest.
                long key = WARMTH_KEY | ((long) Math.floor(p.x()) & 0x1FFFFFL) << 42
                        | ((long) Math.floor(p.y()) & 0x1FFFFFL) << 21
                        | ((long) Math.floor(p.z()) & 0x1FFFFFL);
                Interest i = interests.computeIfAbsent(key, k -> new Interest(k, PointOfInterest.Kind.WARMTH, null));
                see(i, p, Vec.ZERO, WARMTH_RADIUS);
            }
        }
        // Held keys are computed in long, below every int id: ordinal 2 gives Integer.MIN_VALUE -
        // 3. Fears and interests sit in separate maps, so the same key in both never collides.
        CompanionWorld.Held h = w.held();
        // A held predator is something to avoid even though the owner holds it.
        if (h == CompanionWorld.Held.PREDATOR)
            fear(Integer.MIN_VALUE - 1L - h.ordinal(), Threat.PREDATOR, w.heldPoint());
        // Re-sensed every tick while set. Once cleared, its fear reads absent and is forgotten
        // after FORGET_TICKS.
        if (sceneThreat != null)
            fear(SCENE_FEAR_ID, Threat.PREDATOR, sceneThreat);
        // A held object is keyed by what is held, so swapping it restarts the interest.
        if (h != CompanionWorld.Held.NONE && novelty(h) > 0) {
            Interest i = interests.computeIfAbsent(Integer.MIN_VALUE - 1L - h.ordinal(), k -> new Interest(k, null, h));
            see(i, w.heldPoint(), w.owner().velocity(), 0.1);
        }
        // Forget what has been absent for long enough; interest and fear share the same memory.
        Iterator<Interest> it = interests.values().iterator();
        while (it.hasNext()) {
            Interest i = it.next();
            // 1200 ticks is 60 s at 20 ticks per second. Entries present this tick are never
            // dropped.
            if (!i.present && tick - i.lastSeen > FORGET_TICKS)
                it.remove();
        }
        Iterator<Fear> fearIt = fears.values().iterator();
        while (fearIt.hasNext()) {
            Fear f = fearIt.next();
            if (!f.present && tick - f.lastSeen > FORGET_TICKS)
                fearIt.remove();
        }
    }

    private void fear(long id, Threat kind, Vec pos) {
        // The first sighting fixes the threat class. A later sighting under the same id with
        // another class keeps the old one.
        Fear f = fears.computeIfAbsent(id, k -> new Fear(kind));
        f.present = true;
        f.lastSeen = tick;
        f.pos = pos;
    }

    private void see(Interest i, Vec pos, Vec vel, double radius) {
        // Coming back into view off cooldown re-arms the interest, dulled by fatigue and earlier visits.
        if (tick - i.lastSeen > 1 && i.cooldown == 0) {
            // Example: a companion with novelty 0.8, its kind's fatigue at 0.25 and one earlier
            // visit gets 0.8 × 0.75 × 0.6 = 0.36. Held items skip fatigue.
            double fresh = (i.isHeld() ? novelty(i.held) : novelty(i.kind) * (1 - fatigue[i.kind.ordinal()]))
                    * Math.pow(REVISIT, i.visits);
            // Max, so re-arming never lowers an interest that is still high.
            i.interest = (float) Math.max(i.interest, fresh);
            i.engaged = 0;
            i.noticed = 0f;
        }
        i.present = true;
        i.lastSeen = tick;
        i.pos = pos;
        i.vel = vel;
        i.radius = radius;
    }

    /** How long an absent interest or fear is remembered, in ticks. */
    private static final int FORGET_TICKS = 1200;
    /** Rest at or above this settles the body. */
    static final float SETTLE_AT = 0.5f;
    /** Once settled, rest must fall below this to wake; the gap between the two avoids flicker. */
    static final float WAKE_AT = 0.3f;

    static final class Interest {

final long key; final PointOfInterest.Kind kind; final CompanionWorld.Held held;
Vec pos = Vec.ZERO, vel = Vec.ZERO; double radius; float interest; float noticed; int engaged; int cooldown; int visits;
int lastSeen = Integer.MIN_VALUE / 2; boolean present;
Interest(long key, PointOfInterest.Kind kind, CompanionWorld.Held held) { this.key = key; this.kind = kind; this.held = held; }
boolean isHeld() { return held != null; } }

    /** One remembered threat: how long it has been watched and how used to it we are. */
    private static final class Fear {

final Threat kind; Vec pos = Vec.ZERO; int dwell; double habituation; int cooldown; int lastSeen = Integer.MIN_VALUE / 2; boolean present;
Fear(Threat kind) { this.kind = kind; } }

    private final Map<Long, Interest> interests = new HashMap<>();
    /**
     * Indexed by Kind ordinal. Held interests have a null kind and never touch it.
     */
    private final double[] fatigue = new double[PointOfInterest.Kind.values().length];

    /** Fear memory, keyed by {@link PointOfInterest#id} (held and scene threats use negative sentinels). */
    private final Map<Long, Fear> fears = new HashMap<>();

    enum Threat { NONE, HOSTILE, CAT, PREDATOR }

    // --- wariness -------------------------------------------------------------

    /** The strongest current wariness, 0..1 (0 = none). */
    float wariness;

    /** What that wariness is <em>of</em>; {@link Threat#NONE} when {@link #wariness} is 0. */
    Threat threat = Threat.NONE;

    Vec threatPos;

    /** A threat position reported from outside; while set it is feared as a predator. */
    Vec sceneThreat;

    /** The fear key for {@link #sceneThreat}, clear of the held-object keys. */
    private static final long SCENE_FEAR_ID = Long.MIN_VALUE + 1;

    /** A hostile is present within {@link #HOSTILE_NEAR}. */
    boolean hostileClose;

    /** Distance ramps of wariness, from none at the far edge to full at the near edge, per class. */
    static final double HOSTILE_FAR = 8, HOSTILE_NEAR = 3;
    static final double CAT_FAR = 5, CAT_NEAR = 1.5;

    /** Consecutive sightings before a threat counts as present. */
    private static final int HOSTILE_DWELL = 4;
    private static final int CAT_DWELL = 40;
    private static final int PREDATOR_DWELL = 4;

    /** Seconds of dwelling until full habituation, per class. */
    private static final double CAT_HABIT = 15;

    private static final double PREDATOR_HABIT = 20;

    private static final double HOSTILE_HABIT = 40;
    /** A hostile closer than this never habituates. */
    private static final double HOSTILE_HABIT_RANGE = 4;

    /** How long a fully habituated cat or predator is ignored. */
    private static final int FEAR_COOLDOWN_TICKS = FORGET_TICKS;

    private void updateWariness(OwnerState o) {
        Vec chest = o.chest();
        // Recomputed from zero each tick and the strongest fear wins. With none, threat stays NONE
        // and threatPos null.
        wariness = 0f;
        threat = Threat.NONE;
        threatPos = null;
        hostileClose = false;
        for (Fear f : fears.values()) {
            if (!f.present) {
                // Out of sight: the dwell restarts and habituation fades over thirty seconds.
                f.dwell = 0;
                // Removing 1/600 per tick clears full habituation in 600 ticks, 30 s.
                f.habituation = Math.max(0, f.habituation - 1.0 / 600);
                if (f.cooldown > 0)
                    f.cooldown--;
                continue;
            }
            double d = f.pos.distanceTo(chest);
            if (f.kind == Threat.HOSTILE && d < HOSTILE_NEAR)
                hostileClose = true;
            // A cooling threat neither dwells nor adds wariness. Its cooldown runs both in and out
            // of sight.
            if (f.cooldown > 0) {
                // Ignored until the cooldown ends, then only half habituated.
                if (--f.cooldown == 0)
                    f.habituation = 0.5;
                continue;
            }
            // Dwell counts consecutive present ticks and resets on any absent tick. A cat needs 40
            // ticks (2 s) to register; hostiles and predators need 4.
            f.dwell++;
            int needed = switch (f.kind) {
                case CAT -> CAT_DWELL;
                case PREDATOR -> PREDATOR_DWELL;
                default -> HOSTILE_DWELL;
            };
            if (f.dwell < needed)
                continue;
            double raw = switch (f.kind) {
                case HOSTILE -> Mind.smoothstep(HOSTILE_FAR, HOSTILE_NEAR, d);
                case CAT -> Mind.smoothstep(CAT_FAR, CAT_NEAR, d);
                // A predator's raw fear is a flat 0.8, whatever its distance.
                default -> 0.8;
            };
            // Beyond the far edge of its ramp, a threat neither adds wariness nor habituates.
            if (raw <= 0)
                continue;
            double habit = switch (f.kind) {
                case CAT -> CAT_HABIT;
                case PREDATOR -> PREDATOR_HABIT;
                // Inside HOSTILE_HABIT_RANGE, habituation stops growing, though any amount gained
                // farther out stays.
                default -> d > HOSTILE_HABIT_RANGE ? HOSTILE_HABIT : Double.POSITIVE_INFINITY;
            };
            if (Double.isFinite(habit))
                f.habituation = Math.min(1, f.habituation + DT / habit);
            // Hostiles never go on cooldown. Fully habituated, they still give 30% of raw.
            if (f.habituation >= 1 && f.kind != Threat.HOSTILE) {
                f.cooldown = FEAR_COOLDOWN_TICKS;
                continue;
            }
            // Habituation cuts at most 70%. Temperament scales the result, capped at 1.
            float v = (float) Math.min(1, raw * (1 - 0.7 * f.habituation) * temperament.wariness());
            if (v > wariness) {
                wariness = v;
                threat = f.kind;
                threatPos = f.pos;
            }
        }
    }

    // --- rest -------------------------------------------------------------

    /** Seconds of stillness for rest to build from nothing to full, at unit rates. */
    private static final double REST_BUILD_SECONDS = 45;
    /** Seconds for rest to drain fully once the owner moves. */
    private static final double WAKE_SECONDS = 1.5;
    /** Seconds for rest to drain fully while curiosity or wariness is high. */
    private static final double STARTLE_SECONDS = 1.0;
    /** Ticks since the owner was last hurt. */
    int sinceHurt = Integer.MAX_VALUE / 2;

    /** How settled the companion is, 0..1. */
    float rest;
    boolean resting;

    private int slowTicks;
    private int stillTicks;
    /** Whether the owner is travelling; cleared only after a run of slow ticks. */
    private boolean ownerMoving;

    private void updateRest(CompanionWorld w) {
        double hs = w.owner().horizontalSpeed();
        // Hysteresis on owner speed. Above 1 starts travel at once. Stopping needs more than 15
        // consecutive ticks below 0.4, and speeds in between reset that count without changing
        // state.
        if (hs > 1.0) {
            ownerMoving = true;
            slowTicks = 0;
        } else {
            slowTicks = hs < 0.4 ? slowTicks + 1 : 0;
            if (slowTicks > 15)
                ownerMoving = false;
        }
        // Stillness counts only from the end of travel, so rest starts building 200 ticks (10 s)
        // later.
        stillTicks = ownerMoving ? 0 : stillTicks + 1;
        if (ownerMoving) {
            // Full rest drains in 30 ticks while travelling.
            rest = Math.max(0f, rest - (float) (DT / WAKE_SECONDS));
        } else if (stillTicks > REST_ONSET_TICKS) {
            // At unit rates, 0.05 / 45 per tick takes 900 ticks, 45 s, from 0 to 1. A percher
            // ignores the mood's rest rate.
            rest = Math.min(1f,
                    rest + (float) (DT / REST_BUILD_SECONDS * (temperament.rest() * (percher ? 1f : mood.rest))));
        }
        // Applied after building, so a curious or wary tick outweighs any build; full rest drains
        // in 20 ticks.
        if (curiosity > 0.3f || wariness > 0.3f)
            rest = Math.max(0f, rest - (float) (DT / STARTLE_SECONDS));
        // A hurt tick empties rest at once, overriding everything above.
        if (w.hurt())
            rest = 0f;
        // Settle at 0.5, wake below 0.3; rest between the two keeps the current state. Travel
        // always wakes.
        if (resting)
            resting = rest >= WAKE_AT && !ownerMoving;
        else
            resting = rest >= SETTLE_AT && !ownerMoving;
    }

    final Mood mood = new Mood();
    private static final double NOTICE_SECONDS = 0.5, FATIGUE_STEP = 0.25, FATIGUE_MAX = 0.8,
            FATIGUE_SECONDS = 90, REVISIT = 0.6;
    /** Ticks an exhausted item is ignored after being inspected. */
    private static final int COOLDOWN_TICKS = 600;
    private static final long WARMTH_KEY = 0x4000_0000_0000_0000L; // bit 62: clear of point ids and the negative sentinels
    static final double WARMTH_RADIUS = 1.0; // [TUNABLE]

    /** Activity pace: full while the owner travels, otherwise the mood's. */
    float moodPace() {
        return ownerMoving ? 1f : mood.pace;
    }

    // --- curiosity -------------------------------------------------------------

    /** The strongest current curiosity, 0..1. */
    float curiosity;
    /** What that curiosity is about, or {@code null}. */
    Interest target;
    /** Set by the host for a perching body; its rest builds regardless of mood. */
    boolean percher;

    private void updateCuriosity(OwnerState o) {
        Vec chest = o.chest();
        curiosity = 0f;
        target = null;
        // Per-kind fatigue recovers from its maximum over FATIGUE_SECONDS.
        for (int k = 0; k < fatigue.length; k++)
            fatigue[k] = Math.max(0, fatigue[k] - FATIGUE_MAX * DT / FATIGUE_SECONDS);
        for (Interest i : interests.values()) {
            // Runs whether or not the item is in view, and holds its interest at 0.
            if (i.cooldown > 0) {
                i.cooldown--;
                i.interest = 0f;
                continue;
            }
            if (!i.present)
                continue;
            // Interest wears off fast while engaged, slowly (over 40 s) while merely in view; warmth never does.
            if (i.kind != PointOfInterest.Kind.WARMTH)
                i.interest -= (float) (DT / (i.engaged > 0 ? inspectSeconds(i) : 40.0));
            // Only an engaged item that bores goes on cooldown, counts a visit and tires its kind.
            // One merely watched drops to 0 and can re-arm on its next appearance.
            if (i.interest <= 0.08f) {
                i.interest = 0f;
                if (i.engaged > 0) {
                    i.visits++;
                    i.cooldown = COOLDOWN_TICKS;
                    i.engaged = 0;
                    if (!i.isHeld())
                        fatigue[i.kind.ordinal()] = Math.min(FATIGUE_MAX, fatigue[i.kind.ordinal()] + FATIGUE_STEP);
                }
                continue;
            }
            // Noticing ramps from 0 to 1 over 10 ticks, so a new item fades into attention instead
            // of snapping.
            i.noticed = (float) Math.min(1, i.noticed + DT / NOTICE_SECONDS);
            // Held items are always in reach. Loose ones count fully within CURIOSITY_REACH and
            // not at all one block past it.
            double reach = i.isHeld() ? 1 : Mind.smoothstep(CURIOSITY_REACH + 1, CURIOSITY_REACH, i.pos.distanceTo(chest));
            // Warmth ignores the mood's curiosity gain; the mood already gates whether warmth is
            // sensed at all.
            float gain = i.kind == PointOfInterest.Kind.WARMTH ? temperament.curiosity()
                    : temperament.curiosity() * mood.curiosity;
            float v = (float) Math.min(1, i.interest * i.noticed * reach * gain);
            if (v > curiosity) {
                curiosity = v;
                target = i;
            }
        }
    }
}
