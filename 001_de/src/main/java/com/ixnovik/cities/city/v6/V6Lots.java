/*
 * Places catalog buildings along the streets of a V6 town. run walks each side of each street in
 * steps and skips some stretches at random by the district's open share. At each remaining spot
 * place draws a building by weight and hands it to tryPlace, which lines its front up with the
 * frontage and records the lot if V6Sites accepts the rectangle. All draws come from one random
 * stream seeded from the town seed, so street order and catalog order together decide the result.
 */
package com.ixnovik.cities.city.v6;

import com.ixnovik.cities.city.v5.V5Geometry.P;
import com.ixnovik.cities.city.v5.V5Street;
import com.ixnovik.cities.city.v5.V5TownPlan;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Building lots along the streets of a V6 town: each street side is walked from start to end and
 * at each free spot a catalog building is drawn by weight (its use against the district and the
 * street kind) and placed with its front to the street.
 */
final class V6Lots {
    private final V6Town t;
    private final List<V5TownPlan.Lot> lots;
    private final Random rng;

    V6Lots(V6Town t, List<V5TownPlan.Lot> lots) {
        this.t = t;
        this.lots = lots;
        // One random stream serves the open-stretch draws and the building draws.
        this.rng = new Random(t.seed ^ 0x1075L);
    }

    /** Walks both sides of every street and fills them with lots. */
    void run() {
        if (t.catalog.isEmpty()) return;
        for (V5Street s : t.streets) {
            // Footpaths and roundabouts never get lots.
            if (s.kind() == V5Street.Kind.FUSSWEG || s.kind() == V5Street.Kind.ROUNDABOUT) continue;
            for (int sideSign = -1; sideSign <= 1; sideSign += 2) {
                // Frontage starts 6 blocks after the street start and ends 6 before its end.
                double along = 6;
                while (along < s.length() - 6) {
                    int i = s.indexAt(along);
                    P n = s.tangent(i).perp().times(sideSign);
                    // Half the street's total width plus one, so lots begin one block past the
                    // street edge.
                    double out = s.kind().total / 2.0 + 1;
                    P a = s.point(i).plus(n.times(out));
                    P b = s.point(s.indexAt(along + 8)).plus(n.times(out));
                    // The lot's front faces back toward the street: a normal of (1, 0) puts the
                    // lot east of the street with its front on its west side.
                    V5TownPlan.Side facing = Math.abs(n.x()) >= Math.abs(n.z())
                            ? (n.x() > 0 ? V5TownPlan.Side.W : V5TownPlan.Side.E)
                            : (n.z() > 0 ? V5TownPlan.Side.N : V5TownPlan.Side.S);
                    int ax = (int) Math.floor(a.x());
                    int az = (int) Math.floor(a.z());
                    // The district is taken at the frontage start; outside the grid it is 0, and
                    // place then returns 0.
                    byte stufe = ax >= 0 && az >= 0 && ax < t.W && az < t.H ? t.district[ax + az * t.W] : 0;
                    // Open stretches skip 24 blocks at once.
                    if (rng.nextDouble() < openShare(stufe)) {
                        // Open stretches stay free for yards, fields and squares.
                        along += 24;
                        continue;
                    }
                    double used = place(s, a, b, facing, stufe);
                    // One free block follows each placed building; a failed spot advances 4
                    // blocks.
                    along += used > 0 ? used + 1 : 4;
                }
            }
        }
    }

    /** Share of frontage stretches left open in a district: dense in the old town, sparse on the land. */
    static double openShare(byte district) {
        // Unknown districts, NONE included, leave 40% open.
        return switch (district) {
            case 1, 2, 3 -> 0.05;
            case 4 -> 0.2;
            case 5 -> 0.3;
            case 6 -> 0.25;
            case 7 -> 0.8;
            default -> 0.4;
        };
    }

    /** Category of a catalog building from the words of its id and path. */
    String cat(V5TownPlan.Footprint f) {
        return category(f);
    }

    static String category(V5TownPlan.Footprint f) {
        String s = (f.id() + " " + f.path()).toLowerCase(Locale.ROOT);
        // Tests run in order and the first match wins: "wasserwerk" becomes supply although it
        // contains "werk", and an id such as "fabrik_laden" becomes trade, not shop.
        if (s.matches(".*(wasserwerk|waterworks|klaer|treatment|kraftwerk|trafo|saeger).*")) return "versorgung";
        if (s.matches(".*(rathaus|klinik|hospital|schule|kirche|zeughaus|trader|polizei|feuerwehr|fernmelde|observatorium|bahnhof).*")) return "sonder";
        if (s.matches(".*(fabrik|werk|halle|lager|depot|industrie|garage|werkstatt|tankstelle).*")) return "gewerbe";
        if (s.matches(".*(laden|shop|kiosk|imbiss|markt|cafe|bar_|restaurant|apotheke|baecker).*")) return "laden";
        if (s.matches(".*(bauernhof|farm|scheune|stall|hof_).*")) return "hof";
        if (s.contains("villa")) return "villa";
        if (s.matches(".*(block|hochhaus|mehrfamilien|wohnblock|plattenbau).*")) return "wohnblock";
        return "wohnen";
    }

