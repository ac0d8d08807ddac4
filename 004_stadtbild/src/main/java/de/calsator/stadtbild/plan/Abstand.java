/*
 * Computes a chamfer distance field on a w×h grid: source cells get 0, every other cell the
 * shortest 8-neighbour path with steps of 10 straight and 14 diagonal, found in two raster passes
 * and returned in blocks.
 */
package de.calsator.stadtbild.plan;

/**
 * Distanzfeld in der Zehneinheiten-Bemaßung (orthogonal 10, diagonal 14 ≙ √2).
 */
public final class Abstand {

    private Abstand() {}

    /** Distanzfeld von allen Zellen mit {@code quelle == true}; Ergebnis in Blöcken. */
    public static double[] feld(boolean[] quelle, int w, int h) {
        int n = w * h;
        int[] d = new int[n];
        // Marks unreached cells; at 2^29, adding 10 or 14 cannot overflow int.
        final int grenze = 1 << 29;
        for (int i = 0; i < n; i++) d[i] = quelle[i] ? 0 : grenze;
        // The forward pass reads only neighbours already final in raster order: left, above,
        // upper-left and upper-right.
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int i = x + y * w;
                int aktuell = d[i];
                if (aktuell == 0) continue;
                if (x > 0) aktuell = Math.min(aktuell, d[i - 1] + 10);
                if (y > 0) {
                    aktuell = Math.min(aktuell, d[i - w] + 10);
                    if (x > 0) aktuell = Math.min(aktuell, d[i - w - 1] + 14);
                    if (x < w - 1) aktuell = Math.min(aktuell, d[i - w + 1] + 14);
                }
                d[i] = aktuell;
            }
        // The mirrored pass spreads distances up and left; a cell directly above a source gets 10
        // only here, that is 1.0 block.
        for (int y = h - 1; y >= 0; y--)
            for (int x = w - 1; x >= 0; x--) {
                int i = x + y * w;
                int aktuell = d[i];
                if (aktuell == 0) continue;
                if (x < w - 1) aktuell = Math.min(aktuell, d[i + 1] + 10);
                if (y < h - 1) {
                    aktuell = Math.min(aktuell, d[i + w] + 10);
                    if (x < w - 1) aktuell = Math.min(aktuell, d[i + w + 1] + 14);
                    if (x > 0) aktuell = Math.min(aktuell, d[i + w - 1] + 14);
                }
                d[i] = aktuell;
            }
        double[] ergebnis = new double[n];
        // Cells no source reached become 1e9, which is every cell when quelle holds no true.
        for (int i = 0; i < n; i++) ergebnis[i] = d[i] >= grenze ? 1e9 : d[i] / 10.0;
        return ergebnis;
    }
}
