/*
 * Builds a drainage network for a town. Node points come from street junctions, roundabouts and
 * street ends, or from lot fronts when no drainable street exists. Tunnels follow street centre
 * lines, or L-shaped runs between lot fronts. The node nearest the water, or nearest the nodes'
 * centroid, becomes the root, and a breadth-first search orders flow toward it. A seeded Random
 * then scatters collapses, distributor rooms and hidden rooms, and each lot is tied to its nearest
 * node within reach. Every node index refers into one shared nodes list, so node() merging nearby
 * points decides which tunnels share an end.
 */
package com.ixnovik.cities.city.v5;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Random;

/**
 * Sewer planner of a town: a network of tunnels under the streets, draining to the plant inlet
 * by the water, with manholes, rooms, hidden rooms, collapsed spots, maintenance corridors and the
 * house connections of the lots. Coordinates are town-local blocks.
 */
public final class V5Sewer {
    private V5Sewer() {
    }

    /** Tunnel sizes: clear width and height in blocks. */
    public enum Size {
        /**
         * Used for MAIN and RING streets; edges of this size also become maintenance corridors.
         */
        MAIN(5, 4),
        TRUNK(4, 3),
        BRANCH(3, 3);

        public final int width;
        public final int height;

        Size(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /** A tunnel between two nodes along a path of points. */
    public record Edge(int from, int to, Size size, List<V5Geometry.P> path) {
        public Edge {
            Objects.requireNonNull(size, "size");
            // The path is held as an unmodifiable copy, so later changes to the caller's list do
            // not reach the tunnel.
            path = List.copyOf(path);
        }
    }

    /** A room of the sewer: inclusive extent x0..x0+w-1, z0..z0+h-1 and its kind. */
    public record Room(String kind, int x0, int z0, int w, int h) {
        public Room {
            Objects.requireNonNull(kind, "kind");
        }
    }

    /** A lot's house connection: from its front to a node. */
    public record HouseLink(String placementId, V5Geometry.P from, int node) {
    }

    /**
     * The planned network. flowTo gives for each node the next node toward the root (-1 for the
     * root and for nodes not connected to it).
     */
    public record Network(List<V5Geometry.P> nodes, List<Edge> edges, int root, int[] flowTo,
                          List<V5Geometry.P> manholes, List<Room> rooms, List<V5Geometry.P> secrets,
                          List<V5Geometry.P> collapses, List<List<V5Geometry.P>> corridors,
                          List<HouseLink> houseLinks, V5Geometry.P plantInlet) {
        public Network {
            nodes = List.copyOf(nodes);
            edges = List.copyOf(edges);
            manholes = List.copyOf(manholes);
            rooms = List.copyOf(rooms);
            secrets = List.copyOf(secrets);
            collapses = List.copyOf(collapses);
            corridors = List.copyOf(corridors);
            houseLinks = List.copyOf(houseLinks);
        }
    }

    /**
     * Plans the network under the streets. Without streets the nodes are the lot fronts and the
     * roundabouts, joined by a spanning tree of straight L-shaped runs.
     */
    public static Network plan(List<V5Street> streets, V5Raster raster, List<V5TownPlan.Roundabout> roundabouts,
                               List<V5TownPlan.Lot> family, V5Geometry.P water, long seed) {
        // One generator drives collapses, distributor rooms and hidden rooms in that order, so the
        // same seed and inputs give the same network; adding or reordering a draw shifts every
        // result after it.
        Random rng = new Random(seed ^ 0x5E3E2L);
        List<V5Geometry.P> nodes = new ArrayList<>();
        List<Edge> edges = new ArrayList<>();
        List<V5Street> drained = new ArrayList<>();
        // Footpaths and single-point streets carry no tunnel.
        for (V5Street s : streets) if (s.kind() != V5Street.Kind.FUSSWEG && s.size() > 1) drained.add(s);
        if (!drained.isEmpty()) {
            // Junctions come from the given raster when there is one, otherwise they are computed
            // from the drained streets alone.
            List<V5Geometry.P> junctions = raster != null ? raster.junctions : V5Raster.junctions(drained);
            // Insertion order matters: junctions claim indexes first, and a roundabout or street
            // end within 6 blocks of an earlier node merges into it instead of adding a new node.
            for (V5Geometry.P j : junctions) node(nodes, j);
            for (V5TownPlan.Roundabout r : roundabouts) node(nodes, new V5Geometry.P(r.x(), r.z()));
            for (V5Street s : drained) {
                node(nodes, s.point(0));
                node(nodes, s.point(s.size() - 1));
            }
            // For each street, every node within 6 blocks of one of its samples is paired with the
            // sample nearest to it, which also catches nodes merged a few blocks off the line.
            for (V5Street s : drained) {
                List<int[]> on = new ArrayList<>();
                for (int n = 0; n < nodes.size(); n++) {
                    V5Geometry.P p = nodes.get(n);
                    if (s.distance(p) <= 6.0) on.add(new int[]{n, nearestIndex(s, p)});
                }
                // Sorting by sample index orders the nodes along the street, so consecutive pairs
                // become its tunnel sections; nodes at samples 0, 15 and 40 give sections 0..15
                // and 15..40.
                on.sort(Comparator.comparingInt(a -> a[1]));
                Size size = switch (s.kind()) {
                    case MAIN, RING -> Size.MAIN;
                    case ROUNDABOUT, STREET -> Size.TRUNK;
                    default -> Size.BRANCH;
                };
                for (int k = 1; k < on.size(); k++) {
                    int[] a = on.get(k - 1);
                    int[] b = on.get(k);
                    // Skips a node met twice in a row, and sections whose samples are less than
                    // two apart, which would be a loop or a stub of at most two points.
                    if (a[0] == b[0] || b[1] - a[1] < 2) continue;
                    List<V5Geometry.P> path = new ArrayList<>();
                    // The path includes both end samples, so adjacent sections share their end
                    // point.
                    for (int i = a[1]; i <= b[1]; i++) path.add(s.point(i));
                    edges.add(new Edge(a[0], b[0], size, path));
                }
            }
        } else {
            // Without drainable streets the roundabout centres and lot fronts become the nodes,
            // again merged within 6 blocks.
            for (V5TownPlan.Roundabout r : roundabouts) node(nodes, new V5Geometry.P(r.x(), r.z()));
            for (V5TownPlan.Lot lot : family) node(nodes, front(lot));
            // A lone node gets no tunnels.
            if (nodes.size() > 1) edges.addAll(spanningTree(nodes));
        }
        int root = -1;
        V5Geometry.P inlet = water;
        if (!nodes.isEmpty()) {
            V5Geometry.P target = water;
            // Without water the root is the node nearest the mean of all node positions.
            if (target == null) {
                double sx = 0;
                double sz = 0;
                for (V5Geometry.P p : nodes) {
                    sx += p.x();
                    sz += p.z();
                }
                target = new V5Geometry.P(sx / nodes.size(), sz / nodes.size());
            }
            root = nearest(nodes, target);
            // The inlet stays at the water point when one is given; otherwise it sits on the root
            // node.
            if (inlet == null) inlet = nodes.get(root);
        }
        int[] flowTo = flow(nodes.size(), edges, root);
        List<V5Geometry.P> manholes = new ArrayList<>();
        List<List<V5Geometry.P>> corridors = new ArrayList<>();
        List<V5Geometry.P> collapses = new ArrayList<>();
        for (Edge e : edges) {
            // Manholes start 12 samples in and repeat every 32, stopping 6 samples short of the
            // end. A 50-point path gets one at 12, an 80-point path gets them at 12 and 44, and
            // paths of 18 points or fewer get none.
            for (int i = 12; i < e.path().size() - 6; i += 32) manholes.add(e.path().get(i));
            if (e.size() == Size.MAIN) corridors.add(e.path());
            // The random draw happens only for paths over 20 points. The index 5 + nextInt(size -
            // 10) keeps a collapse at least 5 samples from either end, for example 5..15 for a
            // 21-point path.
            if (e.path().size() > 20 && rng.nextInt(6) == 0)
                collapses.add(e.path().get(5 + rng.nextInt(e.path().size() - 10)));
        }
        List<Room> rooms = new ArrayList<>();
        // The root's room is 19 by 19 blocks (half 9).
        if (root >= 0) rooms.add(room("klaerkammer", nodes.get(root), 9));
        // Degree counts tunnel ends per node. A non-root node where three or more tunnels meet may
        // get a distributor room (one chance in three), and a non-root dead end of degree 1 may
        // get a hidden room.
        int[] degree = new int[nodes.size()];
        for (Edge e : edges) {
            degree[e.from()]++;
            degree[e.to()]++;
        }
        for (int n = 0; n < nodes.size(); n++) {
            if (n != root && degree[n] >= 3 && rng.nextInt(3) == 0) rooms.add(room("verteiler", nodes.get(n), 5));
        }
        List<V5Geometry.P> secrets = new ArrayList<>();
        for (int n = 0; n < nodes.size(); n++) {
            // A hidden room is both listed as a secret and added to rooms, with one chance in four
            // per dead end.
            if (n != root && degree[n] == 1 && rng.nextInt(4) == 0) {
                V5Geometry.P p = nodes.get(n);
                secrets.add(p);
                rooms.add(room("versteck", p, 4));
            }
        }
        List<HouseLink> links = new ArrayList<>();
        if (!nodes.isEmpty()) {
            for (V5TownPlan.Lot lot : family) {
                V5Geometry.P f = front(lot);
                // Each lot links to its nearest node only when that node is at most 60 blocks from
                // the lot's front; lots farther out get no house link.
                int n = nearest(nodes, f);
                if (nodes.get(n).dist(f) <= 60) links.add(new HouseLink(lot.placementId(), f, n));
            }
        }
        return new Network(nodes, edges, root, flowTo, manholes, rooms, secrets, collapses, corridors, links, inlet);
    }

    /** The middle of the lot's front edge, one block outside the lot. */
    static V5Geometry.P front(V5TownPlan.Lot lot) {
        // For a lot at x0 10, z0 20, w 8, h 6 facing S, the front point is (14.0, 26): the x
        // centre, and the row just past the last one, 25.
        double cx = lot.x0() + lot.w() / 2.0;
        double cz = lot.z0() + lot.h() / 2.0;
        return switch (lot.facing()) {
            case N -> new V5Geometry.P(cx, lot.z0() - 1);
            case S -> new V5Geometry.P(cx, lot.z0() + lot.h());
            case W -> new V5Geometry.P(lot.x0() - 1, cz);
            case E -> new V5Geometry.P(lot.x0() + lot.w(), cz);
        };
    }

    /**
     * Builds a square room of side 2*half+1 around the floored centre; centre (10.7, 3.2) with
     * half 4 gives x0 6, z0 -1, w and h 9, covering x 6..14.
     */
    private static Room room(String kind, V5Geometry.P c, int half) {
        return new Room(kind, (int) Math.floor(c.x()) - half, (int) Math.floor(c.z()) - half, 2 * half + 1, 2 * half + 1);
    }

    /** Adds p unless a node lies within 6 blocks; returns the node index. */
    private static int node(List<V5Geometry.P> nodes, V5Geometry.P p) {
        // The first node closer than 6 blocks wins, not necessarily the nearest one; a distance of
        // exactly 6 adds a new node.
        for (int i = 0; i < nodes.size(); i++) if (nodes.get(i).dist(p) < 6.0) return i;
        nodes.add(p);
        return nodes.size() - 1;
    }

    /**
     * Returns the index of the closest node, the lowest index on ties; an empty list yields 0, so
     * both callers check for nodes first.
     */
    private static int nearest(List<V5Geometry.P> nodes, V5Geometry.P p) {
        int best = 0;
        double bd = Double.MAX_VALUE;
        for (int i = 0; i < nodes.size(); i++) {
            double d = nodes.get(i).dist(p);
            if (d < bd) {
                bd = d;
                best = i;
            }
        }
        return best;
    }

    /**
     * Index of the street sample closest to p, compared on squared distance; ties keep the earlier
     * sample.
     */
    private static int nearestIndex(V5Street s, V5Geometry.P p) {
        int best = 0;
        double bd = Double.MAX_VALUE;
        for (int i = 0; i < s.size(); i++) {
            double dx = s.x(i) - p.x();
            double dz = s.z(i) - p.z();
            double d = dx * dx + dz * dz;
            if (d < bd) {
                bd = d;
                best = i;
            }
        }
        return best;
    }

    /** Prim's spanning tree over the nodes, each edge an L-shaped run (x first, then z). */
    private static List<Edge> spanningTree(List<V5Geometry.P> nodes) {
        int n = nodes.size();
        boolean[] in = new boolean[n];
        double[] cost = new double[n];
        int[] via = new int[n];
        Arrays.fill(cost, Double.MAX_VALUE);
        Arrays.fill(via, -1);
        // Node 0 seeds the tree. Each round adds the cheapest node not yet in it (lowest index on
        // ties) and joins it to the tree node that offered that cost.
        cost[0] = 0;
        List<Edge> out = new ArrayList<>();
        for (int round = 0; round < n; round++) {
            int u = -1;
            for (int i = 0; i < n; i++) if (!in[i] && (u < 0 || cost[i] < cost[u])) u = i;
            in[u] = true;
            // Only node 0 has no parent, so it adds no edge.
            if (via[u] >= 0) {
                V5Geometry.P a = nodes.get(via[u]);
                V5Geometry.P b = nodes.get(u);
                // The corner takes b's x and a's z, so the run goes along x from a and then along
                // z to b; the Manhattan cost below equals its length.
                V5Geometry.P corner = new V5Geometry.P(b.x(), a.z());
                out.add(new Edge(via[u], u, Size.BRANCH, V5Geometry.resample(List.of(a, corner, b), 1.0)));
            }
            for (int v = 0; v < n; v++) {
                if (in[v]) continue;
                V5Geometry.P a = nodes.get(u);
                V5Geometry.P b = nodes.get(v);
                double d = Math.abs(a.x() - b.x()) + Math.abs(a.z() - b.z());
                if (d < cost[v]) {
                    cost[v] = d;
                    via[v] = u;
                }
            }
        }
        return out;
    }

    /** Breadth-first from the root: each node's next step toward it. */
    private static int[] flow(int n, List<Edge> edges, int root) {
        int[] to = new int[n];
        Arrays.fill(to, -1);
        // Without a root every entry stays -1.
        if (root < 0) return to;
        List<List<Integer>> adj = new ArrayList<>();
        for (int i = 0; i < n; i++) adj.add(new ArrayList<>());
        // Tunnels are undirected for flow purposes.
        for (Edge e : edges) {
            adj.get(e.from()).add(e.to());
            adj.get(e.to()).add(e.from());
        }
        boolean[] seen = new boolean[n];
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        queue.add(root);
        seen[root] = true;
        while (!queue.isEmpty()) {
            int u = queue.poll();
            for (int v : adj.get(u)) {
                if (seen[v]) continue;
                seen[v] = true;
                // Breadth-first order makes each node point to a neighbour one tunnel closer to
                // the root along the fewest tunnels; unreachable nodes keep -1.
                to[v] = u;
                queue.add(v);
            }
        }
        return to;
    }
}
