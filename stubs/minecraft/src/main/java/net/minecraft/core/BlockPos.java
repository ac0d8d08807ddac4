// Stand-in for net.minecraft.core.BlockPos (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.core;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/** A block position; packs into a long (26 bits x, 12 bits y, 26 bits z). */
public class BlockPos extends Vec3i {
    /**
     * Only part of the game's class is here: among others the Manhattan, spiral and random
     * position iterators and the box-based streams are missing.
     */
    public static final BlockPos ZERO = new BlockPos(0, 0, 0);
    public static final BlockPos f_121853_ = ZERO;
    /** Written as an int stream [x, y, z]. */
    public static final com.mojang.serialization.Codec<BlockPos> CODEC = com.mojang.serialization.Codec.INT_STREAM.comapFlatMap(
            s -> {
                int[] a = s.limit(4).toArray();
                return a.length == 3 ? com.mojang.serialization.DataResult.success(new BlockPos(a[0], a[1], a[2]))
                        : com.mojang.serialization.DataResult.error(() -> "Not a block position: " + java.util.Arrays.toString(a));
            },
            p -> java.util.stream.IntStream.of(p.getX(), p.getY(), p.getZ())).stable();
    public static final com.mojang.serialization.Codec<BlockPos> f_121852_ = CODEC;

    private static final int PACKED_X_LENGTH = 26;
    private static final int PACKED_Z_LENGTH = 26;
    private static final int PACKED_Y_LENGTH = 12;
    private static final long PACKED_X_MASK = (1L << PACKED_X_LENGTH) - 1L;
    private static final long PACKED_Y_MASK = (1L << PACKED_Y_LENGTH) - 1L;
    private static final long PACKED_Z_MASK = (1L << PACKED_Z_LENGTH) - 1L;
    private static final int Z_OFFSET = PACKED_Y_LENGTH;
    private static final int X_OFFSET = PACKED_Y_LENGTH + PACKED_Z_LENGTH;

    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    public BlockPos(Vec3i v) {
        this(v.getX(), v.getY(), v.getZ());
    }

    // ---- packing ----
    public static long asLong(int x, int y, int z) {
        long l = 0L;
        l |= ((long) x & PACKED_X_MASK) << X_OFFSET;
        l |= ((long) y & PACKED_Y_MASK);
        l |= ((long) z & PACKED_Z_MASK) << Z_OFFSET;
        return l;
    }
    public static long m_121882_(int x, int y, int z) { return asLong(x, y, z); }
    public long asLong() { return asLong(getX(), getY(), getZ()); }
    public long m_121878_() { return asLong(); }

    public static int getX(long packed) { return (int) (packed << (64 - X_OFFSET - PACKED_X_LENGTH) >> (64 - PACKED_X_LENGTH)); }
    public static int getY(long packed) { return (int) (packed << (64 - PACKED_Y_LENGTH) >> (64 - PACKED_Y_LENGTH)); }
    public static int getZ(long packed) { return (int) (packed << (64 - Z_OFFSET - PACKED_Z_LENGTH) >> (64 - PACKED_Z_LENGTH)); }
    public static int m_121983_(long packed) { return getX(packed); }
    public static int m_122008_(long packed) { return getY(packed); }
    public static int m_122015_(long packed) { return getZ(packed); }
    public static BlockPos of(long packed) { return new BlockPos(getX(packed), getY(packed), getZ(packed)); }
    public static BlockPos m_122022_(long packed) { return of(packed); }
    public static long offset(long packed, Direction d) {
        return asLong(getX(packed) + d.getStepX(), getY(packed) + d.getStepY(), getZ(packed) + d.getStepZ());
    }
    public static long m_121915_(long packed, Direction d) { return offset(packed, d); }
    public static long offset(long packed, int dx, int dy, int dz) {
        return asLong(getX(packed) + dx, getY(packed) + dy, getZ(packed) + dz);
    }
    public static long m_121910_(long packed, int dx, int dy, int dz) { return offset(packed, dx, dy, dz); }

    public static BlockPos containing(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }
    public static BlockPos m_274561_(double x, double y, double z) { return containing(x, y, z); }
    public static BlockPos containing(Position p) { return containing(p.x(), p.y(), p.z()); }
    public static BlockPos m_274446_(Position p) { return containing(p); }

