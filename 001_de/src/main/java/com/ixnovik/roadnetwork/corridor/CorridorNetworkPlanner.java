/*
 * Builds the first corridor network from the capitals in the planning context. plan sorts the
 * capitals by city id and joins them with the tree from spanningTree. For every tree edge it picks
 * an exit at each end with bestExit and routes a polyline of exit centre, two leads and exit
 * centre through route, which resamples it, reads the terrain and assigns heights and sample
 * kinds. Exits still unused afterwards become stubs, which either join an existing corridor found
 * by existingProjection or end at a construction site. The set of used exits is shared by both
 * phases, and corridors planned earlier are visible to later stubs.
 */
package com.ixnovik.roadnetwork.corridor;

import com.ixnovik.cities.roads.RoadCorridorContracts;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiPredicate;

/**
 * Plans the intercity corridor network of a world from the Cities V4 capitals: a minimum spanning
 * tree of capitals, each tree edge a corridor from the best-facing exit of one capital to the
 * best-facing exit of the other. Every exit left over gets a short corridor that ends at road
 * works, or joins a nearby corridor. Heights follow the terrain under a grade limit; deep valleys
 * and water become bridges, high ground becomes tunnels.
 */
public final class CorridorNetworkPlanner {
    /**
     * Half width of every corridor this planner makes, tree corridors and stubs alike.
     */
    static final double INTERCITY_HALF_WIDTH = 5.5;
    /** Straight run out of a gateway before the corridor turns, in blocks. */
    static final double LEAD = 24.0;
    /** Largest rise between two samples, in blocks (12.5 %). */
    static final double GRADE_PER_SAMPLE = 0.5;
    /** Samples averaged on each side when the ground line is smoothed. */
    static final int SMOOTHING = 6;
    /** Road this far above the ground makes a bridge. */
    static final double BRIDGE_CLEARANCE = 6.0;
    /** Ground this far above the road makes a tunnel. */
    static final double TUNNEL_COVER = 8.0;
    /** Bridge or tunnel runs shorter than this are built as earthwork (unless over water). */
    static final int MIN_STRUCTURE_RUN = 3;
    /** Samples at each end kept as earthwork, inside the gateway. */
    static final int END_EARTHWORK = 2;
    /**
     * MIN_STUB and STUB_SPREAD set a stub's extra length past its lead, from 160 up to 319 blocks.
     */
    static final int MIN_STUB = 160;
    static final int STUB_SPREAD = 160;
    /** A construction stub joins a corridor that passes within this distance of its end. */
    static final double STUB_JOIN_RANGE = 48.0;

    private final RoadCorridorContracts.PlanningContext context;

    public CorridorNetworkPlanner(RoadCorridorContracts.PlanningContext context) {
        this.context = Objects.requireNonNull(context, "context");
    }

