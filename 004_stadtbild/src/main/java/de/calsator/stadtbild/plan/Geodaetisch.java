package de.calsator.stadtbild.plan;

import java.util.Arrays;
import java.util.List;

/**
 * Geodätisches Distanzfeld über freie Zellen in der 8er-Nachbarschaft mit Schrittkosten 10/14.
 * Als Schlange dienen 16 Eimer nach Distanz modulo 16; da kein Schritt 16 oder mehr kostet,
 * reicht das aus. Kein Heap.
 */
public final class Geodaetisch {

    private Geodaetisch() {}

    /** Distanzfeld von den Zellindizes in {@code quellen}; Zellen mit {@code frei == false}
     * werden nicht betreten. Ergebnis in Zehnteln, 1073741823 = unerreichbar. */
    public static int[] von(List<Integer> quellen, boolean[] frei, int w, int h) {
        int n = w * h;
        int[] entfernung = new int[n];
        // 1073741823 is 2^30 - 1, the same value as Flaechen.UNENDLICH.
        Arrays.fill(entfernung, 1073741823);
        int[][] eimer = new int[16][];
        int[] fuellung = new int[16];
        for (int i = 0; i < 16; i++) eimer[i] = new int[1024];
        int offen = 0;
        for (int q : quellen) {
            // Out-of-range, blocked and duplicate sources are ignored.
            if (q < 0 || q >= n || !frei[q] || entfernung[q] == 0) continue;
            entfernung[q] = 0;
            // A full bucket doubles its capacity.
            if (fuellung[0] == eimer[0].length) eimer[0] = Arrays.copyOf(eimer[0], eimer[0].length * 2);
            eimer[0][fuellung[0]++] = q; offen++;
        }
        int[] dx = {1, -1, 0, 0, 1, 1, -1, -1};
        int[] dz = {0, 0, 1, -1, 1, -1, 1, -1};
        int[] schlag = {10, 10, 10, 10, 14, 14, 14, 14};
        int[] schritt = new int[8];
        for (int k = 0; k < 8; k++) schritt[k] = dx[k] + dz[k] * w;
        // Pending entries always lie in [distanz, distanz + 14]. That span of 15 is below 16, so
        // no bucket ever mixes two distances.
        int distanz = 0;
        while (offen > 0) {
            int slot = distanz % 16;
            // leerer Eimer: weiter zur nächsten Distanz
            if (fuellung[slot] == 0) { distanz++; continue; }
            int zelle = eimer[slot][--fuellung[slot]];
            offen--;
            // veralteter Eintrag: die Zelle wurde inzwischen kürzer erreicht
            if (entfernung[zelle] != distanz) continue;
            int cx = zelle % w, cz = zelle / w;
            // Zellen abseits des Randes brauchen keinen Grenztest
            boolean innenraum = cx > 0 && cx < w - 1 && zelle >= w && zelle < n - w;
            for (int k = 0; k < 8; k++) {
                int nachbar;
                if (innenraum) {
                    nachbar = zelle + schritt[k];
                } else {
                    int nx = cx + dx[k], nz = cz + dz[k];
                    if (nx < 0 || nz < 0 || nx >= w || nz >= h) continue;
                    nachbar = nx + nz * w;
                }
                if (!frei[nachbar]) continue;
                int neuDistanz = distanz + schlag[k];
                // A cell can be pushed several times. Only the entry matching its final distance
                // is expanded.
                if (neuDistanz < entfernung[nachbar]) {
                    entfernung[nachbar] = neuDistanz;
                    int ziel = neuDistanz % 16;
                    if (fuellung[ziel] == eimer[ziel].length) eimer[ziel] = Arrays.copyOf(eimer[ziel], eimer[ziel].length * 2);
                    eimer[ziel][fuellung[ziel]++] = nachbar; offen++;
                }
            }
        }
        return entfernung;
    }

    /** Umrechnung in Blöcke ({@link Double#MAX_VALUE} = unerreichbar). */
    public static double[] bloecke(int[] entfernung) {
        double[] out = new double[entfernung.length];
        for (int i = 0; i < entfernung.length; i++)
            out[i] = entfernung[i] >= 1073741823 ? Double.MAX_VALUE : entfernung[i] / 10.0;
        return out;
    }
}
