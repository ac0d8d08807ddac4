/*
 * Dilates and erodes boolean masks by a Euclidean radius, both built on one exact distance
 * transform. distanceTo runs a one-dimensional squared transform down every column, then along
 * every row of those results, and takes the square root only at the end. Callers pass the grid
 * width and height with the flat array, whose length must be w * h.
 */
package com.ixnovik.cities.city.v5;

import java.util.Arrays;

/**
 * Morphology on boolean cell grids of the town planner. Cells are indexed x + z * w and measured
 * between cell centres.
 */
public final class V5Grid {
    private V5Grid() {
    }

    /** Every cell within Euclidean distance r of a true cell becomes true. */
    public static boolean[] dilate(boolean[] a, int w, int h, int r) {
        boolean[] out = new boolean[a.length];
        double[] d = distanceTo(a, w, h);
        // Example: with r = 2, a cell at offset (1, 2) from the nearest true cell lies √5 ≈ 2.24
        // away and stays false.
        for (int i = 0; i < out.length; i++) out[i] = d[i] <= r;
        return out;
    }

    /** Every cell within Euclidean distance r of a false cell becomes false. */
    public static boolean[] erode(boolean[] a, int w, int h, int r) {
        boolean[] inverse = new boolean[a.length];
        for (int i = 0; i < a.length; i++) inverse[i] = !a[i];
        // An all-true input has no false cell, so every distance is infinite and erosion keeps
        // every cell.
        double[] d = distanceTo(inverse, w, h);
        boolean[] out = new boolean[a.length];
        for (int i = 0; i < out.length; i++) out[i] = d[i] > r;
        return out;
    }

    /**
     * Euclidean distance of every cell to the nearest true cell (exact, two-pass transform by
     * rows and columns); infinity everywhere when no cell is true.
     */
    public static double[] distanceTo(boolean[] solid, int w, int h) {
        // A large finite value is used instead of infinity to keep the parabola arithmetic finite,
        // since infinity minus infinity would give NaN.
        final double inf = 1e20;
        double[] g = new double[w * h];
        // Pass 1: squared distance along each column.
        for (int x = 0; x < w; x++) {
            double[] f = new double[h];
            for (int z = 0; z < h; z++) f[z] = solid[x + z * w] ? 0 : inf;
            double[] d = lowerEnvelope(f);
            for (int z = 0; z < h; z++) g[x + z * w] = d[z];
        }
        // Pass 2: along each row over the column results.
        double[] out = new double[w * h];
        for (int z = 0; z < h; z++) {
            double[] f = Arrays.copyOfRange(g, z * w, z * w + w);
            double[] d = lowerEnvelope(f);
            // A result of at least half of inf can only come from columns with no true cell, so it
            // is reported as positive infinity.
            for (int x = 0; x < w; x++) out[x + z * w] = d[x] >= inf / 2 ? Double.POSITIVE_INFINITY : Math.sqrt(d[x]);
        }
        return out;
    }

    /** One-dimensional squared distance transform (lower envelope of parabolas). */
    private static double[] lowerEnvelope(double[] f) {
        // Requires n of at least 1, because v[0] is written unconditionally.
        int n = f.length;
        double[] d = new double[n];
        int[] v = new int[n];
        double[] zz = new double[n + 1];
        // v holds the sample positions whose parabolas form the lower envelope so far, and zz
        // holds the boundaries between them; k indexes the last parabola kept.
        int k = 0;
        v[0] = 0;
        zz[0] = Double.NEGATIVE_INFINITY;
        zz[1] = Double.POSITIVE_INFINITY;
        for (int q = 1; q < n; q++) {
            double s;
            while (true) {
                int p = v[k];
                // s is where the parabola rooted at q crosses the one at v[k]. If that crossing
                // lies at or left of the boundary where v[k] took over, v[k] never wins and is
                // dropped.
                s = ((f[q] + (double) q * q) - (f[p] + (double) p * p)) / (2.0 * q - 2.0 * p);
                if (s <= zz[k] && k > 0) {
                    k--;
                } else {
                    break;
                }
            }
            if (s <= zz[k]) {
                // k == 0 and the new parabola dominates the first one.
                v[0] = q;
                zz[1] = Double.POSITIVE_INFINITY;
                continue;
            }
            k++;
            v[k] = q;
            zz[k] = s;
            zz[k + 1] = Double.POSITIVE_INFINITY;
        }
        k = 0;
        // This second sweep walks the boundaries left to right and evaluates the envelope parabola
        // that covers q. Example: f = [0, inf, inf] gives [0, 1, 4].
        for (int q = 0; q < n; q++) {
            while (zz[k + 1] < q) k++;
            int p = v[k];
            d[q] = (q - p) * (double) (q - p) + f[p];
        }
        return d;
    }
}
