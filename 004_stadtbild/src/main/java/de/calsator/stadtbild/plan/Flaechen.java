package de.calsator.stadtbild.plan;

import com.ixnovik.cities.city.v5.V5Street;
import com.ixnovik.cities.city.v6.V6Character;

import de.calsator.stadtbild.Welt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Flächenwidmung der Stadt: je Zelle eine Klasse — ALTSTADT, CITY, INNEN, VORSTADT, VILLEN,
 * INDUSTRIE, LAND, STADTTEIL. Industrie wächst geodätisch vom Tor einer Landstraße aus, Land an
 * einem weiteren Tor, Villen in ruhiger Lage. Entlang der Hauptstraßen und am Ring entsteht City,
 * um die Hubs der Nebenkacheln Stadtteile; der Rest wird nach dem Abstand zum Ring in Innen und
 * Vorstadt geteilt.
 */
public final class Flaechen {

    /** Die Systemeigenschaft b7.stadtbild.flaechen=false schaltet die Flächenwidmung ab. */
    private static final boolean SCHALTER = !"false".equalsIgnoreCase(System.getProperty("b7.stadtbild.flaechen"));

    /**
     * Zoning is on only when both the property switch and Welt.AN hold.
     */
    public static boolean an() { return SCHALTER && Welt.AN; }

    /** Keine Klasse. */
    public static final byte NONE = 0;
    public static final byte ALTSTADT = 1;
    public static final byte CITY = 2;
    public static final byte INNEN = 3;
    public static final byte VORSTADT = 4;
    public static final byte VILLEN = 5;
    public static final byte INDUSTRIE = 6;
    public static final byte LAND = 7;
    /** Stadtteil um den Hub einer Nebenkachel. */
    public static final byte STADTTEIL = 8;

    /** Kosten einer unerreichbaren Zelle (wie in {@link Geodaetisch}). */
    static final int UNENDLICH = 1073741823;

    /** Eingaben der Zuteilung. Alle Zellfelder sind mit x + z·W indiziert. */
    public record Eingabe(int W, int H, boolean[] ground, double[] clearance,
                          double[] gd, boolean[] inRing, double ringRadius,
                          double nodeX, double nodeZ,
                          List<V5Street> streets, int[] roadOwner, int[] kachel,
                          String[] kachelRolle, double[][] hubs, int hauptKachel,
                          V6Character charakter, long seed) {}

    private Flaechen() {}

    /** Flächenanteile, Meilenparameter und Innenanteil. */
    record Profil(double industrie, double land, double villen, double meileBreite, double meileLaenge,
                  double innenAnteil) {}

    /**
     * Random draws are taken in a fixed order. Adding or reordering a draw here changes every
     * later draw for the same seed.
     */
    static Profil profil(Eingabe eingabe, Random random) {
        double industrie, land, villen;
        V6Character charakter = eingabe.charakter() == null ? V6Character.PINE : eingabe.charakter();
        switch (charakter) {
            case BURNT -> { industrie = 0.21; land = 0.08; villen = 0.03; }
            case WASTE -> { industrie = 0.23; land = 0.07; villen = 0.02; }
            case SNOW -> { industrie = 0.11; land = 0.11; villen = 0.10; }
            case DESERT -> { industrie = 0.10; land = 0.17; villen = 0.05; }
            default -> { industrie = 0.12; land = 0.15; villen = 0.07; }
        }
        // Kacheln mit Rolle verschieben das Profil.
        for (String rolle : eingabe.kachelRolle()) {
            if ("industrie".equals(rolle)) industrie += 0.04;
            if ("land".equals(rolle)) land += 0.05;
            if ("villen".equals(rolle)) villen += 0.04;
        }
        // Example: the default 0.12 plus one industry tile gives 0.16. The factor in [0.8, 1.2)
        // makes that 0.128 to 0.192 before the 0.30 cap.
        industrie *= 0.8 + 0.4 * random.nextDouble();
        land *= 0.8 + 0.4 * random.nextDouble();
        // With probability 0.15 the factor is zero and the town gets no villas.
        double villenFaktor = random.nextDouble() < 0.15 ? 0.0 : 0.7 + 0.6 * random.nextDouble();
        // meileBreite lies in 30..43 blocks, meileLaenge in 160..249, and innenAnteil in [0.45,
        // 0.65).
        return new Profil(Math.min(0.30, industrie), Math.min(0.25, land),
                Math.min(0.14, villen * villenFaktor), 30 + random.nextInt(14),
                160 + random.nextInt(90), 0.45 + 0.20 * random.nextDouble());
    }

