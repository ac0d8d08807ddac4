/*
 * Lays secondary streets over the town as streamlines of a four-way direction field. run() first
 * fills the field from the existing streets and the outline, then registers every existing street
 * point in a bucketed point index, traces majors beside the existing streets and finally minors
 * off the majors. Each accepted line enters that index at once, so later traces keep their
 * distance from it. dir() reads the field, walk() and trace() follow it, and crowded() queries the
 * index that remember() fills.
 */
package com.ixnovik.cities.city.v6;

import com.ixnovik.cities.city.v5.V5Geometry;
import com.ixnovik.cities.city.v5.V5Geometry.P;
import com.ixnovik.cities.city.v5.V5Street;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Secondary streets of a V6 town traced as streamlines of a cross field: the field follows the
 * primary streets and the outline (angles taken times four, so crossing directions agree) and is
 * turned per district by noise. Major streamlines run along the field, minor ones across it.
 */
final class V6Streamlines {
    /** Field cell size in blocks. */
    static final int CELL = 4;
    /** Largest noise turn of the field per district (0 none ... 8 quarter), in degrees. */
    static final double[] TURN = {0, 6, 10, 14, 22, 26, 8, 30, 18};

    private final V6Town t;
    /**
     * Field grid size in cells, rounded up so the last partial cell is covered: W = 130 gives 33
     * cells.
     */
    private final int cw;
    private final int ch;
    /**
     * Per field cell (index cx + cz * cw), the weighted cosine and sine of four times the
     * direction angle; field() sums into them and then overwrites them with the final angle.
     */
    private final float[] f4c;
    private final float[] f4s;
    /** Points of every street traced so far, bucketed by 16-block cells. */
    private final java.util.Map<Long, List<P>> traced = new java.util.HashMap<>();
    /**
     * Used only to bend the majors; it is seeded from the town seed, so the same town always gets
     * the same streets.
     */
    private final Random rng;

    V6Streamlines(V6Town t) {
        this.t = t;
        this.cw = (t.W + CELL - 1) / CELL;
        this.ch = (t.H + CELL - 1) / CELL;
        this.f4c = new float[cw * ch];
        this.f4s = new float[cw * ch];
        this.rng = new Random(t.seed ^ 0x57AEL);
    }

    /** Builds the field and traces major and minor streets into the town. */
    void run() {
        // The field must be complete before any trace, because walk() reads it through dir().
        field();
        // Existing streets go into the index first, so new streets keep clear of them too.
        for (V5Street s : t.streets) remember(s.points());
        List<V5Street> majors = majors();
        // Majors are added only after all of them are traced, so the seed loop in majors()
        // iterates an unchanged street list.
        t.streets.addAll(majors);
        t.streets.addAll(minors(majors));
    }

    /** Adds one aligned influence around (x, z): weight power, Gaussian fall-off over reach. */
    private void splat(double x, double z, double align, double power, double reach) {
        // Working with four times the angle makes directions a quarter turn apart identical, so a
        // street and one crossing it reinforce each other: 0° and 90° both give cos 0° = cos 360°
        // = 1.
        double c4 = Math.cos(4.0 * align);
        double s4 = Math.sin(4.0 * align);
        // Bounding box of the cells within reach of (x, z), clipped to the grid.
        int x0 = Math.max(0, (int) ((x - reach) / CELL));
        int x1 = Math.min(cw - 1, (int) ((x + reach) / CELL));
        int z0 = Math.max(0, (int) ((z - reach) / CELL));
        int z1 = Math.min(ch - 1, (int) ((z + reach) / CELL));
        // With sigma² = reach²/4 the weight at the cutoff is power · e⁻⁴, about 2% of power; for
        // reach 58 a cell 29 blocks away gets power · e⁻¹.
        double sigma2 = reach * reach / 4.0;
        for (int cz = z0; cz <= z1; cz++) {
            for (int cx = x0; cx <= x1; cx++) {
                // The +2 measures from the cell centre, since CELL is 4.
                double dx = cx * CELL + 2 - x;
                double dz = cz * CELL + 2 - z;
                double d2 = dx * dx + dz * dz;
                if (d2 > reach * reach) continue;
                double wgt = power * Math.exp(-d2 / sigma2);
                f4c[cx + cz * cw] += (float) (wgt * c4);
                f4s[cx + cz * cw] += (float) (wgt * s4);
            }
        }
    }

