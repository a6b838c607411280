package grill24.fishtastic.client.companion;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import grill24.fishsim.companion.Ambient;
import grill24.fishsim.companion.BenthicGroup;
import grill24.fishsim.companion.CompanionAgent;
import grill24.fishsim.companion.CompanionGroup;
import grill24.fishsim.companion.CompanionTunables;
import grill24.fishsim.companion.CompanionWorld;
import grill24.fishsim.companion.DriftStyle;
import grill24.fishsim.companion.GroundGait;
import grill24.fishsim.companion.Habitat;
import grill24.fishsim.companion.LocalVoxels;
import grill24.fishsim.companion.OwnerState;
import grill24.fishsim.companion.PartyGrouping;
import grill24.fishsim.companion.PartyLayer;
import grill24.fishsim.companion.PerchBody;
import grill24.fishsim.companion.PointOfInterest;
import grill24.fishsim.companion.PoseHint;
import grill24.fishsim.companion.Temperament;
import grill24.fishsim.companion.Vec;
import grill24.fishsim.companion.WorldFeature;
import grill24.fishsim.core.Locomotion;
import grill24.fishtastic.client.renderer.CompanionFeatureLean;
import grill24.fishtastic.client.renderer.CompanionFishPose;
import grill24.fishtastic.client.renderer.CompanionRender;
import grill24.fishtastic.client.renderer.FishVisuals;
import grill24.fishtastic.companion.CompanionGroups;
import grill24.fishtastic.companion.CompanionParty;
import grill24.fishtastic.data.FishProfile;
import grill24.fishtastic.util.ItemSizeHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * One companion party group on the client: its stacks, their render state and
 * the simulated agents it draws. A phantom party is the same class with a
 * single stack and no owner.
 */
public final class ClientCompanion {

    static final CompanionTunables TUNABLES = CompanionTunables.defaults();

    @Nullable private final Player owner;
    @Nullable private final Vec3 phantomEye;
    private final float phantomYaw;
    private final PartyGrouping.Group group;

    private final ItemStack[] stacks;                 // [leader, followers…]
    private final CompanionRender[] renders;
    private final CompanionParticles[] particles;
    private final CompanionFishPose[] perchPoses;     // poses for perched bodies
    private final float[] lengths;

    private final Locomotion locomotion;

    private final Temperament temperament;
    @Nullable private final GroundGait gait;
    private final DriftStyle driftStyle;
    private final Habitat[] habitats;                 // per member, from its profile
    private Ambient lastAmbient = Ambient.NEUTRAL;

    /** What these bodies live in now: the mood preset's while one is applied for
     *  the local party, else the leader's profile habitat. */
    private Habitat habitatNow;
    @Nullable private Habitat forced;

    private final CompanionWorldAdapter.OwnerTracker tracker = new CompanionWorldAdapter.OwnerTracker();
    @Nullable private CompanionAgent agent;           // the swimmer — or the benthic leader
    @Nullable private CompanionGroup school;
    @Nullable private BenthicGroup benthic;

    @Nullable private OwnerState lastOwner;
    private CompanionWorld.Held lastHeld = CompanionWorld.Held.NONE;
    private int lastPoints;
    private boolean devHurt;

    long stepNanos;
    long ageTicks;

    ClientCompanion(@Nullable Player owner, @Nullable Vec3 phantomEye, float phantomYaw,
                    PartyGrouping.Group group, List<ItemStack> stacks, ClientLevel level,
                    @Nullable Temperament memberTemperament) {
        // Every array below is indexed by member, leader at 0, so the stack list must line up
        // one-to-one with the group's members.
        if (stacks.size() != group.members().size()) {
            throw new IllegalArgumentException("one stack per member");
        }
        this.owner = owner;
        this.phantomEye = phantomEye;
        this.phantomYaw = phantomYaw;
        this.group = group;

        int n = stacks.size();
        this.stacks = new ItemStack[n];
        this.renders = new CompanionRender[n];
        this.particles = new CompanionParticles[n];
        this.perchPoses = new CompanionFishPose[n];
        this.lengths = new float[n];

        for (int i = 0; i < n; i++) {
            ItemStack stack = stacks.get(i);
            // The stored copy is what names, species and debug lines read, so later changes to the
            // caller's stack do not show here.
            this.stacks[i] = stack.copy();
            this.renders[i] = new CompanionRender(stack, level);
            this.particles[i] = new CompanionParticles();
            this.perchPoses[i] = new CompanionFishPose(stack, level, MIN_SIM_LENGTH);
            // The sim length is floored so a body that renders at zero length still gets 0.001
            // blocks.
            this.lengths[i] = Math.max(renders[i].length(), MIN_SIM_LENGTH);
        }
        this.locomotion = renders[0].locomotion();
        // an explicit temperament overrides the leader profile's
        Optional<FishProfile> profile = CompanionGroups.profileOf(level.registryAccess(), this.stacks[0]);
        this.temperament = memberTemperament != null ? memberTemperament
                : profile.flatMap(FishProfile::temperament).map(k -> Temperament.named(k.location().getPath()))
                        .orElse(Temperament.BASELINE);
        this.gait = CompanionGroups.gaitOf(locomotion, profile);
        // The drift style is matched to the profile's CompanionDrift by enum name, so the two
        // enums must keep matching constant names or valueOf throws. Non-drift bodies always get
        // BELL.
        this.driftStyle = locomotion == Locomotion.DRIFT
                ? DriftStyle.valueOf(profile.map(FishProfile::companionDrift)
                        .orElse(FishProfile.CompanionDrift.BELL).name())
                : DriftStyle.BELL;
        // each member's OWN habitat — a mixed party isn't one lake. The mood
        // preset re-conditions the local party live ({@link #giveHabitat}).
        this.habitats = new Habitat[n];
        for (int i = 0; i < n; i++) {
            habitats[i] = CompanionAmbient.habitatOf(CompanionGroups.profileOf(level.registryAccess(), this.stacks[i]));
        }
        this.habitatNow = habitats[0];
    }