    public CorridorNetwork plan() {
        // Sorting by city id fixes the capital order, so the tree, the exit choices and the
        // corridor ids do not depend on the order in which the context lists capitals.
        List<RoadCorridorContracts.Capital> capitals = new ArrayList<>(context.capitals());
        capitals.sort(Comparator.comparing(RoadCorridorContracts.Capital::cityId));
        List<CorridorNetwork.Settlement> settlements = new ArrayList<>();
        for (RoadCorridorContracts.Capital capital : capitals) {
            settlements.add(new CorridorNetwork.Settlement(capital.cityId(), capital.biomeRole(),
                    capital.centerX(), capital.centerZ(), capital.groundY()));
        }
        List<CorridorNetwork.Corridor> corridors = new ArrayList<>();
        // Exits claimed so far; shared by the tree phase and the stub phase, so every exit ends up
        // on a tree corridor or as exactly one stub.
        Set<RoadCorridorContracts.Exit> used = new HashSet<>();
        for (int[] edge : spanningTree(capitals)) {
            RoadCorridorContracts.Capital a = capitals.get(edge[0]);
            RoadCorridorContracts.Capital b = capitals.get(edge[1]);
            // Both ends are chosen against the same used set before either is added, each exit
            // scored against the other capital's centre.
            RoadCorridorContracts.Exit from = bestExit(a, b.centerX(), b.centerZ(), used);
            RoadCorridorContracts.Exit to = bestExit(b, a.centerX(), a.centerZ(), used);
            // bestExit returns null only for a capital without exits; such an edge is skipped and
            // produces no corridor.
            if (from == null || to == null) {
                continue;
            }
            used.add(from);
            used.add(to);
            // Exit centres are offset by half a block to the middle of the exit block, and the two
            // lead points keep the road straight out of each gateway before it crosses open
            // ground.
            List<double[]> line = List.of(
                    new double[]{from.x() + 0.5, from.z() + 0.5},
                    lead(a, from),
                    lead(b, to),
                    new double[]{to.x() + 0.5, to.z() + 0.5});
            // The sample counts of the first and last leads are passed as keepStart and keepEnd,
            // so the road holds each exit's height along its gateway run.
            List<CorridorNetwork.Sample> samples = route(context.terrain(), line, from.y(), to.y(),
                    CorridorNetwork.Kind.EARTHWORK, leadSamples(line.get(0), line.get(1)),
                    leadSamples(line.get(2), line.get(3)));
            corridors.add(new CorridorNetwork.Corridor("corridor:" + a.cityId() + ">" + b.cityId(),
                    a.cityId(), b.cityId(), INTERCITY_HALF_WIDTH, samples));
        }
        // Stubs are planned in capital order and added as they are made, so a later stub can join
        // an earlier stub as well as a tree corridor.
        for (RoadCorridorContracts.Capital capital : capitals) {
            for (RoadCorridorContracts.Exit exit : capital.exits()) {
                if (used.contains(exit)) {
                    continue;
                }
                used.add(exit);
                CorridorNetwork.Corridor stub = stub(capital, exit, corridors);
                if (stub != null) {
                    corridors.add(stub);
                }
            }
        }
        // A freshly planned network has no scanned cells.
        return new CorridorNetwork(context.worldSeed(), corridors, settlements, new TreeSet<>());
    }

    /** Prim's tree over the capital centres; edges as index pairs, ties broken by index. */
    static List<int[]> spanningTree(List<RoadCorridorContracts.Capital> capitals) {
        List<int[]> edges = new ArrayList<>();
        int n = capitals.size();
        if (n < 2) {
            return edges;
        }
        // best holds each vertex's shortest distance to the growing tree, and parent holds the
        // tree vertex that gives it; vertex 0 starts the tree.
        boolean[] inTree = new boolean[n];
        double[] best = new double[n];
        int[] parent = new int[n];
        java.util.Arrays.fill(best, Double.POSITIVE_INFINITY);
        best[0] = 0.0;
        parent[0] = -1;
        // Each round adds the nearest vertex outside the tree, and the strict comparison keeps the
        // lowest index on ties. With capitals at (0,0), (100,0) and (0,50), round 0 takes vertex 0
        // without an edge, round 1 takes 2 by edge {0,2} at 50 blocks, and round 2 takes 1 by edge
        // {0,1}, since 100 beats the 111.8 from capital 2.
        for (int round = 0; round < n; round++) {
            int next = -1;
            for (int i = 0; i < n; i++) {
                if (!inTree[i] && (next < 0 || best[i] < best[next])) {
                    next = i;
                }
            }
            inTree[next] = true;
            if (parent[next] >= 0) {
                edges.add(new int[]{parent[next], next});
            }
            // Relaxes the remaining vertices against the vertex just added; this O(n squared) pass
            // needs no priority queue.
            for (int i = 0; i < n; i++) {
                if (inTree[i]) {
                    continue;
                }
                double d = Math.hypot(capitals.get(i).centerX() - capitals.get(next).centerX(),
                        capitals.get(i).centerZ() - capitals.get(next).centerZ());
                if (d < best[i]) {
                    best[i] = d;
                    parent[i] = next;
                }
            }
        }
        return edges;
    }