    /** The cross field from the streets and the outline, turned per district by noise. */
    void field() {
        for (V5Street st : t.streets) {
            // Roundabouts are skipped because their tangents turn through every angle and would
            // blur the field.
            if (st.kind() == V5Street.Kind.ROUNDABOUT) continue;
            // Every 12th point spreads its tangent direction with weight 1 over 58 blocks.
            for (int j = 0; j < st.size(); j += 12) {
                P q = st.tangent(j);
                splat(st.x(j), st.z(j), Math.atan2(q.z(), q.x()), 1.0, 58.0);
            }
        }
        List<P> ring = V6Shape.closed(t.shape, 6.0);
        int n = ring.size() - 1;
        for (int i = 0; i < n; i++) {
            // The outline tangent is taken from the points four before and four after, wrapping
            // modulo n; the last ring entry is left out of n.
            P before = ring.get(Math.floorMod(i - 4, n));
            P after = ring.get(Math.floorMod(i + 4, n));
            // The outline pulls weaker (0.6) and over a shorter reach (46) than the streets.
            splat(ring.get(i).x(), ring.get(i).z(), Math.atan2(after.z() - before.z(), after.x() - before.x()), 0.6, 46.0);
        }
        V6Noise fld = t.noise.fork(4242);
        for (int zz = 0; zz < ch; zz++) {
            for (int xx = 0; xx < cw; xx++) {
                int q = xx + zz * cw;
                double x = xx * CELL + 2;
                double z = zz * CELL + 2;
                int ti = Math.min(t.W - 1, (int) x);
                int tj = Math.min(t.H - 1, (int) z);
                // Town cell under the field cell centre, clamped to the plan; without a district
                // map every cell counts as district 0, which has no turn.
                byte di = t.district == null ? 0 : t.district[ti + tj * t.W];
                double fc = f4c[q];
                double fs = f4s[q];
                // A quarter of atan2 of the summed 4× vector recovers the averaged direction,
                // which is then turned by TURN[di] degrees times the noise value, e.g. 22° times
                // the noise in district 4.
                double a = 0.25 * Math.atan2(fs, fc) + Math.toRadians(TURN[di]) * fld.fbm(x, z, 220, 2);
                double s = Math.hypot(fc, fs);
                // s is the length of the summed vector; near zero means no street or outline
                // reached this cell, or that their influences cancelled.
                if (s < 1e-6) {
                    // Far from everything: a gentle noise-driven direction of unit strength.
                    a = Math.PI * fld.fbm(x, z, 300, 1);
                    s = 1.0;
                }
                // The final angle is stored back in 4× form, keeping the summed strength.
                f4c[q] = (float) (Math.cos(4.0 * a) * s);
                f4s[q] = (float) (Math.sin(4.0 * a) * s);
            }
        }
    }

    /** Unit direction of the field at (x, z): along it for major, across it for minor streets. */
    P dir(double x, double z, boolean major) {
        // Nearest cell lookup, clamped so points outside the plan read the edge cells.
        int cx = Math.max(0, Math.min(cw - 1, (int) (x / CELL)));
        int cz = Math.max(0, Math.min(ch - 1, (int) (z / CELL)));
        double fc = f4c[cx + cz * cw];
        double fs = f4s[cx + cz * cw];
        // An empty cell reads as angle 0; otherwise the angle lies in (-45°, 45°], one of the four
        // equivalent directions.
        double a = Math.hypot(fc, fs) < 1e-9 ? 0 : 0.25 * Math.atan2(fs, fc);
        // Minor streets run at a right angle to the major direction.
        if (!major) a += Math.PI / 2;
        double dx = Math.cos(a);
        double dz = Math.sin(a);
        double len = Math.hypot(dx, dz);
        return new P(dx / len, dz / len);
    }

    /** Spacing between major streamlines in blocks. */
    double dsepMajor() {
        return 140.0;
    }

    /** Spacing between minor streamlines in blocks. */
    double dsepMinor() {
        return 110.0;
    }

    /** Major streets seeded along the primary streets, each bent a little. */
    List<V5Street> majors() {
        List<V5Street> out = new ArrayList<>();
        double sep = dsepMajor();
        List<P> seeds = new ArrayList<>();
        for (V5Street s : t.streets) {
            // Seeds are taken every 140 point indices along each existing street.
            for (int i = 0; i < s.size(); i += (int) sep) {
                // Seeds lie one spacing to either side, so the new street runs beside the old one.
                P side = s.tangent(i).perp().times(sep);
                seeds.add(s.point(i).plus(side));
                seeds.add(s.point(i).minus(side));
            }
        }
        int k = 0;
        for (P seed : seeds) {
            List<P> line = trace(seed, true, sep);
            // Lines of fewer than 8 points are too short to keep.
            if (line.size() < 8) continue;
            // Resampled every 4 blocks and pushed at most 3 blocks sideways; a bent point that
            // would leave the ground keeps its place.
            List<P> bent = V6Town.deflect(line, 4.0, rng, 0.05, 3.0, (x, z) -> t.onGround(x, z));
            // Remembered right away, so seeds taken later keep away from this street.
            remember(bent);
            out.add(new V5Street("strasse_" + k++, V5Street.Kind.STREET, bent));
        }
        return out;
    }

