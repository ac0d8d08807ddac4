/*
 * Runs after the streets exist and cleans them up. Non-primary streets that are too short are
 * dropped, and clashing ids get a numeric suffix. Each end of a street that meets no other street
 * and no roundabout gets a small roundabout. finish replaces t.streets and appends to
 * t.roundabouts. Because hasTurning reads that same list, a circle added for one street end can
 * already count as the turning for a nearby end checked later in the loop.
 */
package com.ixnovik.cities.city.v6;

import com.ixnovik.cities.city.v5.V5Geometry.P;
import com.ixnovik.cities.city.v5.V5Street;
import com.ixnovik.cities.city.v5.V5TownPlan;

import java.util.ArrayList;
import java.util.List;

/**
 * Tidies the street net of a V6 town: drops stubs, keeps the street ids unique and gives every
 * dead end without room to turn a turning circle.
 */
final class V6Network {
    /** Streets shorter than this are dropped (primary streets are kept). */
    static final double MIN_LENGTH = 16.0;
    /** Radius of a turning circle at a dead end. */
    static final double TURNING_RADIUS = 7.0;

    private V6Network() {
    }

    static void finish(V6Town t) {
        // kept holds the surviving streets in their original order, and ids holds every id handed
        // out so far.
        List<V5Street> kept = new ArrayList<>();
        java.util.Set<String> ids = new java.util.HashSet<>();
        for (V5Street s : t.streets) {
            boolean primary = s.kind() == V5Street.Kind.MAIN || s.kind() == V5Street.Kind.RING;
            if (!primary && s.length() < MIN_LENGTH) continue;
            String id = s.id();
            // Set.add returns false for an id already used, so a second "x" becomes "x_2" and a
            // third becomes "x_3". A suffixed id that is also taken moves on to the next number.
            for (int n = 2; !ids.add(id); n++) id = s.id() + "_" + n;
            // Only renamed streets are rebuilt. Unchanged ones keep their own object.
            kept.add(id.equals(s.id()) ? s : new V5Street(id, s.kind(), s.points()));
        }
        t.streets = kept;
        for (V5Street s : kept) {
            // Ring, roundabout and footpath streets never receive turning circles.
            if (s.kind() == V5Street.Kind.RING || s.kind() == V5Street.Kind.ROUNDABOUT || s.kind() == V5Street.Kind.FUSSWEG) continue;
            // Only the two end points are tested. For a one-point street both indices are 0, and
            // the second test finds the circle the first one just added.
            for (int end : new int[]{0, s.size() - 1}) {
                P p = s.point(end);
                if (!hasTurning(p, s, kept, t.roundabouts)) {
                    t.roundabouts.add(new V5TownPlan.Roundabout(p.x(), p.z(), TURNING_RADIUS));
                }
            }
        }
    }

    /**
     * True when a street end can be turned at: it meets another street within 4 blocks or an
     * existing roundabout already covers it.
     */
    static boolean hasTurning(P end, V5Street own, List<V5Street> all, List<V5TownPlan.Roundabout> roundabouts) {
        for (V5TownPlan.Roundabout r : roundabouts) {
            // A roundabout covers an end up to its radius plus 2 blocks away, so a turning circle
            // of radius 7 reaches 9 blocks.
            if (Math.hypot(r.x() - end.x(), r.z() - end.z()) <= r.radius() + 2) return true;
        }
        for (V5Street s : all) {
            if (s == own) continue;
            // Only every second point of the other street is sampled. The reach is 4 plus half the
            // kind's total, so a total of 6 gives 7 blocks.
            for (int i = 0; i < s.size(); i += 2) {
                if (Math.hypot(s.x(i) - end.x(), s.z(i) - end.z()) <= 4.0 + s.kind().total / 2.0) return true;
            }
        }
        return false;
    }
}
