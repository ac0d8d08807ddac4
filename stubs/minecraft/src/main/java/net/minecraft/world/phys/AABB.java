// Stand-in for net.minecraft.world.phys.AABB (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.phys;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/** An axis-aligned box of doubles. */
public class AABB {
    private static final double EPSILON = 1.0E-7;

    public final double minX;
    public final double minY;
    public final double minZ;
    public final double maxX;
    public final double maxY;
    public final double maxZ;
    public final double f_82288_;
    public final double f_82289_;
    public final double f_82290_;
    public final double f_82291_;
    public final double f_82292_;
    public final double f_82293_;

    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.minX = Math.min(x1, x2);
        this.minY = Math.min(y1, y2);
        this.minZ = Math.min(z1, z2);
        this.maxX = Math.max(x1, x2);
        this.maxY = Math.max(y1, y2);
        this.maxZ = Math.max(z1, z2);
        this.f_82288_ = minX;
        this.f_82289_ = minY;
        this.f_82290_ = minZ;
        this.f_82291_ = maxX;
        this.f_82292_ = maxY;
        this.f_82293_ = maxZ;
    }

    public AABB(BlockPos pos) {
        this(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 1, pos.getY() + 1, pos.getZ() + 1);
    }

    public AABB(BlockPos a, BlockPos b) {
        this(a.getX(), a.getY(), a.getZ(), b.getX(), b.getY(), b.getZ());
    }

    public AABB(Vec3 a, Vec3 b) {
        this(a.x, a.y, a.z, b.x, b.y, b.z);
    }

    public static AABB unitCubeFromLowerCorner(Vec3 v) { return new AABB(v.x, v.y, v.z, v.x + 1, v.y + 1, v.z + 1); }
    public static AABB ofSize(Vec3 c, double sx, double sy, double sz) {
        return new AABB(c.x - sx / 2, c.y - sy / 2, c.z - sz / 2, c.x + sx / 2, c.y + sy / 2, c.z + sz / 2);
    }
    public static AABB m_82333_(Vec3 v) { return unitCubeFromLowerCorner(v); }
    public static AABB m_165882_(Vec3 c, double sx, double sy, double sz) { return ofSize(c, sx, sy, sz); }

    public double min(Direction.Axis axis) { return axis.choose(minX, minY, minZ); }
    public double max(Direction.Axis axis) { return axis.choose(maxX, maxY, maxZ); }
    public AABB setMinX(double v) { return new AABB(v, minY, minZ, maxX, maxY, maxZ); }
    public AABB setMinY(double v) { return new AABB(minX, v, minZ, maxX, maxY, maxZ); }
    public AABB setMinZ(double v) { return new AABB(minX, minY, v, maxX, maxY, maxZ); }
    public AABB setMaxX(double v) { return new AABB(minX, minY, minZ, v, maxY, maxZ); }
    public AABB setMaxY(double v) { return new AABB(minX, minY, minZ, maxX, v, maxZ); }
    public AABB setMaxZ(double v) { return new AABB(minX, minY, minZ, maxX, maxY, v); }

    public AABB contract(double dx, double dy, double dz) {
        double x0 = minX, y0 = minY, z0 = minZ, x1 = maxX, y1 = maxY, z1 = maxZ;
        if (dx < 0) x0 -= dx; else if (dx > 0) x1 -= dx;
        if (dy < 0) y0 -= dy; else if (dy > 0) y1 -= dy;
        if (dz < 0) z0 -= dz; else if (dz > 0) z1 -= dz;
        return new AABB(x0, y0, z0, x1, y1, z1);
    }
    public AABB expandTowards(Vec3 v) { return expandTowards(v.x, v.y, v.z); }
    public AABB expandTowards(double dx, double dy, double dz) {
        double x0 = minX, y0 = minY, z0 = minZ, x1 = maxX, y1 = maxY, z1 = maxZ;
        if (dx < 0) x0 += dx; else if (dx > 0) x1 += dx;
        if (dy < 0) y0 += dy; else if (dy > 0) y1 += dy;
        if (dz < 0) z0 += dz; else if (dz > 0) z1 += dz;
        return new AABB(x0, y0, z0, x1, y1, z1);
    }
    public AABB inflate(double dx, double dy, double dz) {
        return new AABB(minX - dx, minY - dy, minZ - dz, maxX + dx, maxY + dy, maxZ + dz);
    }
    public AABB inflate(double d) { return inflate(d, d, d); }
    public AABB deflate(double dx, double dy, double dz) { return inflate(-dx, -dy, -dz); }
    public AABB deflate(double d) { return inflate(-d); }
    public AABB intersect(AABB o) {
        return new AABB(Math.max(minX, o.minX), Math.max(minY, o.minY), Math.max(minZ, o.minZ),
                Math.min(maxX, o.maxX), Math.min(maxY, o.maxY), Math.min(maxZ, o.maxZ));
    }
    public AABB minmax(AABB o) {
        return new AABB(Math.min(minX, o.minX), Math.min(minY, o.minY), Math.min(minZ, o.minZ),
                Math.max(maxX, o.maxX), Math.max(maxY, o.maxY), Math.max(maxZ, o.maxZ));
    }
    public AABB move(double dx, double dy, double dz) {
        return new AABB(minX + dx, minY + dy, minZ + dz, maxX + dx, maxY + dy, maxZ + dz);
    }
    public AABB move(BlockPos p) { return move(p.getX(), p.getY(), p.getZ()); }
    public AABB move(Vec3 v) { return move(v.x, v.y, v.z); }

    public boolean intersects(AABB o) { return intersects(o.minX, o.minY, o.minZ, o.maxX, o.maxY, o.maxZ); }
    public boolean intersects(double x0, double y0, double z0, double x1, double y1, double z1) {
        return minX < x1 && maxX > x0 && minY < y1 && maxY > y0 && minZ < z1 && maxZ > z0;
    }
    public boolean intersects(Vec3 a, Vec3 b) {
        return intersects(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.min(a.z, b.z),
                Math.max(a.x, b.x), Math.max(a.y, b.y), Math.max(a.z, b.z));
    }
    public boolean contains(Vec3 v) { return contains(v.x, v.y, v.z); }
    public boolean contains(double x, double y, double z) {
        return x >= minX && x < maxX && y >= minY && y < maxY && z >= minZ && z < maxZ;
    }
    public double getSize() { return (getXsize() + getYsize() + getZsize()) / 3.0; }
    public double getXsize() { return maxX - minX; }
    public double getYsize() { return maxY - minY; }
    public double getZsize() { return maxZ - minZ; }
    public boolean hasNaN() {
        return Double.isNaN(minX) || Double.isNaN(minY) || Double.isNaN(minZ)
                || Double.isNaN(maxX) || Double.isNaN(maxY) || Double.isNaN(maxZ);
    }
    public Vec3 getCenter() { return new Vec3((minX + maxX) / 2, (minY + maxY) / 2, (minZ + maxZ) / 2); }
    public double distanceToSqr(Vec3 v) {
        double dx = Math.max(Math.max(minX - v.x, v.x - maxX), 0.0);
        double dy = Math.max(Math.max(minY - v.y, v.y - maxY), 0.0);
        double dz = Math.max(Math.max(minZ - v.z, v.z - maxZ), 0.0);
        return dx * dx + dy * dy + dz * dz;
    }

    /** Where the segment from a to b first enters this box (slab method). */
    public Optional<Vec3> clip(Vec3 a, Vec3 b) {
        double[] t = { 1.0 };
        Direction face = clipFace(a, b, t);
        if (face == null) return Optional.empty();
        return Optional.of(a.add((b.x - a.x) * t[0], (b.y - a.y) * t[0], (b.z - a.z) * t[0]));
    }

    /** The face through which the segment from a to b enters, with t[0] lowered to the entry point; null if none. */
    Direction clipFace(Vec3 a, Vec3 b, double[] t) {
        double dx = b.x - a.x, dy = b.y - a.y, dz = b.z - a.z;
        Direction face = null;
        double best = t[0];
        double[][] planes = {
            { dx, minX, a.x, 0 }, { dx, maxX, a.x, 1 }, { dy, minY, a.y, 2 }, { dy, maxY, a.y, 3 },
            { dz, minZ, a.z, 4 }, { dz, maxZ, a.z, 5 } };
        Direction[] faces = { Direction.WEST, Direction.EAST, Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH };
        for (int i = 0; i < 6; i++) {
            double d = planes[i][0];
            if (Math.abs(d) < EPSILON) continue;
            boolean minSide = (i % 2) == 0;
            if (minSide ? d <= 0 : d >= 0) continue;
            double tt = (planes[i][1] - planes[i][2]) / d;
            // A crossing at exactly t = 0 is accepted here, so a segment that starts on a face
            // counts as entering through it. The game's AABB clip accepts only t strictly greater
            // than 0. It also checks the other two axes against the bounds plus or minus 1e-7 with
            // strict comparisons, where this stub lets points lie exactly on those widened bounds.
            if (tt < 0 || tt >= best) continue;
            double px = a.x + dx * tt, py = a.y + dy * tt, pz = a.z + dz * tt;
            boolean inside = switch (i / 2) {
                case 0 -> py >= minY - EPSILON && py <= maxY + EPSILON && pz >= minZ - EPSILON && pz <= maxZ + EPSILON;
                case 1 -> px >= minX - EPSILON && px <= maxX + EPSILON && pz >= minZ - EPSILON && pz <= maxZ + EPSILON;
                default -> px >= minX - EPSILON && px <= maxX + EPSILON && py >= minY - EPSILON && py <= maxY + EPSILON;
            };
            if (inside) {
                best = tt;
                face = faces[i];
            }
        }
        if (face != null) t[0] = best;
        return face;
    }

    /** The nearest hit of the segment with any of the boxes (moved to pos), or null. */
    public static BlockHitResult clip(Iterable<AABB> boxes, Vec3 a, Vec3 b, BlockPos pos) {
        double[] t = { 1.0 };
        Direction face = null;
        for (AABB box : boxes) {
            Direction f = box.move(pos).clipFace(a, b, t);
            if (f != null) face = f;
        }
        if (face == null) return null;
        Vec3 hit = a.add((b.x - a.x) * t[0], (b.y - a.y) * t[0], (b.z - a.z) * t[0]);
        return new BlockHitResult(hit, face, pos.immutable(), false);
    }

    public double m_82340_(Direction.Axis axis) { return min(axis); }
    public double m_82374_(Direction.Axis axis) { return max(axis); }
    public AABB m_82310_(double dx, double dy, double dz) { return contract(dx, dy, dz); }
    public AABB m_82369_(Vec3 v) { return expandTowards(v); }
    public AABB m_82363_(double dx, double dy, double dz) { return expandTowards(dx, dy, dz); }
    public AABB m_82377_(double dx, double dy, double dz) { return inflate(dx, dy, dz); }
    public AABB m_82400_(double d) { return inflate(d); }
    public AABB m_82406_(double d) { return deflate(d); }
    public AABB m_82323_(AABB o) { return intersect(o); }
    public AABB m_82367_(AABB o) { return minmax(o); }
    public AABB m_82386_(double dx, double dy, double dz) { return move(dx, dy, dz); }
    public AABB m_82338_(BlockPos p) { return move(p); }
    public AABB m_82383_(Vec3 v) { return move(v); }
    public boolean m_82381_(AABB o) { return intersects(o); }
    public boolean m_82314_(double x0, double y0, double z0, double x1, double y1, double z1) { return intersects(x0, y0, z0, x1, y1, z1); }
    public boolean m_82335_(Vec3 a, Vec3 b) { return intersects(a, b); }
    public boolean m_82390_(Vec3 v) { return contains(v); }
    public boolean m_82393_(double x, double y, double z) { return contains(x, y, z); }
    public double m_82309_() { return getSize(); }
    public double m_82362_() { return getXsize(); }
    public double m_82376_() { return getYsize(); }
    public double m_82385_() { return getZsize(); }
    public boolean m_82392_() { return hasNaN(); }
    public Vec3 m_82399_() { return getCenter(); }
    public Optional<Vec3> m_82371_(Vec3 a, Vec3 b) { return clip(a, b); }
    public static BlockHitResult m_82342_(Iterable<AABB> boxes, Vec3 a, Vec3 b, BlockPos pos) { return clip(boxes, a, b, pos); }
    public double m_272282_(Vec3 v) { return distanceToSqr(v); }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AABB b)) return false;
        return Double.compare(b.minX, minX) == 0 && Double.compare(b.minY, minY) == 0 && Double.compare(b.minZ, minZ) == 0
                && Double.compare(b.maxX, maxX) == 0 && Double.compare(b.maxY, maxY) == 0 && Double.compare(b.maxZ, maxZ) == 0;
    }

    @Override
    public int hashCode() {
        long h = Double.doubleToLongBits(minX);
        h = 31 * h + Double.doubleToLongBits(minY);
        h = 31 * h + Double.doubleToLongBits(minZ);
        h = 31 * h + Double.doubleToLongBits(maxX);
        h = 31 * h + Double.doubleToLongBits(maxY);
        h = 31 * h + Double.doubleToLongBits(maxZ);
        return (int) (h ^ (h >>> 32));
    }

    @Override
    public String toString() {
        return "AABB[" + minX + ", " + minY + ", " + minZ + "] -> [" + maxX + ", " + maxY + ", " + maxZ + "]";
    }
}