    private static final float MIN_SIM_LENGTH = 0.001f;

    /**
     * The phantom party of one stack, without an owner. It is grouped through
     * the same CompanionGroups / PartyGrouping bridge as a real party.
     */
    static ClientCompanion phantom(Vec3 eye, float yaw, ItemStack fish, ClientLevel level) {
        // The id is derived from the eye position, so a phantom at the same eye always gets the
        // same seeds and the same grouping.
        UUID id = UUID.nameUUIDFromBytes(eye.toString().getBytes());
        List<PartyGrouping.Member> members = CompanionGroups.members(
                new CompanionParty(List.of(fish)), level.registryAccess(),
                s -> trueLength(s, level), s -> stackSeed(id, s));
        // One stack always forms exactly one group, which is why taking the first is enough.
        return new ClientCompanion(null, eye, yaw,
                PartyGrouping.group(members).get(0), List.of(fish), level, null);
    }

    /** The rendered length of a fish stack, never below {@link #MIN_SIM_LENGTH}. */
    static float trueLength(ItemStack fish, Level level) {
        FishVisuals visuals = FishVisuals.resolve(fish, level);
        return Math.max(FishVisuals.renderedLength(fish, visuals.renderCalibration()), MIN_SIM_LENGTH);
    }

    /** Per-stack seed for a phantom party, hashed from the owner id, the item
     *  id and, if present, the stack's size. */
    static long stackSeed(UUID owner, ItemStack stack) {
        long h = owner.getMostSignificantBits() * 31 + owner.getLeastSignificantBits();
        h = h * 31 + BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().hashCode();
        // Stacks of the same item but different sizes get different seeds; the float's bit pattern
        // is what gets mixed in.
        if (ItemSizeHelper.hasSize(stack)) {
            h = h * 31 + Float.floatToIntBits(ItemSizeHelper.getSize(stack));
        }
        // The final xor folds the high bits into the low ones, so the low bits depend on the whole
        // hash.
        return h ^ (h >>> 29);
    }

    /** The leader's stack. */
    ItemStack stack() {
        return stacks[0];
    }

    @Nullable
    Player owner() {
        return owner;
    }

    public PartyGrouping.Group group() {
        return group;
    }

    public int leaderSlot() {
        return group.leaderSlot();
    }

    public int lowestSlot() {
        return group.lowestSlot();
    }

    public boolean holdsSlot(int slot) {
        for (int s : group.slots()) {
            if (s == slot) {
                return true;
            }
        }
        return false;
    }

    /**
     * This compares by reference with the client's own player, so only that exact player object
     * counts as local.
     */
    public boolean isLocal() {
        return owner != null && owner == Minecraft.getInstance().player;
    }

    Vec3 featureEye() {
        return owner != null ? owner.getEyePosition() : phantomEye;
    }

    BlockPos featureOwner() {
        return BlockPos.containing(featureEye());
    }

    // ---- world snapshot ----

