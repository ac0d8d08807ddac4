package de.calsator.stadtbild;

import java.util.concurrent.atomic.LongAccumulator;
import java.util.concurrent.atomic.LongAdder;

/**
 * Stadtrand-Gelände (Schalter {@code b7.stadtbild.rand}, nur worldgen-seitig): Höhenübergänge
 * zwischen zwei Geländehöhen mit Verzug- und Schwellenrauschen.
 */
public final class Rand {

    private Rand() {
        // Util
    }

    /**
     * @return ob der Stadtrand effektiv an ist (Schalter UND Weltmarke)
     */
    public static boolean an() {
        return SCHALTER && Welt.AN;
    }

    /** Schalter {@code b7.stadtbild.rand}. */
    private static final boolean SCHALTER =
            !"false".equalsIgnoreCase(System.getProperty("b7.stadtbild.rand"));

    /** Stärke des Verzugs im Übergang. */
    static final double VERZUG = 10;

    private static final long SALZ_VERZUG_A = 0x5D3C1A2B9E7F4401L;

    private static final long SALZ_VERZUG_B = 0x2B7E151628AED2A6L;

    private static final long SALZ_SCHWELLE_A = 0x9E3779B97F4A7C15L;

    private static final long SALZ_SCHWELLE_B = 0x3C6EF372FE94F82BL;

    public static final LongAdder ZUSATZ_SPALTEN = new LongAdder();

    /**
     * The min and max accumulators start at their identities, so min stays above max until the
     * first value arrives.
     */
    public static final LongAccumulator ZUSATZ_MIN_X = new LongAccumulator(Math::min, Long.MAX_VALUE);

    public static final LongAccumulator ZUSATZ_MAX_X = new LongAccumulator(Math::max, Long.MIN_VALUE);

    public static final LongAccumulator ZUSATZ_MIN_Z = new LongAccumulator(Math::min, Long.MAX_VALUE);

    public static final LongAccumulator ZUSATZ_MAX_Z = new LongAccumulator(Math::max, Long.MIN_VALUE);

    /**
     * Mischt zwei Geländehöhen. Der Verlauf wird durch Verzugsrauschen verschoben; bei kleinen
     * Höhenunterschieden folgt er einer quintischen, bei großen einer gleichmäßigen Kurve. Das
     * Ergebnis bleibt zwischen beiden Höhen.
     *
     * @param salz     Schlüssel des Rauschens
     * @param von      Ausgangshöhe
     * @param bis      Zielhöhe
     * @param einfluss Verlauf 0.0 ({@code von}) bis 1.0 ({@code bis})
     * @param distanz  Breite, über die der Verzug verteilt wird
     * @return gemischte Höhe
     */
    public static int hoehe(long salz, int x, int z, int von, int bis, double einfluss, int distanz) {
        int differenz = bis - von;
        if (differenz == 0) {
            return bis;
        }
        // A distanz of 0 or less is treated as 1 to avoid dividing by zero, which gives the full
        // VERZUG shift before clamping.
        int grenzweite = Math.max(1, distanz);
        // The factor 4e(1-e) is 0 at einfluss 0 and 1 and 1 at 0.5, so noise moves only the middle
        // of the transition. With distanz 40, the shift is at most 10/40 = 0.25.
        double verlauf = einfluss
                + VERZUG / grenzweite * verzug(salz, x, z) * (4.0 * einfluss * (1.0 - einfluss));
        if (verlauf < 0) {
            verlauf = 0;
        } else if (verlauf > 1) {
            verlauf = 1;
        }
        // Height differences up to 12 use only the quintic curve and differences of 36 or more use
        // only the even curve. A difference of 24 mixes them half and half.
        double steilheit = glatt((Math.abs(differenz) - 12.0) / 24.0);
        double gefaelle = steilheit <= 0 ? quintisch(verlauf)
                : steilheit >= 1 ? gleichmaessig(verlauf)
                : (1.0 - steilheit) * quintisch(verlauf) + steilheit * gleichmaessig(verlauf);
        // Adding a per-column threshold before floor varies where each height step falls, so
        // terrace edges do not form straight contour lines.
        int plateau = (int) Math.floor(von + differenz * gefaelle + schwelle(salz, x, z));
        int unten = Math.min(von, bis);
        int oben = Math.max(von, bis);
        return plateau < unten ? unten : plateau > oben ? oben : plateau;
    }

