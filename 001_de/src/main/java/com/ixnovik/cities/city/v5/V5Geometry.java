/*
 * Supplies the immutable plane point type the town planner builds on, plus a resampler that turns
 * a polyline into evenly spaced points. Every P operation returns a new point and leaves the
 * receiver unchanged.
 */
package com.ixnovik.cities.city.v5;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Plane geometry of the town planner: points in block units (x east, z south). */
public final class V5Geometry {
    private V5Geometry() {
    }

    /** A point or vector in the plane. */
    public record P(double x, double z) {
        public P plus(P other) {
            return new P(x + other.x, z + other.z);
        }

        public P minus(P other) {
            return new P(x - other.x, z - other.z);
        }

        public P times(double factor) {
            return new P(x * factor, z * factor);
        }

        public double dot(P other) {
            return x * other.x + z * other.z;
        }

        public double dist(P other) {
            return Math.hypot(x - other.x, z - other.z);
        }

        public double length() {
            return Math.hypot(x, z);
        }

        /** This vector scaled to length 1; the zero vector stays zero. */
        public P unit() {
            double length = length();
            return length == 0.0 ? this : new P(x / length, z / length);
        }

        /** This vector turned a quarter clockwise seen from above (x east, z south). */
        public P perp() {
            // Example: east (1, 0) becomes south (0, 1).
            return new P(-z, x);
        }

        /** The unit perpendicular of this vector (a quarter turn, length 1). */
        public P normal() {
            return perp().unit();
        }

        /**
         * t = 0 gives this point and t = 1 gives other; values outside 0..1 extrapolate along the
         * same line.
         */
        public P lerp(P other, double t) {
            return new P(x + (other.x - x) * t, z + (other.z - z) * t);
        }
    }

    /**
     * Points along a polyline at equal arc-length spacing, starting at its first point; the last
     * point is always included. A step that does not divide the length evenly is shortened so the
     * spacing stays equal.
     */
    public static List<P> resample(List<P> polyline, double step) {
        Objects.requireNonNull(polyline, "polyline");
        // Written as a negated greater-than so that NaN is rejected along with zero and negatives.
        if (!(step > 0.0)) {
            throw new IllegalArgumentException("resample step must be positive");
        }
        List<P> result = new ArrayList<>();
        if (polyline.isEmpty()) {
            return result;
        }
        double total = 0.0;
        for (int i = 1; i < polyline.size(); i++) {
            total += polyline.get(i - 1).dist(polyline.get(i));
        }
        // A single point, or a polyline of repeated points only, yields just the first point.
        if (total == 0.0) {
            result.add(polyline.get(0));
            return result;
        }
        // Example: a total length of 10 with step 3 gives ceil(3.33) = 4 segments of 2.5. That
        // places points at 0, 2.5, 5 and 7.5, plus the last point, five in all.
        int segments = Math.max(1, (int) Math.ceil(total / step));
        double spacing = total / segments;
        int index = 1;
        // Because targets only increase, index and walked only move forward; walked is the arc
        // length up to polyline point index - 1.
        double walked = 0.0;
        result.add(polyline.get(0));
        for (int n = 1; n < segments; n++) {
            double target = n * spacing;
            while (index < polyline.size()) {
                double edge = polyline.get(index - 1).dist(polyline.get(index));
                if (walked + edge >= target) {
                    // A zero-length edge from repeated points takes t = 0 rather than dividing by
                    // zero.
                    double t = edge == 0.0 ? 0.0 : (target - walked) / edge;
                    result.add(polyline.get(index - 1).lerp(polyline.get(index), t));
                    break;
                }
                walked += edge;
                index++;
            }
        }
        // The end point is appended directly rather than interpolated, so it matches the input
        // exactly.
        result.add(polyline.get(polyline.size() - 1));
        return result;
    }
}