    CompanionWorld world(ClientLevel level, CompanionWorldAdapter.LevelBlocks blocks, List<PointOfInterest> companions,
                         List<PointOfInterest> devPoints, Ambient ownerAmbient,
                         @Nullable CompanionWorldAdapter.OwnerPoints ownerPoints) {
        OwnerState ownerState;
        boolean hurt;
        CompanionWorld.Held held;
        List<PointOfInterest> points;
        if (owner != null) {
            ownerState = tracker.owner(owner, isLocal());
            hurt = tracker.hurt(owner);
            held = CompanionWorldAdapter.held(owner.getMainHandItem(), stacks[0]);
            points = ownerPoints != null
                    ? ownerPoints.with(companions) : CompanionWorldAdapter.points(level, owner, companions);
        } else {
            boolean wet = level.getFluidState(BlockPos.containing(phantomEye.subtract(0, 0.5, 0)))
                    .is(FluidTags.WATER);
            // a phantom's owner is a still eye at its position; never hurt, holding nothing
            ownerState = new OwnerState(CompanionWorldAdapter.vec(phantomEye), Vec.ZERO, phantomYaw, 0f,
                    false, false, true, 70f, wet);
            hurt = false;
            held = CompanionWorld.Held.NONE;
            points = new ArrayList<>(companions);
        }
        // Dev spawns are the local party's attention points — theirs alone.
        if (isLocal() && !devPoints.isEmpty()) {
            // A fresh list is made before adding, so neither the caller's companions nor the owner
            // points list is changed.
            points = new ArrayList<>(points);
            points.addAll(devPoints);
        }
        // The dev hurt flag counts for this one snapshot and is then cleared.
        hurt |= devHurt;
        devHurt = false;
        // frameOwner reuses this snapshot's velocity and fov, so a world snapshot must come before
        // any frame that draws a hand-attached body.
        lastOwner = ownerState;
        lastHeld = held;
        lastPoints = points.size();
        // the feature index is shared; features are gathered around this party's owner
        WorldFeatureIndex index = ClientCompanions.featureIndex();
        // A mood preset applies ONLY to the local party's own bodies — another
        // player's companions keep their own water.
        Ambient amb = ownerAmbient;
        Habitat h = null;
        // Only the local party takes the dev mood; other parties keep the owner ambient and their
        // own habitats.
        ClientCompanionsDev.DevMood dev = isLocal() ? ClientCompanionsDev.devMood() : null;
        if (dev != null) {
            // The warmth list is copied before the dev warm point is added, so the caller's
            // ambient stays as it was.
            List<Vec> warm = new ArrayList<>(amb.warmth());
            if (dev.warmAt() != null) {
                warm.add(dev.warmAt());
            }
            amb = dev.preset().ambient().withWarmth(warm);
            h = dev.preset().habitat();
        }
        this.lastAmbient = amb;
        // Passing null when no dev mood applies puts every body back on its own profile habitat.
        giveHabitat(h);
        List<WorldFeature> features = new ArrayList<>();
        if (index != null) {
            // Features come from the shared index around this party's owner block, with 10 as the
            // range.
            features.addAll(index.features(featureOwner(), 10.0));
        }
        features.addAll(CompanionMusic.features(level, level.getGameTime()));
        return new CompanionWorld(ownerState, blocks, points, held, hurt, amb)
                .withFeatures(features).withGameTick(level.getGameTime());
    }

    /**
     * Gives every body the forced habitat, or its own profile habitat when none
     * is forced; a body whose habitat is already that one is left alone.
     */
    private void giveHabitat(@Nullable Habitat forced) {
        // Stored so attach can hand the same habitat to freshly bound sim objects.
        this.forced = forced;
        for (int i = 0; i < stacks.length; i++) {
            Habitat h = forced != null ? forced : habitats[i];
            if (i == 0) {
                habitatNow = h;
            }
            // Followers are one behind their stack index; the leader (i == 0) goes through the
            // agent path.
            if (school != null && i > 0) {
                CompanionGroup.Follower f = school.follower(i - 1);
                // The setter runs only on a change, so calling this every snapshot does nothing
                // while the habitat stays the same.
                if (f.habitat() != h) {
                    f.habitat(h);
                }
            } else if (i < agentCount()) {
                CompanionAgent a = member(i);
                if (a != null && a.habitat() != h) {
                    a.habitat(h);
                }
            }
        }
    }

    /** A member's own pose — a follower carries its own. */
    private PoseHint poseOf(int i) {
        if (school != null && i > 0) {
            return school.follower(i - 1).pose();
        }
        // Past the pack's count (or for any index without a pack) the leader agent stands in, so
        // callers can ask for any body index.
        CompanionAgent m = i < agentCount() ? member(i) : agent;
        return m.poseFor(m.poseHint());
    }

    /**
     * Binds this party to its simulated unit ({@link PartyLayer.Unit}): the
     * school, the benthic pack and the leader agent, then reapplies the habitat.
     */
    void attach(PartyLayer.Unit unit) {
        // The age restarts at attach, so the per-minute rates in the debug lines count from this
        // binding.
        ageTicks = 0;
        school = unit.school();
        benthic = unit.ground();
        agent = unit.leader();
        // The new school, pack and leader may carry other habitats, so the current forced or
        // profile one is given to them again.
        giveHabitat(forced);
    }

