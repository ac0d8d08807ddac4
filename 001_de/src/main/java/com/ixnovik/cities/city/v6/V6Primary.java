/*
 * Lays out the primary streets in a fixed order. First it sets the ring parameters on the town and
 * samples the ring. costField then prices every routing cell, and it reads t.ringRadius, so it has
 * to come after the ring. Each gate is routed to its nearest ring point by astar and then bent by
 * route. Finally a straight main street crosses the node. Every random draw comes from one Random
 * seeded by the town seed, so the same town always gets the same streets, and reordering the draws
 * changes every later result.
 */
package com.ixnovik.cities.city.v6;

import com.ixnovik.cities.city.v5.V5Geometry.P;
import com.ixnovik.cities.city.v5.V5Street;
import com.ixnovik.cities.city.v5.V5TownPlan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Random;

/**
 * Primary streets of a V6 town: the ring road around the old town, the country roads from each
 * gate to the ring (routed over a cost field and bent), a main street across the old town and
 * the roundabouts where the country roads meet the ring.
 */
final class V6Primary {
    /** Cell size of the routing grid in blocks. */
    static final int CELL = 4;

    private V6Primary() {
    }

    /** Builds the primary streets into the town and returns them. */
    static List<V5Street> build(V6Town t) {
        Random r = new Random(t.seed ^ 0x9121L);
        V6Shape.Tile mainTile = t.shape.tiles().get(t.shape.main());
        // The ring radius is 55 to 70 percent of the main tile's radius, never below 30. A tile
        // radius of 100 gives 55 to 70 blocks.
        t.ringRadius = Math.max(30, mainTile.radius() * (0.55 + 0.15 * r.nextDouble()));
        double[] amp = new double[6];
        double[] phase = new double[6];
        for (int k = 0; k < amp.length; k++) {
            // Higher harmonics get smaller amplitudes: k = 0 draws up to 0.06 and k = 5 up to
            // 0.01. Both arrays are stored on the town before ringR is first sampled below.
            amp[k] = r.nextDouble() * 0.06 / (k + 1);
            phase[k] = r.nextDouble() * Math.PI * 2;
        }
        t.ringAmp = amp;
        t.ringPhase = phase;

        List<P> ring = new ArrayList<>();
        // 96 samples puts one point every 3.75 degrees.
        int samples = 96;
        for (int k = 0; k < samples; k++) {
            double a = k * Math.PI * 2 / samples;
            double rr = t.ringR(a);
            ring.add(new P(t.node.x() + Math.cos(a) * rr, t.node.z() + Math.sin(a) * rr));
        }
        t.ring = ring;
        // Only the street gets the closing copy of the first point; t.ring stays open.
        List<P> closed = new ArrayList<>(ring);
        closed.add(ring.get(0));
        List<V5Street> built = new ArrayList<>();
        V5Street ringStreet = new V5Street("ring", V5Street.Kind.RING, closed);
        built.add(ringStreet);

        double[] cost = costField(t);
        // Cell counts round up so a partial cell at the edge still exists: W = 130 with CELL 4
        // gives 33 columns.
        int cw = (t.W + CELL - 1) / CELL;
        int ch = (t.H + CELL - 1) / CELL;
        int gate = 0;
        for (V6Shape.Gate g : t.shape.entrances()) {
            // The road ends on the ring where the ring comes nearest to the gate.
            P onRing = ring.get(0);
            for (P p : ring) if (Math.hypot(p.x() - g.point().x(), p.z() - g.point().z())
                    < Math.hypot(onRing.x() - g.point().x(), onRing.z() - g.point().z())) onRing = p;
            List<P> path = astar(cost, cw, ch, g.point(), onRing);
            // When A* finds no path, the road falls back to a straight two-point line from the
            // gate to the ring.
            if (path.size() < 2) path = List.of(g.point(), onRing);
            List<P> road = route(t, path, r);
            if (road.size() < 2) continue;
            // gate only advances for roads that were built, so the landstrasse ids stay
            // consecutive.
            built.add(new V5Street("landstrasse_" + gate, V5Street.Kind.MAIN, road));
            // Share of ring junctions that become roundabouts.
            if (r.nextDouble() < 0.55) {
                t.roundabouts.add(new V5TownPlan.Roundabout(onRing.x(), onRing.z(), 11 + r.nextInt(4)));
            }
            gate++;
        }
        // The main street crosses the old town through the node.
        double a = r.nextDouble() * Math.PI;
        P from = new P(t.node.x() + Math.cos(a) * t.ringR(a), t.node.z() + Math.sin(a) * t.ringR(a));
        double b = a + Math.PI;
        P to = new P(t.node.x() + Math.cos(b) * t.ringR(b), t.node.z() + Math.sin(b) * t.ringR(b));
        built.add(new V5Street("hauptstrasse", V5Street.Kind.MAIN, List.of(from, t.node, to)));
        if (r.nextDouble() < 0.55) {
            t.roundabouts.add(new V5TownPlan.Roundabout(t.node.x(), t.node.z(), 12));
        }
        t.streets.addAll(built);
        return built;
    }

