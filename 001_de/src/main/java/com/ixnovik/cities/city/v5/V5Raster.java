/*
 * Rasterises a town's street net into parallel per-cell layers of one w by h grid. build stamps a
 * disc of each street's width around every sample point, sorting cells by distance into
 * carriageway, walk or verge gravel and recording the nearest street as owner. It then lays
 * roundabouts over the streets and turns walk cells near junctions into plaza. Finally it clears
 * lower layers under higher ones: road or island, then plaza, then walk, then gravel. Junctions
 * are computed first from the streets alone and stored with the raster.
 */
package com.ixnovik.cities.city.v5;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntPredicate;

/**
 * The street net of a town burnt into cell masks (index x + z * w): carriageway, walks, plazas at
 * junctions, roundabout islands and gravel verges.
 */
public final class V5Raster {
    public final int w;
    public final int h;
    /** Carriageway cells. */
    public final boolean[] road;
    /** Walk (pavement) cells beside a carriageway, and footpaths. */
    public final boolean[] walk;
    /** Paved plaza cells around junctions. */
    public final boolean[] plaza;
    /** Green islands in the middle of roundabouts. */
    public final boolean[] island;
    /** Gravel verge one cell outside the walks of main and ring roads. */
    public final boolean[] gravel;
    /** Index of the street owning each cell (the nearest one burnt there), -1 for none. */
    public final int[] owner;
    /** Junction points of the net. */
    public final List<V5Geometry.P> junctions;

    /**
     * owner starts at -1 so that cells no street reaches report no owner.
     */
    private V5Raster(int w, int h, List<V5Geometry.P> junctions) {
        this.w = w;
        this.h = h;
        int n = w * h;
        road = new boolean[n];
        walk = new boolean[n];
        plaza = new boolean[n];
        island = new boolean[n];
        gravel = new boolean[n];
        owner = new int[n];
        java.util.Arrays.fill(owner, -1);
        this.junctions = List.copyOf(junctions);
    }

    /** Any street cell (road, walk, plaza, island or gravel). */
    public boolean used(int i) {
        return road[i] || walk[i] || plaza[i] || island[i] || gravel[i];
    }