    /**
     * After the shared pass: particles emit from this step's sim into the live
     * level, and the render models advance from what the sim settled.
     */
    void afterStep(long partyStepNanos) {
        this.stepNanos = partyStepNanos;
        this.ageTicks += 1;
        ClientLevel level = Minecraft.getInstance().level;
        // Particles wait for an agent, and a follower emits only once it has begun to appear.
        if (level != null && agent != null) {
            for (int i = 0; i < particles.length; i++) {
                if (school != null && i > 0) {
                    CompanionGroup.Follower f = school.follower(i - 1);
                    if (f.appear() > 0f) {
                        particles[i].emit(level, f.emotes());
                    }
                } else {
                    CompanionAgent fish = i < agentCount() ? member(i) : agent;
                    if (fish != null && fish.appear() > 0f) {
                        particles[i].emit(level, fish.emotes());
                    }
                }
            }
        }
        // With a school but no pack, member(i) is the leader for every i, so followers tick with
        // the leader's temperament and look target but their own pose from poseOf.
        for (int i = 0; i < renders.length; i++) {
            CompanionAgent fish = member(i);
            renders[i].tick(poseOf(i), fish.temperament(),
                    fish.lookTarget() == null ? null : fish.lookTarget().sub(fish.position()));
        }
    }

    void invalidateBlocks() {
        // Only the outermost sim is told, the school first, then the pack, then a lone agent's
        // voxels.
        if (school != null) {
            school.invalidateBlocks();
        } else if (benthic != null) {
            benthic.invalidateBlocks();
        } else if (agent != null) {
            agent.voxels().invalidate();
        }
    }

    /** The leader as a companion point of interest, once it has fully appeared. */
    @Nullable
    PointOfInterest asPoint(int id) {
        // Only a fully appeared leader (appear of 1) counts as a point others can notice.
        if (agent == null || agent.appear() < 1f) {
            return null;
        }
        return new PointOfInterest(PointOfInterest.Kind.COMPANION, id,
                agent.position(), agent.velocity(), agent.radius());
    }

    // ---- rendering: the party's drawable set ----

    /**
     * Draws every in-world body of the party: each agent that isn't drawn on a
     * perch and, for a school, each follower. Returns whether anything was drawn.
     */
    boolean submitWorld(PoseStack poseStack, MultiBufferSource buffers, Vec3 cam, float partialTick) {
        if (agent == null) {
            return false;
        }
        // blend the sim toward its latest step by the frame's partial tick
        if (school != null) {
            school.interpolate(partialTick);
        } else if (benthic != null) {
            benthic.interpolate(partialTick);
        } else {
            agent.interpolate(partialTick);
        }
        float gameTime = gameTime(partialTick);
        // drift dwellers glow at full light in the dark
        boolean glow = glowsNow();
        boolean drew = false;
        for (int i = 0; i < agentCount(); i++) {
            CompanionAgent a = member(i);
            if (drawsOnPerch(i)) {
                continue; // drawn through submitPerched instead
            }
            Vec pos = a.renderPos();
            float yaw = a.renderYaw();
            float face = a.renderFace();
            float pitch = a.renderPitch();
            boolean onFloor = false;
            // A hand-attached body ignores its sim position and faces along the owner's view yaw
            // with no pitch.
            if (handAttached(a)) {
                // the view point follows the camera at this frame's partial tick
                OwnerState o = frameOwner(partialTick);
                pos = a.viewPoint(o);
                yaw = face = o.yawDeg();
                pitch = 0f;
            } else if (walksOnGround(a)) {
                // stand the body on the floor: down by its radius, a hair under
                pos = new Vec(pos.x(), pos.y() - a.radius() - LocalVoxels.GROUND_LIFT, pos.z());
                onFloor = true;
            }
            // with a gait the ground shape competes with the perch squash
            float shape = gait != null
                    ? Math.max(a.perchSquash(), a.groundShape()) : a.perchSquash();
            drew |= renders[i].submit(poseStack, buffers, cam, i,
                    pos, yaw, face, pitch, a.renderBank(), a.renderAppear(),
                    a.renderTailPhase(), a.speedFactor(), a.renderSqueeze(),
                    shape, a.riding(), gameTime, light(pos, glow),
                    onFloor,
                    // only the ripple gait rocks the floor walkers
                    onFloor && gait == GroundGait.RIPPLE);
        }
        // school followers draw with their own renders, never on the floor
        if (school != null) {
            for (int i = 0; i < school.followerCount(); i++) {
                var f = school.follower(i);
                Vec pos = f.renderPos();
                // Renders are per stack, so follower i draws with render i + 1; followers pass no
                // squeeze or shape and are never on the floor.
                drew |= renders[i + 1].submit(poseStack, buffers, cam, i + 1,
                        pos, f.renderYaw(), f.renderYaw(), f.renderPitch(),
                        f.renderBank(), f.renderAppear(),
                        f.renderTailPhase(), f.speedFactor(), 0f, 0f, false,
                        gameTime, light(pos, glow), false, false);
            }
        }
        return drew;
    }

