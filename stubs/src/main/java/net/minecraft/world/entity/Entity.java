// Stand-in for Minecraft's Entity (not served by Maven Central): written from this project's callers.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentHolder;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/** Something in a level with a position, a facing and attachments. */
public abstract class Entity extends AttachmentHolder {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    private int id = NEXT_ID.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private Level level;
    private double x, y, z;
    public double xo, yo, zo;
    private float yRot, xRot, yHeadRot, yBodyRot;
    private boolean removed, crouching, sprinting;
    public float fallDistance;

    protected Entity(Level level) {
        this.level = level;
    }

    public int getId() { return id; }

    public void setId(int id) { this.id = id; }

    public UUID getUUID() { return uuid; }

    public Level level() { return level; }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public Vec3 position() { return new Vec3(x, y, z); }

    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }

    public float getYRot() { return yRot; }

    public float getXRot() { return xRot; }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        xo = x;
        yo = y;
        zo = z;
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public void setYRot(float yRot) { this.yRot = yRot; }

    public void setXRot(float xRot) { this.xRot = xRot; }

    /**
     * Always returns the current rotation and ignores partialTick, whereas Minecraft's Entity
     * blends the previous and current rotation for a partial tick.
     */
    public float getViewYRot(float partialTick) { return yRot; }

    public float getViewXRot(float partialTick) { return xRot; }

    public void setYHeadRot(float rot) { this.yHeadRot = rot; }

    public void setYBodyRot(float rot) { this.yBodyRot = rot; }

    /**
     * The width and height are fixed at 0.6 by 1.8 here; Minecraft's Entity takes its size from
     * its entity type and pose.
     */
    public float getBbWidth() { return 0.6f; }

    public float getBbHeight() { return 1.8f; }

    public float getEyeHeight() { return getBbHeight() * 0.85f; }

    public Vec3 getEyePosition() { return new Vec3(x, y + getEyeHeight(), z); }

    public Vec3 getEyePosition(float partialTick) {
        return new Vec3(xo + (x - xo) * partialTick, yo + (y - yo) * partialTick + getEyeHeight(), zo + (z - zo) * partialTick);
    }

    public Vec3 getForward() { return Vec3.directionFromRotation(xRot, yRot); }

    public Direction getDirection() { return Direction.fromYRot(yRot); }

    public AABB getBoundingBox() {
        double r = getBbWidth() / 2;
        return new AABB(x - r, y, z - r, x + r, y + getBbHeight(), z + r);
    }

    public double distanceToSqr(Entity other) { return position().distanceToSqr(other.position()); }

    public boolean isCrouching() { return crouching; }

    public void setShiftKeyDown(boolean down) { this.crouching = down; }

    public boolean isSprinting() { return sprinting; }

    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }

    public boolean isInvisible() { return false; }

    public boolean isPassenger() { return false; }

    public boolean isInWater() { return level.getFluidState(BlockPos.containing(x, y + 0.2, z)).is(FluidTags.WATER); }

    /**
     * Worked out here from the block just below, where Minecraft's Entity keeps a flag that
     * movement sets.
     */
    public boolean onGround() {
        BlockPos below = BlockPos.containing(x, y - 0.01, z);
        return !level.getBlockState(below).getCollisionShape(level, below).isEmpty();
    }

    public boolean isRemoved() { return removed; }

    public boolean isAlive() { return !removed; }

    public void discard() { removed = true; }

    /** One game tick: remembers where it was. */
    public void tick() {
        // One tick here only records the old position, while Minecraft's Entity runs its whole
        // per-tick update.
        xo = x;
        yo = y;
        zo = z;
    }
}