    // ---- neighbours ----
    @Override public BlockPos offset(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this : new BlockPos(getX() + dx, getY() + dy, getZ() + dz);
    }
    @Override public BlockPos offset(Vec3i o) { return offset(o.getX(), o.getY(), o.getZ()); }
    @Override public BlockPos subtract(Vec3i o) { return offset(-o.getX(), -o.getY(), -o.getZ()); }
    @Override public BlockPos multiply(int f) {
        return f == 1 ? this : new BlockPos(getX() * f, getY() * f, getZ() * f);
    }
    @Override public BlockPos above() { return relative(Direction.UP); }
    @Override public BlockPos above(int n) { return relative(Direction.UP, n); }
    @Override public BlockPos below() { return relative(Direction.DOWN); }
    @Override public BlockPos below(int n) { return relative(Direction.DOWN, n); }
    @Override public BlockPos north() { return relative(Direction.NORTH); }
    public BlockPos north(int n) { return relative(Direction.NORTH, n); }
    @Override public BlockPos south() { return relative(Direction.SOUTH); }
    public BlockPos south(int n) { return relative(Direction.SOUTH, n); }
    @Override public BlockPos west() { return relative(Direction.WEST); }
    public BlockPos west(int n) { return relative(Direction.WEST, n); }
    @Override public BlockPos east() { return relative(Direction.EAST); }
    public BlockPos east(int n) { return relative(Direction.EAST, n); }
    @Override public BlockPos relative(Direction d) { return relative(d, 1); }
    @Override public BlockPos relative(Direction d, int n) {
        return n == 0 ? this : new BlockPos(getX() + d.getStepX() * n, getY() + d.getStepY() * n, getZ() + d.getStepZ() * n);
    }
    public BlockPos relative(Direction.Axis axis, int n) {
        if (n == 0) return this;
        return new BlockPos(getX() + (axis == Direction.Axis.X ? n : 0), getY() + (axis == Direction.Axis.Y ? n : 0),
                getZ() + (axis == Direction.Axis.Z ? n : 0));
    }
    @Override public BlockPos cross(Vec3i o) {
        return new BlockPos(getY() * o.getZ() - getZ() * o.getY(), getZ() * o.getX() - getX() * o.getZ(),
                getX() * o.getY() - getY() * o.getX());
    }
    public BlockPos atY(int y) { return new BlockPos(getX(), y, getZ()); }
    public BlockPos rotate(net.minecraft.world.level.block.Rotation rotation) {
        return switch (rotation) {
            case CLOCKWISE_90 -> new BlockPos(-getZ(), getY(), getX());
            case CLOCKWISE_180 -> new BlockPos(-getX(), getY(), -getZ());
            case COUNTERCLOCKWISE_90 -> new BlockPos(getZ(), getY(), -getX());
            default -> this;
        };
    }
    public BlockPos immutable() { return this; }
    public MutableBlockPos mutable() { return new MutableBlockPos(getX(), getY(), getZ()); }
    public net.minecraft.world.phys.Vec3 getCenter() { return net.minecraft.world.phys.Vec3.atCenterOf(this); }
    public net.minecraft.world.phys.Vec3 m_252807_() { return getCenter(); }

    @Override public BlockPos m_7494_() { return above(); }
    @Override public BlockPos m_6630_(int n) { return above(n); }
    @Override public BlockPos m_7495_() { return below(); }
    @Override public BlockPos m_6625_(int n) { return below(n); }
    public BlockPos m_122012_() { return north(); }
    public BlockPos m_122013_(int n) { return north(n); }
    public BlockPos m_122019_() { return south(); }
    public BlockPos m_122020_(int n) { return south(n); }
    public BlockPos m_122024_() { return west(); }
    public BlockPos m_122025_(int n) { return west(n); }
    public BlockPos m_122029_() { return east(); }
    public BlockPos m_122030_(int n) { return east(n); }
    @Override public BlockPos m_121945_(Direction d) { return relative(d); }
    @Override public BlockPos m_5484_(Direction d, int n) { return relative(d, n); }
    public BlockPos m_5487_(Direction.Axis axis, int n) { return relative(axis, n); }
    @Override public BlockPos m_7918_(int dx, int dy, int dz) { return offset(dx, dy, dz); }
    @Override public BlockPos m_121955_(Vec3i o) { return offset(o); }
    @Override public BlockPos m_121996_(Vec3i o) { return subtract(o); }
    @Override public BlockPos m_7724_(Vec3i o) { return cross(o); }
    public BlockPos m_175288_(int y) { return atY(y); }
    public BlockPos m_7954_(net.minecraft.world.level.block.Rotation rotation) { return rotate(rotation); }
    public BlockPos m_7949_() { return immutable(); }
    public MutableBlockPos m_122032_() { return mutable(); }

