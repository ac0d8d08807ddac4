// Stand-in for net.minecraft.world.phys.Vec3 (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.phys;

import net.minecraft.core.Direction;
import net.minecraft.core.Position;
import net.minecraft.core.Vec3i;

/** An immutable vector of doubles. */
public class Vec3 implements Position {
    public static final Vec3 ZERO = new Vec3(0.0, 0.0, 0.0);
    public static final Vec3 f_82478_ = ZERO;

    public final double x;
    public final double y;
    public final double z;
    public final double f_82479_;
    public final double f_82480_;
    public final double f_82481_;

    public Vec3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.f_82479_ = x;
        this.f_82480_ = y;
        this.f_82481_ = z;
    }

    public Vec3(org.joml.Vector3f v) {
        this(v.x(), v.y(), v.z());
    }

    public static Vec3 atLowerCornerOf(Vec3i v) { return new Vec3(v.getX(), v.getY(), v.getZ()); }
    public static Vec3 atCenterOf(Vec3i v) { return new Vec3(v.getX() + 0.5, v.getY() + 0.5, v.getZ() + 0.5); }
    public static Vec3 atBottomCenterOf(Vec3i v) { return new Vec3(v.getX() + 0.5, v.getY(), v.getZ() + 0.5); }
    public static Vec3 upFromBottomCenterOf(Vec3i v, double dy) { return new Vec3(v.getX() + 0.5, v.getY() + dy, v.getZ() + 0.5); }
    public static Vec3 m_82528_(Vec3i v) { return atLowerCornerOf(v); }
    public static Vec3 m_82512_(Vec3i v) { return atCenterOf(v); }
    public static Vec3 m_82539_(Vec3i v) { return atBottomCenterOf(v); }
    public static Vec3 m_82514_(Vec3i v, double dy) { return upFromBottomCenterOf(v, dy); }

    /** The look vector for a pitch (xRot) and yaw (yRot) in degrees. */
    public static Vec3 directionFromRotation(float xRot, float yRot) {
        // This stub uses double-precision Math.sin and Math.cos. The game computes these in float
        // with Mth's table-based sine and cosine, so its look vectors match this formula but can
        // differ in the low digits.
        double yr = Math.toRadians(-yRot) - Math.PI;
        double xr = Math.toRadians(-xRot);
        double cosY = Math.cos(yr), sinY = Math.sin(yr);
        double cosX = -Math.cos(xr), sinX = Math.sin(xr);
        return new Vec3(sinY * cosX, sinX, cosY * cosX);
    }
    public static Vec3 m_82498_(float xRot, float yRot) { return directionFromRotation(xRot, yRot); }

    @Override public double x() { return x; }
    @Override public double y() { return y; }
    @Override public double z() { return z; }

    public Vec3 vectorTo(Vec3 o) { return new Vec3(o.x - x, o.y - y, o.z - z); }
    public Vec3 normalize() {
        double len = Math.sqrt(x * x + y * y + z * z);
        return len < 1.0E-4 ? ZERO : new Vec3(x / len, y / len, z / len);
    }
    public double dot(Vec3 o) { return x * o.x + y * o.y + z * o.z; }
    public Vec3 cross(Vec3 o) { return new Vec3(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x); }
    public Vec3 subtract(Vec3 o) { return subtract(o.x, o.y, o.z); }
    public Vec3 subtract(double dx, double dy, double dz) { return add(-dx, -dy, -dz); }
    public Vec3 add(Vec3 o) { return add(o.x, o.y, o.z); }
    public Vec3 add(double dx, double dy, double dz) { return new Vec3(x + dx, y + dy, z + dz); }
    public boolean closerThan(Position p, double d) { return distanceToSqr(p.x(), p.y(), p.z()) < d * d; }
    public double distanceTo(Vec3 o) { return Math.sqrt(distanceToSqr(o)); }
    public double distanceToSqr(Vec3 o) { return distanceToSqr(o.x, o.y, o.z); }
    public double distanceToSqr(double px, double py, double pz) {
        double dx = px - x, dy = py - y, dz = pz - z;
        return dx * dx + dy * dy + dz * dz;
    }
    public Vec3 scale(double f) { return multiply(f, f, f); }
    public Vec3 reverse() { return scale(-1.0); }
    public Vec3 multiply(Vec3 o) { return multiply(o.x, o.y, o.z); }
    public Vec3 multiply(double fx, double fy, double fz) { return new Vec3(x * fx, y * fy, z * fz); }
    public double length() { return Math.sqrt(lengthSqr()); }
    public double lengthSqr() { return x * x + y * y + z * z; }
    public double horizontalDistance() { return Math.sqrt(horizontalDistanceSqr()); }
    public double horizontalDistanceSqr() { return x * x + z * z; }
    public Vec3 lerp(Vec3 to, double t) { return new Vec3(x + (to.x - x) * t, y + (to.y - y) * t, z + (to.z - z) * t); }
    public Vec3 xRot(float a) {
        // Same rotation formula as the game, but with double-precision Math.cos and Math.sin. The
        // game uses float Mth.cos and Mth.sin here and in yRot and zRot, so rotated results differ
        // slightly.
        double c = Math.cos(a), s = Math.sin(a);
        return new Vec3(x, y * c + z * s, z * c - y * s);
    }
    public Vec3 yRot(float a) {
        double c = Math.cos(a), s = Math.sin(a);
        return new Vec3(x * c + z * s, y, z * c - x * s);
    }
    public Vec3 zRot(float a) {
        double c = Math.cos(a), s = Math.sin(a);
        return new Vec3(x * c + y * s, y * c - x * s, z);
    }
    public double get(Direction.Axis axis) { return axis.choose(x, y, z); }
    public Vec3 with(Direction.Axis axis, double v) {
        return new Vec3(axis == Direction.Axis.X ? v : x, axis == Direction.Axis.Y ? v : y, axis == Direction.Axis.Z ? v : z);
    }
    public Vec3 relative(Direction d, double n) {
        return new Vec3(x + d.getStepX() * n, y + d.getStepY() * n, z + d.getStepZ() * n);
    }
    public org.joml.Vector3f toVector3f() { return new org.joml.Vector3f((float) x, (float) y, (float) z); }

    public Vec3 m_82505_(Vec3 o) { return vectorTo(o); }
    public Vec3 m_82541_() { return normalize(); }
    public double m_82526_(Vec3 o) { return dot(o); }
    public Vec3 m_82537_(Vec3 o) { return cross(o); }
    public Vec3 m_82546_(Vec3 o) { return subtract(o); }
    public Vec3 m_82492_(double dx, double dy, double dz) { return subtract(dx, dy, dz); }
    public Vec3 m_82549_(Vec3 o) { return add(o); }
    public Vec3 m_82520_(double dx, double dy, double dz) { return add(dx, dy, dz); }
    public boolean m_82509_(Position p, double d) { return closerThan(p, d); }
    public double m_82554_(Vec3 o) { return distanceTo(o); }
    public double m_82557_(Vec3 o) { return distanceToSqr(o); }
    public double m_82531_(double px, double py, double pz) { return distanceToSqr(px, py, pz); }
    public Vec3 m_82490_(double f) { return scale(f); }
    public Vec3 m_82548_() { return reverse(); }
    public Vec3 m_82559_(Vec3 o) { return multiply(o); }
    public Vec3 m_82542_(double fx, double fy, double fz) { return multiply(fx, fy, fz); }
    public double m_82553_() { return length(); }
    public double m_82556_() { return lengthSqr(); }
    public double m_165924_() { return horizontalDistance(); }
    public double m_165925_() { return horizontalDistanceSqr(); }
    public Vec3 m_165921_(Vec3 to, double t) { return lerp(to, t); }
    public Vec3 m_82496_(float a) { return xRot(a); }
    public Vec3 m_82524_(float a) { return yRot(a); }
    public Vec3 m_82535_(float a) { return zRot(a); }
    public double m_82507_(Direction.Axis axis) { return get(axis); }
    public Vec3 m_193103_(Direction.Axis axis, double v) { return with(axis, v); }
    public Vec3 m_231075_(Direction d, double n) { return relative(d, n); }
    public org.joml.Vector3f m_252839_() { return toVector3f(); }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Vec3 v)) return false;
        return Double.compare(v.x, x) == 0 && Double.compare(v.y, y) == 0 && Double.compare(v.z, z) == 0;
    }

    @Override
    public int hashCode() {
        long h = Double.doubleToLongBits(x);
        h = 31 * h + Double.doubleToLongBits(y);
        h = 31 * h + Double.doubleToLongBits(z);
        return (int) (h ^ (h >>> 32));
    }

    @Override
    public String toString() { return "(" + x + ", " + y + ", " + z + ")"; }
}
