package de.calsator.leistung.start;

import de.calsator.leistung.B7Leistung;

import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

/**
 * Berechnet den Registry-Schnappschuss der V9-Weltgenerierung vorab in einem Hintergrund-Thread.
 *
 * <p>Fehlertolerant: scheitert etwas, liefert {@link #nimm} {@code null} und der Original-Aufruf rechnet selbst.</p>
 */
public final class V9Vorab {
    private V9Vorab() {}

    /**
     * Feature is on unless b7.leistung.rein is true or b7.leistung.v9vorab is "false" in any case;
     * an absent or other value leaves it on.
     */
    public static final boolean AN = !Boolean.getBoolean("b7.leistung.rein")
            && !"false".equalsIgnoreCase(System.getProperty("b7.leistung.v9vorab"));

    private static final String ZIEL =
            "de.quavero.settlements.runtime.worldgen.v9.facts.V9EffectiveWorldgenRegistrySnapshotCompiler";

    /**
     * Only the background thread sets this flag. Without it, a nimm call made during the
     * precomputation for the same server would join its own unfinished future and never return.
     */
    private static final ThreadLocal<boolean[]> INNEN = ThreadLocal.withInitial(() -> new boolean[] {false});

    /** Zugang, zu dem das laufende Vorab-Ergebnis gehört; verglichen wird über Objekt-Identität. */
    private static Object zugang;
    /**
     * Volatile because merken writes it without the class lock.
     */
    private static volatile Object gemerkt;
    private static CompletableFuture<Object> ergebnis;
    private static long startNs;

    /** Merkt sich den Zugang für den späteren Start. */
    public static void merken(final Object server) {
        gemerkt = server;
    }

    /** Startet die Berechnung im Hintergrund. */
    public static synchronized void starten() {
        final Object srv = gemerkt;
        // Cleared first so a skipped or failed start never leaves a result from an earlier run for
        // nimm.
        zugang = null;
        ergebnis = null;
        if (!AN || srv == null) return;
        try {
            // Zielklasse laden und initialisieren; fehlt sie, wird nicht vorab gerechnet.
            Class.forName(ZIEL, true, V9Vorab.class.getClassLoader());
        } catch (final Throwable t) {
            return;
        }
        // Read once, so a concurrent reassignment cannot change which function runs.
        final Function<Object, Object> r = rechner;
        if (r == null) return; // kein Rechner eingetragen: nicht vorab.
        final CompletableFuture<Object> zukunft = new CompletableFuture<>();
        zugang = srv;
        ergebnis = zukunft;
        startNs = System.nanoTime();
        final Thread faden = new Thread(() -> {
            INNEN.get()[0] = true; // markiert den Vorab-Thread, damit nimm() darin nichts umleitet.
            try {
                zukunft.complete(r.apply(srv));
            } catch (final Throwable t) {
                zukunft.completeExceptionally(t);
            }
        }, "b7-v9-vorab");
        // Daemon, so a hanging calculation does not keep the JVM alive.
        faden.setDaemon(true);
        faden.start();
    }

    /**
     * Entnimmt das vorab berechnete Ergebnis, WENN es zum übergebenen Zugang passt, sonst
     * {@code null} (das Original rechnet dann normal).
     */
    public static Object nimm(final Object angefordert) {
        if (INNEN.get()[0]) return null; // die vorab ausgelöste Rechnung darf sich nicht selbst umleiten.
        final CompletableFuture<Object> jetzt;
        synchronized (V9Vorab.class) {
            // Only the exact object stored by merken matches, by identity. The result is handed
            // out at most once.
            if (angefordert == null || angefordert != zugang || ergebnis == null) return null;
            jetzt = ergebnis;
            zugang = null;
            ergebnis = null; // nur einmal verbrauchen
        }
        final long warten0 = System.nanoTime();
        // Read before join so the log can tell whether the caller had to wait.
        final boolean fertig = jetzt.isDone();
        try {
            final Object ergebnis = jetzt.join();
            B7Leistung.LOGGER.info(
                    "B7LEISTUNG aktiv: Registry-Schnappschuss vorab berechnet ({}; {} ms nach Beginn, {} ms gewartet)",
                    fertig ? "fertig" : "lief noch", (warten0 - startNs) / 1_000_000,
                    (System.nanoTime() - warten0) / 1_000_000);
            return ergebnis;
        } catch (final Throwable hinweis) {
            B7Leistung.LOGGER.warn("B7LEISTUNG Registry-Schnappschuss vorab fehlgeschlagen, wird normal berechnet: {}",
                    hinweis.toString());
            return null;
        }
    }

    /** Vergisst gemerkten Zugang und Ergebnis. */
    public static synchronized void leeren() {
        // The running thread is not stopped; its result is simply no longer reachable.
        gemerkt = null;
        zugang = null;
        ergebnis = null;
    }

    /** Rechnet den Schnappschuss zum gemerkten Zugang; wird von außen gesetzt. */
    public static volatile Function<Object, Object> rechner;
}