    /**
     * Floating name plates for the party's bodies: each stack's hover name,
     * shown while the visible owner sneaks, over the body's drawn position.
     */
    void submitNames(PoseStack poseStack, MultiBufferSource buffers, Vec3 cam, float partialTick) {
        if (agent == null || owner == null || !owner.isCrouching() || owner.isInvisible()) {
            return;
        }
        var mc = Minecraft.getInstance();
        // one plate per body: agents first, then school followers
        for (int i = 0; i < bodyCount(); i++) {
            Vec pos;
            double radius;
            float appear;
            if (i < agentCount()) {
                CompanionAgent a = member(i);
                pos = handAttached(a) ? a.viewPoint(frameOwner(partialTick)) : a.renderPos();
                radius = a.radius();
                appear = a.renderAppear();
            } else {
                // Bodies past the agent count are school followers, offset by one because follower
                // 0 is stack 1; this relies on a school existing whenever the stack count exceeds
                // the agent count.
                var f = school.follower(i - 1);
                pos = f.renderPos();
                radius = f.radius();
                appear = f.renderAppear();
            }
            // Names show only once a body is at least half appeared.
            if (appear < 0.5f) {
                continue;
            }
            double dx = pos.x() - cam.x;
            double dy = pos.y() - cam.y;
            double dz = pos.z() - cam.z;
            // Comparing squared distances avoids a square root; 32 blocks is 1024.
            if (dx * dx + dy * dy + dz * dz > NAME_RANGE * NAME_RANGE) {
                continue;
            }
            poseStack.pushPose();
            poseStack.translate(dx, dy, dz);
            // The plate sits NAME_GAP above the top of the body's radius.
            poseStack.translate(0.0, radius + NAME_GAP, 0.0);
            poseStack.mulPose(mc.gameRenderer.getMainCamera().rotation());
            // The small scale turns font pixels into world units, and the negative y flips the
            // text so it reads upright.
            poseStack.scale(0.025f, -0.025f, 0.025f);
            var name = stacks[i].getHoverName();
            float x = -mc.font.width(name) / 2f;
            // background plate at the configured text background opacity
            int plate = (int) (mc.options.getBackgroundOpacity(0.25f) * 255f) << 24;
            // A colour of -1 is opaque white text.
            mc.font.drawInBatch(name, x, 0f, -1, false, poseStack.last().pose(), buffers,
                    Font.DisplayMode.NORMAL, plate, light(pos, false));
            poseStack.popPose();
        }
    }

    private static final double NAME_RANGE = 32.0;
    private static final double NAME_GAP = 0.15;

    private boolean walksOnGround(CompanionAgent a) {
        // A body walks when it has a gait and is neither riding nor in swim mode.
        return gait != null && !a.riding() && a.perchMode() != PerchBody.Mode.SWIM;
    }

    /** The bodies the party draws, perch riders included. */
    public int bodyCount() {
        return stacks.length;
    }

    /** Simulated agents — what the pack stepped. */
    int memberCount() {
        return agentCount();
    }

    /** The benthic pack's member count, or one — the leader. */
    private int agentCount() {
        // Without a pack the party has one agent, the leader.
        return benthic != null ? benthic.count() : 1;
    }

    /** Member {@code i}'s agent: the pack's own, or the leader for any index
     *  when there is no pack. */
    CompanionAgent member(int i) {
        return benthic != null ? benthic.member(i) : agent;
    }

    /** A view-attached body draws at the camera only for the local owner in
     *  first person. */
    private boolean handAttached(CompanionAgent a) {
        return a.viewAttached() && isLocal()
                && Minecraft.getInstance().options.getCameraType().isFirstPerson();
    }

    /** The owner at this frame's partial tick: eye position and view rotation,
     *  with the velocity and fov of the last snapshot. */
    private OwnerState frameOwner(float partialTick) {
        // This needs an owner and an earlier snapshot in lastOwner; handAttached only lets it run
        // for the local owner.
        Player p = owner;
        Vec3 eye = p.getEyePosition(partialTick);
        return new OwnerState(CompanionWorldAdapter.vec(eye), lastOwner.velocity(),
                p.getViewYRot(partialTick), p.getViewXRot(partialTick), false, false, true,
                lastOwner.fovDeg(), false);
    }

    /** A riding body draws on its perch instead of in the world, unless it sits
     *  in a hand slot or is drawn at the camera. */
    boolean drawsOnPerch(int i) {
        // No perch drawing happens before attach, for a phantom, or while the owner is invisible;
        // such bodies stay in the world pass.
        if (agent == null || owner == null || owner.isInvisible()) {
            return false;
        }
        CompanionAgent a = member(i);
        // Hand slots stay in the world pass; other riding bodies leave it for submitPerched.
        return a.riding() && !a.perchSlot().hand() && !handAttached(a);
    }

    /** Whether any agent draws on a perch. */
    boolean drawsOnPerch() {
        for (int i = 0; i < agentCount(); i++) {
            if (drawsOnPerch(i)) {
                return true;
            }
        }
        return false;
    }

