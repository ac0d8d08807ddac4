/*
 * Places the town's own buildings into a shared lot list. place puts the water plants first, then
 * walks the civic words in list order. Every placement goes through fit, which scans candidate
 * corners on a 4-block grid in all four orientations. A candidate is kept only if the district and
 * clearance at its centre pass, it fronts a street, and its rectangle plus gap is free. The
 * best-scoring candidate becomes a lot and its cells are marked taken at once, so each later
 * search sees the earlier lots. That is why list order acts as priority.
 */
package com.ixnovik.cities.city.v6;

import com.ixnovik.cities.city.v5.V5Geometry.P;
import com.ixnovik.cities.city.v5.V5TownPlan;

import java.util.List;
import java.util.Objects;
import java.util.function.IntPredicate;

/**
 * Sites of the town's own buildings: the waterworks and the treatment plant, then the public
 * buildings (hospital, school, town hall, armoury, trader ...) near the old town. Each search
 * scores every free place of the wanted size in the allowed districts and takes the best.
 */
public final class V6Sites {
    /** Scores a place by its distance to the anchor (or the node) and its clearance from the town edge. */
    @FunctionalInterface
    public interface Score {
        double score(double dist, double ground);
    }

    /** A chosen place: the lot and its score. */
    public record Fit(V5TownPlan.Lot lot, double score) {
        public Fit {
            Objects.requireNonNull(lot, "lot");
        }
    }

    /** Words of the public buildings placed near the old town, in order of priority. */
    static final List<String> CIVIC = List.of("rathaus", "megaklinik", "hospital", "klinik", "schule", "zeughaus",
            "trader", "kirche", "polizei", "feuerwehr", "fernmelde", "observatorium", "bahnhof");

    private final V6Town t;
    private final List<V5TownPlan.Lot> lots;

    /**
     * lots is kept by reference and appended to, so the caller's list receives every new lot.
     */
    V6Sites(V6Town t, List<V5TownPlan.Lot> lots) {
        this.t = t;
        this.lots = lots;
    }

    /** Places the supply buildings, then the public buildings. */
    void place() {
        plant();
        for (String word : CIVIC) {
            V5TownPlan.Footprint fp = find(word);
            // find matches substrings and returns the first catalog hit. "klinik" may return the
            // same footprint as "megaklinik", and placed then skips it.
            if (fp == null || placed(fp.id())) continue;
            // Districts 1 to 3 only. Being 100 blocks from the node costs 5 points, while a
            // clearance of 200 adds 1, so closeness to the node dominates.
            building(fp.id(), l -> l == 1 || l == 2 || l == 3, (dist, ground) -> -dist / 20.0 + ground / 200.0);
        }
    }

    /** The waterworks (anchored toward the water side of the town) and the treatment plant beside it. */
    void plant() {
        P water = waterSide();
        V5TownPlan.Footprint works = find("wasserwerk");
        if (works == null) works = find("waterworks");
        if (works != null) {
            // The waterworks is always searched as 18 by 18 in districts 6 to 8, measured from the
            // water-side outline point. It needs a clearance of 4 and a 3-block gap.
            fit(18, 18, works, l -> l == 6 || l == 7 || l == 8, (dist, ground) -> -dist / 10.0, 4, true, 3, water, false);
        }
        V5TownPlan.Footprint plant = find("klaer");
        if (plant == null) plant = find("treatment");
        if (plant != null) {
            fit(plant.width(), plant.depth(), plant, l -> l == 6 || l == 7 || l == 8,
                    (dist, ground) -> -dist / 8.0, 4, true, 3, water, false);
        }
    }

    /** Places the catalog building with this id in an allowed district; null when none fits. */
    private Fit building(String id, IntPredicate ok, Score score) {
        for (V5TownPlan.Footprint fp : t.catalog) {
            // Only an exact id match counts here. The lot uses the footprint's own size, a
            // clearance of 4 and a gap of 2, and is measured from the node.
            if (fp.id().equals(id)) return fit(fp.width(), fp.depth(), fp, ok, score, 4, true, 2, null, false);
        }
        return null;
    }

