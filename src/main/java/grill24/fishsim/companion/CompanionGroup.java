package grill24.fishsim.companion;

import grill24.fishsim.core.Locomotion;

import java.util.ArrayList;
import java.util.List;

/**
 * A shared-rig school: one full free-swimming leader {@link CompanionAgent} and up to two lighter
 * followers. Followers have no mind of their own; each holds a formation slot behind and beside the
 * leader, but keeps its own habitat, mood, pose and render state. A school never sits on the floor.
 */
public final class CompanionGroup {

    private static final int FADE_CATCH = 8;

    private final CompanionTunables t;
    private final CompanionAgent leader;
    private final Follower[] followers;
    private final LocalVoxels voxels = new LocalVoxels();

    /** @param lengths body lengths in formation order, leader first */
    public CompanionGroup(CompanionTunables t, long seed, float[] lengths, Temperament temperament,
                          CompanionWorld world) {
        this.t = t;
        this.leader = new CompanionAgent(t, seed, Locomotion.FREE_SWIM, lengths[0], temperament, world);
        this.followers = new Follower[lengths.length - 1];
        voxels.update(world.blocks(), world.owner().eye());
        for (int i = 0; i < followers.length; i++) {
            followers[i] = new Follower(t, i + 1, lengths[i + 1], seed + (i + 1) * 977L, leader.position());
            followers[i].body.placeAt(slot(i + 1, followers[i].body.radius), leader.yaw());
            followers[i].snap();
        }
    }

    public CompanionAgent leader() { return leader; }

    public int followerCount() { return followers.length; }

    /** Zero-based follower. */
    public Follower follower(int i) { return followers[i]; }

    public void step(CompanionWorld world) {
        OwnerState o = world.owner();
        leader.step(world);
        voxels.update(world.blocks(), o.eye());
        for (Follower f : followers) f.step(world, this);
    }

    public void interpolate(float alpha) {
        leader.interpolate(alpha);
        for (Follower f : followers) f.interpolate(alpha);
    }

    public void invalidateBlocks() {
        voxels.invalidate();
        leader.voxels().invalidate();
    }

    /** Formation slot {@code i} (1-based): a length or so back per rank, alternating sides. */
    private Vec slot(int i, double radius) {
        Vec fwd = Vec.fromYawPitch(leader.yaw(), 0);
        Vec right = fwd.cross(Vec.UP);
        double spacing = Math.max(1.2 * leader.length(), 2 * (leader.radius() + radius) + 0.1);
        // A slow school loosens up.
        double loose = leader.velocity().length() < 0.5 ? 1.4 : 1.0;
        double sideOf = i % 2 == 1 ? 1 : -1;
        return leader.position().sub(fwd.scale(spacing * 0.8 * i * loose))
                .add(right.scale(sideOf * spacing * 0.6 * loose)).add(0, sideOf * 0.12, 0);
    }

    /** One school follower: its own swim body, habitat, mood and pose. */
    public static final class Follower {
        private final int index;
        private final double length;
        final Body body;
        private final Mood mood = new Mood();
        private Habitat habitat = Habitat.NONE;
        private PoseHint pose = PoseHint.NONE;
        private float appear = 1f;
        private long ticks;
        private final ArrayList<Emote> emotes = new ArrayList<>();
        /** The cross-unit separation push, or null. */
        Vec partyPush;

        private Vec prevPos, renderPos;
        private float prevYaw, prevPitch, prevBank, prevAppear = 1f, prevTail;
        private float renderYaw, renderPitch, renderBank, renderAppear = 1f, renderTail;

        Follower(CompanionTunables t, int index, float length, long seed, Vec start) {
            this.index = index;
            this.length = length;
            double radius = Math.max(0.08, Math.min(0.3, length * 0.3));
            this.body = new Body(t, Locomotion.FREE_SWIM, start, 0f, radius, seed ^ 0x5deece66dL);
        }