    /** Where member {@code i} perches. */
    PerchBody.Slot perchSlot(int i) {
        return member(i).perchSlot();
    }

    public Locomotion locomotion() {
        return locomotion;
    }

    /** The perched pose's base X. */
    float perchBaseX(int i) {
        return perchPoses[i].baseX();
    }

    /** The perched pose's floor lift. */
    float perchFloorLift(int i) {
        return perchPoses[i].floorLift();
    }

    /** Draws one perched body into the perch space the caller has already set up. */
    void submitPerched(int i, PoseStack poseStack, MultiBufferSource buffers,
                       int light, float partialTick, float extraYawDeg) {
        float appear = member(i).renderAppear();
        if (appear <= 0f) {
            return;  // not appeared yet
        }
        var render = renders[i];
        poseStack.pushPose();
        // fading in or out scales the whole body about its origin
        if (appear < 1f) {
            poseStack.scale(appear, appear, appear);
        }
        // a body watching its look target leans toward it instead of taking
        // the hinted pitch and tilt
        boolean watch = poseOf(i) == PoseHint.WATCH && member(i).lookTarget() != null;
        if (watch) {
            var lean = CompanionFeatureLean.toward(poseStack.last().pose(),
                    member(i).lookTarget().sub(member(i).position()));
            poseStack.mulPose(Axis.XP.rotationDegrees(lean.pitch()));
            poseStack.mulPose(Axis.ZP.rotationDegrees(lean.roll()));
        }
        // hinted tilt plus shiver; a watcher keeps only the shiver
        float tilt = render.hintTilt(partialTick)
                + render.shiverRoll(partialTick, gameTime(partialTick), i);
        if (watch) {
            // Taking the hint back out leaves a watcher only the shiver roll.
            tilt -= render.hintTilt(partialTick);
        }
        if (tilt != 0f) {
            poseStack.mulPose(Axis.ZP.rotationDegrees(tilt));
        }
        perchPoses[i].submit(poseStack, buffers, light,
                gameTime(partialTick) + i * 23f, extraYawDeg,
                watch ? 0f : render.hintPitch(partialTick), render.retract(partialTick));
        poseStack.popPose();
    }

    /** Drift dwellers render at full light while the sky is dark enough. */
    private boolean glowsNow() {
        var mc = Minecraft.getInstance();
        return locomotion == Locomotion.DRIFT
                && mc.level != null && CompanionAmbient.skyDarken(mc.level) >= 4;
    }

    /** Packed light at the position, or full light when glowing or without a level. */
    private static int light(Vec pos, boolean glow) {
        var mc = Minecraft.getInstance();
        if (glow || mc.level == null) {
            // 0xF000F0 is full block light and full sky light packed together.
            return 0xF000F0;
        }
        return LevelRenderer.getLightColor(mc.level,
                BlockPos.containing(pos.x(), pos.y(), pos.z()));
    }

    /** The level's game time plus the partial tick, or 0 without a level. */
    static float gameTime(float partialTick) {
        var mc = Minecraft.getInstance();
        return mc.level == null ? 0f : mc.level.getGameTime() + partialTick;
    }

    // ---- dev reads: the real sim's state, never re-derived ----

    /** The leader's stack. */
    public ItemStack devStack() {
        return stacks[0];
    }

    /** The simulated body — null until attached. */
    @Nullable
    public CompanionAgent agent() {
        return agent;
    }

    public String species() {
        return BuiltInRegistries.ITEM.getKey(stacks[0].getItem()).getPath();
    }

    public Habitat habitat() {
        return habitatNow;
    }

    /** Bodies in this group — leader plus followers, riders included. */
    public int fishCount() {
        return stacks.length;
    }

    public String memberSpecies(int i) {
        return BuiltInRegistries.ITEM.getKey(stacks[i].getItem()).getPath();
    }

    public Habitat memberHabitat(int i) {
        // the effective habitat (mood preset applied)
        if (school != null && i > 0) {
            return school.follower(i - 1).habitat();
        }
        // Without an agent for the index, the party's current habitat stands in.
        return i < agentCount() && member(i) != null ? member(i).habitat() : habitatNow;
    }

    /** One member's mood — a follower reports its own. */
    @Nullable
    public CompanionAgent.MoodLevels memberMood(int i) {
        // Before attach there is no mood to report.
        if (agent == null) {
            return null;
        }
        if (school != null && i > 0) {
            return school.follower(i - 1).mood();
        }
        return (i < agentCount() ? member(i) : agent).mood();
    }

    /** One member's pose — a follower reports its own; null before attaching. */
    @Nullable
    public PoseHint memberPose(int i) {
        return agent == null ? null : poseOf(i);
    }

    public Ambient ambient() {
        return lastAmbient;
    }

    public Temperament temperament() {
        return temperament;
    }

    DriftStyle driftStyle() {
        return driftStyle;
    }

