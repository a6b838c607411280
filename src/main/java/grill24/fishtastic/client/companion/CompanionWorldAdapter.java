package grill24.fishtastic.client.companion;

import grill24.fishsim.companion.BlockQuery;
import grill24.fishsim.companion.CompanionWorld;
import grill24.fishsim.companion.OwnerState;
import grill24.fishsim.companion.PointOfInterest;
import grill24.fishsim.companion.Vec;
import grill24.fishtastic.FishtasticItemData;
import grill24.fishtastic.FishtasticItemTags;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.entity.animal.Ocelot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Converts live client world state into the simulator's plain-data world view.
 */
public final class CompanionWorldAdapter {

    private CompanionWorldAdapter() {
    }

    /**
     * Block queries against the client level, remembering the collision shape of the last
     * sampled cell and timing each sample.
     */
    public static final class LevelBlocks implements BlockQuery {
        private final ClientLevel level;
        private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        private int shapeX;
        private int shapeY;
        private int shapeZ;
        private float shapeTop;
        private boolean shapeKnown;
        /**
         * Timing counters. Only solid() updates them, including the samples taken from top();
         * water() is not counted.
         */
        long samples;
        long nanos;

        LevelBlocks(ClientLevel level) {
            this.level = level;
        }

        @Override
        public boolean solid(int x, int y, int z) {
            long start = System.nanoTime();
            // One mutable cursor is reused for every lookup, so an instance serves one caller at a
            // time.
            cursor.set(x, y, z);
            VoxelShape shape = level.getBlockState(cursor).getCollisionShape(level, cursor);
            boolean solid = !shape.isEmpty();
            shapeX = x;
            shapeY = y;
            shapeZ = z;
            // The top is capped at one block: a collision shape reaching 1.5 reports 1.0. An empty
            // shape reports 0.
            shapeTop = solid ? (float) Math.min(1.0, shape.max(Direction.Axis.Y)) : 0.0f;
            shapeKnown = true;
            nanos += System.nanoTime() - start;
            samples++;
            return solid;
        }

        /** The collision shape's top at the last {@link #solid} cell, capped at 1. */
        @Override
        public float top(int x, int y, int z) {
            // Only the last sampled cell is cached. Asking for any other cell costs a fresh,
            // counted sample.
            if (!shapeKnown || x != shapeX || y != shapeY || z != shapeZ) {
                solid(x, y, z); // sample the cell if it is not the cached one
            }
            return shapeTop;
        }

        @Override
        public boolean water(int x, int y, int z) {
            cursor.set(x, y, z);
            return level.getFluidState(cursor).is(FluidTags.WATER);
        }

        /** The underlying level. */
        public ClientLevel level() {
            return level;
        }
    }

    /**
     * Per-owner driver state carried between ticks: teleport and hurt edges, velocity and
     * fall tracking.
     */
    public static final class OwnerTracker {
        private Vec3 lastEye;
        private int lastHurtTime;
        private final OwnerFallTracker fall = new OwnerFallTracker();

        public OwnerState owner(Player player, boolean local) {
            Minecraft mc = Minecraft.getInstance();
            Vec3 eye = player.getEyePosition();
            // The first call has no previous eye, so it reports zero velocity.
            Vec3 delta = lastEye == null ? Vec3.ZERO : eye.subtract(lastEye);
            // A multi-block jump is a teleport, not motion: report it and drop the velocity.
            boolean teleported = delta.length() > TELEPORT_BLOCKS;
            if (teleported) {
                delta = Vec3.ZERO;
            }
            // Updated even after a teleport, so the next tick measures from the new spot.
            lastEye = eye;
            // Players other than the local one always count as first person. The camera option
            // only describes the local view.
            boolean firstPerson = !local || mc.options.getCameraType().isFirstPerson();
            // The FOV option only exists for the local player. Others get 70.
            float fov = local ? mc.options.fov().get() : DEFAULT_FOV;
            // Water is sampled at chest depth, half a block below the eye.
            Vec3 chest = eye.subtract(0.0, 0.5, 0.0);
            boolean inWater = player.level().getFluidState(BlockPos.containing(chest))
                    .is(FluidTags.WATER);
            boolean riding = player.isPassenger();
            boolean gliding = player.isFallFlying();
            // Falls only accumulate when the owner is out of water, by chest sample or body, and
            // not riding, gliding, flying or climbing.
            double landedFall = fall.update(
                    player.getY(),
                    player.onGround(),
                    player.fallDistance,
                    !inWater && !player.isInWater()
                    && !riding && !gliding
                    && !player.getAbilities().flying && !player.onClimbable(),
                    teleported);
            // The per-tick delta times 20 gives blocks per second. For example, 0.25 blocks per
            // tick becomes 5 blocks per second.
            return new OwnerState(vec(eye), vec(delta.scale(20.0)), player.getYRot(),
                    player.getXRot(), player.isSprinting(), teleported, firstPerson, fov,
                    inWater, riding, gliding, landedFall);
        }

        /** The rising edge of {@code hurtTime}: one event per hit, not per tick. */
        public boolean hurt(Player player) {
            // A new hit raises hurtTime above the last value. While it counts down, the comparison
            // is false, so each hit reports once.
            boolean hurt = player.hurtTime > lastHurtTime;
            lastHurtTime = player.hurtTime;
            return hurt;
        }
    }

