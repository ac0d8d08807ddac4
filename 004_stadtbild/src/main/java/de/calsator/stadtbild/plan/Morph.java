package de.calsator.stadtbild.plan;

import java.util.Arrays;
import java.util.concurrent.atomic.LongAdder;

/**
 * Rasterkern: exakte euklidische Distanztransformation (Felzenszwalb/Huttenlocher)
 * und morphologische Grundoperationen auf einem zeilenweise abgelegten
 * {@code boolean[]}-Raster.
 *
 * <p>Die Zähler {@link #GEPRUEFT}/{@link #ABWEICHUNG} nehmen die Ergebnisse von
 * {@link #vergleiche} auf; {@link #PRUEFEN} wird über die Systemeigenschaft
 * {@code b7.stadtbild.morphpruefen=true} eingeschaltet.</p>
 */
public final class Morph
{
    /** Anzahl der durchgeführten Vergleiche. */
    public static final LongAdder GEPRUEFT = new LongAdder();
    /** Summe der abweichenden Zellen über alle Vergleiche. */
    public static final LongAdder ABWEICHUNG = new LongAdder();
    public static final LongAdder SCHNELL = new LongAdder();
    /** Schalter über die Systemeigenschaft {@code b7.stadtbild.morphpruefen}. */
    public static final boolean PRUEFEN = "true".equalsIgnoreCase(System.getProperty("b7.stadtbild.morphpruefen"));

    /**
     * Bis zu diesem Radius (Zellen) rechnen {@link #dilate}/{@link #erode}
     * lokal, darüber über die Distanztransformation.
     */
    static final int KLEIN = 8;

    private Morph() {
    }

    // ---------------------------------------------------------------
    //  Distanztransformation — quadrierte Zell-Abstände
    // ---------------------------------------------------------------

