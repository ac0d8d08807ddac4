/*
 * Builds the list of life scenes for a town by claiming open fillers near landmarks. `place` works
 * in a fixed order: a checkpoint inside each entrance, then the hospital, cemetery, sports ground,
 * armoury or trader, school, radio station and park, then gardens and rural scenes around each
 * tile hub. Earlier scenes claim fillers first. `take` removes whatever it claims from the shared
 * `fillers` list and may append cut-off remainders to it. The `scenes` built so far keep later
 * claims at least 70 units away.
 */
package com.ixnovik.cities.city.v6;

import com.ixnovik.cities.city.v5.V5Geometry;
import com.ixnovik.cities.city.v5.V5TownPlan;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * V6 story: turns lots, open fillers and town landmarks into life scenes.
 */
final class V6Story {
    private V6Story() {}

    /**
     * Filler kinds that `take` may claim; any other kind is skipped however close it lies.
     */
    static final java.util.Set<String> OPEN = java.util.Set.of("brache", "garten_klein", "kleingarten",
            "camp", "acker", "weide", "wiese", "spielplatz", "basketball", "parkplatz", "lager", "schrott");
    /**
     * Kinds large enough to be cut down to the scene's size, giving the leftover strips back as
     * new fillers; other open kinds are used up whole.
     */
    static final java.util.Set<String> SPLITS = java.util.Set.of("acker", "weide", "wiese", "brache",
            "kleingarten", "garten_klein");

    static List<V5TownPlan.Scene> place(V6Town town, List<V5TownPlan.Lot> lots, List<V5TownPlan.Filler> fillers) {
        List<V5TownPlan.Scene> scenes = new ArrayList<>();
        // Each gate aims its checkpoint 70 to 109 steps along the inward vector, drawing one value
        // from the town's random source per gate.
        for (V6Shape.Gate g : town.shape.entrances())
            take(town, fillers, scenes, "checkpoint", g.point().plus(g.inward().times(70 + town.rng.nextInt(40))), 90, 12);

        V5Geometry.P hospital = centreOf(lots, "megaklinik");
        if (hospital == null) hospital = centreOf(lots, "hospital_1");
        if (hospital != null) {
            take(town, fillers, scenes, "lazarett", hospital, 160, 12);
            take(town, fillers, scenes, "heli", hospital, 200, 13);
        }

        V5TownPlan.Filler cemetery = filler(fillers, "friedhof");
        if (cemetery != null) {
            // The grave sits a quarter of the way along the cemetery and three quarters deep; the
            // cemetery filler itself is not removed from the list.
            scenes.add(scene("grab", local(cemetery, along(cemetery) / 4.0, depth(cemetery) * 0.75), 10));
            take(town, fillers, scenes, "feuer", centre(cemetery), 200, 8);
        }
        V5TownPlan.Filler sports = filler(fillers, "sportplatz");
        if (sports != null) scenes.add(scene("camp", centre(sports), 13));

        V5Geometry.P army = centreOf(lots, "zeughaus");
        if (army == null) army = centreOf(lots, "trader");
        if (army != null) take(town, fillers, scenes, "gefecht", army, 160, 11);

        V5Geometry.P school = centreOf(lots, "schule");
        if (school != null) take(town, fillers, scenes, "bus", school, 140, 10);

        V5Geometry.P station = centreOf(lots, "fernmelde");
        if (station == null) station = centreOf(lots, "observatorium");
        if (station != null) take(town, fillers, scenes, "funk", station, 160, 9);

        V5TownPlan.Filler park = filler(fillers, "park");
        if (park != null) {
            scenes.add(scene("picknick", local(park, along(park) * 0.2, depth(park) / 2.0), 7));
            scenes.add(scene("abwurf", local(park, along(park) * 0.8, depth(park) / 2.0), 9));
        }

        // Tiles, `tileRole` and `hub` are read by the same index, so both arrays must be at least
        // as long as the tile list.
        for (int i = 0; i < town.shape.tiles().size(); i++) {
            String role = town.tileRole[i];
            V5Geometry.P hub = town.hub[i];
            if (role.equals("wohnen") || role.equals("villen"))
                take(town, fillers, scenes, "garten", hub, 260, 11);
            if (role.equals("land")) {
                take(town, fillers, scenes, "wohnmobil", hub, 260, 10);
                take(town, fillers, scenes, "hochsitz", hub, 320, 7);
            }
        }
        return scenes;
    }

    static V5TownPlan.Filler filler(List<V5TownPlan.Filler> fillers, String kind) {
        for (V5TownPlan.Filler f : fillers) if (f.kind().equals(kind)) return f;
        return null;
    }

    static V5Geometry.P centre(V5TownPlan.Filler f) {
        return new V5Geometry.P(f.x0() + f.w() / 2.0, f.z0() + f.h() / 2.0);
    }

    /**
     * When the facing has a nonzero dz, the front edge runs along x, so the width is the along
     * size and the height is the depth.
     */
    static int along(V5TownPlan.Filler f) {
        return f.facing().dz != 0 ? f.w() : f.h();
    }

    static int depth(V5TownPlan.Filler f) {
        return f.facing().dz != 0 ? f.h() : f.w();
    }