    /** Routes a road along the path, letting it bend over ground only. */
    static List<P> route(V6Town t, List<P> path, Random r) {
        P s = path.get(0);
        P n = path.get(Math.min(path.size() - 1, 1));
        double a0 = Math.atan2(n.z() - s.z(), n.x() - s.x());
        int cap = (int) (pathLength(path) / 3.0 * 2) + 20;
        List<P> bent = V6Town.deflect(path, 0.35, r, 0.2, 3.0,
                (x, z) -> x >= 0 && z >= 0 && x < t.W && z < t.H, a0, cap);
        // When bending yields fewer than two points, the unbent path is used.
        return bent.size() >= 2 ? bent : path;
    }

    private static double pathLength(List<P> path) {
        double l = 0;
        for (int i = 1; i < path.size(); i++) l += path.get(i - 1).dist(path.get(i));
        return l;
    }

    /**
     * Cost of crossing each routing cell: cheap on ground, dear off it, and a little dearer close
     * to the town node so roads do not cut through the old town.
     */
    static double[] costField(V6Town t) {
        int cw = (t.W + CELL - 1) / CELL;
        int ch = (t.H + CELL - 1) / CELL;
        double[] cost = new double[cw * ch];
        for (int cz = 0; cz < ch; cz++) {
            for (int cx = 0; cx < cw; cx++) {
                double x = cx * CELL + CELL / 2.0;
                double z = cz * CELL + CELL / 2.0;
                // A cell costs 1 on ground and 6 off it, plus 4 inside 90 percent of the ring
                // radius, plus 0 to 0.6 from noise at a 48-block scale. A ground cell in the old
                // town with noise 0 costs 1 + 4 + 0.3 = 5.3.
                double c = t.onGround(x, z) ? 1.0 : 6.0;
                double d = Math.hypot(x - t.node.x(), z - t.node.z());
                if (d < t.ringRadius * 0.9) c += 4.0;
                c += 0.3 * (1 + t.noise.at(x, z, 48));
                cost[cx + cz * cw] = c;
            }
        }
        return cost;
    }

    /** A* over the routing grid (8 neighbours) from a to b; the path in block coordinates. */
    static List<P> astar(double[] cost, int cw, int ch, P a, P b) {
        // Both endpoints are clamped into the grid, so points off the plan still map to an edge
        // cell.
        int start = cell(a, cw, ch);
        int goal = cell(b, cw, ch);
        double[] g = new double[cw * ch];
        Arrays.fill(g, Double.POSITIVE_INFINITY);
        int[] from = new int[cw * ch];
        Arrays.fill(from, -1);
        boolean[] closed = new boolean[cw * ch];
        PriorityQueue<double[]> open = new PriorityQueue<>((p, q) -> Double.compare(p[0], q[0]));
        g[start] = 0;
        int gx = goal % cw;
        int gz = goal / cw;
        // Queue entries are {priority, cell}. Every cell costs at least 1, so a step always costs
        // at least its length, and the straight cell distance used as heuristic never
        // overestimates the remaining cost.
        open.add(new double[]{Math.hypot(start % cw - gx, start / cw - gz), start});
        while (!open.isEmpty()) {
            int u = (int) open.poll()[1];
            // A cell is queued again each time a cheaper route to it is found, so older entries
            // are skipped here.
            if (closed[u]) continue;
            closed[u] = true;
            if (u == goal) break;
            int ux = u % cw;
            int uz = u / cw;
            for (int dz = -1; dz <= 1; dz++) {
                for (int dx = -1; dx <= 1; dx++) {
                    if (dx == 0 && dz == 0) continue;
                    int vx = ux + dx;
                    int vz = uz + dz;
                    if (vx < 0 || vz < 0 || vx >= cw || vz >= ch) continue;
                    int v = vx + vz * cw;
                    if (closed[v]) continue;
                    // A step costs its length (1 straight, √2 diagonal) times the mean cost of the
                    // two cells.
                    double step = Math.hypot(dx, dz) * (cost[u] + cost[v]) / 2.0;
                    if (g[u] + step < g[v]) {
                        g[v] = g[u] + step;
                        from[v] = u;
                        open.add(new double[]{g[v] + Math.hypot(vx - gx, vz - gz), v});
                    }
                }
            }
        }
        List<P> path = new ArrayList<>();
        // An unreachable goal yields an empty list, and build then falls back to a straight line.
        if (from[goal] < 0 && goal != start) return path;
        // Walks the from links back from the goal, inserting at the front so the path runs from
        // start to goal.
        for (int c = goal; c >= 0; c = from[c]) {
            path.add(0, new P((c % cw) * CELL + CELL / 2.0, (c / cw) * CELL + CELL / 2.0));
            if (c == start) break;
        }
        // The first and last cell centres are replaced by the exact endpoints. When start and goal
        // share a cell, the single point ends up as b.
        path.set(0, a);
        path.set(path.size() - 1, b);
        return path;
    }

    private static int cell(P p, int cw, int ch) {
        // Clamps into the grid; a cast of a small negative coordinate such as -3 / 4 truncates to
        // 0 anyway.
        int x = Math.max(0, Math.min(cw - 1, (int) (p.x() / CELL)));
        int z = Math.max(0, Math.min(ch - 1, (int) (p.z() / CELL)));
        return x + z * cw;
    }
}