    /** Teilt jeder Grundzelle eine Flächenklasse zu. */
    public static byte[] zuteilen(Eingabe eingabe) {
        int w = eingabe.W();
        int h = eingabe.H();
        int n = w * h;
        // The same seed always gives the same zoning. The XOR makes this stream differ from one
        // seeded with the raw seed.
        Random random = new Random(eingabe.seed() ^ 0x5DEECE66DL);
        Profil profil = profil(eingabe, random);
        boolean[] ground = eingabe.ground();
        double[] clearance = eingabe.clearance();
        int grundBloecke = 0;
        for (int i = 0; i < n; i++) if (ground[i]) grundBloecke++;

        byte[] klasse = new byte[n];
        for (int i = 0; i < n; i++) {
            if (!ground[i]) continue;
            // Ring cells start as ALTSTADT. Every later stage claims only cells that are not
            // ALTSTADT, and smoothing skips ring cells, so they keep this class.
            klasse[i] = eingabe.inRing()[i] ? ALTSTADT : NONE;
        }

        final double[] gd = eingabe.gd();
        // Without a ring radius, 90 blocks is used in every ring-distance threshold below.
        double radius = eingabe.ringRadius() > 0 ? eingabe.ringRadius() : 90.0;

        // Landstraßen: Hauptstraßen, deren id mit "landstrasse" beginnt
        List<Integer> landstHauptIds = new ArrayList<>();
        List<V5Street> alleMeil = eingabe.streets();
        for (int i = 0; i < alleMeil.size(); i++) {
            if (alleMeil.get(i).kind() == V5Street.Kind.MAIN && alleMeil.get(i).id().startsWith("landstrasse"))
                landstHauptIds.add(i); }
        // Zellen, die einer Hauptstraße gehören
        int[] hauptRolle = eingabe.roadOwner();
        boolean[] hauptMask = new boolean[n];
        for (int i = 0; i < n; i++) {
            int rolle = hauptRolle[i];
            // Owner values outside the street list are ignored. Only MAIN streets mark a cell.
            if (rolle >= 0 && rolle < alleMeil.size() && alleMeil.get(rolle).kind() == V5Street.Kind.MAIN) hauptMask[i] = true;
        }
        double[] hauptDist = Abstand.feld(hauptMask, w, h);
        // Torpunkt je Landstraße: das Ende mit der kleineren Clearance.
        List<double[]> meileWurzeln = new ArrayList<>();
        for (int similar : landstHauptIds) {
            V5Street m = alleMeil.get(similar);
            double[] ende0 = {m.x(0), m.z(0)};
            double[] ende1 = {m.x(m.size() - 1), m.z(m.size() - 1)};
            // An end outside the grid reads as clearance 0. On a tie the first end is chosen.
            double[] start = clr(eingabe, ende0) <= clr(eingabe, ende1) ? ende0 : ende1;
            tores(meileWurzeln, start[0], start[1], similar);
        }
        // Industrie meidet Nichtgrund, Altstadt und das Umfeld des Rings.
        boolean[] kernMask = new boolean[n];
        for (int i = 0; i < n; i++)
            kernMask[i] = !ground[i] || klasse[i] == ALTSTADT || gd[i] < radius + 120.0;
        // Industrie: das Tor, das am weitesten vom Ring liegt; die Kachelrolle zählt mit.
        int industrieAnzahl = (int) (profil.industrie() * grundBloecke);
        int gewaehlt = -1;
        // Every score beats -1e18, so gewaehlt is always set in this branch.
        if (!meileWurzeln.isEmpty() && industrieAnzahl > 0) {
            double bestWert = -1e18;
            for (int j = 0; j < meileWurzeln.size(); j++) {
                double[] wurzel = meileWurzeln.get(j);
                int i = zelle(w, h, wurzel[0], wurzel[1]);
                // Gates off the grid and gd values of 1e17 or more score 0. The jitter of up to 80
                // is small against the role bonus of 600.
                double wert = (i >= 0 && gd[i] < 1e17 ? gd[i] : 0) + random.nextDouble() * 80.0;
                int k = i >= 0 ? eingabe.kachel()[i] : -1;
                if (k >= 0 && "industrie".equals(eingabe.kachelRolle()[k])) wert += 600.0;
                if (k >= 0 && ("villen".equals(eingabe.kachelRolle()[k]) || "land".equals(eingabe.kachelRolle()[k]))) wert -= 300.0;
                if (wert > bestWert) { bestWert = wert; gewaehlt = j; }
            }
            // Quellen: die Zellen der gewählten Landstraße weit außerhalb des Rings
            int startZelle = (int) meileWurzeln.get(gewaehlt)[2];
            List<Integer> startQuellen = new ArrayList<>();
            for (int i = 0; i < n; i++)
                if (hauptRolle[i] == startZelle && ground[i] && gd[i] > radius + 140.0) startQuellen.add(i);
            // Geodätisch: die Industrie wächst von der Landstraße aus über den Grund.
            int[] industrieKosten = Geodaetisch.von(startQuellen, ground, w, h);
            // Costs are tenths, so cells outside industry tiles pay an extra 600 blocks.
            bevorzugeRolle(eingabe, industrieKosten, "industrie", 600);
            waehle(industrieKosten, kernMask, industrieAnzahl, klasse, INDUSTRIE);
        }

        // Land an einem weiteren Tor, möglichst fern der Industrie
        double[] abstInd = Abstand.feld(maske(klasse, INDUSTRIE), w, h);
        int landAnzahl = (int) (profil.land() * grundBloecke);
        if (landAnzahl > 0) {
            List<Integer> landQuellen = new ArrayList<>();
            int besteWurzel = -1;
            double bestArt = -1e18;
            if (!meileWurzeln.isEmpty()) {
                for (int j = 0; j < meileWurzeln.size(); j++) {
                    // The industry gate is skipped unless it is the only gate.
                    if (j == gewaehlt && meileWurzeln.size() > 1) continue;
                    double[] wurzel = meileWurzeln.get(j);
                    int i = zelle(w, h, wurzel[0], wurzel[1]);
                    // Capping at 2000 keeps the land role bonus of 800 weighty against raw
                    // distance.
                    double wert = (i >= 0 ? Math.min(abstInd[i], 2000.0) : 0) + random.nextDouble() * 120.0;
                    int k = i >= 0 ? eingabe.kachel()[i] : -1;
                    if (k >= 0 && "land".equals(eingabe.kachelRolle()[k])) wert += 800.0;
                    if (k >= 0 && "villen".equals(eingabe.kachelRolle()[k])) wert -= 200.0;
                    if (wert > bestArt) { bestArt = wert; besteWurzel = j; }
                }
                double[] wurzel = meileWurzeln.get(besteWurzel);
                for (int i = 0; i < n; i++) {
                    if (!ground[i]) continue;
                    // Only ground with clearance of at most 22 within 230 blocks of the gate seeds
                    // land.
                    if (clearance[i] > 22.0) continue;
                    double dx = i % w - wurzel[0], dz = i / w - wurzel[1];
                    if (dx * dx + dz * dz < 230.0 * 230.0) landQuellen.add(i);
                }
            }
            // This is the fallback when there are no gates or no cell in the disc qualified. It
            // uses low-clearance ground more than 300 blocks from industry.
            if (landQuellen.isEmpty()) for (int i = 0; i < n; i++)
                if (ground[i] && clearance[i] < 12.0 && abstInd[i] > 300.0) landQuellen.add(i);
            int[] landKosten = Geodaetisch.von(landQuellen, ground, w, h);
            bevorzugeRolle(eingabe, landKosten, "land", 800);
            boolean[] landSperre = new boolean[n];
            // Land never takes an already classed cell, the ring surroundings up to radius + 170,
            // or cells within 50 blocks of industry.
            for (int i = 0; i < n; i++)
                landSperre[i] = !ground[i] || klasse[i] != NONE || gd[i] < radius + 170.0
                        || abstInd[i] < 50.0;
            waehle(landKosten, landSperre, landAnzahl, klasse, LAND);
        }

        // Villen in ruhiger Lage: fern der Industrie, etwas abseits vom Land
        int villenAnzahl = (int) (profil.villen() * grundBloecke);
        if (villenAnzahl > 0) {
            double[] abstLand = Abstand.feld(maske(klasse, LAND), w, h);
            int besterIdx = -1;
            double besterWert = -1e18;
            // jede siebte Zelle ist Kandidat für den Kern des Villengebiets
            for (int i = 0; i < n; i += 7) {
                // Only every seventh index is a kernel candidate, so the kernel is always one of
                // these cells.
                if (!ground[i] || klasse[i] != NONE || clearance[i] > 15.0) {
                    continue;
                }
                // The caps of 900 and 150 limit how much remoteness can count. The villa role
                // bonus of 500 can outweigh the land term.
                double wert = Math.min(abstInd[i], 900.0) + Math.min(abstLand[i], 150.0) + random.nextDouble() * 60.0;
                int k = eingabe.kachel()[i];
                if (k >= 0 && "villen".equals(eingabe.kachelRolle()[k])) wert += 500.0;
                if (!(wert > besterWert)) continue;
                besterWert = wert;
                besterIdx = i;
            }
            // With no qualifying candidate (already classed, or clearance above 15) no villas are
            // placed.
            if (besterIdx >= 0) {
                // das Villengebiet wächst geodätisch vom gewählten Kern aus
                int[] villenKosten = Geodaetisch.von(List.of(besterIdx), ground, w, h);
                boolean[] villenSperre = new boolean[n];
                for (int i = 0; i < n; i++)
                    villenSperre[i] = !ground[i] || klasse[i] != NONE || gd[i] < radius + 150.0
                            || abstInd[i] < 140.0;
                waehle(villenKosten, villenSperre, villenAnzahl, klasse, VILLEN);
            }
        }

        // City: die Meile entlang der Hauptstraßen und ein schmaler Saum um den Ring
        for (int i = 0; i < n; i++) {
            if (klasse[i] != NONE) continue;
            // hauptDist is in blocks. The mile is up to meileBreite wide and reaches meileLaenge
            // beyond the ring radius.
            if (hauptDist[i] < profil.meileBreite() && gd[i] < radius + profil.meileLaenge()) klasse[i] = CITY;
            else if (gd[i] < radius + 22.0) klasse[i] = CITY;
        }

        // Stadtteile: ein Kreis um den Hub jeder Nebenkachel, kleiner bei Landkacheln.
        double[][] kopfMarken = eingabe.hubs();
        if (kopfMarken != null) for (int ki = 0; ki < kopfMarken.length; ki++) {
            // The main tile gets no district. Slots 0 and 1 of a hub hold x and z.
            if (ki == eingabe.hauptKachel() || kopfMarken[ki] == null) continue;
            // A tile without a role entry counts as non-land.
            String rolle = ki < eingabe.kachelRolle().length ? eingabe.kachelRolle()[ki] : "";
            double stern = "land".equals(rolle) ? 55.0 : 70.0;
            // The box is clamped to the grid before the circle test.
            int x0 = (int) Math.max(0, kopfMarken[ki][0] - stern), x1 = (int) Math.min(w - 1, kopfMarken[ki][0] + stern);
            int z0 = (int) Math.max(0, kopfMarken[ki][1] - stern), z1 = (int) Math.min(h - 1, kopfMarken[ki][1] + stern);
            for (int z = z0; z <= z1; z++) for (int x = x0; x <= x1; x++) {
                int i = x + z * w;
                if (!ground[i]) continue;
                double dx = x - kopfMarken[ki][0], dz = z - kopfMarken[ki][1];
                if (dx * dx + dz * dz > stern * stern) continue;
                // A district replaces land only on tiles that are not land tiles. CITY, INDUSTRIE,
                // VILLEN and ALTSTADT cells keep their class.
                if (klasse[i] == NONE || klasse[i] == VORSTADT || (klasse[i] == LAND && !"land".equals(rolle))) {
                    klasse[i] = STADTTEIL;
                }
            }
        }

        // Innen/Vorstadt: der innenAnteil der freien Zellen mit dem kleinsten Ringabstand wird
        // Innen, ebenso alles nahe der Industrie; der Rest wird Vorstadt.
        int innenGrenze = 4095;
        int[] histo = new int[4096];
        int offen = 0;
        for (int i = 0; i < n; i++) if (ground[i] && klasse[i] == NONE) {
            offen++;
            // Bins are 2 blocks wide. Any gd beyond 8190 falls into the last bin.
            histo[(int) Math.min(4095, Math.max(0, gd[i] / 2))]++;
        }
        int summe = 0;
        for (int r = 0; r < 4096; r++) {
            summe += histo[r];
            // Example: with innenAnteil 0.5 and 1000 open cells, the limit is the first bin where
            // the running sum reaches 500. With no open cells the limit is bin 0.
            if (summe >= profil.innenAnteil() * offen) {
                innenGrenze = r;
                break;
            }
        }
        for (int i = 0; i < n; i++) {
            if (!ground[i] || klasse[i] != NONE) continue;
            // The whole limit bin becomes INNEN, so the share can exceed innenAnteil. Cells within
            // 45 blocks of industry become INNEN regardless of ring distance.
            klasse[i] = (gd[i] / 2.0 <= innenGrenze || abstInd[i] < 45.0) ? INNEN : VORSTADT;
        }

        // The second pass works on the result of the first.
        glaetten(klasse, ground, w, h, eingabe.inRing());
        glaetten(klasse, ground, w, h, eingabe.inRing());
        return klasse;
    }