    /** The exit whose heading points most directly at the target; unused exits first. */
    static RoadCorridorContracts.Exit bestExit(RoadCorridorContracts.Capital capital, double targetX,
                                               double targetZ, Set<RoadCorridorContracts.Exit> used) {
        RoadCorridorContracts.Exit best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (RoadCorridorContracts.Exit exit : capital.exits()) {
            double dx = targetX - exit.x();
            double dz = targetZ - exit.z();
            // The floor on length avoids a division by zero when the target sits exactly on the
            // exit.
            double length = Math.max(1.0e-6, Math.hypot(dx, dz));
            // Projects the heading step onto the direction to the target, so exits facing the
            // target score highest and exits facing away score below zero.
            double score = (exit.heading().stepX() * dx + exit.heading().stepZ() * dz) / length;
            if (used.contains(exit)) {
                // While scores lie within [-1, 1], the penalty of 4 puts every used exit below
                // every unused one, so a used exit is chosen only when no unused exit remains.
                score -= 4.0;
            }
            // The strict comparison keeps the earlier exit in the capital's list on a tie; the
            // result is null only when the capital has no exits.
            if (score > bestScore) {
                bestScore = score;
                best = exit;
            }
        }
        return best;
    }

    static double[] lead(RoadCorridorContracts.Exit exit) {
        return new double[]{exit.x() + 0.5 + exit.heading().stepX() * LEAD,
                exit.z() + 0.5 + exit.heading().stepZ() * LEAD};
    }

    /**
     * The lead out of a capital's exit: straight along its gateway to the gateway's outer approach,
     * past the capital's reservation, then {@link #LEAD} further, so the corridor turns only outside
     * the capital's protected ground.
     */
    static double[] lead(RoadCorridorContracts.Capital capital, RoadCorridorContracts.Exit exit) {
        RoadCorridorContracts.Bounds reserved = capital.reservation();
        // out is how far the reservation extends beyond the exit in its heading direction; a
        // negative value, with the exit already outside, is clamped to zero below.
        int out = switch (exit.heading()) {
            case EAST -> reserved.maxX() - exit.x();
            case WEST -> exit.x() - reserved.minX();
            case SOUTH -> reserved.maxZ() - exit.z();
            case NORTH -> exit.z() - reserved.minZ();
        };
        // Example: an exit at x 100 heading EAST, with the reservation ending at x 120, gives out
        // 20 and a length of 44, so the lead point lies 44 heading steps from the exit centre.
        double length = Math.max(0, out) + LEAD;
        return new double[]{exit.x() + 0.5 + exit.heading().stepX() * length,
                exit.z() + 0.5 + exit.heading().stepZ() * length};
    }

