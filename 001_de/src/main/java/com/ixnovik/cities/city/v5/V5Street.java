/*
 * Stores one street's centre line as parallel coordinate arrays resampled about one block apart,
 * together with the running arc length at each sample. It answers index, tangent, arc-length and
 * distance queries over those samples. The arrays are filled once in the constructor and never
 * change, so sample indexes stay valid for the street's whole life.
 */
package com.ixnovik.cities.city.v5;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * One street of a town: an id, a kind and a centre line sampled about one block apart, in
 * town-local block coordinates.
 */
public final class V5Street {
    /** Street kinds with their total width (carriageway and both walks) in blocks. */
    public enum Kind {
        MAIN(13),
        RING(11),
        ROUNDABOUT(9),
        STREET(9),
        LANE(6),
        FUSSWEG(3);

        public final int total;

        Kind(int total) {
            this.total = total;
        }

        /** Width of the carriageway alone. */
        public int carriageway() {
            // Walks take four blocks, with at least three left for the carriageway: MAIN 13 gives
            // 9, LANE 6 gives 3, and footpaths have none.
            return this == FUSSWEG ? 0 : Math.max(3, total - 4);
        }
    }

    private final String id;
    private final Kind kind;
    private final double[] xs;
    private final double[] zs;
    private final double[] along;

    public V5Street(String id, Kind kind, List<V5Geometry.P> line) {
        this.id = Objects.requireNonNull(id, "id");
        this.kind = Objects.requireNonNull(kind, "kind");
        if (line.isEmpty()) {
            throw new IllegalArgumentException("Street without points: " + id);
        }
        // A single point is kept as it is, giving a one-sample street of length 0.
        List<V5Geometry.P> points = line.size() > 1 ? V5Geometry.resample(line, 1.0) : line;
        xs = new double[points.size()];
        zs = new double[points.size()];
        along = new double[points.size()];
        for (int i = 0; i < points.size(); i++) {
            xs[i] = points.get(i).x();
            zs[i] = points.get(i).z();
            // along[i] is the arc length from the start to sample i; along[0] stays 0.
            if (i > 0) along[i] = along[i - 1] + Math.hypot(xs[i] - xs[i - 1], zs[i] - zs[i - 1]);
        }
    }

    public String id() {
        return id;
    }

    public Kind kind() {
        return kind;
    }

    public int size() {
        return xs.length;
    }

    public double x(int i) {
        return xs[i];
    }

    public double z(int i) {
        return zs[i];
    }

    public V5Geometry.P point(int i) {
        return new V5Geometry.P(xs[i], zs[i]);
    }

    /** Unit direction of the line at sample i (central difference; ends use one side). */
    public V5Geometry.P tangent(int i) {
        int a = Math.max(0, i - 1);
        int b = Math.min(xs.length - 1, i + 1);
        // A one-sample line has no direction, so it falls back to +x.
        if (a == b) return new V5Geometry.P(1, 0);
        return new V5Geometry.P(xs[b] - xs[a], zs[b] - zs[a]).unit();
    }

    /** Length of the centre line in blocks. */
    public double length() {
        return along[along.length - 1];
    }

    /** Index of the sample at the given arc length, clamped to the line. */
    public int indexAt(double distance) {
        if (distance <= 0) return 0;
        int lo = 0;
        int hi = along.length - 1;
        if (distance >= along[hi]) return hi;
        // The binary search keeps along[lo] <= distance < along[hi].
        while (hi - lo > 1) {
            int mid = (lo + hi) >>> 1;
            if (along[mid] <= distance) lo = mid; else hi = mid;
        }
        // Returns the closer of the two bracketing samples, lo on a tie: along 0,1,2,3 with
        // distance 1.5 gives index 1.
        return distance - along[lo] <= along[hi] - distance ? lo : hi;
    }

    /** The centre line as points. */
    public List<V5Geometry.P> points() {
        List<V5Geometry.P> out = new ArrayList<>(xs.length);
        for (int i = 0; i < xs.length; i++) out.add(point(i));
        return out;
    }

    /** Distance from p to the centre line. */
    public double distance(V5Geometry.P p) {
        // Measures to the nearest sample, not to the segments between samples.
        double best = Double.POSITIVE_INFINITY;
        for (int i = 0; i < xs.length; i++) {
            double dx = xs[i] - p.x();
            double dz = zs[i] - p.z();
            best = Math.min(best, dx * dx + dz * dz);
        }
        return Math.sqrt(best);
    }

    @Override
    public String toString() {
        return "V5Street[" + id + " " + kind + " n=" + xs.length + "]";
    }
}