    /** Merkt einen Torpunkt: Koordinaten und Index der Landstraße. */
    private static void tores(List<double[]> out, double nahX, double nahZ, int similar) {
        out.add(new double[]{nahX, nahZ, similar});
    }

    /** Clearance der Zelle unter einem Wurzelpunkt (0 außerhalb des Feldes). */
    private static double clr(Eingabe eingabe, double[] wurzel) {
        int i = zelle(eingabe.W(), eingabe.H(), wurzel[0], wurzel[1]);
        return i < 0 ? 0 : eingabe.clearance()[i];
    }

    /** Zellindex eines Wurzelpunkts oder -1. */
    static int zelle(int w, int h, double x, double z) {
        int ix = (int) Math.floor(x);
        int iz = (int) Math.floor(z);
        // Using floor rather than a cast makes -0.5 map to -1, which is rejected, instead of to
        // column 0.
        return ix < 0 || iz < 0 || ix >= w || iz >= h ? -1 : ix + iz * w;
    }

    private static boolean[] maske(byte[] klasse, byte gesucht) {
        boolean[] m = new boolean[klasse.length];
        for (int i = 0; i < klasse.length; i++) m[i] = klasse[i] == gesucht;
        return m;
    }

    /** Gibt es Kacheln mit der Rolle, werden alle erreichbaren Zellen außerhalb solcher Kacheln
     * um {@code vorteil * 10} verteuert; das Wachstum zieht so in die passenden Kacheln. */
    private static void bevorzugeRolle(Eingabe eingabe, int[] kosten, String rolle, int vorteil) {
        // If no tile has this role, the costs stay unchanged.
        boolean gibtEs = false;
        for (String r : eingabe.kachelRolle()) gibtEs |= rolle.equals(r);
        if (!gibtEs) return;
        // Costs are tenths, so vorteil 600 adds 600 blocks.
        int strafe = vorteil * 10;
        for (int i = 0; i < kosten.length; i++) {
            int k = eingabe.kachel()[i];
            if (kosten[i] < UNENDLICH && (k < 0 || !rolle.equals(eingabe.kachelRolle()[k])))
                kosten[i] = Math.min(UNENDLICH - 1, kosten[i] + strafe);
        }
    }

