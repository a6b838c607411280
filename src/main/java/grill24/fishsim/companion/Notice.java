package grill24.fishsim.companion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Scans the world feature space: which features are worth attending to, how much, and what the
 * creature does when it gets there. A feature's novelty drops each time the companion finishes
 * engaging it and recovers slowly over time; music and warmth never lose interest.
 */
final class Notice {
    private record Key(WorldFeature.Kind kind, long id) {}

    private static final class Memory {
        int seen, engaged, cooldown, absent;
        float novelty = 1;
        long beat = Long.MIN_VALUE;
        boolean splashed;
    }

    private final Map<Key, Memory> memories = new HashMap<>();
    WorldFeature feature;
    float utility;
    private int tick, performing;
    private long gameTick;
    private CompanionWorld world;
    private Habitat habitat;
    private final Temperament temperament;
    private final Mood mood;

    /** Emotes raised this tick; cleared at the start of each update. */
    final List<Emote> events = new ArrayList<>();

    Notice(Temperament temperament, Mood mood) {
        this.temperament = temperament;
        this.mood = mood;
    }

    void update(CompanionWorld world, Habitat habitat, Vec self) {
        this.world = world;
        this.habitat = habitat;
        this.gameTick = world.gameTick();
        this.tick++;
        events.clear();
        for (Memory m : memories.values()) {
            m.absent++;
            if (m.cooldown > 0) m.cooldown--;
            // Recovers 1/3600 per tick up to 1, so novelty that fell to 0.6 needs 1440 ticks to
            // return to full.
            m.novelty = Math.min(1, m.novelty + 0.00027777778F);
        }

        WorldFeature best = null;
        float score = 0;
        for (WorldFeature f : world.features()) {
            // Music carries much farther than any other feature.
            double reach = f.kind() == WorldFeature.Kind.MUSIC ? 24 : 6;
            // Reach is measured from the owner's chest, not from the creature.
            double distance = f.pos().distanceTo(world.owner().chest());
            if (distance > reach) continue;
            Memory m = memories.computeIfAbsent(new Key(f.kind(), f.id()), k -> new Memory());
            m.absent = 0;
            m.seen++;
            // Each new note-block beat raises one note emote.
            boolean note = f.kind() == WorldFeature.Kind.MUSIC
                    && f.music().source() == WorldFeature.Source.NOTE_BLOCK;
            // The per-memory beat starts at Long.MIN_VALUE, so the first active beat seen always
            // emits.
            if (note && f.music().active(gameTick) && m.beat != f.music().lastBeatTick()) {
                m.beat = f.music().lastBeatTick();
                events.add(new Emote(Emote.Kind.NOTE, self, f.music().pitch()));
            }
            float base = switch (f.kind()) {
                case MUSIC -> f.music().active(gameTick) ? 1.0f : 0;
                case LIGHT -> f.emission() >= 10 && world.ambient().darkness() > 0.45f && !mood.moonstruck()
                        ? (habitat.nightActive() ? 1.0f : 0.78f) : 0;
                // Zero while the owner is in water or more than 3.6 m from this surface.
                case WATER_SURFACE -> world.owner().inWater() || distance > 3.6 ? 0
                        : habitat.ownWater(f.zone()) ? 1.05f : 0.8f;
                case WARMTH -> 0;
            };
            // A playing jukebox raises a note every 30 ticks.
            boolean song = f.kind() == WorldFeature.Kind.MUSIC
                    && f.music().source() == WorldFeature.Source.JUKEBOX;
            // Uses this object's own update counter, shared by every jukebox, so notes land on
            // updates 1, 31, 61 and so on.
            if (song && f.music().active(gameTick) && tick % 30 == 1) {
                events.add(new Emote(Emote.Kind.NOTE, self));
            }
            // Music and the warmth are interest, not curiosity: neither cools.
            if (m.cooldown > 0 && !note && !song && f.kind() != WorldFeature.Kind.WARMTH) continue;
            // Curiosity scales interest by 0.85 + 0.15·curiosity, capped at 1.2: curiosity 1 gives
            // 1.0.
            float interest = base * Math.min(1.2f, 0.85f + 0.15f * temperament.curiosity());
            if (!note && !song && f.kind() != WorldFeature.Kind.WARMTH) interest *= m.novelty;
            // Note blocks skip the ramp; jukeboxes do not. For example, 5 sightings halve
            // interest. Exhaustion resets seen, so the ramp restarts.
            if (!note) interest *= Math.min(1f, m.seen / 10f); // ramps up over the first ten sightings
            // Hysteresis: the current target gets +0.12, so a close rival cannot make it flicker.
            if (feature != null && feature.kind() == f.kind() && feature.id() == f.id()) interest += 0.12f;
            // Ties go to the lower id. A candidate with zero interest never wins, because score
            // starts at 0 and equality needs an existing best.
            if (interest > score || (interest == score && best != null && f.id() < best.id())) {
                score = interest;
                best = f;
            }
        }
        // Long-absent features are forgotten entirely; novelty returns slowly anyway.
        memories.entrySet().removeIf(e -> e.getValue().absent > 3600);

        // Switching targets or losing one restarts the performance, and the new target may splash
        // again.
        if (best == null || feature == null || best.id() != feature.id() || best.kind() != feature.kind()) {
            performing = 0;
            // Non-null: best was seen this update, so its memory has absent 0 and survived the
            // purge.
            if (best != null) memories.get(new Key(best.kind(), best.id())).splashed = false;
        }
        this.feature = best;
        // Below 0.5 the feature is not worth acting on. Above it, utility is capped: a score of
        // 1.17 gives 0.88.
        this.utility = score > 0.5f ? Math.min(0.88f, score) : 0;
    }