    /**
     * What the owner is holding, in precedence: fishing rod, bait, the companion's own
     * species, predator fish, name tag, then food.
     */
    public static CompanionWorld.Held held(ItemStack hand, ItemStack species) {
        // The check order sets precedence: an item matching several checks gets the earliest one.
        // An empty hand is always NONE.
        if (hand.isEmpty()) {
            return CompanionWorld.Held.NONE;
        }
        if (hand.is(Items.FISHING_ROD) || hand.is(FishtasticItemTags.FISHING_RODS)) {
            return CompanionWorld.Held.ROD;
        }
        if (hand.is(FishtasticItemTags.FISHING_BAIT)) {
            return CompanionWorld.Held.BAIT;
        }
        // Compares the item type only, so any stack of the species' item matches.
        if (hand.is(species.getItem())) {
            return CompanionWorld.Held.SAME_SPECIES;
        }
        if (hand.is(FishtasticItemTags.PREDATOR_FISH)) {
            return CompanionWorld.Held.PREDATOR;
        }
        if (hand.is(Items.NAME_TAG)) {
            return CompanionWorld.Held.NAME_TAG;
        }
        if (FishtasticItemData.isFood(hand)) {
            return CompanionWorld.Held.FOOD;
        }
        return CompanionWorld.Held.NONE;
    }

    public static List<PointOfInterest> points(ClientLevel level, Player owner, List<PointOfInterest> companions) {
        return ownerPoints(level, owner).with(companions);
    }

    /**
     * What the companion can notice around the owner: cats, hostiles, dropped items and
     * nearby players, combined with the live companions.
     */
    public record OwnerPoints(List<PointOfInterest> entities, List<PointOfInterest> players) {
        public List<PointOfInterest> with(List<PointOfInterest> companions) {
            // The output order is fixed: nearby entities, then companions, then players.
            List<PointOfInterest> out = new ArrayList<>(entities.size() + companions.size() + players.size());
            out.addAll(entities);
            out.addAll(companions);
            out.addAll(players);
            return out;
        }
    }

    public static OwnerPoints ownerPoints(ClientLevel level, Player owner) {
        List<PointOfInterest> entities = new ArrayList<>();
        // Centred on the owner's eye: 12 blocks either way horizontally and 8 vertically.
        AABB box = AABB.ofSize(owner.getEyePosition(), 24.0, 16.0, 24.0);
        // Players are excluded here and gathered separately below. The owner is excluded as well.
        for (Entity e : level.getEntities(owner, box, e -> e.isAlive() && !(e instanceof Player))) {
            PointOfInterest.Kind kind;
            // Cats are tested before Enemy. Any entity of another kind is skipped.
            if (e instanceof Cat || e instanceof Ocelot) kind = PointOfInterest.Kind.CAT;
            else if (e instanceof Enemy) kind = PointOfInterest.Kind.HOSTILE;
            else if (e instanceof ItemEntity) kind = PointOfInterest.Kind.DROPPED_ITEM;
            else continue;
            entities.add(point(kind, e.getId(), e));
        }
        // Nearby players are placed at their feet rather than their box centre.
        List<PointOfInterest> players = new ArrayList<>();
        for (Player player : level.players()) {
            // A squared distance over 16 means players more than 4 blocks from the owner are
            // skipped.
            if (player == owner || !player.isAlive() || player.distanceToSqr(owner) > 16.0) {
                continue;
            }
            PointOfInterest body = point(PointOfInterest.Kind.PLAYER, player.getId(), player);
            players.add(new PointOfInterest(body.kind(), body.id(), new Vec(player.getX(), player.getY(), player.getZ()), body.vel(), body.radius()));
        }
        // Both lists are copied so later edits to the working lists cannot reach the record.
        return new OwnerPoints(List.copyOf(entities), List.copyOf(players));
    }

    /**
     * An entity as a point of interest: bounding-box centre, per-tick movement scaled to
     * blocks per second, and its footprint radius.
     */
    static PointOfInterest point(PointOfInterest.Kind kind, int id, Entity e) {
        // A body 1.8 blocks tall is centred 0.9 above its feet.
        double half = e.getBbHeight() / 2.0f;
        Vec pos = new Vec(e.getX(), e.getY() + half, e.getZ());
        Vec vel = new Vec(e.getX() - e.xo, e.getY() - e.yo, e.getZ() - e.zo).scale(20.0);
        // More than 8 blocks in one tick is a position jump, not motion.
        if (vel.length() > TELEPORT_BLOCKS * 20.0) {
            vel = Vec.ZERO;
        }
        // The radius is half the bounding-box width.
        return new PointOfInterest(kind, id, pos, vel, e.getBbWidth() / 2.0f);
    }

    static Vec vec(Vec3 v) {
        return new Vec(v.x, v.y, v.z);
    }

    static Vec3 vec3(Vec v) {
        return new Vec3(v.x(), v.y(), v.z());
    }

    private static final double POINT_RANGE = 12.0;
    private static final double POINT_HEIGHT = 8.0;
    private static final double TELEPORT_BLOCKS = 8.0;
    private static final float DEFAULT_FOV = 70.0f;
}