    /** Wählt etwa {@code anzahl} offene, nicht gesperrte Zellen mit den kleinsten Kosten. Die
     * Kosten werden in höchstens rund 8192 Balken sortiert; der Balken, der die Zahl erreicht,
     * wird ganz genommen. */
    static void waehle(int[] kosten, boolean[] sperre, int anzahl, byte[] klasse, byte nummer) {
        if (anzahl <= 0) return;
        int maximum = 0;
        for (int i = 0; i < kosten.length; i++) {
            if (sperre[i] || kosten[i] >= UNENDLICH || klasse[i] != NONE) continue;
            maximum = Math.max(maximum, kosten[i]);
        }
        // Example: a maximum of 50000 gives breite 7 and about 7144 bins.
        int breite = Math.max(1, maximum / 8192 + 1);
        // The +2 guarantees that index maximum / breite fits.
        int[] balken = new int[maximum / breite + 2];
        for (int i = 0; i < kosten.length; i++) {
            if (sperre[i] || kosten[i] >= UNENDLICH || klasse[i] != NONE) continue;
            balken[kosten[i] / breite]++;
        }
        int summe = 0;
        int schwelle = -1;
        for (int b = 0; b < balken.length; b++) {
            summe += balken[b];
            schwelle = b;
            // The whole threshold bin is taken, so the result can exceed anzahl. With fewer
            // eligible cells than anzahl, every eligible cell is taken.
            if (summe >= anzahl) break;
        }
        if (schwelle < 0) return;
        for (int i = 0; i < kosten.length; i++) {
            if (sperre[i] || kosten[i] >= UNENDLICH || klasse[i] != NONE) continue;
            if (kosten[i] / breite <= schwelle) klasse[i] = nummer;
        }
    }

