package de.calsator.stadtbild.plan;

import com.ixnovik.cities.city.v5.V5Geometry;
import com.ixnovik.cities.city.v5.V5Raster;
import com.ixnovik.cities.city.v5.V5Street;
import com.ixnovik.cities.city.v5.V5TownPlan;

import de.calsator.stadtbild.Welt;

import java.util.ArrayList;
import java.util.List;

/**
 * Höfe &amp; Felder — Bauernhöfe an den Straßen und Feldmuster um die Höfe herum.
 *
 * <p>Nah am Hof liegen Acker und Weide, weiter draußen Weide und Wiese, ganz außen nur Wiese.
 * Hühnerhof und Gewächshaus bleiben nur dicht an einem Hof stehen.</p>
 */
public final class Hoefe {
    /**
     * Schalter ({@code -Db7.stadtbild.hoefe=false}) — zusätzlich hinter
     * {@link de.calsator.stadtbild.Welt#AN Welt.AN}.
     */
    private static final boolean SCHALTER = !"false".equalsIgnoreCase(System.getProperty("b7.stadtbild.hoefe"));

    public static boolean an() {
        return SCHALTER && Welt.AN;
    }

    private Hoefe() {}

    /** Mindestabstand zwischen zwei Höfen. */
    static final double ABSTAND = 150;

    /** Bis zu diesem Abstand vom Hof: Acker oder Weide. */
    static final double FLUR = 160;

    /** Bis zu diesem Abstand vom Hof: Weide oder Wiese; weiter weg nur Wiese. */
    static final double WEIDE = 280;

    /** Steht hier ein Hof, an den sich Felder hängen lassen? */
    public static boolean istHof(String id) {
        String k = Nutzung.kurz(id);
        return k.equals("barn01") || k.equals("farmbarn") || k.equals("dtc_hofgruen_t3")
                || k.equals("countryfarmhouseyard1") || k.equals("balconybrickgablefarmhouse4");
    }

    /** Wo stehen die Höfe? Mittelpunkte der Hof-Grundstücke und der Bauernhof-Filler. */
    static List<double[]> hofstellen(List<V5TownPlan.Lot> lots, List<V5TownPlan.Filler> fillers) {
        List<double[]> r = new ArrayList<>();
        for (V5TownPlan.Lot l : lots) {
            if (!istHof(l.buildingId())) continue;
            r.add(new double[]{l.x0() + l.w() / 2.0, l.z0() + l.h() / 2.0});
        }
        for (V5TownPlan.Filler f : fillers) {
            if (!"bauernhof".equals(f.kind())) continue;
            r.add(new double[]{f.x0() + f.w() / 2.0, f.z0() + f.h() / 2.0});
        }
        return r;
    }

    /**
     * Returns Double.MAX_VALUE for an empty list, so with no farm every distance test counts as
     * far: fields then all become meadow, and setzen accepts the first farm wherever land allows.
     */
    static double naechster(List<double[]> hoefe, double x, double z) {
        double d = Double.MAX_VALUE;
        for (double[] h : hoefe) d = Math.min(d, Math.hypot(h[0] - x, h[1] - z));
        return d;
    }

    /**
     * Höfe — am Ortsrand, mit der Tür zur Straße. Entlang jeder Straße (ohne Kreisel, Fußwege und
     * Zufahrten) wird beidseitig geprüft, ob dahinter Land liegt und kein Hof näher als
     * {@link #ABSTAND} steht; passt eine 48×32-Fläche frei hin, wird dort ein Bauernhof gesetzt.
     */
    public static List<V5TownPlan.Filler> setzen(int w, int h, byte[] klasse, boolean[] innerhalb,
                                                  boolean[] gesperrt, double[] abstand, V5Raster raster,
                                                  List<V5Street> strassen, List<V5TownPlan.Lot> lots,
                                                  List<V5TownPlan.Filler> fillers) {
        List<V5TownPlan.Filler> out = new ArrayList<>();

        // Ohne eine einzige Land-Zelle (Klasse 7) gibt es keinen Hof.
        boolean land = false;
        // Stops at the first land cell; only the yes/no answer is needed.
        for (int i = 0, n = w * h; i < n && !land; i++)
            land = klasse[i] == 7;
        if (!land) return out;

        // Occupancy grid for this run; the three-cell margin keeps farms from touching existing
        // lots or fillers.
        boolean[] bak = new boolean[w * h];
        // Grundstücke und Filler samt drei Zellen Rand sperren.
        for (V5TownPlan.Lot l : lots) markiere(bak, w, h, l.x0() - 3, l.z0() - 3, l.w() + 6, l.h() + 6);
        for (V5TownPlan.Filler f : fillers) markiere(bak, w, h, f.x0() - 3, f.z0() - 3, f.w() + 6, f.h() + 6);

        // Die Höfe, die schon stehen, halten sich ihren Abstand.
        List<double[]> hoefe = hofstellen(lots, fillers);

        for (V5Street s : strassen) {
            String k = s.kind().name();
            if (k.equals("ROUNDABOUT") || k.equals("FUSSWEG") || s.id().startsWith("zufahrt")) continue;
            double v = 14.0, half = s.kind().total / 2.0;

            // Samples every 8 units and leaves 10 free at both ends; a street of length 20 or less
            // gets no sample.
            for (double along = 10; along < s.length() - 10; along += 8) {
                int i = s.indexAt(along);
                V5Geometry.P p = s.point(i), t = s.tangent(i);

                for (int sd = -1; sd <= 1; sd += 2) {
                    V5Geometry.P n = t.normal().times(sd);
                    // The probe lies 14 beyond the street edge (half is half the total width);
                    // only land there lets a farm in.
                    V5Geometry.P vorn = p.plus(n.times(half + v));
                    int zi = Flaechen.zelle(w, h, vorn.x(), vorn.z());
                    if (zi < 0 || klasse[zi] != 7) continue;
                    if (naechster(hoefe, vorn.x(), vorn.z()) < ABSTAND) continue;

                    // Kante des Hofs, knapp neben der Fahrbahn.
                    V5Geometry.P hof = p.plus(n.times(half + 2.0));

                    // The long side (48) runs along the street: a street mostly along x gives a
                    // footprint 48 wide in x and 32 deep in z.
                    boolean quer = Math.abs(t.x()) >= Math.abs(t.z());
                    int hw = quer ? 48 : 32, hh = quer ? 32 : 48;

                    int bx, bz; V5TownPlan.Side tuer;
                    if (quer) {
                        bx = (int) Math.round(hof.x() - hw / 2.0);
                        // ceil and floor keep the footprint wholly on the far side of the edge
                        // line, on whichever side n points; the door faces the street.
                        if (n.z() > 0) { bz = (int) Math.ceil(hof.z()); tuer = V5TownPlan.Side.N; }
                        else           { bz = (int) Math.floor(hof.z()) - hh; tuer = V5TownPlan.Side.S; }
                    } else {
                        bz = (int) Math.round(hof.z() - hh / 2.0);
                        if (n.x() > 0) { bx = (int) Math.ceil(hof.x()); tuer = V5TownPlan.Side.W; }
                        else           { bx = (int) Math.floor(hof.x()) - hw; tuer = V5TownPlan.Side.E; }
                    }

                    // frei also rejects any footprint reaching past the grid, so bx and bz may be
                    // negative here.
                    if (!frei(w, h, bx, bz, hw, hh, klasse, innerhalb, gesperrt, abstand, raster, bak)) continue;
                    out.add(new V5TownPlan.Filler("bauernhof", bx, bz, hw, hh, tuer));
                    hoefe.add(new double[]{bx + hw / 2.0, bz + hh / 2.0});
                    // Recorded at once so the other side and the following samples see this farm.
                    markiere(bak, w, h, bx - 3, bz - 3, hw + 6, hh + 6);
                }
            }
        }
        return out;
    }