    // ---- boxes of positions ----
    /** Every position in the box; the one object handed out is reused, call immutable() to keep one. */
    public static Iterable<BlockPos> betweenClosed(int x0, int y0, int z0, int x1, int y1, int z1) {
        final int minX = Math.min(x0, x1), minY = Math.min(y0, y1), minZ = Math.min(z0, z1);
        final int sx = Math.abs(x1 - x0) + 1, sy = Math.abs(y1 - y0) + 1, sz = Math.abs(z1 - z0) + 1;
        final long total = (long) sx * sy * sz;
        return () -> new Iterator<BlockPos>() {
            private final MutableBlockPos cursor = new MutableBlockPos();
            private long index;
            @Override public boolean hasNext() { return index < total; }
            @Override public BlockPos next() {
                if (index >= total) throw new NoSuchElementException();
                int ix = (int) (index % sx);
                long rest = index / sx;
                int iy = (int) (rest % sy);
                int iz = (int) (rest / sy);
                index++;
                return cursor.set(minX + ix, minY + iy, minZ + iz);
            }
        };
    }
    public static Iterable<BlockPos> m_121976_(int x0, int y0, int z0, int x1, int y1, int z1) {
        return betweenClosed(x0, y0, z0, x1, y1, z1);
    }
    public static Iterable<BlockPos> betweenClosed(BlockPos a, BlockPos b) {
        return betweenClosed(a.getX(), a.getY(), a.getZ(), b.getX(), b.getY(), b.getZ());
    }
    public static Iterable<BlockPos> m_121940_(BlockPos a, BlockPos b) { return betweenClosed(a, b); }
    public static Stream<BlockPos> betweenClosedStream(BlockPos a, BlockPos b) {
        return StreamSupport.stream(betweenClosed(a, b).spliterator(), false);
    }
    public static Stream<BlockPos> m_121990_(BlockPos a, BlockPos b) { return betweenClosedStream(a, b); }

    /** A position that can be moved in place. */
    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() {
            this(0, 0, 0);
        }

        public MutableBlockPos(int x, int y, int z) {
            super(x, y, z);
        }

        public MutableBlockPos(double x, double y, double z) {
            this((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
        }

        @Override public BlockPos offset(int dx, int dy, int dz) { return super.offset(dx, dy, dz).immutable(); }
        @Override public BlockPos relative(Direction d, int n) { return super.relative(d, n).immutable(); }
        @Override public BlockPos relative(Direction.Axis axis, int n) { return super.relative(axis, n).immutable(); }
        @Override public BlockPos multiply(int f) { return new BlockPos(getX() * f, getY() * f, getZ() * f); }
        @Override public BlockPos rotate(net.minecraft.world.level.block.Rotation r) { return super.rotate(r).immutable(); }
        @Override public BlockPos immutable() { return new BlockPos(getX(), getY(), getZ()); }

        public MutableBlockPos set(int x, int y, int z) {
            setX(x);
            setY(y);
            setZ(z);
            return this;
        }
        public MutableBlockPos set(double x, double y, double z) {
            return set((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
        }
        public MutableBlockPos set(Vec3i v) { return set(v.getX(), v.getY(), v.getZ()); }
        public MutableBlockPos set(long packed) { return set(getX(packed), getY(packed), getZ(packed)); }
        public MutableBlockPos setWithOffset(Vec3i v, Direction d) {
            return set(v.getX() + d.getStepX(), v.getY() + d.getStepY(), v.getZ() + d.getStepZ());
        }
        public MutableBlockPos setWithOffset(Vec3i v, int dx, int dy, int dz) {
            return set(v.getX() + dx, v.getY() + dy, v.getZ() + dz);
        }
        public MutableBlockPos setWithOffset(Vec3i v, Vec3i o) {
            return set(v.getX() + o.getX(), v.getY() + o.getY(), v.getZ() + o.getZ());
        }
        public MutableBlockPos move(Direction d) { return move(d, 1); }
        public MutableBlockPos move(Direction d, int n) {
            return set(getX() + d.getStepX() * n, getY() + d.getStepY() * n, getZ() + d.getStepZ() * n);
        }
        public MutableBlockPos move(int dx, int dy, int dz) { return set(getX() + dx, getY() + dy, getZ() + dz); }
        public MutableBlockPos move(Vec3i o) { return move(o.getX(), o.getY(), o.getZ()); }
        @Override public MutableBlockPos setX(int x) { super.setX(x); return this; }
        @Override public MutableBlockPos setY(int y) { super.setY(y); return this; }
        @Override public MutableBlockPos setZ(int z) { super.setZ(z); return this; }

        public MutableBlockPos m_122178_(int x, int y, int z) { return set(x, y, z); }
        public MutableBlockPos m_122169_(double x, double y, double z) { return set(x, y, z); }
        public MutableBlockPos m_122190_(Vec3i v) { return set(v); }
        public MutableBlockPos m_122188_(long packed) { return set(packed); }
        public MutableBlockPos m_122159_(Vec3i v, Direction d) { return setWithOffset(v, d); }
        public MutableBlockPos m_122154_(Vec3i v, int dx, int dy, int dz) { return setWithOffset(v, dx, dy, dz); }
        public MutableBlockPos m_175306_(Vec3i v, Vec3i o) { return setWithOffset(v, o); }
        public MutableBlockPos m_122173_(Direction d) { return move(d); }
        public MutableBlockPos m_122175_(Direction d, int n) { return move(d, n); }
        public MutableBlockPos m_122184_(int dx, int dy, int dz) { return move(dx, dy, dz); }
        public MutableBlockPos m_122193_(Vec3i o) { return move(o); }
        @Override public MutableBlockPos m_142451_(int x) { return setX(x); }
        @Override public MutableBlockPos m_142448_(int y) { return setY(y); }
        @Override public MutableBlockPos m_142443_(int z) { return setZ(z); }
    }
}
