package de.calsator.leistung;

import com.ixnovik.roadnetwork.corridor.CorridorNetwork;

import java.util.List;

/**
 * Naechster Punkt auf einem Korridor: projiziert einen Punkt auf die Abschnitte der Korridore
 * und liefert den naechsten Treffer innerhalb der gesuchten Entfernung.
 */
public final class Korridor {

    private Korridor() {}

    /** Korridore, die schon an ihrem Gehaeuse gescheitert sind. */
    public static long strassen;
    /** Abschnitte, die an ihrem eigenen Gehaeuse gescheitert sind. */
    public static long uebersprungen;
    /** Abschnitte, die wirklich gemessen wurden. */
    public static long abschnitte;

    /** Je Thread gemerkte Gehaeuse {minX, maxX, minZ, maxZ}, nach Identitaet der Abschnittsliste. */
    private static final ThreadLocal<java.util.IdentityHashMap<List<?>, double[]>> KAESTEN =
            ThreadLocal.withInitial(java.util.IdentityHashMap::new);

    /** Gehaeuse einer Abschnittsliste: {minX, maxX, minZ, maxZ}. */
    private static double[] kasten(List<CorridorNetwork.Sample> c) {
        // Infinities let the first sample set all four bounds; an empty list leaves an inverted
        // box that every point lies outside of, so such a corridor is always skipped.
        double x0 = Double.POSITIVE_INFINITY;
        double x1 = Double.NEGATIVE_INFINITY;
        double z0 = Double.POSITIVE_INFINITY;
        double z1 = Double.NEGATIVE_INFINITY;
        for (int s = 0; s < c.size(); ++s) {
            var p = c.get(s);
            x0 = Math.min(x0, p.x()); x1 = Math.max(x1, p.x());
            z0 = Math.min(z0, p.z()); z1 = Math.max(z1, p.z());
        }
        return new double[]{x0, x1, z0, z1};
    }

