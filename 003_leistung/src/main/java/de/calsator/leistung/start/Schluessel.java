package de.calsator.leistung.start;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Schlüssel für {@link Formen.Speicher}: Zahlenreihen bitgenau, dazu zwei Zahlen und ein Zusatz.
 * Der Hashwert wird einmal berechnet.
 */
public final class Schluessel {

    private final long[] bits;
    private final int first;
    private final int second;
    private final Object extra;
    private final int hash;

    private Schluessel(long[] bits, int first, int second, Object extra) {
        // The array comes only from aus and is kept without a copy. No caller holds it, so the
        // precomputed hash stays valid.
        this.bits = bits;
        this.first = first;
        this.second = second;
        this.extra = extra;
        this.hash = 31 * (31 * (31 * Arrays.hashCode(bits) + first) + second)
                + Objects.hashCode(extra);
    }

    /** Schlüssel aus den Zahlenreihen; {@code null}, wenn die Liste fehlt. */
    public static Schluessel aus(List<double[]> rand, int substanzen, int kurven, Object extra) {
        return rand == null ? null : aus(rand.toArray(new double[0][]), substanzen, kurven, extra);
    }

    /**
     * Schlüssel aus den Zahlenreihen, je Reihe ihre Länge und ihre Werte bitgenau; {@code null},
     * wenn das Feld oder eine Reihe fehlt.
     */
    public static Schluessel aus(double[][] rand, int substanzen, int kurven, Object extra) {
        if (rand == null) return null;
        int n = 0;
        for (final double[] kurve : rand) {
            if (kurve == null) return null;
            // Each row adds its length plus its values, e.g. rows {1.0, 2.0} and {3.0} give 5
            // entries: 2, 1.0, 2.0, 1, 3.0 as bits. The length keeps {1,2},{3} apart from
            // {1},{2,3}.
            n += 1 + kurve.length;
        }
        final long[] bits = new long[n];
        int i = 0;
        for (final double[] kurve : rand) {
            bits[i++] = kurve.length;
            for (final double d : kurve) {
                // Raw bits make 0.0 and -0.0 different keys, as are NaNs with different bit
                // patterns.
                bits[i++] = Double.doubleToRawLongBits(d);
            }
        }
        return new Schluessel(bits, substanzen, kurven, extra);
    }

    @Override
    public boolean equals(Object o) {
        return this == o
                || (o instanceof Schluessel s
                && hash == s.hash
                && first == s.first
                && second == s.second
                && Objects.equals(extra, s.extra)
                && Arrays.equals(bits, s.bits));
    }

    @Override
    public int hashCode() {
        return hash;
    }
}