    /**
     * The best place for a building of w by h (for a north or south front; swapped for east and
     * west): every cell ground and free, clearance at least blocked, the district at its centre
     * accepted by ok. With anchor the lot must front a street; without allowNeighbors it keeps gap
     * blocks from other lots. dist is measured from anchorPoint (the node when null). The chosen
     * lot is added and its cells taken.
     */
    Fit fit(int w, int h, V5TownPlan.Footprint fp, IntPredicate ok, Score score, int blocked, boolean anchor,
            int gap, P anchorPoint, boolean allowNeighbors) {
        P target = anchorPoint != null ? anchorPoint : t.node;
        Fit best = null;
        // Corners step by 4 blocks. The loop bound uses the smaller side so that both orientations
        // are reached, and each side's exact size is checked just below.
        for (int z0 = 0; z0 + Math.min(w, h) <= t.H; z0 += 4) {
            for (int x0 = 0; x0 + Math.min(w, h) <= t.W; x0 += 4) {
                for (V5TownPlan.Side side : V5TownPlan.Side.values()) {
                    boolean ns = side == V5TownPlan.Side.N || side == V5TownPlan.Side.S;
                    int lw = ns ? w : h;
                    int lh = ns ? h : w;
                    if (x0 + lw > t.W || z0 + lh > t.H) continue;
                    // District and clearance are read only at the lot's centre cell.
                    int cx = x0 + lw / 2;
                    int cz = z0 + lh / 2;
                    int ci = cx + cz * t.W;
                    // Without a district map nothing passes, and fit returns null.
                    if (t.district == null || !ok.test(t.district[ci]) || t.clearance[ci] < blocked) continue;
                    if (anchor && !fronts(t, x0, z0, lw, lh, side)) continue;
                    if (!free(t, x0, z0, lw, lh, allowNeighbors ? 0 : gap)) continue;
                    double s = score.score(Math.hypot(cx + 0.5 - target.x(), cz + 0.5 - target.z()), t.clearance[ci]);
                    // A strict comparison keeps the first of equal scores in scan order: z, then
                    // x, then side.
                    if (best == null || s > best.score()) {
                        // The lot id counts the lots already placed, so ids follow placement
                        // order.
                        best = new Fit(new V5TownPlan.Lot(placement(t, lots.size()), fp.id(), x0, z0, lw, lh, side), s);
                    }
                }
            }
        }
        if (best != null) {
            // Adding and occupying before returning lets the next search avoid this lot.
            lots.add(best.lot());
            occupy(t, best.lot());
        }
        return best;
    }

    private boolean placed(String id) {
        for (V5TownPlan.Lot lot : lots) if (lot.buildingId().equals(id)) return true;
        return false;
    }

    private V5TownPlan.Footprint find(String word) {
        for (V5TownPlan.Footprint fp : t.catalog) if (fp.id().contains(word)) return fp;
        return null;
    }

    /** The outline point nearest the industry or land tile (the low side where the water runs). */
    private P waterSide() {
        P toward = null;
        for (int i = 0; i < t.tileRole.length; i++) {
            // When several tiles qualify, the last one in tile order wins.
            if (t.tileRole[i].equals("gewerbe") || t.tileRole[i].equals("land")) toward = t.hub[i];
        }
        List<P> outline = t.shape.outline();
        // With no such tile, the seed picks an outline point. floorMod keeps the index
        // non-negative for negative seeds.
        if (toward == null) return outline.get((int) Math.floorMod(t.seed, (long) outline.size()));
        P best = outline.get(0);
        for (P p : outline) if (p.dist(toward) < best.dist(toward)) best = p;
        return best;
    }

    static String placement(V6Town t, int index) {
        return t.cityId + "/lot_" + index;
    }

    /** True when every cell of the rectangle grown by gap is inside, ground and not taken. */
    static boolean free(V6Town t, int x0, int z0, int w, int h, int gap) {
        // The lot itself must lie inside the plan; only the gap ring may run past the edge.
        if (x0 < 0 || z0 < 0 || x0 + w > t.W || z0 + h > t.H) return false;
        for (int z = z0 - gap; z < z0 + h + gap; z++) {
            for (int x = x0 - gap; x < x0 + w + gap; x++) {
                boolean inside = x >= x0 && x < x0 + w && z >= z0 && z < z0 + h;
                if (x < 0 || z < 0 || x >= t.W || z >= t.H) {
                    if (inside) return false;
                    continue;
                }
                int i = x + z * t.W;
                if (inside && (!t.ground[i] || t.taken[i])) return false;
                // The gap ring may hold streets and open ground, but no other lot.
                if (!inside && t.taken[i] && (t.raster == null || !t.raster.used(i)) && t.ground[i]) return false;
            }
        }
        return true;
    }

    /** True when the cells just outside the lot's front (1 to 3 blocks out) touch a street. */
    static boolean fronts(V6Town t, int x0, int z0, int w, int h, V5TownPlan.Side side) {
        // Without a street raster, every position counts as fronting.
        if (t.raster == null) return true;
        for (int k = 1; k <= 3; k++) {
            int n = side == V5TownPlan.Side.N || side == V5TownPlan.Side.S ? w : h;
            // About five points along the front are sampled: a width of 18 steps by 4, giving j =
            // 0, 4, 8, 12 and 16.
            for (int j = 0; j < n; j += Math.max(1, n / 4)) {
                int x = switch (side) {
                    case N, S -> x0 + j;
                    case W -> x0 - k;
                    case E -> x0 + w - 1 + k;
                };
                int z = switch (side) {
                    case N -> z0 - k;
                    case S -> z0 + h - 1 + k;
                    case W, E -> z0 + j;
                };
                if (x < 0 || z < 0 || x >= t.W || z >= t.H) continue;
                int i = x + z * t.W;
                if (t.raster.road[i] || t.raster.walk[i] || t.raster.plaza[i]) return true;
            }
        }
        return false;
    }

    /** Marks the lot's cells as taken. */
    static void occupy(V6Town t, V5TownPlan.Lot lot) {
        for (int z = lot.z0(); z < lot.z0() + lot.h(); z++)
            for (int x = lot.x0(); x < lot.x0() + lot.w(); x++)
                t.taken[x + z * t.W] = true;
    }
}