    /** Where the performance happens, relative to the feature. */
    Vec destination(OwnerState owner, Vec self) {
        if (feature == null) return self;
        Vec f = feature.pos();
        // Unit horizontal direction from the feature toward the owner. It is zero when the owner
        // stands straight above, hence the fallback.
        Vec away = owner.chest().sub(f).horizontal().normalize();
        if (away.lengthSqr() < 1e-8) away = owner.flatRight();
        // Performance time: 20 performing ticks make t = 1.
        double t = performing * 0.05;
        Vec dest = switch (feature.kind()) {
            case WARMTH -> f.add(away.scale(1.6)).add(0, 0.3, 0);
            case WATER_SURFACE -> {
                // Mid-performance the target swings toward the feature and sinks below the surface,
                // then returns above it.
                double dip = performing >= 25 && performing < 85
                        ? Math.sin((performing - 25) * Math.PI / 60) : 0;
                Vec horizontal = away.scale(0.35 - 1.1 * dip);
                double depth = 0.45 - 1.4 * dip;
                // Only searches once the target is below the surface and the spot straight beneath
                // the feature is water.
                if (depth < 0 && world != null && wet(f.add(0, depth, 0))) {
                    // Shorten the horizontal offset in tenths until the point and one step further
                    // along it are both in water.
                    Vec full = horizontal;
                    Vec step = full.horizontal().lengthSqr() < 1e-8
                            ? Vec.ZERO : full.horizontal().normalize().scale(0.2);
                    int walk;
                    for (walk = 10; walk > 0; walk--) {
                        Vec q = f.add(full.scale(walk / 10.0)).add(0, depth, 0);
                        if (wet(q) && wet(q.add(step))) break;
                    }
                    // If no tenth qualified, walk is 0 and the target sits straight under the
                    // feature, which the guard already found wet.
                    horizontal = full.scale(walk / 10.0);
                }
                yield f.add(horizontal).add(0, depth, 0);
            }
            case LIGHT -> {
                // Peekers circle wide, ambushers hold back facing the owner, nuzzlers sit close
                // on the owner's side; everyone else orbits the light.
                double r = temperament.peekOut() ? 1.7 + 0.4 * Math.sin(t * 2)
                        : temperament.ambush() ? 1.8 : 0.85;
                double theta = temperament.ambush() || temperament.nuzzle()
                        ? Math.atan2(away.z(), away.x()) : t * (temperament.stillness() > 0.8 ? 0.45 : 0.9);
                yield f.add(Math.cos(theta) * r, 0.35 + (temperament.ambush() ? 0 : 0.15 * Math.sin(t)),
                        Math.sin(theta) * r);
            }
            case MUSIC -> {
                // Near music, go to the source; otherwise dance beside the owner.
                boolean approach = f.distanceTo(owner.chest()) <= 8 && !temperament.nuzzle();
                Vec seat = approach
                        ? f.add(away.scale(temperament.peekOut() ? 2.0 : 1.2)).add(0, 0.8, 0)
                        : owner.chest().add(owner.flatForward().scale(1.8)).add(owner.flatRight().scale(0.9));
                // Regular temperaments keep a steady rhythm; jittery ones add a wobble.
                double rate = temperament.regular() == 1 ? t * 5
                        : t * 5 + (temperament.jitter() > 1.3 ? 0.6 * Math.sin(t * 9) : 0);
                double bob = Math.sin(rate) * (temperament.guard() ? 0.3 : 0.18);
                if (feature.music().source() == WorldFeature.Source.NOTE_BLOCK) {
                    // One bob per beat, higher for higher pitches.
                    double age = gameTick - feature.music().lastBeatTick();
                    // Age/12 clamped to 0..1, so the bob rises and falls over the 12 ticks after a
                    // beat, then rests at 0.
                    bob = Math.sin(Math.max(0, Math.min(1, age / 12.0)) * Math.PI)
                            * (0.15 + feature.music().pitch() * 0.5);
                }
                yield seat.add(Math.sin(t * (temperament.stillness() > 0.8 ? 1 : 3)) * 0.35, bob, 0);
            }
        };
        // Stay within reach of the owner.
        Vec delta = dest.sub(owner.chest());
        // Applies to every feature kind, after all offsets, so orbits and dips are cut short near
        // the 3.8 m limit.
        if (delta.length() > 3.8) {
            dest = owner.chest().add(delta.clampLength(3.8));
        }
        return dest;
    }

