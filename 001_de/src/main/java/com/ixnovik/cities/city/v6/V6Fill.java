/*
 * Turns ground still free after streets, lots and existing fillers into filler rectangles. fill
 * scans the grid row by row, grows the best rectangle from each free cell, and picks a kind from
 * the district at its centre. The first large enough areas become the single cemetery, sports
 * ground and park. facing picks the side toward the most street cells, and mark records used
 * cells. At the end every filler is written into t.taken, so later steps see this ground as
 * occupied.
 */
package com.ixnovik.cities.city.v6;

import com.ixnovik.cities.city.v5.V5Raster;
import com.ixnovik.cities.city.v5.V5TownPlan;

import java.util.List;
import java.util.Random;

/**
 * Open ground of a V6 town: the ground left free by streets and lots is cut into rectangles
 * (greedy, largest first from each free corner) and each becomes a filler of a kind that suits
 * its district, entered from the side nearest a street.
 */
final class V6Fill {
    /** Smallest filler side in blocks. */
    static final int MIN = 8;
    /** Largest filler side in blocks. */
    static final int MAX = 48;

    private V6Fill() {
    }

    static void fill(V6Town t, V5Raster r, List<V5TownPlan.Lot> lots, List<V5TownPlan.Filler> fillers) {
        // Fixed per town seed, so the same town gets the same filler kinds in the same scan order.
        Random rng = new Random(t.seed ^ 0xF111L);
        // Works on a copy so cells marked too small here do not enter t.taken.
        boolean[] used = t.taken.clone();
        for (V5TownPlan.Filler f : fillers) mark(t, used, f.x0(), f.z0(), f.w(), f.h());
        boolean cemetery = false;
        boolean sports = false;
        boolean park = false;
        for (int z = 0; z < t.H; z++) {
            for (int x = 0; x < t.W; x++) {
                if (used[x + z * t.W]) continue;
                // The largest rectangle from this corner: row runs shrink the width as it grows deeper.
                int w = 0;
                int h = 0;
                int run = MAX;
                // Each deeper row can only keep or shorten the free run of the row above; depth
                // stops at MAX rows or when the run drops below MIN.
                for (int k = 0; k < MAX && z + k < t.H; k++) {
                    int free = 0;
                    while (free < run && x + free < t.W && !used[x + free + (z + k) * t.W]) free++;
                    run = free;
                    if (run < MIN) break;
                    int area = run * (k + 1);
                    // Ties go to the squarer shape: runs 30, 30, 20 give areas 30, 60, 60, and the
                    // third wins because 20 by 3 is closer to square than 30 by 2.
                    if (area > w * h || (area == w * h && Math.abs(run - (k + 1)) < Math.abs(w - h))) {
                        w = run;
                        h = k + 1;
                    }
                }
                // The first row alone was shorter than MIN; its run is measured only to be marked
                // away below.
                if (w == 0) {
                    while (w < MAX && x + w < t.W && !used[x + w + z * t.W]) w++;
                    h = 1;
                }
                // Only the first row is marked, so the cells below stay free for later start
                // points.
                if (w < MIN || h < MIN) {
                    // Too small for a filler: leave it as plain ground.
                    mark(t, used, x, z, Math.max(1, w), 1);
                    continue;
                }
                // One cell at the rectangle's centre decides the district for the whole rectangle.
                byte district = t.district[(x + w / 2) + (z + h / 2) * t.W];
                String kind;
                // A cemetery only appears in suburb (4) or quarter (8) districts; each special
                // kind appears at most once per town.
                if (!cemetery && w >= 24 && h >= 24 && (district == 4 || district == 8)) {
                    kind = "friedhof";
                    cemetery = true;
                } else if (!sports && w >= 40 && h >= 28) {
                    kind = "sportplatz";
                    sports = true;
                } else if (!park && w >= 32 && h >= 32 && district <= 3) {
                    kind = "park";
                    park = true;
                } else {
                    kind = kind(district, rng);
                }
                V5TownPlan.Filler f = new V5TownPlan.Filler(kind, x, z, w, h, facing(t, r, x, z, w, h));
                fillers.add(f);
                mark(t, used, x, z, w, h);
            }
        }
        for (V5TownPlan.Filler f : fillers) mark(t, t.taken, f.x0(), f.z0(), f.w(), f.h());
    }

    private static String kind(byte district, Random rng) {
        // Kinds listed twice are drawn twice as often.
        String[] kinds = switch (district) {
            case 1, 2, 3 -> new String[]{"parkplatz", "brache", "spielplatz", "basketball"};
            case 4 -> new String[]{"garten_klein", "kleingarten", "spielplatz", "brache"};
            case 5 -> new String[]{"garten_klein", "wiese", "garten_klein"};
            case 6 -> new String[]{"lager", "schrott", "parkplatz", "brache"};
            case 7 -> new String[]{"acker", "weide", "wiese", "camp", "acker"};
            default -> new String[]{"brache", "wiese", "kleingarten"};
        };
        return kinds[rng.nextInt(kinds.length)];
    }

    /** The side whose outside row touches most street cells (north when none does). */
    private static V5TownPlan.Side facing(V6Town t, V5Raster r, int x0, int z0, int w, int h) {
        V5TownPlan.Side best = V5TownPlan.Side.N;
        int bestCount = -1;
        for (V5TownPlan.Side side : V5TownPlan.Side.values()) {
            int count = 0;
            // Sides with dz set run across x, so they span w cells; the others span h.
            int n = side.dz != 0 ? w : h;
            for (int j = 0; j < n; j++) {
                int x = side.dz != 0 ? x0 + j : side == V5TownPlan.Side.W ? x0 - 1 : x0 + w;
                int z = side.dx != 0 ? z0 + j : side == V5TownPlan.Side.N ? z0 - 1 : z0 + h;
                if (x < 0 || z < 0 || x >= t.W || z >= t.H) continue;
                int i = x + z * t.W;
                // Any road, walk, plaza or gravel cell counts as street.
                if (r.road[i] || r.walk[i] || r.plaza[i] || r.gravel[i]) count++;
            }
            // Strictly greater, so on a tie the side earlier in Side.values() stays chosen; with
            // bestCount starting at -1 the first side is always taken.
            if (count > bestCount) {
                bestCount = count;
                best = side;
            }
        }
        return best;
    }

    private static void mark(V6Town t, boolean[] used, int x0, int z0, int w, int h) {
        // Clipped to the grid, so a rectangle that reaches past the edge only marks its inside
        // part.
        for (int z = Math.max(0, z0); z < Math.min(t.H, z0 + h); z++)
            for (int x = Math.max(0, x0); x < Math.min(t.W, x0 + w); x++)
                used[x + z * t.W] = true;
    }
}
