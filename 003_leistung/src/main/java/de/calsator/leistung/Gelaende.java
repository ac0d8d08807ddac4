/*
 * Keeps terrain caches for each RandomState. boden returns a Streifen of packed ground heights for
 * each height range, flaeche returns one of provisional surface heights, and dichterChunk counts
 * misses per chunk so a caller can switch to sampling the whole chunk. The three maps have weak
 * keys and are locked only while a Streifen is fetched; the Streifen themselves are used outside
 * the lock. Callers add to the counters, bericht sums them, and roh is a global switch that
 * callers read to bypass the caches.
 */
package de.calsator.leistung;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.world.level.levelgen.RandomState;

/**
 * Gelaende-Merker je {@link RandomState}: die beiden Bodenhoehen einer Spalte (Weltoberflaeche und
 * Meeresboden, in einem long gepackt) und die vorlaeufigen Oberflaechenhoehen der Rauschchunks.
 * Im Roh-Modus ({@link #roh(boolean)}) rechnet der Generator alles selbst, fuer die Pruefungen.
 */
public final class Gelaende {

    private Gelaende() {}

    /** Schluessel einer Bodenkarte nach Hoehenbereich. */
    private record Bereich(int minY, int hoehe) {}

    /** Ab so vielen Fehlgriffen in einem Chunk wird der ganze Chunk auf einmal abgetastet. */
    private static final int DICHTE = Math.max(1, Integer.getInteger("b7.leistung.gelaende.dichte", 2));

    /** Weak keys: a map goes with its RandomState. Every access locks the map. */
    private static final Map<RandomState, Map<Bereich, Streifen>> BODEN = new WeakHashMap<>();
    private static final Map<RandomState, Map<Bereich, Streifen>> DICHTE_JE_CHUNK = new WeakHashMap<>();
    private static final Map<RandomState, Streifen> FLAECHE = new WeakHashMap<>();

    public static final LongAdder BODEN_STAPEL = new LongAdder();
    public static final LongAdder BODEN_ZURUECK = new LongAdder();
    public static final LongAdder BODEN_NEU = new LongAdder();
    public static final LongAdder BODEN_TREFFER = new LongAdder();
    public static final LongAdder FLAECHE_TREFFER = new LongAdder();
    public static final LongAdder FLAECHE_NEU = new LongAdder();

    /**
     * Volatile, so a switch made on one thread is seen by the generator threads without locking.
     */
    private static volatile boolean roh;

    /** Rechnet der Generator gerade ohne Merker (Referenz der Pruefungen)? */
    public static boolean roh() {
        return roh;
    }

    public static void roh(boolean an) {
        roh = an;
    }

    /** Die Bodenkarte der Welt mit diesem Zufallszustand und Hoehenbereich. */
    public static Streifen boden(RandomState zustand, int minY, int hoehe) {
        synchronized (BODEN) {
            // Created on first request; later calls with the same state and range get the same
            // Streifen.
            return BODEN.computeIfAbsent(zustand, k -> new HashMap<>())
                    .computeIfAbsent(new Bereich(minY, hoehe), b -> new Streifen(6, 32_768));
        }
    }

    /**
     * Zaehlt einen Fehlgriff im Chunk; ab dem {@code DICHTE}-ten lohnt es, den Chunk als Ganzes
     * abzutasten.
     */
    public static boolean dichterChunk(RandomState zustand, int minY, int hoehe, int cx, int cz) {
        Streifen zaehler;
        // Only the map lookup is locked; the counting below runs without it.
        synchronized (DICHTE_JE_CHUNK) {
            zaehler = DICHTE_JE_CHUNK.computeIfAbsent(zustand, k -> new HashMap<>())
                    .computeIfAbsent(new Bereich(minY, hoehe), b -> new Streifen(4, 8_192));
        }
        long schluessel = Streifen.schluessel(cx, cz);
        // Two threads may count the same miss once; the worst case is one batch more or less.
        long bisher = zaehler.hole(schluessel);
        // FEHLT marks a chunk not seen yet, so the first miss stores 1. With DICHTE 2, the second
        // miss returns true, and so does every later miss because the count keeps rising.
        long jetzt = bisher == Streifen.FEHLT ? 1 : bisher + 1;
        zaehler.lege(schluessel, jetzt);
        return jetzt >= DICHTE;
    }

    /** Packt beide Hoehen: Weltoberflaeche oben, Meeresboden unten. */
    public static long packe(int welt, int meeresboden) {
        // The mask stops a negative sea floor from spreading its sign into the upper half. For
        // example, packe(64, -10) keeps 64 in the upper 32 bits, and welt and meeresboden give
        // back 64 and -10.
        return ((long) welt << 32) | (meeresboden & 0xFFFFFFFFL);
    }

    public static int welt(long beide) {
        // The arithmetic shift keeps the sign of the upper value.
        return (int) (beide >> 32);
    }

    public static int meeresboden(long beide) {
        // The narrowing cast keeps only the low 32 bits.
        return (int) beide;
    }

    /** Der Streifen der vorlaeufigen Oberflaechenhoehen fuer diesen Zufallszustand. */
    public static Streifen flaeche(RandomState zustand) {
        synchronized (FLAECHE) {
            return FLAECHE.computeIfAbsent(zustand, k -> new Streifen(6, 32_768));
        }
    }

    static String bericht() {
        long t = BODEN_TREFFER.sum();
        long n = BODEN_NEU.sum();
        long ft = FLAECHE_TREFFER.sum();
        long fn = FLAECHE_NEU.sum();
        // Each percentage is hits over hits plus new values; a total of zero gives 0 % instead of
        // dividing by zero. For example, 30 hits and 10 new give 75 %.
        return String.format(Locale.ROOT,
                "Boden %d Treffer / %d neu (%.0f %%), Chunk-Stapel %d, zurueck an den Generator %d;"
                        + " Oberflaeche %d Treffer / %d neu (%.0f %%)",
                t, n, t + n == 0 ? 0.0 : 100.0 * t / (t + n), BODEN_STAPEL.sum(), BODEN_ZURUECK.sum(),
                ft, fn, ft + fn == 0 ? 0.0 : 100.0 * ft / (ft + fn));
    }
}