    /**
     * A corridor straight out of an unused exit. Its length past the capital's lead comes from the
     * world seed and the exit; when it ends near another corridor it joins that corridor instead of ending at road
     * works.
     */
    private CorridorNetwork.Corridor stub(RoadCorridorContracts.Capital capital, RoadCorridorContracts.Exit exit,
                                          List<CorridorNetwork.Corridor> corridors) {
        // Mixes the world seed with a hash of the capital id, heading and exit position, so the
        // same world and exit always give the same stub length; the shift folds high bits into the
        // low ones before the modulus.
        long mix = context.worldSeed() * 0x9E3779B97F4A7C15L
                ^ (capital.cityId() + "|" + exit.heading().name() + "|" + exit.x() + "," + exit.z()).hashCode();
        mix ^= mix >>> 29;
        // floorMod keeps the offset in [0, STUB_SPREAD) even for a negative mix.
        int length = MIN_STUB + (int) Math.floorMod(mix, (long) STUB_SPREAD);
        double[] lead = lead(capital, exit);
        double endX = lead[0] + exit.heading().stepX() * length;
        double endZ = lead[1] + exit.heading().stepZ() * length;
        String id = "stub:" + capital.cityId() + ":" + exit.heading().name().toLowerCase(java.util.Locale.ROOT)
                + ":" + exit.x() + "," + exit.z();
        // Searches only near the stub's straight end, not along the whole stub; the null predicate
        // lets bridge and tunnel segments count, while SHARED segments never do.
        double[] join = existingProjection(corridors, endX, endZ, STUB_JOIN_RANGE, null);
        List<double[]> line = new ArrayList<>();
        line.add(new double[]{exit.x() + 0.5, exit.z() + 0.5});
        line.add(lead);
        if (join != null) {
            // When joining, the stub turns from its lead to the nearest point on the other
            // corridor instead of running straight to its end.
            line.add(new double[]{join[0], join[1]});
            // Index 6 of the projection is the corridor's position in the list, and index 2 is its
            // interpolated road height in blocks, rounded to become the stub's end level.
            String joined = corridors.get((int) join[6]).id();
            List<CorridorNetwork.Sample> samples = route(context.terrain(), line, exit.y(),
                    (int) Math.round(join[2]), CorridorNetwork.Kind.SHARED, leadSamples(line.get(0), lead), 0);
            // The end is named by the junction prefix plus the joined corridor's id, and the last
            // sample is SHARED.
            return new CorridorNetwork.Corridor(id, capital.cityId(), FeederPlanner.JUNCTION_PREFIX + joined,
                    INTERCITY_HALF_WIDTH, samples);
        }
        line.add(new double[]{endX, endZ});
        // The construction end takes the estimated ground height there; keepEnd 0 pins only the
        // last sample to that height.
        int endY = context.terrain().estimatedGroundY((int) Math.floor(endX), (int) Math.floor(endZ));
        List<CorridorNetwork.Sample> samples = route(context.terrain(), line, exit.y(), endY,
                CorridorNetwork.Kind.EARTHWORK, leadSamples(line.get(0), lead), 0);
        return new CorridorNetwork.Corridor(id, capital.cityId(), CorridorNetwork.CONSTRUCTION,
                INTERCITY_HALF_WIDTH, samples);
    }

