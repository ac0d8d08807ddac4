/*
 * Hands out one shared store of surface levels for each density sampler set and aquifer config, or
 * null when switched off, so the aquifers of one world reuse each other's results. Callers report
 * hits and new values through treffer and neu, and report mismatches through abweichung in check
 * mode. bericht turns the counters into one log line. AN and PRUEFEN are read once when the class
 * loads.
 */
package de.calsator.leistung;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.densityfunction.DensitySamplerSet;

/**
 * Gemeinsamer Zwischenspeicher der Bodenhoehen ({@code surfaceLevel}) aller Aquifere einer Welt:
 * je Dichtefeld-Satz und Aquifer-Einstellung ein {@link Speicher}. Mit
 * {@code -Db7.leistung.grundwasser.pruefen=true} wird jeder Wert nachgerechnet und Abweichungen
 * gemeldet; {@code -Db7.leistung.grundwasser=false} (oder {@code b7.leistung.rein}) schaltet ab.
 */
public final class Grundwasser {

    private Grundwasser() {}

    /**
     * Any value other than exactly "false" keeps it on, including no value at all; Merker.REIN
     * also switches it off.
     */
    static final boolean AN = !"false".equals(System.getProperty("b7.leistung.grundwasser")) && !Merker.REIN;
    /**
     * Boolean.getBoolean is true only when the property is "true", in any case.
     */
    public static final boolean PRUEFEN = Boolean.getBoolean("b7.leistung.grundwasser.pruefen");
    public static final LongAdder PRUEF_WERTE = new LongAdder();
    private static final LongAdder NEU = new LongAdder();
    private static final LongAdder TREFFER = new LongAdder();
    private static final AtomicInteger ABWEICHUNGEN = new AtomicInteger();

    /** Die Bodenhoehen einer Welt: Rasterpunkte und Einzelpunkte getrennt, beide nach gepackter Blockposition. */
    public static final class Speicher {
        /**
         * Grid points and single points live in separate Streifen, so one key can never mix the
         * two kinds.
         */
        public final Streifen raster = new Streifen(6, 32_768);
        public final Streifen einzeln = new Streifen(6, 32_768);
    }

    /** Weak keys: a store goes with its density field set. Every access locks the map. */
    private static final Map<DensitySamplerSet, Map<Aquifer.Config, Speicher>> SPEICHER = new WeakHashMap<>();

    /** Der Speicher zu diesen Feldern und Einstellungen; null, wenn abgeschaltet. */
    public static Speicher fuer(DensitySamplerSet felder, Aquifer.Config einstellungen) {
        // A null field set also yields null, so callers must handle null even while the feature is
        // on.
        if (!AN || felder == null) return null;
        synchronized (SPEICHER) {
            // Keyed first by the field set and then by the config; equal configs share one store.
            return SPEICHER.computeIfAbsent(felder, k -> new HashMap<>())
                    .computeIfAbsent(einstellungen, e -> new Speicher());
        }
    }

    public static void neu(long anzahl) {
        NEU.add(anzahl);
    }

    public static void treffer(long anzahl) {
        TREFFER.add(anzahl);
    }

    /** Meldet eine Abweichung im Pruefmodus; nach 25 Zeilen wird nur noch gezaehlt. */
    public static void abweichung(String art, int x, int z, int gemerkt, int echt) {
        // Every mismatch is counted, but only the first 25 are logged; the rest appear only in the
        // total shown by bericht.
        if (ABWEICHUNGEN.incrementAndGet() <= 25) {
            B7Leistung.LOGGER.warn("B7LEISTUNG PRUEF GRUNDWASSER Abweichung {} bei {} {}: gemerkt {}, echt {}",
                    art, x, z, gemerkt, echt);
        }
    }

    static String bericht() {
        long t = TREFFER.sum();
        long n = NEU.sum();
        // The check counters are appended only in check mode; otherwise the suffix is empty.
        return String.format(Locale.ROOT, "Grundwasser %d Treffer / %d neu (%.0f %%)%s",
                t, n, t + n == 0 ? 0.0 : 100.0 * t / (t + n),
                PRUEFEN ? " | PRUEF Werte " + PRUEF_WERTE.sum() + ", Abweichungen " + ABWEICHUNGEN.get() : "");
    }
}