    /** Whether the block containing {@code p} is water. */
    private boolean wet(Vec p) {
        // Floor rather than an int cast, so negative coordinates land in the right block: -0.5
        // maps to -1, not 0.
        return world.blocks().water((int) Math.floor(p.x()), (int) Math.floor(p.y()),
                (int) Math.floor(p.z()));
    }

    // --- ground-body performance ---------------------------------------------------------------

    private int waterBankTick = -100;
    private Vec waterBankOwner;
    private long waterBankId;

    /** The bank a ground body approaches to dip into the water feature: a dry, visible floor point
     *  within reach of the owner with a level, dry straight path from the ground body. */
    private Vec waterEdge;
    private boolean groundDipped;
    private boolean groundPerformance;

    boolean groundWaterReachable(OwnerState owner, GroundBody ground, LocalVoxels blocks) {
        if (feature == null || feature.kind() != WorldFeature.Kind.WATER_SURFACE) {
            // Features other than water need no bank and never block the ground body.
            waterEdge = null; return true;
        }
        // Keeps the chosen bank for the whole performance.
        if (performing > 0 && waterEdge != null) return true;
        // A result is reused until the owner moves, the target changes, or 20 ticks pass.
        if (waterBankOwner != null && waterBankId == feature.id()
                && owner.feet().distanceTo(waterBankOwner) < 0.5 && tick - waterBankTick < 20) {
            return waterEdge != null;
        }
        // A failed search is cached too: waterEdge stays null and the method returns false for up
        // to 20 ticks.
        waterBankOwner = owner.feet(); waterBankId = feature.id(); waterBankTick = tick;
        waterEdge = null;
        // Seven rings from 1.0 to 2.5 m, 16 bearings each at 22.5° apart, inner rings first, so
        // the nearest usable bank wins.
        for (double offset = 1.0; offset <= 2.5; offset += 0.25) {
            for (int i = 0; i < 16; i++) {
                double theta = i * Math.PI / 8.0;
                Vec p = feature.pos().add(Math.cos(theta) * offset, 0, Math.sin(theta) * offset);
                double floor = blocks.floorBelow(p.x(), p.z(), owner.feet().y() + .5, 1.0, ground.radius);
                // The bank must sit within 0.5 m of the ground body's current floor height, so the
                // walk there is level.
                if (Double.isNaN(floor) || Math.abs(floor - ground.floorY) > .5) continue;
                Vec bank = new Vec(p.x(), floor + ground.radius + LocalVoxels.GROUND_LIFT, p.z());
                if (bank.distanceTo(owner.chest()) > 3.8 || blocks.water(bank)
                        || !Visibility.visible(owner, bank, blocks)) continue;
                Vec delta = bank.sub(ground.pos);
                // Samples the straight path every 0.10 m: a 1.25 m run takes 13 samples. The start
                // point itself is not sampled.
                int steps = Math.max(1, (int) Math.ceil(delta.horizontalLength() / .10));
                boolean path = true;
                for (int s = 1; s <= steps; s++) {
                    Vec q = ground.pos.lerp(bank, s / (double) steps);
                    double support = blocks.floorBelow(q.x(), q.z(), ground.floorY + .5, 1.0, ground.radius);
                    if (Double.isNaN(support) || Math.abs(support - ground.floorY) > .5 || blocks.water(q)) {
                        path = false; break;
                    }
                }
                if (!path) {
                    continue;
                }
                waterEdge = bank;
                return true;
            }
        }
        return false;
    }

    /** The last note-block beat the ground body pulsed to. */
    private long groundBeat = Long.MIN_VALUE;