    /**
     * Übergang von {@code versorgung} zu {@code stadt} über 32 Blöcke Distanz: bei Distanz 0 oder
     * weniger gilt {@code versorgung}, ab 32 {@code stadt}.
     */
    public static int zusatz(int x, int z, int versorgung, int stadt, int distanz) {
        int differenz = stadt - versorgung;
        if (distanz <= 0) {
            return versorgung;
        }
        if (distanz >= 32 || differenz == 0) {
            return distanz >= 32 ? stadt : versorgung;
        }
        final int grenzweite = 32;
        double verlauf = distanz / (double) grenzweite;
        // 0.21875 is 7/32, so this equals the hoehe shift with strength 7 spread over the fixed
        // width 32.
        verlauf += 0.21875 * verzug(1803164733L, x, z) * 4.0 * verlauf * (1.0 - verlauf);
        if (verlauf < 0) {
            verlauf = 0;
        } else if (verlauf > 1) {
            verlauf = 1;
        }
        // This uses steeper thresholds than hoehe: quintic only up to a difference of 8, even
        // curve only from 24.
        double steilheit = glatt((Math.abs(differenz) - 8.0) / 16.0);
        double gefaelle = steilheit <= 0 ? quintisch(verlauf)
                : steilheit >= 1 ? gleichmaessig(verlauf)
                : (1.0 - steilheit) * quintisch(verlauf) + steilheit * gleichmaessig(verlauf);
        int plateau = (int) Math.floor(versorgung + differenz * gefaelle + schwelle(3417716560512245345L, x, z));
        int unten = Math.min(versorgung, stadt);
        int oben = Math.max(versorgung, stadt);
        return plateau < unten ? unten : plateau > oben ? oben : plateau;
    }

    /** Schwellenrauschen 0..0,9999 für die Rundung der Höhe. */
    static double schwelle(long salz, int x, int z) {
        int gitter = 20;
        double grob = wertRauschen(salz ^ SALZ_SCHWELLE_A, x, z, gitter);
        double fein = wertRauschen(salz ^ SALZ_SCHWELLE_B, x, z, 9);
        double wert = 0.5 + 0.5 * (0.75 * grob + 0.25 * fein);
        // The cap below 1 ensures that floor after adding the threshold never adds a whole extra
        // block.
        return wert < 0 ? 0 : wert > 0.9999 ? 0.9999 : wert;
    }

    /** Verzugsrauschen -1..1 aus zwei Wellenlängen. */
    static double verzug(long salz, int x, int z) {
        int feld = 48;
        return 0.65 * wertRauschen(salz ^ SALZ_VERZUG_A, x, z, feld)
                + 0.35 * wertRauschen(salz ^ SALZ_VERZUG_B, x, z, 19);
    }

    /** Quintische Glättungskurve mit Ableitung 0 an beiden Enden. */
    static double quintisch(double t) {
        return t * t * t * (t * (t * 6 - 15) + 10);
    }

    /** Kurve mit quadratischen Enden und linearem Mittelteil. */
    static double gleichmaessig(double t) {
        // The pieces meet without jumps: both give 1/6 at t=0.25, and the middle slope is 4/3.
        if (t <= 0.25) {
            return t * t / 0.375;
        }
        if (t >= 0.75) {
            return 1 - (1 - t) * (1 - t) / 0.375;
        }
        return (t - 0.125) / 0.75;
    }

    /** Glatte Mischkurve (Gefälle 0 an beiden Enden). */
    static double glatt(double t) {
        if (t <= 0) {
            return 0;
        }
        if (t >= 1) {
            return 1;
        }
        return t * t * (3 - 2 * t);
    }

    /**
     * Wertrauschen mit quintisch interpolierten Gitterwerten. Rückgabe -1..1.
     */
    static double wertRauschen(long salz, int x, int z, int gitter) {
        // floorDiv and floorMod keep negative coordinates in the correct cell; for example, x=-1
        // with grid 20 gives cell -1 and fraction 19/20.
        int gx = Math.floorDiv(x, gitter);
        int gz = Math.floorDiv(z, gitter);
        double fx = quintisch(Math.floorMod(x, gitter) / (double) gitter);
        double fz = quintisch(Math.floorMod(z, gitter) / (double) gitter);
        double a = gitter(salz, gx, gz);
        double b = gitter(salz, gx + 1, gz);
        double c = gitter(salz, gx, gz + 1);
        double d = gitter(salz, gx + 1, gz + 1);
        // Bilinear mix of the four corners with quintic weights, so the result stays within the
        // corner range of -1..1.
        return (a + (b - a) * fx) + ((c + (d - c) * fx) - (a + (b - a) * fx)) * fz;
    }

    /** Gitterwert -1..1 aus einem splitmix64-artigen Hash. */
    static double gitter(long salz, int gx, int gz) {
        long h = salz ^ (gx * -7046029254386353131L) ^ (gz * -4417276706812531889L);
        h = (h ^ (h >>> 30)) * -4658895280553007687L;
        h = (h ^ (h >>> 27)) * -7723592293110705685L;
        h ^= h >>> 31;
        // The top 53 bits give a double in [0,1), which is then mapped to [-1,1).
        return (h >>> 11) * (1.0 / (1L << 53)) * 2.0 - 1.0;
    }
}