    // ---- dev verbs ----

    /** Marks the owner as hurt for the next world snapshot. */
    void devHurt() {
        devHurt = true;
    }

    /** Passes the dev drowsy verb to the agent, if any. */
    void devDrowsy() {
        if (agent != null) {
            agent.devDrowsy();
        }
    }

    /** Forces a landing, through the pack when there is one; false without a
     *  gait or an agent. */
    boolean devGround() {
        // The ground, climb and tumble verbs need a gait and an agent, and go through the pack
        // when there is one.
        if (gait == null || agent == null) {
            return false;
        }
        if (benthic != null) {
            benthic.devGround();
        } else {
            agent.devGround();
        }
        return true;
    }

    /** Forces a perch climb; false without a gait or an agent. */
    boolean devClimb() {
        if (gait == null || agent == null) {
            return false;
        }
        if (benthic != null) {
            benthic.devPerch();
        } else {
            agent.devPerch();
        }
        return true;
    }

    /** Forces a tumble; false without a gait or an agent. */
    boolean devTumble() {
        if (gait == null || agent == null) {
            return false;
        }
        if (benthic != null) {
            benthic.devTumble();
        } else {
            agent.devTumble();
        }
        return true;
    }

    /** Whether there is an agent and the owner sees it. */
    boolean seenByOwner() {
        return agent != null && agent.seen();
    }

    /** Frame display: the simulated CLASS — which sim runs this party. */
    public String displayClassName() {
        return switch (group.kind()) {
            case SCHOOL -> "school of " + bodyCount();
            case GROUND -> "ground " + group.formation().name().toLowerCase(Locale.ROOT) + " of " + bodyCount();
            case SOLO -> locomotion.name().toLowerCase(Locale.ROOT);
        };
    }

    /** Frame display: {@code slot 2+3: cod school of 2}. */
    public String partyLine() {
        StringBuilder slots = new StringBuilder();
        for (int s : group.slots()) {
            // Slots are zero-based and shown one-based, joined by "+": slots 1 and 2 read "slot
            // 2+3".
            slots.append(slots.isEmpty() ? "" : "+").append(s + 1);
        }
        return "slot " + slots + ": " + BuiltInRegistries.ITEM.getKey(stacks[0].getItem()).getPath()
                + " " + displayClassName();
    }

    /** The party line plus each agent's perch home and whereabouts. */
    String partyStateLine() {
        StringBuilder out = new StringBuilder(partyLine());
        if (agent == null) {
            return out.toString();
        }
        // homes and whereabouts across the whole pack
        boolean turn = false;
        StringBuilder homes = new StringBuilder();
        StringBuilder now = new StringBuilder();
        for (int i = 0; i < agentCount(); i++) {
            CompanionAgent m = member(i);
            String sep = i == 0 ? "" : "/";
            homes.append(sep).append(m.perchHome() == null ? "-" : slotName(m.perchHome()));
            now.append(sep).append(whereNow(m));
            // The hand-turn marker shows if any agent shares the hand clock and may come now.
            turn |= m.handClockShared() && m.handClockReady();
        }
        // Homes are listed only when the leader has a perch home; otherwise only whereabouts
        // appear.
        if (agent.perchHome() == null) {
            out.append("  \u00b7 ").append(now);
        } else {
            out.append("  home ").append(homes).append(" \u00b7 ").append(now);
        }
        if (turn) {
            out.append("  [hand turn]");
        }
        return out.toString();
    }

    /** One agent's perch home, lease refusals, hand clock and ground push. */
    private List<String> partyDetailLines(CompanionAgent a) {
        if (a.perchHome() == null) {
            return List.of("party: a swimmer (no perch, no hand clock)");
        }
        // At 20 ticks a second a minute is 1200 ticks, and the floor of one tick avoids dividing
        // by zero; 2400 ticks with 6 refusals reads 3.0/min.
        double minutes = Math.max(ageTicks, 1) / 1200.0;
        double push = a.partyPushStrength();
        return List.of(
                String.format(Locale.ROOT, "party: home %s \u00b7 %s  lease refusals %d (%.1f/min)",
                        slotName(a.perchHome()), whereNow(a), a.leaseRefusals(), a.leaseRefusals() / minutes),
                String.format(Locale.ROOT, "hand: last visit %s  %s  ground push %s",
                        a.sinceHandTicks() < 0 ? "-" : (a.sinceHandTicks() / 20) + " s ago",
                        a.handClockReady() ? "may come now"
                                : (a.handClockShared() ? "waits its turn" : "waits"),
                        push < 0 ? "-" : String.format(Locale.ROOT, "%.1f", push)));
    }