    /**
     * Quadrierte euklidische Zell-Abstände: {@code d2[y·breite+x]} ist das
     * Quadrat des Abstands der Zelle zur nächsten true-Zelle, 0 für
     * true-Zellen selbst. Ganzzahlig, drei Durchgänge über Spalten und Zeilen.
     *
     * @return das Feld, oder {@code null}, wenn keine Zelle true ist
     */
    public static int[] abstand2(boolean[] zs, int breite, int hoehe)
    {
        int groesse = breite * hoehe;
        // This is the saturation value for columns with no true cell. Its square also exceeds any
        // real squared distance breite² + hoehe².
        int inf = breite + hoehe + 2;        // größer als jeder reale Abstand
        int[] d2 = new int[groesse];
        boolean treffer = false;
        // Spaltendurchgang: senkrechter Abstand von oben und von unten
        for (int x = 0; x < breite; x++)
        {
            if (zs[x]) { d2[x] = 0; treffer = true; }
            else d2[x] = inf;
        }
        for (int y = 1; y < hoehe; y++)
        {
            int zeile = y * breite, darueber = zeile - breite;
            for (int x = 0; x < breite; x++)
            {
                if (zs[zeile + x]) { d2[zeile + x] = 0; treffer = true; }
                else
                {
                    int v = d2[darueber + x];
                    d2[zeile + x] = (v < inf) ? v + 1 : inf;
                }
            }
        }
        // With no true cell the result is null, and the downward pass and row pass are skipped.
        if (!treffer) return null;
        for (int y = hoehe - 2; y >= 0; y--)
        {
            int zeile = y * breite, darunter = zeile + breite;
            for (int x = 0; x < breite; x++)
            {
                int v = d2[darunter + x] + 1;
                if (v < d2[zeile + x]) d2[zeile + x] = v;
            }
        }
        // Zeilendurchgang: untere Hüllkurve der Parabeln in x
        int[] hoehle = new int[breite];
        int[] grenze = new int[breite];
        long[] wolke = new long[breite];     // quadrierter Spaltenabstand
        int[] ergebnis = new int[groesse];
        for (int y = 0; y < hoehe; y++)
        {
            int zeile = y * breite;
            for (int x = 0; x < breite; x++)
            {
                long f = d2[zeile + x];
                wolke[x] = f * f;
            }
            int k = 0;
            hoehle[0] = 0;
            grenze[0] = 0;
            for (int q = 1; q < breite; q++)
            {
                // Pop envelope parabolas that are already costlier than q at the start of their
                // own range. The strict comparison keeps the older parabola on a tie.
                while (k >= 0 && kosten(grenze[k], hoehle[k], wolke) > kosten(grenze[k], q, wolke))
                    k--;
                if (k < 0)
                {
                    k = 0;
                    hoehle[0] = q;
                    continue;
                }
                // The first integer column after the intersection of parabolas hoehle[k] and q.
                // floorDiv rounds down for negative numerators too; the divisor is positive
                // because q > hoehle[k].
                long s = 1 + schnitt(hoehle[k], q, wolke);
                // If the intersection lies beyond the last column, q is never lowest in this row
                // and is dropped.
                if (s < breite) { k++; hoehle[k] = q; grenze[k] = (int) s; }
            }
            // Walk the envelope from the right and step back one parabola each time its range
            // start grenze[k] is passed.
            for (int x = breite - 1; x >= 0; x--)
            {
                long d = kosten(x, hoehle[k], wolke);
                // A column with no true cell carries inf², so this keeps the result within int.
                ergebnis[zeile + x] = d > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) d;
                if (x == grenze[k]) k--;
            }
        }
        return ergebnis;
    }

    private static long kosten(int x, int q, long[] wolke)
    {
        long dx = x - q;
        return dx * dx + wolke[q];
    }

    private static long schnitt(int u, int v, long[] wolke)
    {
        return Math.floorDiv((long) v * v - (long) u * u + wolke[v] - wolke[u], 2L * (v - u));
    }

    /**
     * Größter quadrierter Abstand, dessen Wurzel höchstens {@code radius + 0,2}
     * beträgt; die Gleitkomma-Schätzung wird in beide Richtungen nachgeprüft.
     */
    static int schwelle(int radius)
    {
        // Example: radius 3 gives 3.2² = 10.24, so 10, which admits offset (3,1) but not (3,2).
        // Radius 2 gives 4. A negative radius always ends at 0.
        double lauf = radius + 0.2;
        long d2 = (long) Math.floor(lauf * lauf);
        while (Math.sqrt(d2 + 1) <= lauf) d2++;
        while (d2 > 0 && Math.sqrt(d2) > lauf) d2--;
        return (int) d2;
    }

    // ---------------------------------------------------------------
    //  Lokale Morphologie — der schnelle Pfad
    // ---------------------------------------------------------------

    /**
     * Dilatation für kleine Radien: jede Zelle wird true, die innerhalb von
     * {@code radius} einer Zelle liegt, deren Wert von {@code wert} abweicht.
     * Getestet wird mit derselben Schwelle wie über die Distanztransformation.
     */
    static boolean[] dilateKlein(boolean[] zs, int breite, int hoehe, int radius, boolean wert)
    {
        // Any vertical distance above radius is equivalent, so distances are capped at far and
        // stay small.
        int groesse = breite * hoehe, far = radius + 1;
        // d[y·b+x]: senkrechter Abstand zur nächsten Quellzelle der Spalte, gedeckelt auf radius + 1
        int[] d = new int[groesse];
        for (int x = 0; x < breite; x++)
            d[x] = zs[x] != wert ? 0 : far;
        for (int y = 1; y < hoehe; y++)
        {
            int zeile = y * breite, darueber = zeile - breite;
            for (int x = 0; x < breite; x++)
            {
                int v = d[darueber + x] + 1;
                d[zeile + x] = zs[zeile + x] != wert ? 0 : (v < far ? v : far);
            }
        }
        for (int y = hoehe - 2; y >= 0; y--)
        {
            int zeile = y * breite, darunter = zeile + breite;
            for (int x = 0; x < breite; x++)
            {
                int v = d[darunter + x] + 1;
                if (v < d[zeile + x]) d[zeile + x] = v;
            }
        }
        int schwelle = schwelle(radius);
        // reichweite[|dx|]: größter zulässiger senkrechter Abstand je waagerechtem Versatz, -1 wenn keiner
        int[] reichweite = new int[radius + 1];
        // The loop variable is used as the horizontal offset |dx|. b is the largest vertical
        // distance with dx² + b² ≤ schwelle.
        for (int dy = 0; dy <= radius; dy++)
        {
            int b = -1;
            while ((long) (b + 1) * (b + 1) + (long) dy * dy <= schwelle) b++;
            reichweite[dy] = b;
        }
        boolean[] erg = new boolean[groesse];
        for (int y = 0; y < hoehe; y++)
        {
            int zeile = y * breite;
            for (int dx = -radius; dx <= radius; dx++)
            {
                int b = reichweite[Math.abs(dx)];
                if (b < 0) continue;
                // Limits x so that x + dx stays inside the row.
                int von = Math.max(0, -dx), bis = Math.min(breite, breite - dx);
                for (int x = von; x < bis; x++)
                    if (d[zeile + x + dx] <= b) erg[zeile + x] = true;
            }
        }
        return erg;
    }

    // ---------------------------------------------------------------
    //  Morphologische Grundoperationen — exakt auf Zell-Mittelpunkten
    // ---------------------------------------------------------------

    /** Jede Zelle innerhalb von {@code radius} einer true-Zelle wird true. */
    public static boolean[] dilate(boolean[] zs, int breite, int hoehe, int radius)
    {
        // Only radii 0..KLEIN take the local path. Larger or negative radii go through the
        // distance transform; a negative radius gets threshold 0 there.
        if (radius >= 0 && radius <= KLEIN) return dilateKlein(zs, breite, hoehe, radius, false);
        int[] d2 = abstand2(zs, breite, hoehe);
        boolean[] erg = new boolean[zs.length];
        // With no true cell, every cell stays false.
        if (d2 == null) return erg;
        int schwelle = schwelle(radius);
        for (int i = 0; i < erg.length; i++) erg[i] = d2[i] <= schwelle;
        return erg;
    }

    /** Jede Zelle innerhalb von {@code radius} einer false-Zelle wird false. */
    public static boolean[] erode(boolean[] zs, int breite, int hoehe, int radius)
    {
        if (radius >= 0 && radius <= KLEIN)
        {
            // This marks cells within radius of a false cell; inverting them yields the erosion.
            boolean[] erg = dilateKlein(zs, breite, hoehe, radius, true);
            for (int i = 0; i < erg.length; i++) erg[i] = !erg[i];
            return erg;
        }
        boolean[] frei = new boolean[zs.length];
        for (int i = 0; i < zs.length; i++) frei[i] = !zs[i];
        int[] d2 = abstand2(frei, breite, hoehe);
        boolean[] erg = new boolean[zs.length];
        // With no false cell, nothing is eroded and every cell stays true.
        if (d2 == null)
        {
            Arrays.fill(erg, true);
            return erg;
        }
        int schwelle = schwelle(radius);
        for (int i = 0; i < erg.length; i++) erg[i] = d2[i] > schwelle;
        return erg;
    }

    /**
     * Euklidischer Abstand jeder Zelle zur nächsten true-Zelle;
     * {@code null}, wenn keine Zelle true ist.
     */
    public static double[] distanceTo(boolean[] zs, int breite, int hoehe)
    {
        int[] d2 = abstand2(zs, breite, hoehe);
        if (d2 == null) return null;
        double[] erg = new double[d2.length];
        for (int i = 0; i < erg.length; i++) erg[i] = Math.sqrt(d2[i]);
        return erg;
    }

    // ---------------------------------------------------------------
    //  Vergleiche
    // ---------------------------------------------------------------

    /** Zählt einen Vergleich und die Zahl der abweichenden Zellen. */
    public static void vergleiche(boolean[] block, boolean[] erg)
    {
        GEPRUEFT.increment();
        long abweichung = 0;
        // block sets the count, so erg must be at least as long.
        for (int i = 0; i < block.length; i++) if (block[i] != erg[i]) abweichung++;
        ABWEICHUNG.add(abweichung);
    }

    /** Zählt einen Vergleich und die Zahl der bitweise abweichenden Werte. */
    public static void vergleiche(double[] block, double[] erg)
    {
        GEPRUEFT.increment();
        long abweichung = 0;
        for (int i = 0; i < block.length; i++)
            if (Double.doubleToLongBits(block[i]) != Double.doubleToLongBits(erg[i])) abweichung++;
        ABWEICHUNG.add(abweichung);
    }
}