    private static boolean frei(int w, int h, int bx, int bz, int hw, int hh,
                                byte[] klasse, boolean[] innerhalb, boolean[] gesperrt, double[] abstand,
                                V5Raster raster, boolean[] bak) {
        // Bounds are checked first so every index in the loop is inside the arrays.
        if (bx < 0 || bz < 0 || bx + hw > w || bz + hh > h) return false;
        for (int z = bz; z < bz + hh; z++)
            for (int x = bx; x < bx + hw; x++) {
                int i = x + z * w;
                if (!innerhalb[i] || gesperrt[i] || bak[i]) return false;
                if (abstand[i] < 4) return false;
                if (klasse[i] != 7) return false;
                if (raster.road[i] || raster.walk[i] || raster.plaza[i]) return false;
                if (raster.island[i] || raster.gravel[i]) return false;
            }
        return true;
    }

    /**
     * Clips to the grid, so rectangles partly or wholly outside are allowed.
     */
    private static void markiere(boolean[] bak, int w, int h, int bx, int bz, int hw, int hh) {
        for (int z = Math.max(0, bz); z < Math.min(h, bz + hh); z++)
            for (int x = Math.max(0, bx); x < Math.min(w, bx + hw); x++)
                bak[x + z * w] = true;
    }

    /**
     * Feldmuster um den Hof — die Entscheidung, <em>was</em> auf einer Fläche liegt. Felder werden
     * nach ihrem Abstand zum nächsten Hof umgemalt; ein Bauernhof zu dicht an einem anderen wird
     * Feld, Hühnerhof und Gewächshaus bleiben nur nahe an einem Hof. Der Würfelwert hängt nur vom
     * Ort der Fläche ab.
     */
    public static String art(String art, int x, int z, int w, int h,
                             List<V5TownPlan.Lot> lots, List<V5TownPlan.Filler> fillers) {
        // The farm list is collected again on every call.
        double d = naechster(hofstellen(lots, fillers), x + w / 2.0, z + h / 2.0);
        // Depends only on x and z, so the same area always gets the same choice.
        double r = wuerfel(x, z);
        switch (art) {
            case "acker":
            case "weide":
            case "wiese":
                // Example: d = 100 and r = 0.7 gives weide; with d = 200 it would be wiese.
                if (d <= FLUR)  return r < 0.62 ? "acker" : "weide";
                if (d <= WEIDE) return r < 0.60 ? "weide" : "wiese";
                return "wiese";
            case "bauernhof":
                return d < ABSTAND ? (r < 0.60 ? "acker" : "weide") : art;
            case "huehnerhof":
            case "gewaechshaus":
                // Up to 90 the area stays as it is, up to FLUR it turns into acker, farther out
                // into wiese.
                return d <= 90 ? art : d <= FLUR ? "acker" : "wiese";
        }
        return art;
    }

    /** Der Streuwert kommt vom <em>Ort</em> der Fläche — je Feld ein anderes Muster, Wert in [0, 1). */
    private static double wuerfel(int x, int z) {
        // Multiplies and xor-shifts spread x and z over all 64 bits, so neighbouring areas get
        // differing values.
        long h = x * 0x9E3779B97F4A7C15L ^ z * 0xC2B2AE3D27D4EB4FL;
        h = (h ^ (h >>> 31)) * 0xBF58476D1CE4E5B9L;
        // The top 53 bits scaled by 2^-53 give a value in [0, 1); 1.0 itself is never reached.
        return ((h ^ (h >>> 29)) >>> 11) * (1.0 / (1L << 53));
    }
}
