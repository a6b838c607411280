// Stand-in for Minecraft's BlockPos (not served by Maven Central): written from this project's callers.
package net.minecraft.core;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.phys.Vec3;

/** A block position; packs into a long as vanilla does (26 bits x, 26 bits z, 12 bits y). */
public class BlockPos extends Vec3i {
    public static final BlockPos ZERO = new BlockPos(0, 0, 0);
    public static final StreamCodec<ByteBuf, BlockPos> STREAM_CODEC = StreamCodec.of((buf, p) -> buf.writeLong(p.asLong()), buf -> of(buf.readLong()));

    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    public static BlockPos containing(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public static BlockPos containing(Vec3 v) {
        return containing(v.x, v.y, v.z);
    }

    public static long asLong(int x, int y, int z) {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | ((long) y & 0xFFFL);
    }

    public static int getX(long packed) { return (int) (packed << 0 >> 38); }

    public static int getY(long packed) { return (int) (packed << 52 >> 52); }

    public static int getZ(long packed) { return (int) (packed << 26 >> 38); }

    public static BlockPos of(long packed) { return new BlockPos(getX(packed), getY(packed), getZ(packed)); }

    public long asLong() { return asLong(getX(), getY(), getZ()); }

    /**
     * Always builds a new object, whereas vanilla returns this for a zero offset.
     */
    public BlockPos offset(int dx, int dy, int dz) { return new BlockPos(getX() + dx, getY() + dy, getZ() + dz); }

    public BlockPos offset(Vec3i o) { return offset(o.getX(), o.getY(), o.getZ()); }

    public BlockPos above() { return offset(0, 1, 0); }

    public BlockPos below() { return offset(0, -1, 0); }

    public BlockPos relative(Direction d, int n) { return offset(d.getStepX() * n, d.getStepY() * n, d.getStepZ() * n); }

    public BlockPos immutable() { return this; }

    /** A position that can be moved in place while scanning. */
    public static class MutableBlockPos extends BlockPos {
        /**
         * Coordinates live in these fields, while Vec3i's own fields keep the 0,0,0 passed to
         * super; vanilla's mutable position writes Vec3i's fields instead.
         */
        private int mx, my, mz;

        public MutableBlockPos() {
            super(0, 0, 0);
        }

        public MutableBlockPos set(int x, int y, int z) {
            mx = x; my = y; mz = z;
            return this;
        }

        @Override public int getX() { return mx; }

        @Override public int getY() { return my; }

        @Override public int getZ() { return mz; }

        @Override public BlockPos immutable() { return new BlockPos(mx, my, mz); }

        @Override public boolean equals(Object o) { return o instanceof Vec3i v && v.getX() == mx && v.getY() == my && v.getZ() == mz; }

        @Override public int hashCode() { return (my + mz * 31) * 31 + mx; }
    }
}