    /**
     * Maps offsets measured from the filler's front corner to world coordinates; S, W and E mirror
     * or swap axes. For example, facing E with a=10 and depth=5 gives (x0+w-5, z0+10).
     */
    static V5Geometry.P local(V5TownPlan.Filler f, double a, double depth) {
        return switch (f.facing()) {
            case N -> new V5Geometry.P(f.x0() + a, f.z0() + depth);
            case S -> new V5Geometry.P(f.x0() + f.w() - a, f.z0() + f.h() - depth);
            case W -> new V5Geometry.P(f.x0() + depth, f.z0() + f.h() - a);
            case E -> new V5Geometry.P(f.x0() + f.w() - depth, f.z0() + a);
        };
    }

    static V5TownPlan.Scene scene(String kind, V5Geometry.P p, int radius) {
        return new V5TownPlan.Scene(kind, p.x(), p.z(), radius);
    }

    /**
     * Matches by substring on `buildingId` and returns the centre of the first matching lot, or
     * null if none match.
     */
    static V5Geometry.P centreOf(List<V5TownPlan.Lot> lots, String word) {
        for (V5TownPlan.Lot lot : lots) if (lot.buildingId().contains(word))
            return new V5Geometry.P(lot.x0() + lot.w() / 2.0, lot.z0() + lot.h() / 2.0);
        return null;
    }

    static V5Geometry.P centreOfFiller(List<V5TownPlan.Filler> fillers, String kind) {
        for (V5TownPlan.Filler f : fillers) if (f.kind().equals(kind))
            return new V5Geometry.P(f.x0() + f.w() / 2.0, f.z0() + f.h() / 2.0);
        return null;
    }

    static void take(V6Town town, List<V5TownPlan.Filler> fillers, List<V5TownPlan.Scene> scenes,
                     String kind, V5Geometry.P c, double maxDist, int radius) {
        V5TownPlan.Filler best = null;
        // `maxDist` is an exclusive bound, and on equal distance the earlier filler in the list
        // wins.
        double bestDist = maxDist;
        for (V5TownPlan.Filler f : fillers) {
            if (!OPEN.contains(f.kind())) continue;
            // The short side must fit the scene's diameter plus 2; with radius 12 that means at
            // least 26.
            if (Math.min(f.w(), f.h()) < 2 * radius + 2) continue;
            V5Geometry.P fc = new V5Geometry.P(f.x0() + f.w() / 2.0, f.z0() + f.h() / 2.0);
            double d = fc.dist(c);
            if (d >= bestDist) continue;
            boolean clear = true;
            for (V5TownPlan.Scene s : scenes)
                clear &= Math.hypot(s.x() - fc.x(), s.z() - fc.z()) > 70;
            if (!clear) continue;
            bestDist = d;
            best = f;
        }
        if (best == null) return;
        // The claimed filler is removed before splitting, so it can never be claimed twice.
        fillers.remove(best);
        int requested = 2 * radius + 6;
        // Pads the diameter by 6 and rounds it up to a multiple of 16. Radius 12 gives 30, which
        // becomes 32.
        int cut = 16 * (int) Math.ceil(requested / 16.0);
        int along = along(best);
        int depth = depth(best);
        // Splits only if one side leaves at least a 16-wide strip beyond the cut, for example 48
        // or more when the cut is 32.
        boolean split = SPLITS.contains(best.kind()) && (along >= cut + 16 || depth >= cut + 16);
        if (!split) {
            scenes.add(new V5TownPlan.Scene(kind, best.x0() + best.w() / 2.0, best.z0() + best.h() / 2.0, radius));
            return;
        }

        int cutAlong = Math.min(cut, along);
        int cutDepth = Math.min(cut, depth);
        // Centres the cut along the front edge at depth 0. Example: along 80, depth 40, cut 32
        // gives alongStart 24.
        int alongStart = (along - cutAlong) / 2;
        int[] rect = rect(best, alongStart, 0, cutAlong, cutDepth);
        scenes.add(new V5TownPlan.Scene(kind, rect[0] + rect[2] / 2.0, rect[1] + rect[3] / 2.0, radius));

        int[][] remainders = {
                {0, 0, alongStart, depth},
                {alongStart + cutAlong, 0, along - alongStart - cutAlong, depth},
                {alongStart, cutDepth, cutAlong, depth - cutDepth}
        };
        for (int[] r : remainders) {
            // Strips narrower than 16 are dropped. In the example, the side strips 24×40 return
            // and the back strip 32×8 is lost.
            if (r[2] < 16 || r[3] < 16) continue;
            int[] abs = rect(best, r[0], r[1], r[2], r[3]);
            // Remainders go to the end of the list with the original kind and facing, so later
            // calls can claim them.
            fillers.add(new V5TownPlan.Filler(best.kind(), abs[0], abs[1], abs[2], abs[3], best.facing()));
        }
    }

    /**
     * Inverse of `local` for rectangles. It returns {x, z, width, height}, and for W and E the
     * along and depth sizes trade places as height and width.
     */
    static int[] rect(V5TownPlan.Filler f, int along, int depth, int alongSize, int depthSize) {
        return switch (f.facing()) {
            case N -> new int[] {f.x0() + along, f.z0() + depth, alongSize, depthSize};
            case S -> new int[] {f.x0() + f.w() - (along + alongSize), f.z0() + f.h() - (depth + depthSize), alongSize, depthSize};
            case W -> new int[] {f.x0() + depth, f.z0() + f.h() - (along + alongSize), depthSize, alongSize};
            case E -> new int[] {f.x0() + f.w() - (depth + depthSize), f.z0() + along, depthSize, alongSize};
        };
    }
}