    /**
     * Samples every {@link CorridorNetwork#SAMPLE_SPACING} blocks along the polyline, with a road
     * level that starts at {@code startY}, ends at {@code endY}, follows the smoothed ground under
     * the grade limit, and kinds from the gap between road and ground. The last sample gets
     * {@code lastKind} (SHARED where the corridor ends on another one). The first
     * {@code keepStart} and last {@code keepEnd} samples (a capital's lead) keep the end's height,
     * so the road leaves the capital at its gateway's ground.
     */
    static List<CorridorNetwork.Sample> route(RoadCorridorContracts.Terrain terrain, List<double[]> line,
                                              int startY, int endY, CorridorNetwork.Kind lastKind,
                                              int keepStart, int keepEnd) {
        // Points every four blocks; resample returns at least two, even for a line with a single
        // point.
        List<double[]> points = resample(line, CorridorNetwork.SAMPLE_SPACING);
        int n = points.size();
        double[] ground = new double[n];
        boolean[] water = new boolean[n];
        for (int i = 0; i < n; i++) {
            int x = (int) Math.floor(points.get(i)[0]);
            int z = (int) Math.floor(points.get(i)[1]);
            RoadCorridorContracts.Surface surface = terrain.exactSurface(x, z);
            water[i] = surface.water();
            // On water the ground is raised to at least three blocks above the water surface, so
            // the road level and the later bridge test treat the water as solid ground at that
            // height.
            ground[i] = surface.water() ? Math.max(surface.groundY(), surface.waterSurfaceY() + 3) : surface.groundY();
        }
        // A moving average over up to 13 samples, six on each side and fewer near the ends,
        // flattens small bumps before the grade limit applies.
        double[] smooth = new double[n];
        for (int i = 0; i < n; i++) {
            double sum = 0.0;
            int count = 0;
            for (int j = Math.max(0, i - SMOOTHING); j <= Math.min(n - 1, i + SMOOTHING); j++) {
                sum += ground[j];
                count++;
            }
            smooth[i] = sum / count;
        }
        double[] road = new double[n];
        for (int i = 0; i < n; i++) {
            // low and high bound the levels that can be reached from both ends at the grade limit:
            // for n 11, startY 64 and endY 66, sample 5 lies in [63.5, 66.5].
            double low = Math.max(startY - GRADE_PER_SAMPLE * i, endY - GRADE_PER_SAMPLE * (n - 1 - i));
            double high = Math.min(startY + GRADE_PER_SAMPLE * i, endY + GRADE_PER_SAMPLE * (n - 1 - i));
            // Samples up to and including keepStart hold startY, and those from n-1-keepEnd on
            // hold endY; keepStart 6 therefore pins samples 0 to 6.
            double target = i <= keepStart ? startY : i >= n - 1 - keepEnd ? endY : smooth[i];
            // Example: n 3, startY 60 and endY 70 give sample 1 a low of 69.5 above a high of
            // 60.5, and the ramp gives 65.
            if (low > high) {
                // The ends are too far apart in height for the grade limit: a straight ramp.
                road[i] = startY + (endY - startY) * (n == 1 ? 0.0 : (double) i / (n - 1));
            } else {
                road[i] = Math.max(low, Math.min(high, target));
            }
        }
        // Grade limit between neighbours after clamping to the reachable band.
        for (int i = 1; i < n - 1; i++) {
            // Runs forward only and leaves the first and last samples alone, so each inner sample
            // stays within half a block of the one before it.
            road[i] = Math.max(road[i - 1] - GRADE_PER_SAMPLE, Math.min(road[i - 1] + GRADE_PER_SAMPLE, road[i]));
        }
        CorridorNetwork.Kind[] kinds = new CorridorNetwork.Kind[n];
        for (int i = 0; i < n; i++) {
            double gap = road[i] - ground[i];
            // && binds tighter than ||: a water sample is a bridge when the road is at most one
            // block below the raised ground, and any sample is a bridge when the road is more than
            // six blocks above the ground.
            if (water[i] && road[i] >= ground[i] - 1.0 || gap > BRIDGE_CLEARANCE) {
                kinds[i] = CorridorNetwork.Kind.BRIDGE;
            } else if (-gap > TUNNEL_COVER) {
                kinds[i] = CorridorNetwork.Kind.TUNNEL;
            } else {
                kinds[i] = CorridorNetwork.Kind.EARTHWORK;
            }
        }
        // Collapses short structure runs: run counts the extra samples of the current kind, and
        // each run is settled when the kind changes or when i reaches n, which flushes the last
        // run.
        int run = 0;
        for (int i = 0; i <= n; i++) {
            if (i < n && i > 0 && kinds[i] == kinds[i - 1]) {
                run++;
                continue;
            }
            if (i > 0) {
                int start = i - 1 - run;
                CorridorNetwork.Kind kind = kinds[i - 1];
                // A run of run+1 samples shorter than MIN_STRUCTURE_RUN turns back into earthwork,
                // except on water samples; E B B E with no water becomes all earthwork.
                if (kind != CorridorNetwork.Kind.EARTHWORK && run + 1 < MIN_STRUCTURE_RUN) {
                    for (int j = start; j < i; j++) {
                        if (!water[j]) {
                            kinds[j] = CorridorNetwork.Kind.EARTHWORK;
                        }
                    }
                }
            }
            run = 0;
        }
        // The two samples at each end are forced to earthwork after the run pass, overriding any
        // structure there.
        for (int i = 0; i < Math.min(END_EARTHWORK, n); i++) {
            kinds[i] = CorridorNetwork.Kind.EARTHWORK;
            kinds[n - 1 - i] = CorridorNetwork.Kind.EARTHWORK;
        }
        // Set last, so a join's SHARED kind survives the end earthwork rule.
        kinds[n - 1] = lastKind;
        List<CorridorNetwork.Sample> samples = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // Levels are stored rounded to half blocks: 64.25 becomes halfY 129, since Math.round
            // rounds the half up.
            samples.add(new CorridorNetwork.Sample(points.get(i)[0], points.get(i)[1],
                    (int) Math.round(road[i] * 2.0), kinds[i]));
        }
        return samples;
    }

    /** How many samples a lead from a to b spans. */
    private static int leadSamples(double[] a, double[] b) {
        // A 44 block lead spans 11 samples; any remainder is dropped.
        return (int) Math.floor(Math.hypot(b[0] - a[0], b[1] - a[1]) / CorridorNetwork.SAMPLE_SPACING);
    }

    /** Points every {@code spacing} blocks along the polyline, both ends included. */
    static List<double[]> resample(List<double[]> line, double spacing) {
        List<double[]> out = new ArrayList<>();
        out.add(line.get(0).clone());
        // carried is how far past the last emitted point the previous segment ended, so the
        // spacing continues across segment joins.
        double carried = 0.0;
        for (int s = 0; s + 1 < line.size(); s++) {
            double[] a = line.get(s);
            double[] b = line.get(s + 1);
            double length = Math.hypot(b[0] - a[0], b[1] - a[1]);
            // Example: with segments of 10 and 6 blocks and a spacing of 4, points fall at 4 and 8
            // on the first, carried is 2, and the second gets a point 2 blocks in, 12 along the
            // line.
            double at = spacing - carried;
            // The tolerance skips a point within rounding error of the segment end; the next
            // segment's start or the final step below supplies it.
            while (at <= length - 1.0e-9) {
                double t = at / length;
                out.add(new double[]{a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t});
                at += spacing;
            }
            carried = length - (at - spacing);
        }
        double[] end = line.get(line.size() - 1);
        double[] lastPoint = out.get(out.size() - 1);
        // The end is appended unless the last spaced point already sits on it, so the final gap
        // may be shorter than spacing; a single input point is duplicated to give two.
        if (Math.hypot(end[0] - lastPoint[0], end[1] - lastPoint[1]) > 1.0e-6 || out.size() < 2) {
            out.add(end.clone());
        }
        return out;
    }

    /**
     * The nearest point on the corridors within {@code range} of (x, z):
     * {x, z, height, distance, direction x, direction z, corridor index}, or null. Segments that
     * touch a SHARED sample are never measured; with {@code skipRadial} only earthwork segments
     * count and a point it rejects is skipped.
     */
    static double[] existingProjection(List<CorridorNetwork.Corridor> corridors, double x, double z,
                                       double range, BiPredicate<Double, Double> skipRadial) {
        double[] best = null;
        for (int ci = 0; ci < corridors.size(); ++ci) {
            List<CorridorNetwork.Sample> c = corridors.get(ci).samples();
            for (int s = 0; s + 1 < c.size(); ++s) {
                CorridorNetwork.Sample a = c.get(s);
                CorridorNetwork.Sample b = c.get(s + 1);
                if (a.kind() == CorridorNetwork.Kind.SHARED || b.kind() == CorridorNetwork.Kind.SHARED) {
                    continue;
                }
                if (skipRadial != null && !(a.kind() == CorridorNetwork.Kind.EARTHWORK
                        && b.kind() == CorridorNetwork.Kind.EARTHWORK)) {
                    continue;
                }
                double dx = b.x() - a.x();
                double dz = b.z() - a.z();
                double len2 = dx * dx + dz * dz;
                // t is the projection of (x, z) onto the segment, clamped to [0, 1], so the
                // nearest point never lies past either sample; a zero-length segment measures from
                // its start.
                double t = len2 <= 1e-9 ? 0.0 : Math.max(0.0, Math.min(1.0, ((x - a.x()) * dx + (z - a.z()) * dz) / len2));
                double cx = a.x() + dx * t;
                double cz = a.z() + dz * t;
                double dist = Math.hypot(x - cx, z - cz);
                // Only a strictly closer point replaces the best, so ties keep the earlier
                // corridor and segment.
                if (!(dist <= range && (best == null || dist < best[3]))) {
                    continue;
                }
                // The predicate is consulted only for candidates that already beat the current
                // best.
                if (skipRadial != null && !skipRadial.test(cx, cz)) {
                    continue;
                }
                // The height is interpolated in half blocks at t and then halved, so it can carry
                // fractions.
                double seedY = (a.halfY() + (b.halfY() - a.halfY()) * t) / 2.0;
                double length = Math.max(1.0e-6, Math.sqrt(len2));
                // The direction is the segment's unit vector from a to b.
                best = new double[]{cx, cz, seedY, dist, dx / length, dz / length, (double) ci};
            }
        }
        return best;
    }
}