    Vec groundDestination(OwnerState owner, GroundBody ground, LocalVoxels voxels) {
        // Once set it stays set for this instance, switching perform() to the shorter ground
        // thresholds.
        groundPerformance = true;
        // Passing ground.pos as self only matters when there is no feature.
        Vec dest = destination(owner, ground.pos);
        // Pulse once per new note-block beat.
        if (feature != null && feature.kind() == WorldFeature.Kind.MUSIC
                && feature.music().source() == WorldFeature.Source.NOTE_BLOCK
                && feature.music().active(gameTick) && feature.music().lastBeatTick() != groundBeat
                && ground.notePulse(feature.music().pitch())) {
            groundBeat = feature.music().lastBeatTick();
        }
        // Near music, stand just past the source as seen from the owner, within reach.
        if (feature != null && feature.kind() == WorldFeature.Kind.MUSIC
                && feature.pos().distanceTo(owner.chest()) <= 8) {
            Vec beyond = feature.pos().sub(owner.feet()).horizontal().normalize();
            dest = feature.pos().add(beyond.scale(1.3));
            Vec reach = dest.sub(owner.feet());
            // Clamps horizontally from the feet and drops the height. The floor search below
            // supplies the height.
            if (reach.horizontalLength() > 3.8) {
                dest = owner.feet().add(reach.horizontal().clampLength(3.8));
            }
        }
        if (feature != null && feature.kind() == WorldFeature.Kind.WATER_SURFACE) {
            Vec away = owner.feet().sub(feature.pos()).horizontal().normalize();
            // With no bank found, it aims 1 m from the feature toward the owner.
            Vec edge = waterEdge == null ? feature.pos().add(away.scale(1.0)) : waterEdge;
            // A new or restarted performance allows another dip.
            if (performing == 0) groundDipped = false;
            // Dip once per performance, after a short approach and only when at the edge.
            if (!groundDipped && performing >= 12 && ground.pos.sub(edge).horizontalLength() < 1.1) {
                Vec water = feature.pos().add(0, -.2, 0);
                // Marked done only on success, so a failed dip is retried while still at the edge.
                if (ground.dipTo(water, voxels)) groundDipped = true;
            }
            // The edge is returned as is, without the floor snap below.
            return edge;
        }
        groundDipped = false;
        double floor = voxels.floorBelow(dest.x(), dest.z(), ground.pos.y() + .5, 3, ground.radius);
        // If there is no floor within 3 m below, it stays where it stands.
        return Double.isNaN(floor) ? ground.standing() : new Vec(dest.x(), floor, dest.z());
    }

    /** Advances the performance at the feature and returns the pose it calls for. While
        {@code watching}, or while still away from the destination, the pose is {@code WATCH}. */
    PoseHint perform(Vec self, Vec destination, boolean watching) {
        if (feature == null) return PoseHint.NONE;
        // Out of position and not watching: the performance does not advance.
        if (!watching && self.distanceTo(destination) > 1.0) return PoseHint.WATCH;
        Memory m = memories.get(new Key(feature.kind(), feature.id()));
        performing++;
        // engaged lives in the memory and survives target switches, so visits add up toward
        // exhaustion.
        m.engaged++;
        switch (feature.kind()) {
            case WATER_SURFACE -> {
                // One splash per performance. splashed is cleared when the target changes.
                if (world.blocks().water((int) Math.floor(self.x()), (int) Math.floor(self.y()),
                        (int) Math.floor(self.z())) && !m.splashed) {
                    m.splashed = true;
                    events.add(new Emote(Emote.Kind.SPLASH, self));
                }
            }
            case LIGHT -> {
                // Glint on arrival and every 70 ticks after.
                if (performing == 1 || performing % 70 == 0) events.add(new Emote(Emote.Kind.GLINT, feature.pos()));
            }
            case MUSIC -> {
                // One note per new beat, at the beat's pitch.
                if (feature.music().source() == WorldFeature.Source.NOTE_BLOCK
                        && m.beat != feature.music().lastBeatTick()) {
                    m.beat = feature.music().lastBeatTick();
                    events.add(new Emote(Emote.Kind.NOTE, self, feature.music().pitch()));
                }
            }
        }
        // Exhaustion after 24 (ground, water), 40 (ground), 120 (water) or 80 engaged ticks. Music
        // and warmth never exhaust.
        if (m.engaged >= (groundPerformance
                ? (feature.kind() == WorldFeature.Kind.WATER_SURFACE ? 24 : 40)
                : (feature.kind() == WorldFeature.Kind.WATER_SURFACE ? 120 : 80))
                && feature.kind() != WorldFeature.Kind.MUSIC
                && feature.kind() != WorldFeature.Kind.WARMTH) {
            m.cooldown = groundPerformance && feature.kind() == WorldFeature.Kind.WATER_SURFACE
                    ? 1200
                    : 600;
            // Each exhaustion cuts novelty to 60%: 1 → 0.6 → 0.36.
            m.novelty *= 0.6f;
            m.engaged = m.seen = 0;
        }
        return watching ? PoseHint.WATCH : switch (feature.kind()) {
            // Same 25..84 window as the dip in destination().
            case WATER_SURFACE -> performing >= 25 && performing < 85 ? PoseHint.DIP : PoseHint.NOSE;
            case MUSIC -> PoseHint.DANCE;
            case WARMTH, LIGHT -> PoseHint.NOSE;
        };
    }
}
