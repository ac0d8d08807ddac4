/*
 * Assigns a district to every ground cell of a town grid. assign first computes walking distances
 * from the town node with geodesic and stores them in t.gd. Cells inside the old-town ring polygon
 * become old town; every other cell takes its district from the role of its shape tile, split by
 * that distance against ringRadius. Cells that are not ground stay NONE.
 */
package com.ixnovik.cities.city.v6;

import com.ixnovik.cities.city.v5.V5Geometry.P;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;

/**
 * Districts of a V6 town, one byte per cell: 0 none, 1 old town, 2 city, 3 inner town,
 * 4 suburb, 5 villas, 6 industry, 7 land, 8 quarter.
 */
final class V6Districts {
    static final byte NONE = 0;
    static final byte ALTSTADT = 1;
    static final byte CITY = 2;
    static final byte INNEN = 3;
    static final byte VORSTADT = 4;
    static final byte VILLEN = 5;
    static final byte INDUSTRIE = 6;
    static final byte LAND = 7;
    static final byte STADTTEIL = 8;

    private V6Districts() {
    }

    /** Computes the geodesic distance from the node and assigns every ground cell a district. */
    static void assign(V6Town t) {
        int W = t.W;
        int H = t.H;
        // Clamps the node into the grid so the source index is always valid.
        int u = Math.max(0, Math.min(W - 1, (int) t.node.x()));
        int v = Math.max(0, Math.min(H - 1, (int) t.node.z()));
        t.gd = geodesic(t.ground, W, H, u + v * W);
        // Without a ring of at least three points no cell is old town.
        boolean[] ring = t.ring != null && t.ring.size() >= 3 ? polygon(t.ring, W, H) : new boolean[W * H];
        byte[] district = new byte[W * H];
        for (int z = 0; z < H; z++) {
            for (int x = 0; x < W; x++) {
                int i = x + z * W;
                if (!t.ground[i]) continue;
                if (ring[i]) {
                    district[i] = ALTSTADT;
                    continue;
                }
                // Sampled at the cell centre; cells outside every tile get the empty role and fall
                // to the default branch.
                int tile = t.shape.tileAt(x + 0.5, z + 0.5);
                String role = tile < 0 ? "" : t.tileRole[tile];
                double d = t.gd[i];
                // With ringRadius 40, a centre cell 55 blocks away is city (below 60) and a living
                // cell 90 away is suburb (88 or more). Unreachable cells have distance -1, so they
                // fall on the near side.
                district[i] = switch (role) {
                    case "zentrum" -> d < t.ringRadius * 1.5 ? CITY : INNEN;
                    case "wohnen" -> d < t.ringRadius * 2.2 ? INNEN : VORSTADT;
                    case "villen" -> VILLEN;
                    case "gewerbe" -> INDUSTRIE;
                    case "land" -> LAND;
                    // Cells with no known role are land when clearance is below 16, otherwise a
                    // quarter.
                    default -> t.clearance[i] < 16 ? LAND : STADTTEIL;
                };
            }
        }
        t.district = district;
    }

    /** Blocks walked over ground (4- and 8-neighbour steps) from the source; -1 where unreachable. */
    static double[] geodesic(boolean[] ground, int W, int H, int source) {
        double[] d = new double[W * H];
        Arrays.fill(d, -1);
        // The search checks +x, -x, +z, -z at each radius and takes the first ground cell it
        // finds; the outer loop stops once source is ground.
        if (!ground[source]) {
            // Start from the nearest ground cell in the same row or column.
            for (int r = 1; r < Math.max(W, H) && !ground[source]; r++) {
                int x = source % W;
                int z = source / W;
                for (int[] c : new int[][]{{x + r, z}, {x - r, z}, {x, z + r}, {x, z - r}}) {
                    if (c[0] >= 0 && c[1] >= 0 && c[0] < W && c[1] < H && ground[c[0] + c[1] * W]) {
                        source = c[0] + c[1] * W;
                        break;
                    }
                }
            }
            // With no ground in that row or column, every distance stays -1.
            if (!ground[source]) return d;
        }
        // Breadth-first in steps of one; diagonal corrections come from a second chamfer pass.
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        d[source] = 0;
        queue.add(source);
        while (!queue.isEmpty()) {
            int c = queue.poll();
            int x = c % W;
            int z = c / W;
            for (int k = 0; k < 4; k++) {
                int nx = x + (k == 0 ? 1 : k == 1 ? -1 : 0);
                int nz = z + (k == 2 ? 1 : k == 3 ? -1 : 0);
                if (nx < 0 || nz < 0 || nx >= W || nz >= H) continue;
                int n = nx + nz * W;
                if (!ground[n] || d[n] >= 0) continue;
                // Plain breadth-first search over 4-neighbours, so each cell first gets its step
                // count, an upper bound the diagonal passes then lower.
                d[n] = d[c] + 1;
                queue.add(n);
            }
        }
        // Pass 0 sweeps forward and looks at the two diagonal cells in the row above; pass 1
        // sweeps backward and looks at the two in the row below.
        for (int pass = 0; pass < 2; pass++) {
            for (int z = 1; z < H; z++) {
                for (int x = 0; x < W; x++) {
                    // In pass 1 the same counters walk from the last cell backward, so row H-1 is
                    // skipped there and row 0 in pass 0; neither has a neighbour row in that
                    // direction.
                    int i = pass == 0 ? x + z * W : (W - 1 - x) + (H - 1 - z) * W;
                    if (d[i] < 0) continue;
                    int ix = i % W;
                    int iz = i / W;
                    int sz = pass == 0 ? iz - 1 : iz + 1;
                    if (sz < 0 || sz >= H) continue;
                    for (int dx = -1; dx <= 1; dx += 2) {
                        int sx = ix + dx;
                        if (sx < 0 || sx >= W) continue;
                        int s = sx + sz * W;
                        // A cell diagonal to the source has BFS distance 2 and drops to √2 ≈ 1.41
                        // here.
                        if (d[s] >= 0 && d[s] + Math.sqrt(2) < d[i]) d[i] = d[s] + Math.sqrt(2);
                    }
                }
            }
        }
        return d;
    }

    /** Cells whose centre lies inside the closed ring. */
    static boolean[] polygon(List<P> ring, int W, int H) {
        return V6Shape.polygon(ring, W, H);
    }
}
