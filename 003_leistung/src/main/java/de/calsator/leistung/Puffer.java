/*
 * Recycles double arrays per thread, grouped by exact length. nimm hands out a zeroed array,
 * reused from the calling thread's pool when one is free and new otherwise. gib returns an array
 * to the calling thread's pool for its length. An array given back on one thread only serves later
 * requests on that same thread.
 */
package de.calsator.leistung;

import java.util.ArrayDeque;

public final class Puffer {
    private Puffer() {}

    /**
     * The methods here do not check AN.
     */
    public static final boolean AN = !Boolean.getBoolean("b7.leistung.rein");

    // Per-thread pools of double arrays, grouped by length.
    private static final class Stapel {
        int[] laengen = new int[4];
        @SuppressWarnings("unchecked")
        ArrayDeque<double[]>[] frei = new ArrayDeque[4];
        int n;
        /**
         * Lengths are searched linearly; a new length takes the next slot, and both arrays double
         * when full (4, 8, ...).
         */
        ArrayDeque<double[]> fuer(final int laenge) {
            for (int k = 0; k < n; k++) if (laengen[k] == laenge) return frei[k];
            if (n == laengen.length) { laengen = java.util.Arrays.copyOf(laengen, n * 2); frei = java.util.Arrays.copyOf(frei, n * 2); }
            laengen[n] = laenge;
            frei[n] = new ArrayDeque<>(8);
            return frei[n++];
        }
    }
    private static final ThreadLocal<Stapel> S = ThreadLocal.withInitial(Stapel::new);

    private static volatile boolean gemeldet;

    public static double[] nimm(final int laenge) {
        if (!gemeldet) { gemeldet = true; B7Leistung.LOGGER.info("B7LEISTUNG aktiv: Dichte-Addition ohne neue Felder"); }
        final ArrayDeque<double[]> schubauftrag = S.get().fuer(laenge);
        final double[] f = schubauftrag.poll();
        if (f == null) return new double[laenge];
        // Zero-filling makes a reused array look like a new one.
        java.util.Arrays.fill(f, 0.0);
        return f;
    }

    public static void gib(final double[] f) {
        final ArrayDeque<double[]> schubauftrag = S.get().fuer(f.length);
        // Each length keeps at most 64 arrays, and further ones are left to the garbage collector.
        // push and poll work at the same end, so the newest returned array is reused first.
        if (schubauftrag.size() < 64) schubauftrag.push(f);
    }
}