        void step(CompanionWorld world, CompanionGroup school) {
            OwnerState o = world.owner();
            CompanionAgent lead = school.leader;
            prevPos = body.pos; prevYaw = body.yaw; prevPitch = body.pitch; prevBank = body.bank;
            prevAppear = appear; prevTail = body.tailPhase;
            ticks++;
            emotes.clear();
            mood.update(world.moodAmbient(), habitat, o.chest(), body.pos);
            mood.waterJoy = o.inWater() && !habitat.equals(Habitat.NONE)
                    ? (habitat.atHome(world.ambient()) ? 0.85f : 0.65f) : 0f;

            // Fade with the leader; a hidden or distant follower rejoins at its slot.
            appear = lead.appear();
            Vec slot = school.slot(index, body.radius);
            if (lead.appear() < 1f && body.pos.distanceTo(lead.position()) > FADE_CATCH
                    || o.teleported() || body.pos.distanceTo(lead.position()) > school.t.leashGap) {
                body.placeAt(slot, lead.yaw());
                snap();
            } else {
                Vec desired = lead.velocity().add(slot.sub(body.pos).scale(2.0))
                        .clampLength(school.t.catchUpSpeed);
                if (partyPush != null) desired = desired.add(partyPush);
                body.step(desired, 0.6, school.separation(this), school.voxels, Capsule.ownerBody(o));
            }

            pose = Mood.memberPose(lead.poseHint(), mood, lead.idleDwelling());
            // The leader's sleepiness is not copied unless this follower is sleepy too.
            if (pose == PoseHint.SLEEPY && mood.sleepy <= 0.5f) pose = PoseHint.NONE;
            // Its own ailments announce themselves, out of step with the leader's.
            if ((ticks + index * 30L) % 90L == 0L) {
                if (mood.shivering()) emotes.add(new Emote(Emote.Kind.FROST, body.pos));
                else if (mood.glum > 0.4f) emotes.add(new Emote(Emote.Kind.SIGH, body.pos));
                else if (mood.sleepy > 0.5f) emotes.add(new Emote(Emote.Kind.SNORE, body.pos));
            }
        }

        private void snap() {
            prevPos = renderPos = body.pos;
            prevYaw = renderYaw = body.yaw;
            prevPitch = renderPitch = body.pitch;
            prevBank = renderBank = body.bank;
        }

        void interpolate(float alpha) {
            renderPos = prevPos.lerp(body.pos, alpha);
            renderYaw = prevYaw + Body.wrap(body.yaw - prevYaw) * alpha;
            renderPitch = prevPitch + (body.pitch - prevPitch) * alpha;
            renderBank = prevBank + (body.bank - prevBank) * alpha;
            renderAppear = prevAppear + (appear - prevAppear) * alpha;
            float dt = body.tailPhase - prevTail;
            if (dt < 0f) dt += (float) (2 * Math.PI);
            renderTail = prevTail + dt * alpha;
        }

        public Vec position() { return body.pos; }
        public double radius() { return body.radius; }
        public double length() { return length; }
        public Habitat habitat() { return habitat; }
        public void habitat(Habitat h) { habitat = h == null ? Habitat.NONE : h; }
        public PoseHint pose() { return pose; }
        public float appear() { return appear; }
        public List<Emote> emotes() { return List.copyOf(emotes); }
        public Vec renderPos() { return renderPos; }
        public float renderYaw() { return renderYaw; }
        public float renderPitch() { return renderPitch; }
        public float renderBank() { return renderBank; }
        public float renderAppear() { return renderAppear; }
        public float renderTailPhase() { return renderTail; }
        public float speedFactor() { return body.speedFactor(); }
        public CompanionAgent.MoodLevels mood() { return CompanionAgent.levels(mood); }
        public String moodDescription() { return mood.describe(); }
    }

    /** Followers keep off the leader and each other. */
    private Vec separation(Follower self) {
        Vec push = Vec.ZERO;
        push = push.add(apart(self.body.pos, leader.position(), self.body.radius + leader.radius() + 0.1, 3.0));
        for (Follower f : followers)
            if (f != self) push = push.add(apart(self.body.pos, f.body.pos, self.body.radius + f.body.radius + 0.1, 3.0));
        return push;
    }

    /** A push of up to {@code gain} away from {@code other}, fading out at {@code range}; straight up when they coincide. */
    static Vec apart(Vec me, Vec other, double range, double gain) {
        Vec away = me.sub(other);
        double d = away.length();
        if (d >= range) return Vec.ZERO;
        Vec dir = d < 1e-6 ? Vec.UP : away.scale(1 / d);
        return dir.scale(gain * (1 - d / range));
    }
}