    /** Glättung: eine Zelle mit weniger als drei gleichen Kantennachbarn übernimmt die Klasse,
     * die mindestens sechs ihrer acht Nachbarn haben. */
    static void glaetten(byte[] klasse, boolean[] ground, int w, int h, boolean[] inRing) {
        // The pass reads only from klasse and writes into a copy, so its result does not depend on
        // scan order.
        byte[] neu = klasse.clone();
        int[] zaehlen = new int[9];
        // Cells on the outer border are never changed.
        for (int y = 1; y < h - 1; y++) for (int x = 1; x < w - 1; x++) {
            int i = x + y * w;
            if (!ground[i] || inRing[i]) continue;
            byte eigen = klasse[i];
            int gleich = 0;
            if (klasse[i - 1] == eigen) gleich++;
            if (klasse[i + 1] == eigen) gleich++;
            if (klasse[i - w] == eigen) gleich++;
            // Counting stops once three edge neighbours match.
            if (gleich < 3 && klasse[i + w] == eigen) gleich++;
            if (gleich >= 3) continue;
            Arrays.fill(zaehlen, 0);
            // Two classes cannot both reach six of eight neighbours, so the first match found is
            // the only one.
            for (int dy = -1; dy <= 1; dy++) for (int dx = -1; dx <= 1; dx++) {
                if (dx == 0 && dy == 0) continue;
                byte nachbar = klasse[i + dx + dy * w];
                // NONE neighbours are not counted.
                if (nachbar > 0 && nachbar < 9) zaehlen[nachbar]++;
            }
            // Altstadt entsteht nie durch Glättung.
            for (int c = 1; c < 9; c++) if (zaehlen[c] >= 6 && c != klasse[i] && c != ALTSTADT) { neu[i] = (byte) c; break; }
        }
        System.arraycopy(neu, 0, klasse, 0, klasse.length);
    }
}