    /** Minor streets seeded along the majors. */
    private List<V5Street> minors(List<V5Street> majors) {
        List<V5Street> out = new ArrayList<>();
        double sep = dsepMinor();
        int k = 0;
        for (V5Street m : majors) {
            // The first seed lies half a spacing in, then one every 110 indices: a major of 300
            // points gets seeds at 55, 165 and 275.
            for (int i = (int) (sep / 2); i < m.size(); i += (int) sep) {
                List<P> line = trace(m.point(i), false, sep);
                if (line.size() < 8) continue;
                // Minors are stored as traced, without bending.
                remember(line);
                out.add(new V5Street("gasse_" + k++, V5Street.Kind.LANE, line));
            }
        }
        return out;
    }

    /**
     * Traces both ways from the seed in steps of 2 blocks until it leaves the ground, comes closer
     * than half the spacing to another street, or reaches 240 blocks (100 for minor streets).
     */
    private List<P> trace(P seed, boolean major, double sep) {
        List<P> forward = walk(seed, major, sep, 1);
        List<P> backward = walk(seed, major, sep, -1);
        List<P> line = new ArrayList<>();
        // The backward walk is reversed and its index 0 skipped, because that is the seed, which
        // the forward walk also starts with.
        for (int i = backward.size() - 1; i >= 1; i--) line.add(backward.get(i));
        line.addAll(forward);
        // A one-point line is returned unresampled; the callers drop it as too short.
        return line.size() >= 2 ? V5Geometry.resample(line, 1.0) : line;
    }

    /**
     * Follows the field in 2-block steps in one direction (sign +1 or -1), at most 120 steps for
     * majors and 50 for minors.
     */
    private List<P> walk(P seed, boolean major, double sep, int sign) {
        List<P> out = new ArrayList<>();
        out.add(seed);
        P at = seed;
        // The sign picks which of the two opposite field directions this walk starts along.
        P last = dir(seed.x(), seed.z(), major).times(sign);
        for (int step = 0; step < (major ? 120 : 50); step++) {
            P d = dir(at.x(), at.z(), major);
            // The field gives a direction only up to its sign, so a step pointing against the
            // previous one is flipped to keep the walk from doubling back.
            if (d.dot(last) < 0) d = d.times(-1);
            P next = at.plus(d.times(2.0));
            if (!t.onGround(next.x(), next.z())) break;
            // Crowding is ignored within 0.7 spacing of the seed, because seeds lie on (minors) or
            // beside (majors) a remembered street; for majors that is 98 blocks.
            if (next.dist(seed) > sep * 0.7 && crowded(next, sep * 0.7)) break;
            out.add(next);
            last = d;
            at = next;
        }
        return out;
    }

    private static long bucket(int bx, int bz) {
        // bx fills the high 32 bits and bz the low 32; the mask keeps a negative bz from setting
        // the high half, e.g. bx = 1, bz = -1 gives 0x1FFFFFFFF.
        return ((long) bx << 32) ^ (bz & 0xFFFFFFFFL);
    }

    private void remember(List<P> line) {
        for (P p : line) {
            // floor rather than a cast, so x = -0.5 lands in bucket -1, not 0.
            traced.computeIfAbsent(bucket((int) Math.floor(p.x() / 16), (int) Math.floor(p.z() / 16)),
                    k -> new ArrayList<>()).add(p);
        }
    }

    private boolean crowded(P p, double min) {
        // Buckets are 16 blocks wide, so r buckets each way cover the distance min: min 98 gives r
        // = 7, a 15 × 15 block of buckets.
        int r = (int) Math.ceil(min / 16);
        int bx = (int) Math.floor(p.x() / 16);
        int bz = (int) Math.floor(p.z() / 16);
        for (int dz = -r; dz <= r; dz++) {
            for (int dx = -r; dx <= r; dx++) {
                List<P> points = traced.get(bucket(bx + dx, bz + dz));
                if (points == null) continue;
                // Returns at the first point nearer than min.
                for (P q : points) if (q.dist(p) < min) return true;
            }
        }
        return false;
    }
}
