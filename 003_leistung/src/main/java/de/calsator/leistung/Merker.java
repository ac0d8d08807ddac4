package de.calsator.leistung;

import de.calsator.leistung.render.MoebelVorab;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Merkt sich wiederholte Arbeit: Geländehöhen je Spalte und Ergebnisse der Mauerwerk-Namensprüfung.
 */
public final class Merker {
    /** Schlüssel einer Höhenkarte nach Höhenbereich. */
    private record Welt(Object zufall, int minY, int maxY) {}

    /**
     * Weak keys let an entry go once its key object is unreachable. The map is not thread-safe, so
     * every access locks it.
     */
    private static final Map<Object, Map<Welt, Streifen>> HOEHE = new WeakHashMap<>();
    private static final LongAdder TREFFER = new LongAdder();
    private static final LongAdder FEHL = new LongAdder();
    private static final AtomicLong PROBE_HOEHE = new AtomicLong();
    private static final ConcurrentHashMap<String, Boolean> MAUERWERK = new ConcurrentHashMap<>();
    /** Fertige Matcher, deren matches() immer true bzw. false liefert. */
    private static final ThreadLocal<Matcher> JA = ThreadLocal.withInitial(() -> Pattern.compile("").matcher(""));
    private static final ThreadLocal<Matcher> NEIN = ThreadLocal.withInitial(() -> Pattern.compile("x").matcher(""));

    private Merker() {}

    /** Mit {@code b7.leistung.rein=true} bleibt der Merker aus. */
    public static final boolean REIN = Boolean.getBoolean("b7.leistung.rein");

    /** Ist der Merker an? Ohne lesbare Einstellung gilt an. */
    public static boolean an() {
        if (REIN) return false;
        try {
            // Only RuntimeException falls back to "on"; Errors propagate.
            return B7Leistung.MERKER.get();
        } catch (RuntimeException egal) {
            return true;
        }
    }

    private static Streifen hoehenKarte(Object verweis, int minY, int maxY) {
        synchronized (HOEHE) {
            // zufall is always null here, so a map is separated only by its height range.
            return HOEHE.computeIfAbsent(verweis, k -> new HashMap<>())
                    .computeIfAbsent(new Welt(null, minY, maxY), w -> new Streifen(6, 32_768));
        }
    }

    /** Gemerkte Höhe der Spalte oder null. */
    public static Integer hoehe(Object verweis, int minY, int maxY, int x, int z) {
        long w = hoehenKarte(verweis, minY, maxY).hole(Streifen.schluessel(x, z));
        // Long.MIN_VALUE is treated as "nothing stored".
        if (w != Long.MIN_VALUE) {
            TREFFER.increment();
            return (int) w;
        }
        FEHL.increment();
        return null;
    }

    public static void merkeHoehe(Object verweis, int minY, int maxY, int x, int z, int hoehe) {
        hoehenKarte(verweis, minY, maxY).lege(Streifen.schluessel(x, z), hoehe);
    }

    /** Prüft den Namen einmal gegen das Muster und liefert danach einen fertigen Matcher mit dem Ergebnis. */
    public static Matcher mauerwerk(Pattern muster, CharSequence name) {
        String s = name.toString();
        // The cache key is the name alone, so the first pattern checked for a name decides it for
        // every later pattern. Two threads may check the same name at once; both store the same
        // result.
        Boolean jo = MAUERWERK.get(s);
        if (jo == null) {
            jo = muster.matcher(s).matches();
            MAUERWERK.put(s, jo);
        }
        return jo ? JA.get() : NEIN.get();
    }

    /** Zählt Sonden-Höhen aus Abtastung und meldet die erste. */
    public static void probeHoehe() {
        // getAndIncrement returns 0 for exactly one caller, so the message appears once.
        if (PROBE_HOEHE.getAndIncrement() == 0) {
            B7Leistung.LOGGER.info("B7LEISTUNG aktiv: Biom-Sonde Höhe aus Abtastung");
        }
    }

    static String bericht() {
        long t = TREFFER.sum();
        long f = FEHL.sum();
        // 3 hits and 1 new give 75 %; with no lookups, 0 % is shown instead of dividing by zero.
        return String.format(Locale.ROOT,
                "Höhe %d Treffer / %d neu (%.0f %%), Mauerwerk-Namen %d,"
                        + " Sonden-Höhen aus Abtastung %d; %s; %s",
                t, f, t + f == 0 ? 0.0 : 100.0 * t / (t + f),
                MAUERWERK.size(), PROBE_HOEHE.get(), Gelaende.bericht(),
                Missionen.bericht() + "; " + Plaene.bericht() + "; " + Saeulen.bericht()
                        + "; " + Nebenlauf.bericht() + Meldungen.bericht()
                        + MoebelVorab.bericht());
    }
}