    /**
     * Draws buildings for the frontage from a toward b and places the first that fits; returns the
     * frontage used, 0 when nothing was placed.
     */
    double place(V5Street strasse, P anfang, P ende, V5TownPlan.Side bauseite, byte stufe) {
        // District 0 (outside districts) never gets a building.
        if (stufe == 0) return 0;
        List<V5TownPlan.Footprint> candidates = new ArrayList<>();
        List<Double> weights = new ArrayList<>();
        double total = 0;
        for (V5TownPlan.Footprint f : t.catalog) {
            String c = cat(f);
            // Supply and special buildings never go on ordinary frontage.
            if (c.equals("versorgung") || c.equals("sonder")) continue;
            double w = weight(f, stufe, strasse.kind());
            // The negated test also drops NaN weights along with zero and negative ones.
            if (!(w > 0)) continue;
            candidates.add(f);
            weights.add(w);
            total += w;
        }
        // Up to five draws, with replacement, so a building that did not fit can be drawn again.
        for (int attempt = 0; attempt < 5 && total > 0; attempt++) {
            double pick = rng.nextDouble() * total;
            int k = 0;
            while (k < candidates.size() - 1 && (pick -= weights.get(k)) >= 0) k++;
            double used = tryPlace(candidates.get(k), strasse, anfang, ende, bauseite, stufe);
            if (used > 0) return used;
        }
        return 0;
    }

    /** Weight of a building for a district and street kind: its use against the place. */
    double weight(V5TownPlan.Footprint f, byte ebene, V5Street.Kind art) {
        String c = cat(f);
        // Ring roads count as main streets for shops and trade.
        boolean main = art == V5Street.Kind.MAIN || art == V5Street.Kind.RING;
        double w = switch (c) {
            case "laden" -> ebene <= 3 ? (main ? 4.0 : 2.0) : ebene == 4 ? 0.6 : 0.1;
            case "wohnblock" -> ebene == 2 || ebene == 3 ? 2.5 : ebene == 4 || ebene == 8 ? 1.2 : 0.2;
            case "wohnen" -> ebene == 1 ? 1.5 : ebene <= 3 ? 1.0 : ebene == 4 || ebene == 8 ? 3.0 : ebene == 5 ? 1.0 : 0.3;
            case "villa" -> ebene == 5 ? 4.0 : ebene == 4 ? 0.5 : 0.05;
            case "gewerbe" -> ebene == 6 ? 4.0 : main ? 0.4 : 0.1;
            case "hof" -> ebene == 7 ? 3.0 : 0.0;
            default -> 0.5;
        };
        // Small buildings suit the old town's narrow lots, large ones the outskirts.
        int size = Math.max(f.width(), f.depth());
        // An old-town shop 30 wide on a main street drops from 4.0 to 1.2.
        if (ebene == 1 && size > 24) w *= 0.3;
        if (ebene >= 6 && size < 10) w *= 0.5;
        return w;
    }

    /** Places the building with its front at the frontage; returns the frontage used or 0. */
    double tryPlace(V5TownPlan.Footprint f, V5Street strasse, P anfang, P ende, V5TownPlan.Side bauseite, byte ebene) {
        // On north or south fronts the footprint width runs along x, otherwise it is turned so
        // that its width still runs along the street.
        boolean ns = bauseite == V5TownPlan.Side.N || bauseite == V5TownPlan.Side.S;
        int w = ns ? f.width() : f.depth();
        int h = ns ? f.depth() : f.width();
        P d = ende.minus(anfang);
        int ax = (int) Math.floor(anfang.x());
        int az = (int) Math.floor(anfang.z());
        int x0;
        int z0;
        // The frontage start is the corner nearest the street: an N front extends south from it, S
        // north, W east and E west. Along the street the building extends toward the frontage end.
        switch (bauseite) {
            case N -> {
                x0 = d.x() >= 0 ? ax : ax - w + 1;
                z0 = az;
            }
            case S -> {
                x0 = d.x() >= 0 ? ax : ax - w + 1;
                z0 = az - h + 1;
            }
            case W -> {
                x0 = ax;
                z0 = d.z() >= 0 ? az : az - h + 1;
            }
            default -> {
                x0 = ax - w + 1;
                z0 = d.z() >= 0 ? az : az - h + 1;
            }
        }
        // Nothing is recorded unless V6Sites.free accepts the rectangle.
        if (!V6Sites.free(t, x0, z0, w, h, 1)) return 0;
        V5TownPlan.Lot lot = new V5TownPlan.Lot(V6Sites.placement(t, lots.size()), f.id(), x0, z0, w, h, bauseite);
        lots.add(lot);
        V6Sites.occupy(t, lot);
        // Returns the building's extent along the street, which run adds to its position.
        return ns ? w : h;
    }
}
