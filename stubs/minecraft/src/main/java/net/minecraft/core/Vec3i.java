// Stand-in for net.minecraft.core.Vec3i (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.core;

/** An integer position or offset in three dimensions. */
public class Vec3i implements Comparable<Vec3i> {
    public static final Vec3i ZERO = new Vec3i(0, 0, 0);
    public static final Vec3i f_123288_ = ZERO;

    private int x;
    private int y;
    private int z;

    public Vec3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public int m_123341_() { return x; }
    public int m_123342_() { return y; }
    public int m_123343_() { return z; }

    protected Vec3i setX(int x) { this.x = x; return this; }
    protected Vec3i setY(int y) { this.y = y; return this; }
    protected Vec3i setZ(int z) { this.z = z; return this; }
    protected Vec3i m_142451_(int x) { return setX(x); }
    protected Vec3i m_142448_(int y) { return setY(y); }
    protected Vec3i m_142443_(int z) { return setZ(z); }

    public Vec3i offset(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this : new Vec3i(x + dx, y + dy, z + dz);
    }
    public Vec3i offset(Vec3i o) { return offset(o.getX(), o.getY(), o.getZ()); }
    public Vec3i subtract(Vec3i o) { return offset(-o.getX(), -o.getY(), -o.getZ()); }
    /**
     * Always builds a new Vec3i, even for a factor of 1, where Minecraft's multiply gives back
     * this.
     */
    public Vec3i multiply(int f) { return new Vec3i(x * f, y * f, z * f); }
    public Vec3i above() { return above(1); }
    public Vec3i above(int n) { return relative(Direction.UP, n); }
    public Vec3i below() { return below(1); }
    public Vec3i below(int n) { return relative(Direction.DOWN, n); }
    public Vec3i north() { return relative(Direction.NORTH, 1); }
    public Vec3i south() { return relative(Direction.SOUTH, 1); }
    public Vec3i west() { return relative(Direction.WEST, 1); }
    public Vec3i east() { return relative(Direction.EAST, 1); }
    public Vec3i relative(Direction d) { return relative(d, 1); }
    public Vec3i relative(Direction d, int n) {
        return n == 0 ? this : new Vec3i(x + d.getStepX() * n, y + d.getStepY() * n, z + d.getStepZ() * n);
    }
    public Vec3i m_7494_() { return above(); }
    public Vec3i m_6630_(int n) { return above(n); }
    public Vec3i m_7495_() { return below(); }
    public Vec3i m_6625_(int n) { return below(n); }
    public Vec3i m_121945_(Direction d) { return relative(d); }
    public Vec3i m_5484_(Direction d, int n) { return relative(d, n); }
    public Vec3i m_7918_(int dx, int dy, int dz) { return offset(dx, dy, dz); }
    public Vec3i m_121955_(Vec3i o) { return offset(o); }
    public Vec3i m_121996_(Vec3i o) { return subtract(o); }
    public Vec3i m_7724_(Vec3i o) { return cross(o); }
    public Vec3i cross(Vec3i o) {
        return new Vec3i(y * o.getZ() - z * o.getY(), z * o.getX() - x * o.getZ(), x * o.getY() - y * o.getX());
    }

    public int get(Direction.Axis axis) { return axis.choose(x, y, z); }
    public int m_123304_(Direction.Axis axis) { return get(axis); }

    public double distSqr(Vec3i o) {
        double dx = x - o.getX(), dy = y - o.getY(), dz = z - o.getZ();
        return dx * dx + dy * dy + dz * dz;
    }
    public double m_123331_(Vec3i o) { return distSqr(o); }
    public double distToCenterSqr(double px, double py, double pz) {
        double dx = x + 0.5 - px, dy = y + 0.5 - py, dz = z + 0.5 - pz;
        return dx * dx + dy * dy + dz * dz;
    }
    public double m_203198_(double px, double py, double pz) { return distToCenterSqr(px, py, pz); }
    public double distToLowCornerSqr(double px, double py, double pz) {
        double dx = x - px, dy = y - py, dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }
    public double m_203193_(Position p) { return distToCenterSqr(p.x(), p.y(), p.z()); }
    public boolean closerThan(Vec3i o, double d) { return distSqr(o) < d * d; }
    public boolean m_123314_(Vec3i o, double d) { return closerThan(o, d); }
    public boolean closerToCenterThan(Position p, double d) { return distToCenterSqr(p.x(), p.y(), p.z()) < d * d; }
    public boolean m_203195_(Position p, double d) { return closerToCenterThan(p, d); }
    public int distManhattan(Vec3i o) {
        return Math.abs(o.getX() - x) + Math.abs(o.getY() - y) + Math.abs(o.getZ() - z);
    }
    public int m_123333_(Vec3i o) { return distManhattan(o); }

    public String toShortString() { return x + ", " + y + ", " + z; }
    public String m_123344_() { return toShortString(); }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Vec3i v)) return false;
        return x == v.getX() && y == v.getY() && z == v.getZ();
    }

    @Override
    public int hashCode() { return (y + z * 31) * 31 + x; }

    @Override
    public int compareTo(Vec3i o) {
        if (y != o.getY()) return Integer.compare(y, o.getY());
        if (z != o.getZ()) return Integer.compare(z, o.getZ());
        return Integer.compare(x, o.getX());
    }

    @Override
    public String toString() { return getClass().getSimpleName() + "{x=" + x + ", y=" + y + ", z=" + z + "}"; }
}
