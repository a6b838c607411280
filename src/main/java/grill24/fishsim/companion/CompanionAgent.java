package grill24.fishsim.companion;

import grill24.fishsim.core.Locomotion;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * The package's public face. The rig calls {@link #step} once per tick
 * and renders from {@link #interpolate}.
 *
 * Benthic and anchored fish wrap a free-swimming {@link Body} in a
 * {@link PerchBody}; the {@link Mind} steers that swim body while the perch
 * decides where the fish actually is.
 */
public final class CompanionAgent {

    /**
     * 0.05 s is one tick at 20 ticks per second.
     */
    public static final float DT = 0.05f;
    private static final int FADE_TICKS = 8;
    private static final int REAPPEAR_TICKS = 10;
    /**
     * Converts configured seconds to ticks.
     */
    private static final int TPS = 20;

    private final CompanionTunables t;
    private final Motor body;
    private final Mind mind;
    private final Drives drives;
    /** Non-null for group members; they follow {@link #formationSwim} where a
        leader reads its own mind's heading. */
    private final CompanionAgent groupLeader;
    private Vec formationSwim = Vec.ZERO;
    /** Whether the perch was visible to the owner last tick. */
    private boolean perchSeen;
    private final LocalVoxels voxels = new LocalVoxels();
    private final Breadcrumbs crumbs = new Breadcrumbs();
    private final Breadcrumbs footCrumbs = new Breadcrumbs();
    /** Owner's last recorded chest position. */
    private Vec lastChest;
    private final Temperament temperament;
    private final float length;
    private final Locomotion locomotion;
    private final DriftStyle driftStyle;
    private final Mood mood;
    private Habitat habitat = Habitat.NONE;
    /** The perch body for benthic and anchored fish; null otherwise. */
    private final PerchBody perch;

    /** The swim body whose pace follows the mood; null when the body is not a {@link Body}. */
    private final Body paced;

    public enum Fade { NONE, OUT, HIDDEN, IN }

    private float appear = 1f;
    private Fade fade = Fade.NONE;
    private long leashEvents;
    private int slowTicks;
    private long ticks;
    private long groundFades;
    private PoseHint pose = PoseHint.NONE;
    private List<WorldFeature> lastFeatures = List.of();
    private final ArrayList<Emote> emotes = new ArrayList<>();
    private record RecentEmote(Emote event, long born) {}
    private final ArrayDeque<RecentEmote> recentEmotes = new ArrayDeque<>();
    private boolean wasHome, wasInWater;
    private int moodBeat;
    private PoseHint moodBeatPose = PoseHint.NONE;
    /** Last announced feeling (0 clear, 1 shiver, 2 glum, 3 sleepy, 4 glad).
        She emotes on the TRANSITION only — the cyclic expressions (frost,
        sigh, snore) re-fire on their own timer and need no edge. */
    private int lastFeeling;
    private int danceTail;
    private int predatorDuckTicks;
    private Vec lookTarget;
    private Vec prevPos;
    private float prevYaw, prevPitch;
    private float prevBank;

    private float prevAppear = 1f, prevTail;
    private float prevFace;

    public CompanionAgent(CompanionTunables t, long seed, float length, CompanionWorld world) {
        this(t, seed, Locomotion.FREE_SWIM, length, world);
    }

    public CompanionAgent(CompanionTunables t, long seed, Locomotion locomotion, float length,
                          CompanionWorld world) {
        this(t, seed, locomotion, length, Temperament.BASELINE, world);
    }

    public CompanionAgent(CompanionTunables t, long seed, Locomotion locomotion, float length,
                          Temperament temperament,
                          CompanionWorld world) {
        this(t, seed, locomotion, length, temperament, null, world);
    }

    /**
     * @param gait the fish's gait when it walks the block plane; null
     *             otherwise. Only a BENTHIC fish with a gait gets a ground body.
     */
    public CompanionAgent(CompanionTunables t, long seed, Locomotion locomotion, float length,
                          Temperament temperament,
                          GroundGait gait, CompanionWorld world) {
        this(t, seed, locomotion, length, temperament, gait, DriftStyle.BELL, world, null);
    }

    public CompanionAgent(CompanionTunables t, long seed, Locomotion locomotion, float length,
                          Temperament temperament,
                          GroundGait gait, DriftStyle driftStyle,
                          CompanionWorld world) {
        this(t, seed, locomotion, length, temperament, gait, driftStyle, world, null);
    }

    CompanionAgent(CompanionTunables t, long seed, Locomotion locomotion, float length,
                   Temperament temperament, GroundGait gait,
                   CompanionWorld world, CompanionAgent groupLeader) {
        this(t, seed, locomotion, length, temperament, gait, DriftStyle.BELL, world, groupLeader);
    }

    CompanionAgent(CompanionTunables t, long seed, Locomotion locomotion, float length,
                   Temperament temperament, GroundGait gait,
                   DriftStyle driftStyle, CompanionWorld world,
                   CompanionAgent groupLeader) {
        OwnerState o0 = world.owner();
        BlockQuery blocks = world.blocks();
        this.t = t;
        this.temperament = temperament;
        this.groupLeader = groupLeader;
        // Group members share the leader's Drives object. Only the leader sets the percher flag
        // and runs drives.update. Each member still gets its own Mood, while a leader's mood is
        // its drives' mood.
        this.drives = groupLeader == null ? new Drives(temperament) : groupLeader.drives;
        // Benthic and anchored fish perch when tired.
        if (groupLeader == null) this.drives.percher =
                locomotion == Locomotion.BENTHIC || locomotion == Locomotion.ANCHORED;
        this.mood = groupLeader == null ? drives.mood : new Mood();
        this.length = length;
        this.locomotion = locomotion;
        this.driftStyle = driftStyle == null ? DriftStyle.BELL : driftStyle;
        // Radius is 0.3 of length, clamped to [0.08, 0.3]. Length 0.5 gives 0.15, length 0.1 gives
        // 0.08 and length 2 gives 0.3.
        double radius = Math.max(0.08, Math.min(0.3, length * 0.3));
        // Voxels must be loaded before besideOwner, which tests clearance against them.
        voxels.update(blocks, o0.eye());
        Vec start = besideOwner(o0, radius);
        if (locomotion == Locomotion.BENTHIC || locomotion == Locomotion.ANCHORED) {
            // The perch body wraps a free-swimming body the mind steers; a
            // BENTHIC fish with a gait also gets a ground body and its mind.
            Body water = new Body(t, Locomotion.FREE_SWIM, start, o0.yawDeg(), radius, seed ^ 0x5deece66dL);
            if (locomotion == Locomotion.BENTHIC && gait != null) {
                GroundBody ground = new GroundBody(locomotion, gait, start, o0.yawDeg(), radius, length,
                        seed ^ 0x2545f4914f6cdd1dL);
                GroundMind gmind = new GroundMind(footCrumbs, ground, seed ^ 0x6a09e667f3bcc909L);
                this.perch = new PerchBody(t, locomotion, water, o0, radius, length, seed, drives,
                        ground, gmind, voxels);
            } else {
                this.perch = new PerchBody(t, locomotion, water, o0, radius, length, seed, drives);
            }
            this.body = perch;
            // In a perch body a member reuses the leader's Mind; a free swimmer always builds its
            // own.
            this.mind = groupLeader == null ? new Mind(t, water, seed, drives, temperament) : groupLeader.mind;
            // The perch picks its own starting position, so rendering starts from there rather
            // than from the candidate beside the owner.
            start = perch.pos;
            water.pace = temperament.pace();
            this.paced  = water;
        } else {
            this.perch = null;
            this.body = locomotion == Locomotion.DRIFT
                    ? new DriftBody(t, this.driftStyle, start, o0.yawDeg(), radius, seed ^ 0x5deece66dL)
                    : new Body(t, locomotion, start, o0.yawDeg(), radius, seed ^ 0x5deece66dL);
            this.mind = new Mind(t, body, seed, drives, temperament);
            if (body instanceof Body b) b.pace = temperament.pace();
            this.paced  = body instanceof Body b ? b : null;
        }
        this.prevPos = start;
        this.renderPos = start;
        this.prevYaw = renderYaw = o0.yawDeg();
        this.prevFace = renderFace = renderYaw;
    }

    /** Advance one fixed tick. */
    public void step(CompanionWorld world) {
        OwnerState o = world.owner();
        BlockQuery blocks = world.blocks();

        // These snapshots must be taken before anything moves this tick, because interpolate()
        // lerps from them to the new state.
        prevPos = body.pos; prevYaw = body.yaw; prevFace = face();
        prevSqueeze = squeeze();
        prevPitch = body.pitch; prevBank = body.bank;
        prevAppear = appear; prevTail = body.tailPhase;
        ticks++;
        emotes.clear();
        lastFeatures = world.features();
        voxels.update(blocks, o.eye());
        mood.update(world.moodAmbient(), habitat, o.chest(), body.pos);
        // Notice and drives state is shared with members, so only the leader updates it, once per
        // tick.
        if (groupLeader == null) {
            mind.notice.update(world, habitat, body.pos);
            // Watching applies only to perch fish without a ground body, and only while the owner
            // is out of water.
            mind.noticeWatching = perch != null && perch.ground == null && !o.inWater();
            mind.noticeGround = perch != null && perch.ground != null && perch.onGround();
            // True unless she is on the ground; only then is the water route checked.
            mind.noticeGroundReachable = !mind.noticeGround
                    || mind.notice.groundWaterReachable(o, perch.ground, voxels);
            mind.indexedWarmthPresent = world.features().stream().anyMatch(f -> f.kind() == WorldFeature.Kind.WARMTH);
        }
        // Water joy needs a habitat: 0.85 in water at home, 0.65 in water away from home, and 0
        // out of water.
        mood.waterJoy = o.inWater() && !habitat.equals(Habitat.NONE)
                ? (habitat.atHome(world.ambient()) ? 0.85f : 0.65f) : 0f;
        if (groupLeader == null) drives.update(world);
        // Pace is recomputed each tick as temperament times the mood factor, so neither factor
        // accumulates.
        if (paced != null) paced.pace = temperament.pace() * drives.moodPace();
        // A teleport clears the trail so it never links the old place to the new one.
        if (o.teleported()) crumbs.clear();
        crumbs.record(o.chest());
        lastChest = o.chest();
        if (perch != null && perch.ground != null) {
            perch.gmind.playerPoints = world.points();
            if (o.teleported()) footCrumbs.clear();
            Vec floor = GroundMind.ownerFloor(o, voxels);
            // Floor points are recorded only while the feet are within 0.6 of the floor, so jumps
            // and falls leave no midair points.
            if (o.feet().y() - floor.y() < 0.6) footCrumbs.record(floor);
        }

        boolean settled = perch != null && perch.attached();
        boolean groundedNow = perch != null && perch.onGround();
        // Attached fish never leash-fade. A fish on the ground fades only on a teleport, never on
        // distance alone.
        if (fade == Fade.NONE && !settled
                && (o.teleported() || !groundedNow && body.pos.distanceTo(o.chest()) > t.leashGap)) {
            fade = Fade.OUT;
        }

        if (perch != null) {
            // The ground intent is set before the perch steps, so the step acts on this tick's
            // decision.
            if (perch.onGround() && groupLeader == null) perch.gmind.intent = mind.thinkGround(o, voxels, perch.ground);
            // The suppliers are passed unevaluated, and the perch decides when to steer, avoid or
            // reset. Members steer by the formation heading and never reset the shared mind.
            perch.step(o, voxels, perchSeen,
                () -> groupLeader == null ? mind.think(o, voxels, crumbs) : formationSwim,
                () -> mind.ownerAvoidance(o),
                () -> { if (groupLeader == null) mind.reset(o); });
            // Visibility is measured after the perch moves and is passed into the next tick's
            // step, so the perch sees it one tick late.
            perchSeen = Visibility.visible(o, perch.pos, voxels);
            // The perch may also ask for a fade itself, but never while attached.
            if (fade == Fade.NONE && perch.wantsFade && !perch.attached()) fade = Fade.OUT;
            // A teleport while attached must not lerp the render across the jump.
            if (perch.attached() && o.teleported()) prevPos = perch.pos;
            if (groupLeader == null) perchPose(); else {
                pose = Mood.memberPose(groupLeader.pose, mood, mind.idleDwelling());
                // The leader's sleepiness is not copied unless this member
                // is sleepy too.
                if (pose == PoseHint.SLEEPY && groupLeader.mood.sleepy > 0.5f && mood.sleepy <= 0.5f)
                    pose = PoseHint.NONE;
                lookTarget = groupLeader.lookTarget;
            }
        } else {
            Vec desired = mind.think(o, voxels, crumbs);
            // The scene push adds to the mind's heading rather than replacing it.
            if (swimPush != null) desired = desired.add(swimPush);
            Vec avoidance = mind.ownerAvoidance(o);
            // Nearby players push the swimmer away as well.
            if (!world.points().isEmpty())
                avoidance = avoidance.add(Mind.playerAvoidance(t, world.points(), body.pos, body.radius, body.speed));
            body.step(desired, mind.wanderScale, avoidance, voxels, Capsule.ownerBody(o));
            pose = mind.pose;
            lookTarget = mind.goal == Mind.Goal.INSPECT || mind.goal == Mind.Goal.NOTICE
                    ? drives.target == null ? null : drives.target.pos : null;
        }
        worldExpression(world);
        if (perch != null && perch.ground != null && perch.ground.waterSplash)
            emotes.add(new Emote(Emote.Kind.SPLASH, body.pos));
        for (Emote e : emotes) recentEmotes.addLast(new RecentEmote(e, ticks));
        // An emote born at tick 10 is kept through tick 26 and dropped at 27, so it is listed for
        // 17 ticks counting its own.
        while (!recentEmotes.isEmpty() && ticks - recentEmotes.peekFirst().born() > 16)
            recentEmotes.removeFirst();

        switch (fade) {
            case OUT -> {
                // Steps of 1/8 are exact in float, so eight ticks take appear from 1 to exactly 0
                // and the equality test fires. The clamp holds it at 0 if it starts lower.
                appear = Math.max(0f, appear - 1f / FADE_TICKS);
                if (appear == 0f) {
                    leashEvents++;
                    slowTicks = 0;
                    if (perch != null && perch.ground != null) {
                        // Ground walkers reappear at once instead of hiding.
                        reappear(o);
                        // Ground walkers are counted here and never enter HIDDEN.
                        groundFades++;
                    } else if (o.velocity().length() > 0.8 * t.catchUpSpeed) {
                        fade = Fade.HIDDEN;
                    } else {
                        reappear(o);
                    }
                }
            }
            case HIDDEN -> {
                place(o);
                // The hide and reappear limits differ. Hiding needs an owner speed above 0.8 of
                // catch-up speed. Reappearing needs ten consecutive ticks (half a second) below
                // 0.5, and any faster tick restarts the count.
                slowTicks = o.velocity().length() < 0.5 * t.catchUpSpeed ? slowTicks + 1 : 0;
                if (slowTicks >= REAPPEAR_TICKS) reappear(o);
            }
            case IN -> {
                appear = Math.min(1f, appear + 1f / FADE_TICKS);
                if (appear == 1f) fade = Fade.NONE;
            }
            default -> {}
        }
    }

    /** Reactions that arrive from the world rather than the tank. */
    private void worldExpression(CompanionWorld world) {
        OwnerState o = world.owner();
        // Homecoming: she brightens on reaching her home climate or water.
        boolean home = !habitat.equals(Habitat.NONE) && habitat.atHome(world.ambient());
        boolean inWater = o.inWater() && !habitat.equals(Habitat.NONE);
        if ((home && !wasHome) || (inWater && !wasInWater)) {
            emotes.add(new Emote(Emote.Kind.HOMECOMING, body.pos));
            moodBeat = 60;
            moodBeatPose = PoseHint.GLEE;
            // A free swimmer beside a still owner swims a short lap of joy.
            if (groupLeader == null && !ownerMoving() && perch == null) {
                mind.requestLap(80);
            }
        }
        wasHome = home; wasInWater = inWater;
        // Feeling TRANSITIONS announce themselves once.
        int feeling = mood.shivering() ? 1
                : mood.glum > 0.4f ? 2
                : mood.sleepy > 0.5f ? 3
                : Math.max(mood.glee, mood.waterJoy) > 0.5f ? 4 : 0;
        if (feeling != lastFeeling && feeling != 0) {
            moodBeat = 50;
            moodBeatPose = switch (feeling) {
                case 1 -> PoseHint.SHIVER; case 2 -> PoseHint.DROOP;
                case 3 -> PoseHint.SLEEPY; default -> PoseHint.GLEE;
            };
            emotes.add(new Emote(switch (feeling) {
                case 1 -> Emote.Kind.FROST; case 2 -> Emote.Kind.SIGH;
                case 3 -> Emote.Kind.SNORE; default -> Emote.Kind.SPLASH;
            }, body.pos));
        }
        lastFeeling = feeling;
        // These are the poses the mood cues may replace; active poses such as WATCH or BITE are
        // left alone.
        boolean idle = pose == PoseHint.NONE || pose == PoseHint.SLEEPY
                || pose == PoseHint.TREMBLE || pose == PoseHint.SHIVER || pose == PoseHint.MOON_GAZE;
        // A mood beat holds its pose for 60 ticks after a homecoming or 50 after a feeling change,
        // unless she is moonstruck.
        if (moodBeat > 0) {
            moodBeat--;
            if (idle && !mood.moonstruck()) pose = moodBeatPose;
        } else if (idle) {
            if (mood.shivering()) pose = PoseHint.SHIVER;
            else if (mood.glum > 0.4f) pose = PoseHint.DROOP;
            else if (mood.sleepy > 0.5f) pose = PoseHint.SLEEPY;
        }
        if (mind.lapping() && mood.glee > 0.5f && idle) pose = PoseHint.GLEE;
        // She's giddy and it's raining: a splash every 5 seconds.
        if (mood.glee > 0.5f && (world.ambient().weather() == Ambient.Weather.RAIN
                || world.ambient().weather() == Ambient.Weather.THUNDER) && ticks % 100L == 0L)
            emotes.add(new Emote(Emote.Kind.SPLASH, body.pos));
        // Her ailments announce themselves periodically.
        if (ticks % 90L == 0L) {
            if (mood.shivering()) emotes.add(new Emote(Emote.Kind.FROST, body.pos));
            else if (mood.glum > 0.4f) emotes.add(new Emote(Emote.Kind.SIGH, body.pos));
            else if (mood.sleepy > 0.5f) emotes.add(new Emote(Emote.Kind.SNORE, body.pos));
        }
        // Steam in the Nether — for anyone whose habitat isn't hot.
        boolean nether = world.ambient().place().contains("zone:nether")
                || world.ambient().place().contains("dim:minecraft:the_nether");
        // These ticks are 1 mod 40, which are odd and never a multiple of 90 or 100, so steam
        // never shares a tick with the rain splash or the ailment cue.
        if (nether && habitat.climate() != Habitat.Climate.HOT && !habitat.equals(Habitat.NONE)
                && ticks % 40L == 1L)
            emotes.add(new Emote(Emote.Kind.STEAM, body.pos));
        // While perched, a noticed feature takes over the look and the pose.
        Notice n = groupLeader == null ? mind.notice : groupLeader.mind.notice;
        // While perched, a noticed feature overrides the pose only when wariness is under 0.3. The
        // leader performs for it and members watch it.
        if (n.utility > 0f && perch != null && perch.attached() && drives.wariness < 0.3f && n.feature != null) {
            lookTarget = n.feature.pos();
            pose = groupLeader == null
                    ? n.perform(body.pos, n.destination(o, body.pos), true) : PoseHint.WATCH;
        } else if (groupLeader == null && mind.goal == Mind.Goal.NOTICE && n.feature != null) {
            lookTarget = n.feature.pos();
        }
        if (groupLeader == null) emotes.addAll(n.events);
        // Near playing music, owner at ease — she dances.
        boolean playing = n.feature != null && n.feature.kind() == WorldFeature.Kind.MUSIC
                && n.feature.music().active(world.gameTick());
        if (playing && drives.wariness < 0.3f && !mind.inScene()
                && (idle || pose == PoseHint.WATCH || pose == PoseHint.NOSE)) pose = PoseHint.DANCE;
        // The dance lingers for 50 ticks after its cue drops.
        if (pose == PoseHint.DANCE) danceTail = 50;
        else if (danceTail > 0) { danceTail--; if (idle) pose = PoseHint.DANCE; }
    }

    /**
     * The feature she is visibly noticing now — non-null for the ticks she
     * has her face on a point of interest.
     */
    public WorldFeature noticedFeature() {
        // Warmth is reported only for the exact feature she is basking at.
        if (mind.goal == Mind.Goal.NOTICE && drives.target != null && drives.target.kind == PointOfInterest.Kind.WARMTH)
            for (WorldFeature f : lastFeatures)
                if (f.kind() == WorldFeature.Kind.WARMTH && f.pos().equals(drives.target.pos))
                    return f;
        Notice n = mind.notice;
        return n.utility > 0f && n.feature != null
                && (mind.goal == Mind.Goal.NOTICE || pose == PoseHint.WATCH || pose == PoseHint.DANCE)
                ? n.feature : null;
    }

    /** Elapsed fixed ticks. */
    public long ageTicks() {
        return ticks;
    }

    /** Emotes raised within the last 16 ticks. */
    public List<Emote> recentEmotes() {
        // Oldest first.
        return recentEmotes.stream().map(RecentEmote::event).toList();
    }

    /**
     * Returns a copy, since the list is cleared at the start of the next step.
     */
    public List<Emote> emotes() { return List.copyOf(emotes); }

    /** Whether she is visibly reacting to something right now. */
    public boolean reacting() {
        return mind.goal == Mind.Goal.NOTICE
                || pose == PoseHint.WATCH && mind.notice.utility > 0f
                || (mind.lapping() && (mood.glee > 0.5f || mood.waterJoy > 0.5f || wasHome))
                || !emotes.isEmpty()
                || pose == PoseHint.SHIVER || pose == PoseHint.MOON_GAZE
                || pose == PoseHint.DROOP || pose == PoseHint.GLEE
                || pose == PoseHint.DANCE || pose == PoseHint.DIP
                || pose == PoseHint.SLEEPY && mood.sleepy > 0.5f;
    }

    private void perchPose() {
        if (perch.onGround()) {
            pose = mind.pose;
            lookTarget = mind.goal == Mind.Goal.INSPECT || mind.goal == Mind.Goal.NOTICE
                ? (drives.target == null ? drives.threatPos : drives.target.pos) : drives.threatPos;
            return;
        }
        if (perch.mode == PerchBody.Mode.SWIM) {
            // Midwater: free life again.
            pose = mind.pose;
            lookTarget = mind.goal == Mind.Goal.INSPECT || mind.goal == Mind.Goal.NOTICE
                ? (drives.target == null ? null : drives.target.pos) : null;
            return;
        }
        Drives.Interest it = drives.target;
        pose = PoseHint.NONE;
        lookTarget = null;

        // A guardian puffs up at a hostile threat instead of hiding from it.
        boolean guarding = temperament.guard() && drives.threat == Drives.Threat.HOSTILE;
        // For 14 ticks after being hurt a guardian bites, ahead of ducking or hiding.
        if (temperament.guard() && drives.sinceHurt < 14) {
            pose = PoseHint.BITE;
            lookTarget = drives.threatPos;
        } else if (locomotion == Locomotion.ANCHORED && (drives.hostileClose || drives.wariness >= 0.4f)) {
            // Anchored fish duck at close hostiles or high wariness. A
            // predator that stays out of reach is only watched once the duck
            // has lasted the configured time.
            boolean predatorWatch = drives.threat == Drives.Threat.PREDATOR && !drives.hostileClose;
            // Counts consecutive ticks of watching an out-of-reach predator; anything else resets
            // it. With anchoredPredatorDuckSeconds at 3, the pose turns to WATCH on tick 61. A
            // value of zero or less keeps her ducking.
            predatorDuckTicks = predatorWatch ? predatorDuckTicks + 1 : 0;
            float watchAfter = t.anchoredPredatorDuckSeconds;
            pose = guarding ? PoseHint.PUFF
                : predatorWatch && watchAfter > 0f && predatorDuckTicks > watchAfter * TPS
                    ? PoseHint.WATCH
                : PoseHint.DUCK;
            lookTarget = drives.threatPos;
        } else {
            // Reset so that a later duck starts its count from zero.
            predatorDuckTicks = 0;
            if (drives.wariness >= 0.4f && drives.threatPos != null) {
                pose = guarding ? PoseHint.PUFF : PoseHint.HIDE;
                lookTarget = drives.threatPos;
            } else if (it != null && !(drives.curiosity < 0.3f)) {
                lookTarget = it.pos;
                // A held interest is engaged only while she sits on the hand,
                // and only then gets its own pose.
                boolean onHand = perch.slot.hand() && perch.mode == PerchBody.Mode.PERCHED;
                if (!it.isHeld() || onHand) drives.engage(it, 0, 0);
                pose = onHand && it.isHeld() ? Mind.poseFor(it) : PoseHint.WATCH;
            } else {
                if (drives.mood.shivering()) pose = PoseHint.SHIVER;
                else if (drives.resting && perch.mode == PerchBody.Mode.PERCHED) pose = PoseHint.SLEEPY;
                else if (temperament.tremble() && perch.mode == PerchBody.Mode.PERCHED) pose = PoseHint.TREMBLE;
            }
        }
    }

    private void reappear(OwnerState o) { place(o); fade = Fade.IN; }

    private void place(OwnerState o) {
        Vec p = besideOwner(o, body.radius);
        body.placeAt(p, o.yawDeg());
        if (groupLeader == null) mind.reset(o);
        if (perch != null) {
            // The perch body follows the relocation.
            perch.reperch(o);
            p = perch.pos;
        }
        // Snap every previous value to the new placement so the render does not sweep across the
        // move.
        prevPos = p; prevYaw = body.yaw; prevFace = face(); prevPitch = body.pitch; prevBank = body.bank;
    }

    public void interpolate(float alpha) {
        renderPos = prevPos.lerp(body.pos, alpha);
        renderYaw = (prevYaw + Body.wrap(body.yaw - prevYaw) * alpha);
        renderFace = prevFace + Body.wrap(face() - prevFace) * alpha;
        renderSqueeze = prevSqueeze + (squeeze() - prevSqueeze) * alpha;
        renderPitch = prevPitch + (body.pitch - prevPitch) * alpha;
        renderBank = prevBank + (body.bank - prevBank) * alpha;
        renderAppear = prevAppear + (appear - prevAppear) * alpha;
        float dt = body.tailPhase - prevTail;
        // Tail phase wraps at a full turn, so a drop from the previous value means the wrap was
        // crossed; adding 2π keeps the lerp moving forward. Example: 6.2 then 0.1 gives dt 0.183,
        // and at alpha 0.5 the render phase is about 6.29, just past a turn. This assumes the tail
        // only advances, and by less than a turn per tick.
        if (dt < 0f) dt += (float) (2 * Math.PI);
        renderTail = prevTail + dt * alpha;
    }

    // Interpolated render values, written by interpolate() each frame.
    private Vec renderPos;
    private float renderYaw, renderPitch, renderBank, renderAppear = 1f, renderTail;
    private float renderFace;
    private float prevSqueeze, renderSqueeze;

    /**
     * Put the companion beside the owner's chest, taking the first candidate
     * with room for the body. The owner's eye is the fallback when none is
     * clear.
     */
    private Vec besideOwner(OwnerState o, double radius) {
        Vec chest = o.chest();
        Vec r = o.flatRight(), f = o.flatForward();
        Vec[] candidates = {
            chest.add(r.scale(1.1)).add(f.scale(0.3)),
            chest.add(r.scale(-1.1)).add(f.scale(0.3)),
            chest.add(f.scale(-1.2)),
            chest.add(0, 0.6, 0).add(r.scale(0.8)),
            chest.add(f.scale(1.0)),
        };
        // Candidates are tried in order: right, left, behind, above-right, then in front, each
        // needing 0.1 of extra clearance. The eye fallback is not checked for room.
        for (Vec c : candidates) if (voxels.sphereClear(c, radius + 0.1)) return c;
        return o.eye();
    }

    public Vec position() { return body.pos; }
    public Vec velocity() { return body.vel; }
    public Vec acceleration() { return body.acc; }
    public float yaw() { return body.yaw; }
    public float pitch() { return body.pitch; }
    public float bank() { return body.bank; }
    public float lastTurnDeg() { return body.yawRate; }
    public boolean backstopLastStep() { return body.backstopLastStep; }
    public double lastImpact() { return body.lastImpact; }
    public float speedFactor() { return body.speedFactor(); }
    public float burstDrive() { return body.burstDrive; }
    public float pulse() { return body instanceof DriftBody d ? d.pulse : 0f; }
    public double thrust() { return body instanceof DriftBody d ? d.lastThrust : 0; }
    public Vec driftPropulsion() { return body instanceof DriftBody d ? d.propulsion : Vec.ZERO; }
    public double mantleThrust() { return body instanceof DriftBody d ? d.mantleThrust : 0; }
    public float spin() { return body instanceof DriftBody d ? d.spin : 0f; }
    /** Drift body squeeze; 0 for other bodies. */
    public float squeeze() { return body instanceof DriftBody d ? d.squeeze : 0f; }

    /* Render-interpolated — written by {@link #interpolate}. Models read
       THESE, not the authoritative fields above. Yaw and face lerp the
       shortest way round the circle. */
    public Vec renderPos() { return renderPos; }
    public float renderYaw() { return renderYaw; }
    public float renderFace() { return renderFace; }
    public float renderSqueeze() { return renderSqueeze; }
    public float renderPitch() { return renderPitch; }
    public float renderBank() { return renderBank; }
    public float renderAppear() { return renderAppear; }
    public float renderTailPhase() { return renderTail; }

    /** Drift body facing; the body yaw for others. */
    public float face() { return body instanceof DriftBody d ? d.face : body.yaw; }
    public Vec driftAsked() { return body instanceof DriftBody d ? d.asked : Vec.ZERO; }
    /** A stroke started on this tick. */
    public boolean driftStrokeStart() { return body instanceof DriftBody d && d.strokeStart; }
    public float flare() { return body instanceof DriftBody d ? d.flare : 0f; }
    public float driftTilt() { return body instanceof DriftBody d ? d.tilt : 0f; }
    /** Tilt change over the last step. */
    public float driftTiltRate() { return body instanceof DriftBody d ? d.tiltStep : 0f; }
    public double radius() { return body.radius; }
    public float length() { return length; }
    public Locomotion locomotion() { return locomotion; }
    public DriftStyle driftStyle() { return driftStyle; }
    public float turnRateCap() { return body.g.turnRateDegPerTick(); }
    public float appear() { return appear; }
    public Fade fade() { return fade; }
    public long leashEvents() { return leashEvents; }
    public long backstops() { return body.backstopCount(); }
    public long ticks() { return ticks; }

    public String goal() {
        // Ground and swim modes, and fish without a perch, report the mind's goal; every other
        // perch mode reports "PERCH".
        if (perch != null && perch.mode == PerchBody.Mode.GROUND) return mind.goal.name();
        return perch == null || perch.mode == PerchBody.Mode.SWIM
            ? mind.goal.name() : "PERCH";
    }
    /** Null without a perch body. */
    public String perchState() { return perch == null ? null : perch.mode + " " + perch.slot; }
    public PerchBody.Slot perchSlot() { return perch == null ? null : perch.slot; }
    /** Null when the agent has no perch body. */
    public PerchBody.Mode perchMode() { return perch == null ? null : perch.mode; }
    /** Current body compression. Zero without a perch. */
    public float perchSquash() { return perch == null ? 0f : perch.crouch; }
    public boolean onGround() { return perch != null && perch.onGround(); }
    public String groundPhase() { return onGround() ? perch.ground.phase.name() : null; }
    public boolean feetDown() { return onGround() && perch.ground.grounded(); }
    public double groundLag() { return perch != null && perch.gmind != null ? perch.gmind.lag : 0; }
    public boolean groundReachable() { return perch == null || perch.gmind == null || perch.gmind.reachable; }
    public long groundFades() { return groundFades; }
    public int gapHops() { return perch != null && perch.gmind != null ? perch.gmind.gapHops : 0; }
    public float groundShape() { return onGround() ? perch.ground.shape : 0f; }
    public boolean impulse() { return perch != null && perch.impulse; }
    public double lastImpulse() { return perch == null ? 0 : perch.lastImpulse; }
    /** The owner's recorded floor points. */
    public List<Vec> footTrail() {
        List<Vec> out = new ArrayList<>();
        for (int i = 0; i < footCrumbs.size(); i++) out.add(footCrumbs.get(i));
        return out;
    }
    /** -1 without a perch. */
    public int perchUnseenTicks() { return perch == null ? -1 : perch.unseenTicks; }
    public boolean comingClose() {
        return perch != null && perch.gmind != null && perch.gmind.wantClose;
    }
    public void devGround() { if (perch != null) perch.devGround(); }

    PerchBody perchBody() { return perch; }

    /** Moves the perch to a new home slot; snaps the render position when attached. */
    void partyHome(PerchBody.Slot slot, OwnerState owner) {
        perch.rehome(slot, owner);
        if (perch.attached()) prevPos = renderPos = perch.pos;
    }
    public int leaseRefusals() { return perch == null ? 0 : perch.leaseRefusals; }
    public PerchBody.Slot perchHome() { return perch == null ? null : perch.home; }
    public int handClockWait() { return perch == null ? -1 : perch.handClock.wait; }
    public boolean handClockShared() { return perch != null && perch.handClock.shared(); }
    public boolean handClockReady() { return perch != null && perch.handClock.ready(perch); }

    public int sinceHandTicks() { return perch == null ? -1 : perch.sinceHand; }

    /** Lateral party push magnitude; -1 off-party. */
    public double partyPushStrength() {
        return perch == null || perch.gmind == null || perch.gmind.partyPush == null
            ? -1 : perch.gmind.partyPush.length();
    }

    /** Assigns a group member's slot and role. */
    void groupSlot(PerchBody.Slot slot, boolean follower, int memberIndex) {
        perch.home = slot; perch.slot = slot; perch.groupMember = true;
        perch.groupFollower = follower; perch.gmind.formationMember = true;
        // Phase-shift by a third of a turn so members don't step in lockstep.
        perch.ground.tailPhase += memberIndex * (float) (2 * Math.PI / 3);
    }

    /** Places the ground body on the floor at {@code near} when there is room. */
    void groupStart(Vec near) {
        // The floor is searched from half a block below the given point. NaN means no floor was
        // found. In that case, or when the sphere is blocked or placement fails, nothing moves.
        double floor = perch.ground.footprintFloorFrom(voxels,
            near.x(), near.z(), near.y() - 0.5);
        Vec p = new Vec(near.x(), floor + radius() + LocalVoxels.GROUND_LIFT, near.z());
        if (!Double.isNaN(floor) && voxels.sphereClear(p, radius())
                && perch.ground.placeOnFloor(near, yaw(), voxels)) {
            perch.copyFromGround();
            // Snap the render position so the jump is not interpolated.
            prevPos = renderPos = body.pos;
        }
    }

    /**
     * Sets the ground formation target and push, and the swim heading toward
     * the target. A null target leaves no swim pull.
     */
    void formation(Vec target, Vec push, double speed, boolean allowClimb) {
        perch.gmind.formationTarget = target;
        perch.gmind.formationPush = push;
        perch.gmind.formationSpeed = speed;
        perch.allowGroupClimb = allowClimb;
        // Heads toward the formation target at twice the gap, capped at catch-up speed. A target
        // 0.5 away gives a pull of 1.0 unless catch-up speed is lower.
        formationSwim = target == null ? Vec.ZERO
            : target.sub(position()).scale(2.0).clampLength(t.catchUpSpeed);
    }

    // Extra steering added to a free swimmer's desired heading.
    private Vec swimPush;

    void swimPush(Vec push) { swimPush = push; }

    /** A companion is free for a scene only when it has no perch body, is
        fully visible and is calm. */
    boolean freeForScene() {
        // Wariness must be exactly zero, not merely low.
        return perch == null && fade == Fade.NONE && appear >= 1f
            && mind.goal != Mind.Goal.CATCH_UP && mind.goal != Mind.Goal.HIDE
            && mind.goal != Mind.Goal.GUARD && drives.wariness == 0f;
    }

    int ownerStillTicks() { return mind.stillTicks; }

    void requestLap(int ticks) { mind.requestLap(ticks); }

    boolean lapping() { return mind.lapping(); }

    void requestScene(CrossScene scene) { mind.requestScene(scene); }

    public boolean inScene() { return perch == null && mind.inScene(); }

    public int scenesPlayed() { return mind.scenesPlayed; }
    public String sceneLeft() { return mind.sceneLeft; }

    /** A stranger nearby makes her hide, whatever her life was doing. */
    void sceneThreat(Vec pos) { drives.sceneThreat = pos; }

    boolean hiding() { return mind.goal == Mind.Goal.HIDE; }

    public int laps() { return mind.laps; }

    boolean idleDwelling() {
        Mind m = groupLeader == null ? mind : groupLeader.mind;
        return m.idleDwelling();
    }

    public int lapsCompleted() { return mind.lapsCompleted; }

    /** Current swim push magnitude; -1 when none is set. */
    public double swimPushStrength() { return swimPush == null ? -1 : swimPush.length(); }

    void partyPush(Vec lateral) {
        if (perch != null && perch.gmind != null) perch.gmind.partyPush = lateral;
    }

    boolean groundWalker() { return perch != null && perch.gmind != null; }

    void formationTurn(float leaderFaceDeg) {
        perch.gmind.formationFace = leaderFaceDeg;
    }

    public void devPerch() { if (perch != null) perch.devPerch(); }

    public void devTumble() { if (perch != null) perch.devTumble(); }
    public int climbs() { return perch == null ? 0 : perch.climbs; }
    public int overtakes() { return perch == null || perch.gmind == null ? 0 : perch.gmind.overtakes; }
    public int roadsides() { return perch == null || perch.gmind == null ? 0 : perch.gmind.roadsides; }
    public String beat() { return perch == null || perch.gmind == null || perch.gmind.beat == null
        ? null : perch.gmind.beat.name(); }
    public int dismounts() { return perch == null ? 0 : perch.dismounts; }
    public int tumbles() { return perch == null ? 0 : perch.tumbles; }
    public boolean tumbling() { return perch != null && perch.tumbling; }
    /** The landing mode right now — ground land mode, "TUMBLE", "CLIMB",
        "DISMOUNT" or the perch mode; null without a perch. */
    public String landMode() {
        if (perch == null) return null;
        if (perch.tumbling) return "TUMBLE";
        if (perch.climbing) return "CLIMB";
        if (perch.dismounting) return "DISMOUNT";
        return perch.onGround() ? perch.gmind.land.name() : perch.mode.name();
    }
    public void devDrowsy() { drives.devDrowsy(); }
    /** Attached to the owner in any way. */
    public boolean riding() { return perch != null && perch.attached(); }
    public boolean onOwner() { return perch != null && perch.onOwner(); }
    public int hops() { return perch == null ? 0 : perch.hops; }
    /** Cumulative hand visits by cause, in {@link PerchBody.HandWhy} order. */
    public int[] handVisits() {
        // Returns a clone, so callers cannot change the counts. Without a perch it returns zeros
        // sized to the number of causes.
        return perch == null ? new int[PerchBody.HandWhy.values().length] : perch.handVisits.clone();
    }
    /** Cumulative ticks spent perched on the hand. */
    public int handTicks() { return perch == null ? 0 : perch.handPerchedTicks; }
    public int peeks() { return perch == null ? 0 : perch.peeks; }
    public float peek() { return perch == null ? 0f : perch.peek(); }
    /** Whether the view rides with her: on the hand or peeking. */
    public boolean viewAttached() { return riding() && (perch.slot.hand() || perch.peek() > 0f); }
    public Vec viewPoint(OwnerState o) { return PerchBody.viewPoint(o, perch.slot, perch.peek()); }
    public int goalTicks() { return mind.goalTicks; }
    public int goalSwitches() { return mind.goalSwitches; }
    public int showOffs() { return mind.showOffs; }
    public float proximity() { return mind.proximity; }
    public float attention() { return mind.attention; }
    public float utilityBase() { return mind.uBase; }
    public float utilityCatchUp() { return mind.uCatch; }
    public float utilityShowOff() { return mind.uShow; }
    /**
     * When perched, visibility comes from the perch's own check rather than the mind's;
     * ownerDistance below does the same.
     */
    public boolean seen() { return perch == null || perch.mode == PerchBody.Mode.SWIM ? mind.seen : perchSeen; }
    public int unseenTicks() { return mind.unseenTicks; }
    public double ownerDistance() { return perch == null || perch.mode == PerchBody.Mode.SWIM || lastChest == null ? mind.ownerDist : body.pos.distanceTo(lastChest); }
    public boolean ownerMoving() { return mind.ownerMoving; }
    public Vec target() { return perch != null && perch.onGround() ? perch.gmind.target : mind.target; }

    public float curiosity() { return drives.curiosity; }
    public float wariness() { return drives.wariness; }
    public float rest() { return drives.rest; }
    public boolean resting() { return drives.resting; }
    public Vec threat() { return drives.threatPos; }
    public String threatKind() {
        return drives.threat.name() + (drives.hostileClose ? " close" : "");
    }

    public int hides() { return mind.hides; }
    public int nuzzles() { return mind.nuzzles; }
    public int inspections() { return mind.inspections; }

    public PoseHint poseHint() { return pose; }
    public Vec lookTarget() { return lookTarget; }
    public Temperament temperament() { return temperament; }
    public void habitat(Habitat h) { habitat = h == null ? Habitat.NONE : h; }
    public Habitat habitat() { return habitat; }
    public record MoodLevels(float cold, float glum, float glee, float sleepy, float moon, boolean warmed) {}
    public MoodLevels mood() { return levels(mood); }
    static MoodLevels levels(Mood m) {
        return new MoodLevels(m.cold, m.glum, Math.max(m.glee, m.waterJoy), m.sleepy, m.moon, m.warmed);
    }
    public String moodDescription() { return mood.describe(); }

    /** How this member wears a shared front — the pose projection lives in
        one place ({@link Mood#memberPose}). */
    public PoseHint poseFor(PoseHint lead) {
        // A member always returns its own pose. The leader projects only a front that differs from
        // its own.
        if (groupLeader != null || lead == pose) return pose;
        Mind m = groupLeader == null ? mind : groupLeader.mind;
        return Mood.memberPose(lead, mood, m.idleDwelling());
    }

    Drives drivesForTest() { return drives; }

    public boolean basking() {
        return (mind.goal == Mind.Goal.INSPECT || mind.goal == Mind.Goal.NOTICE)
            && drives.target != null && drives.target.kind == PointOfInterest.Kind.WARMTH;
    }

    public LocalVoxels voxels() { return voxels; }
}