    /** Burns the streets and roundabouts into a raster of w by h cells. */
    public static V5Raster build(List<V5Street> streets, List<V5TownPlan.Roundabout> roundabouts, int w, int h) {
        V5Raster r = new V5Raster(w, h, junctions(streets));
        // best holds, per cell, the distance to the nearest sample point seen so far across all
        // streets, so owner ends as the street with the closest sample. On equal distances the
        // earlier street keeps the cell because the test is strict.
        double[] best = new double[w * h];
        java.util.Arrays.fill(best, Double.POSITIVE_INFINITY);
        for (int s = 0; s < streets.size(); s++) {
            V5Street st = streets.get(s);
            double half = st.kind().total / 2.0;
            double carriage = st.kind().carriageway() / 2.0;
            boolean verge = st.kind() == V5Street.Kind.MAIN || st.kind() == V5Street.Kind.RING;
            // Main and ring roads reach one block past their walk for the gravel verge; other
            // kinds stop at their half width, so they never produce gravel.
            double reach = half + (verge ? 1 : 0);
            for (int i = 0; i < st.size(); i++) {
                double px = st.x(i);
                double pz = st.z(i);
                // Clamping lets streets run off the grid edge; a sample outside the grid still
                // marks any cells within reach that lie inside it.
                int x0 = Math.max(0, (int) Math.floor(px - reach));
                int x1 = Math.min(w - 1, (int) Math.ceil(px + reach));
                int z0 = Math.max(0, (int) Math.floor(pz - reach));
                int z1 = Math.min(h - 1, (int) Math.ceil(pz + reach));
                for (int z = z0; z <= z1; z++) {
                    for (int x = x0; x <= x1; x++) {
                        int c = x + z * w;
                        // This is the distance from the cell centre to the sample point. Example:
                        // total 10 and carriageway 6 give road out to 3, walk to 5 and, for a main
                        // road, gravel to 6. A centre 4 away is walk, and one 5.5 away is gravel.
                        double d = Math.hypot(x + 0.5 - px, z + 0.5 - pz);
                        if (d > reach) continue;
                        if (d < best[c]) {
                            best[c] = d;
                            r.owner[c] = s;
                        }
                        // Layers are only ever set in this loop, never cleared, so a cell can be
                        // road for one street and walk for another; the final loop settles that.
                        if (d <= carriage) {
                            r.road[c] = true;
                        } else if (d <= half) {
                            r.walk[c] = true;
                        } else {
                            r.gravel[c] = true;
                        }
                    }
                }
            }
        }
        for (V5TownPlan.Roundabout ra : roundabouts) {
            // The cell index is decoded back into x = c % w and z = c / w. The island is the disc
            // within radius - 4.5 of the centre: a radius of 12 gives an island out to 7.5 and a
            // carriageway ring from 7.5 to 12.
            IntPredicate inIsland = c -> Math.hypot(c % w + 0.5 - ra.x(), c / w + 0.5 - ra.z()) <= ra.radius() - 4.5;
            int x0 = Math.max(0, (int) Math.floor(ra.x() - ra.radius()));
            int x1 = Math.min(w - 1, (int) Math.ceil(ra.x() + ra.radius()));
            int z0 = Math.max(0, (int) Math.floor(ra.z() - ra.radius()));
            int z1 = Math.min(h - 1, (int) Math.ceil(ra.z() + ra.radius()));
            for (int z = z0; z <= z1; z++) {
                for (int x = x0; x <= x1; x++) {
                    int c = x + z * w;
                    if (inIsland.test(c)) {
                        r.island[c] = true;
                        // Island cells lose the road and walk marked by streets; their gravel is
                        // removed by the final loop.
                        r.road[c] = false;
                        r.walk[c] = false;
                    } else if (Math.hypot(x + 0.5 - ra.x(), z + 0.5 - ra.z()) <= ra.radius()) {
                        r.road[c] = true;
                    }
                }
            }
        }
        for (V5Geometry.P j : r.junctions) {
            int x0 = Math.max(0, (int) Math.floor(j.x() - 8));
            int x1 = Math.min(w - 1, (int) Math.ceil(j.x() + 8));
            int z0 = Math.max(0, (int) Math.floor(j.z() - 8));
            int z1 = Math.min(h - 1, (int) Math.ceil(j.z() + 8));
            for (int z = z0; z <= z1; z++) {
                for (int x = x0; x <= x1; x++) {
                    int c = x + z * w;
                    // Only cells that are walk at this point become plaza, which keeps roundabout
                    // carriageway and islands out. nearJunction checks every junction, not only j.
                    if (r.walk[c] && nearJunction(r.junctions, x + 0.5, z + 0.5, 8)) r.plaza[c] = true;
                }
            }
        }
        // Resolves overlaps in priority order: road or island first, then plaza, then walk, then
        // gravel.
        for (int c = 0; c < w * h; c++) {
            if (r.road[c] || r.island[c]) {
                r.walk[c] = false;
                r.gravel[c] = false;
                r.plaza[c] = false;
            } else if (r.walk[c] || r.plaza[c]) {
                r.gravel[c] = false;
            }
            if (r.plaza[c]) r.walk[c] = false;
        }
        return r;
    }

    /** Points where two streets meet: sample points of one within 3 blocks of another street. */
    public static List<V5Geometry.P> junctions(List<V5Street> streets) {
        // FUSSWEG streets take no part. For each pair of other streets, every second sample point
        // of both is compared, and the first street's point from the closest pair under 3 blocks
        // becomes the candidate, so each pair yields at most one junction. A candidate within 12
        // blocks of an earlier junction is dropped, so the result depends on street order.
        List<V5Geometry.P> out = new ArrayList<>();
        for (int a = 0; a < streets.size(); a++) {
            V5Street sa = streets.get(a);
            if (sa.kind() == V5Street.Kind.FUSSWEG) continue;
            for (int b = a + 1; b < streets.size(); b++) {
                V5Street sb = streets.get(b);
                if (sb.kind() == V5Street.Kind.FUSSWEG) continue;
                double bestD = 3.0;
                V5Geometry.P best = null;
                for (int i = 0; i < sa.size(); i += 2) {
                    for (int k = 0; k < sb.size(); k += 2) {
                        double d = Math.hypot(sa.x(i) - sb.x(k), sa.z(i) - sb.z(k));
                        if (d < bestD) {
                            bestD = d;
                            best = sa.point(i);
                        }
                    }
                }
                if (best != null && !nearJunction(out, best.x(), best.z(), 12)) out.add(best);
            }
        }
        return out;
    }

    /** True when (x, z) lies within r of one of the junctions. */
    public static boolean nearJunction(List<V5Geometry.P> junctions, double x, double z, double r) {
        // Linear scan; the test is inclusive, so a point exactly r away counts.
        for (V5Geometry.P j : junctions) {
            if (Math.hypot(j.x() - x, j.z() - z) <= r) return true;
        }
        return false;
    }
}