    /** Where one agent is this frame — a rider names its perch, a grounded one
     *  says so, one moving to a perch names it, otherwise it's swimming. */
    private static String whereNow(CompanionAgent m) {
        if (m.riding()) {
            return "on " + slotName(m.perchSlot());
        }
        if (m.onGround()) {
            return "on ground";
        }
        if (m.perchMode() != null && m.perchMode() != PerchBody.Mode.SWIM) {
            return m.perchMode().name().toLowerCase(Locale.ROOT) + " to " + slotName(m.perchSlot());
        }
        return "swimming";
    }

    static String slotName(PerchBody.Slot s) {
        return switch (s) {
            case RIGHT_SHOULDER -> "R shoulder";
            case LEFT_SHOULDER -> "L shoulder";
            case RIGHT_HAND -> "R hand";
            case LEFT_HAND -> "L hand";
            case HEAD -> "head";
            case BACK -> "back";
        };
    }

    /** The debug block for this party. */
    List<String> debugLines() {
        if (agent == null) {
            return List.of("companion: not stepped yet");
        }
        CompanionAgent a = agent;
        String perch = a.perchState() == null ? "" : "  perch " + a.perchState().toLowerCase(Locale.ROOT);
        String ground = a.footTrail().isEmpty() ? ""
                : String.format(Locale.ROOT, "  land %s lag %.1f trail %d %s",
                        a.landMode(), a.groundLag(), a.footTrail().size(),
                        a.groundReachable() ? "reachable" : "stranded");
        StringBuilder sizes = new StringBuilder();
        for (float l : lengths) {
            sizes.append(sizes.isEmpty() ? "" : "/").append(String.format(Locale.ROOT, "%.2f", l));
        }
        List<String> lines = new ArrayList<>(List.of(
                String.format(Locale.ROOT, "%s  %s  temperament %s  %s blocks",
                        BuiltInRegistries.ITEM.getKey(stacks[0].getItem()).getPath(),
                        displayClassName(), temperament.name(), sizes),
                String.format(Locale.ROOT, "goal %s (%.1f s)%s  pose %s  fade %s",
                        a.goal(), a.goalTicks() / 20f, perch + ground,
                        a.poseHint(), a.fade()),
                "curiosity " + bar(a.curiosity()) + "  wariness " + bar(a.wariness())
                        + "  rest " + bar(a.rest()) + (a.resting() ? " settled" : ""),
                "proximity " + bar(a.proximity()) + "  attention " + bar(a.attention())
                        + "  seen " + (a.seen() ? "yes" : "no (" + (a.unseenTicks() / 20) + " s)"),
                String.format(Locale.ROOT, "threat %s  wariness %.2f  retract %.2f",
                        a.threatKind(), a.wariness(), renders[0].retract(0f)),
                String.format(Locale.ROOT, "held %s  points %d  owner %.1f blocks  party step %d us",
                        lastHeld, lastPoints, a.ownerDistance(), stepNanos / 1000)));
        lines.add(a.moodDescription());
        // one row per school follower
        if (school != null) {
            for (int i = 1; i < stacks.length; i++) {
                lines.add("  #" + i + " " + memberSpecies(i) + " "
                        + memberHabitat(i).climate().name().toLowerCase(Locale.ROOT)
                        + ": " + school.follower(i - 1).moodDescription()
                        + "  pose " + poseOf(i));
            }
        }
        lines.add(CompanionAmbient.describe(lastAmbient, habitatNow)
                + (ClientCompanionsDev.devMood() != null && isLocal()
                        ? "  [dev mood " + ClientCompanionsDev.devMood().preset().name() + "]" : ""));
        lines.addAll(partyDetailLines(a));
        if (gait != null) {
            lines.add(String.format(Locale.ROOT,
                    "ground gait %s  group %d %s  beat %s (overtakes %d roadsides %d)  climbs %d dismounts %d tumbles %d",
                    gait.name().toLowerCase(Locale.ROOT), agentCount(),
                    group.formation().name().toLowerCase(Locale.ROOT), a.beat() == null ? "-"
                            : a.beat().toLowerCase(Locale.ROOT),
                    a.overtakes(), a.roadsides(), a.climbs(), a.dismounts(), a.tumbles()));
            StringBuilder members = new StringBuilder("members");
            for (int i = 0; i < agentCount(); i++) {
                CompanionAgent m = member(i);
                members.append(String.format(Locale.ROOT, "  #%d %s lag %.1f home %s%s",
                        i, m.landMode(), m.groundLag(),
                        m.perchHome() == null ? "-" : slotName(m.perchHome()),
                        m.riding() ? " on " + slotName(m.perchSlot()) : ""));
            }
            lines.add(members.toString());
        }
        return lines;
    }

    private static String bar(float v) {
        // Ten cells per bar, rounded and clamped to 0..10, so 0.46 gives 5 cells, "[|||||.....]",
        // and values outside 0..1 fill or empty it.
        int n = Mth.clamp(Math.round(v * 10), 0, 10);
        return "[" + "|".repeat(n) + ".".repeat(10 - n) + "]";
    }
}
