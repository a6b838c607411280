package grill24.fishtastic.client.ambient;

import grill24.fishsim.ambient.WaterSource;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * The client level as water evidence for the discovery: loaded chunks, water as the server tells it
 * ({@link FluidTags#WATER}), the fluid's surface height, and collision shapes inside wet cells. Each
 * kind of read is counted. Columns are keyed by the biome at their surface, so a patch never spans two
 * biomes (which fish the server offers depends on it). Without a level nothing is loaded.
 */
public final class AmbientWaterSource implements WaterSource {
    @Nullable
    private ClientLevel level;
    private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
    private long flagReads, fluidReads, collisionReads;

    public void setLevel(@Nullable ClientLevel level) {
        this.level = level;
    }

    public void resetCounters() {
        flagReads = fluidReads = collisionReads = 0;
    }

    @Override
    public Object contextKey(int x, int surfaceY, int z) {
        return level == null ? 0 : level.getBiome(pos.set(x, surfaceY, z)).unwrapKey().map(Object.class::cast).orElse(0);
    }

    @Override
    public int flags(int x, int y, int z) {
        flagReads++;
        if (level == null || !level.hasChunkAt(pos.set(x, y, z))) return 0;
        int flags = LOADED;
        if (level.getFluidState(pos).is(FluidTags.WATER)) flags |= WATER;
        if (!level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()) flags |= COLLISION;
        return flags;
    }

    @Override
    public float fluidTop(int x, int y, int z) {
        fluidReads++;
        if (level == null) return Float.NaN;
        FluidState fluid = level.getFluidState(pos.set(x, y, z));
        return fluid.isEmpty() ? Float.NaN : fluid.getHeight(level, pos);
    }

    @Override
    public float collisionTop(int x, int y, int z) {
        collisionReads++;
        if (level == null) return 0f;
        VoxelShape shape = level.getBlockState(pos.set(x, y, z)).getCollisionShape(level, pos);
        return shape.isEmpty() ? 0f : (float) Math.min(1.0, shape.max(Direction.Axis.Y));
    }

    public long flagReads() {
        return flagReads;
    }

    public long fluidReads() {
        return fluidReads;
    }

    public long collisionReads() {
        return collisionReads;
    }
}