    /**
     * Wie {@link #original}, ueberspringt aber Korridore und Abschnitte, deren Gehaeuse weiter als
     * die gesuchte Entfernung entfernt liegt.
     *
     * Ergebnis: {x, z, Hoehe, Entfernung, Richtung x, Richtung z, Korridorindex} oder null.
     */
    public static double[] existingProjection(List<CorridorNetwork.Corridor> corridors,
            double fx, double fz, double need, java.util.function.BiPredicate<Double, Double> grenze) {
        double[] best = null;
        var kaesten = KAESTEN.get();
        // The whole per-thread cache is dropped at once when it grows past the limit; being per
        // thread, it is never shared between threads.
        if (kaesten.size() > KorridorGrenze.grenze()) kaesten.clear(); // Cache leeren, bevor er zu gross wird
        for (int ci = 0; ci < corridors.size(); ++ci) {
            var c = corridors.get(ci).samples();
            var k = kaesten.get(c);
            // Boxes are keyed by list identity, so an equal but distinct list gets and keeps its
            // own box.
            if (k == null) { k = kasten(c); kaesten.put(c, k); }
            // Liegt der Punkt zu weit vom Gehaeuse des ganzen Korridors, kann kein Abschnitt treffen.
            double eng = (best == null ? need : Math.min(need, best[3])) + 1e-6;
            // Per-axis distance from the point to the box, 0 when inside that range; e.g. box x
            // 10..20 and fx 25 give kdx 5.
            double kdx = fx < k[0] ? k[0] - fx : fx > k[1] ? fx - k[1] : 0.0;
            double kdz = fz < k[2] ? k[2] - fz : fz > k[3] ? fz - k[3] : 0.0;
            // Every segment lies inside the corridor's box, so the box distance is a lower bound
            // and skipping here never drops a hit the full scan would find; the cheap per-axis
            // tests come before the squared one.
            if (kdx > eng || kdz > eng || kdx * kdx + kdz * kdz > eng * eng) { strassen += 1; continue; }
            for (int s = 0; s + 1 < c.size(); ++s) {
                var a = c.get(s); var b = c.get(s + 1);
                // Segments touching a SHARED sample are never measured; with a predicate only
                // EARTHWORK-to-EARTHWORK segments count.
                if (a.kind() == CorridorNetwork.Kind.SHARED || b.kind() == CorridorNetwork.Kind.SHARED) continue;
                if (grenze != null && !(a.kind() == CorridorNetwork.Kind.EARTHWORK && b.kind() == CorridorNetwork.Kind.EARTHWORK)) continue;
                double ax = a.x();
                double az = a.z();
                double bx = b.x();
                double bz = b.z();
                // Gehaeuse des einzelnen Abschnitts gegen das Suchfenster pruefen.
                double fenster = (best == null ? need : Math.min(need, best[3])) + 1e-6;
                double ix = Math.min(ax, bx);
                double ixz = Math.max(ax, bx);
                double iz0 = Math.min(az, bz);
                double izz = Math.max(az, bz);
                double idx = fx < ix ? ix - fx : fx > ixz ? fx - ixz : 0.0;
                double idz = fz < iz0 ? iz0 - fz : fz > izz ? fz - izz : 0.0;
                if (idx > fenster || idz > fenster || idx * idx + idz * idz > fenster * fenster) { uebersprungen += 1; continue; }
                abschnitte += 1;
                double dx = bx - ax;
                double dz = bz - az;
                double len2 = dx * dx + dz * dz;
                // t is clamped to 0..1 so the point stays on the segment; a near-zero segment uses
                // a. E.g. a (0,0), b (10,0), point (4,3) give t 0.4, point (4,0), distance 3.
                double t = len2 <= 1e-9 ? 0.0 : Math.max(0.0, Math.min(1.0, ((fx - ax) * dx + (fz - az) * dz) / len2));
                double cx = ax + dx * t;
                double cz = az + dz * t;
                double dist = Math.hypot(fx - cx, fz - cz);
                // Negated form also rejects a NaN distance; strict less-than keeps the earliest
                // corridor and segment on ties.
                if (!(dist <= need && (best == null || dist < best[3]))) continue;
                // The predicate runs only for a candidate that would otherwise win.
                if (grenze != null && !grenze.test(cx, cz)) continue;
                double seedY = (a.halfY() + (b.halfY() - a.halfY()) * t) / 2.0;
                // The floor keeps the division finite for zero-length segments, where the
                // direction comes out as (0,0).
                double length = Math.max(1.0e-6, Math.sqrt(len2));
                best = new double[]{cx, cz, seedY, dist, dx / length, dz / length, (double) ci};
            }
        }
        return best;
    }

    /**
     * Die Projektion ohne Gehaeuse: misst jeden Abschnitt jedes Korridors.
     *
     * Ergebnis: {x, z, Hoehe, Entfernung, Richtung x, Richtung z, Korridorindex} oder null.
     */
    public static double[] original(List<CorridorNetwork.Corridor> corridors,
            double fx, double fz, double need, java.util.function.BiPredicate<Double, Double> grenze) {
        double[] best = null;
        for (int ci = 0; ci < corridors.size(); ++ci) {
            var c = corridors.get(ci).samples();
            for (int s = 0; s + 1 < c.size(); ++s) {
                var a = c.get(s); var b = c.get(s + 1);
                if (a.kind() == CorridorNetwork.Kind.SHARED || b.kind() == CorridorNetwork.Kind.SHARED) continue;
                if (grenze != null && !(a.kind() == CorridorNetwork.Kind.EARTHWORK && b.kind() == CorridorNetwork.Kind.EARTHWORK)) continue;
                double dx = b.x() - a.x();
                double dz = b.z() - a.z();
                double len2 = dx * dx + dz * dz;
                double t = len2 <= 1e-9 ? 0.0 : Math.max(0.0, Math.min(1.0, ((fx - a.x()) * dx + (fz - a.z()) * dz) / len2));
                double cx = a.x() + dx * t;
                double cz = a.z() + dz * t;
                double dist = Math.hypot(fx - cx, fz - cz);
                if (!(dist <= need && (best == null || dist < best[3]))) continue;
                if (grenze != null && !grenze.test(cx, cz)) continue;
                double seedY = (a.halfY() + (b.halfY() - a.halfY()) * t) / 2.0;
                double length = Math.max(1.0e-6, Math.sqrt(len2));
                best = new double[]{cx, cz, seedY, dist, dx / length, dz / length, (double) ci};
            }
        }
        return best;
    }
}
