/*
 * Finds slow server ticks: vor marks a tick's start and nach its end, and both run on the server
 * thread. A daemon sampler, started by the first vor, records the server thread's stack about
 * every 5 ms once a tick has run for half the threshold. Stacks are counted by string key in a map
 * guarded by its own lock. When a tick takes at least the threshold (80 ms unless the system
 * property sets another value), nach logs the eight most frequent stacks with an estimated time.
 */
package de.calsator.leistung;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Tastet den Server-Thread waehrend langer Takte alle 5 ms ab und schreibt die haeufigsten Stacks ins Log.
 */
public final class Taktwaechter {

    public static final boolean AN = Boolean.getBoolean("b7.leistung.taktwaechter");

    private static final long SCHWELLE_NS = Integer.getInteger("b7.leistung.taktwaechter.ms", 80) * 1_000_000L;

    private static volatile Thread server;
    private static volatile long taktStart;
    private static volatile int taktNr;
    private static final Map<String, int[]> PROBEN = new LinkedHashMap<>();
    private static volatile boolean laeuft;

    private Taktwaechter() {}

    public static void vor(int nummer) {
        if (!AN) return;
        // The first thread that calls vor stays the sampled thread for the rest of the process.
        if (server == null) {
            server = Thread.currentThread();
            starten();
        }
        synchronized (PROBEN) {
            // Samples from the previous tick are dropped before the new start time is published;
            // until then taktStart is zero from nach, and the sampler skips.
            PROBEN.clear();
        }
        taktNr = nummer;
        taktStart = System.nanoTime();
    }

    public static void nach(int nummer) {
        if (!AN) return;
        long dauer = System.nanoTime() - taktStart;
        // Zero tells the sampler that no tick is running.
        taktStart = 0;
        if (dauer < SCHWELLE_NS) return;
        StringBuilder zeile = new StringBuilder(String.format(Locale.ROOT,
                "B7LEISTUNG LANGER TAKT %d: %.0f ms", nummer, dauer / 1e6));
        synchronized (PROBEN) {
            PROBEN.entrySet().stream()
                    .sorted((a, b) -> b.getValue()[0] - a.getValue()[0])
                    .limit(8)
                    .forEach(e -> zeile.append(" | ").append(e.getValue()[0] * 5).append(" ms ").append(e.getKey()));
            PROBEN.clear();
        }
        B7Leistung.LOGGER.info(zeile.toString());
    }

    private static void starten() {
        if (laeuft) return;
        laeuft = true;
        Thread probe = new Thread(() -> {
            while (laeuft) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException ende) {
                    return;
                }
                long t0 = taktStart;
                Thread s = server;
                if (t0 == 0 || s == null) continue;
                // Erst ab der halben Schwelle abtasten
                if (System.nanoTime() - t0 < SCHWELLE_NS / 2) continue;
                StackTraceElement[] rahmen = s.getStackTrace();
                StringBuilder zeile = new StringBuilder(s.getState().name());
                int eigene = 0;
                for (StackTraceElement r : rahmen) {
                    String klasse = r.getClassName();
                    boolean fremd = eigene == 0 && (klasse.startsWith("java.") || klasse.startsWith("jdk.")
                            || klasse.startsWith("sun."));
                    if (fremd) {
                        // Leading JDK frames are added only while the line is under 60 characters;
                        // then up to 10 own frames follow, the first after " | " and the rest
                        // after " < ".
                        if (zeile.length() < 60) {
                            zeile.append(' ').append(klasse.substring(klasse.lastIndexOf('.') + 1))
                                    .append('.').append(r.getMethodName());
                        }
                        continue;
                    }
                    zeile.append(eigene == 0 ? " | " : " < ").append(klasse.substring(klasse.lastIndexOf('.') + 1))
                            .append('.').append(r.getMethodName());
                    if (++eigene >= 10) break;
                }
                synchronized (PROBEN) {
                    PROBEN.computeIfAbsent(zeile.toString(), k -> new int[1])[0]++;
                }
            }
        }, "b7-taktwaechter");
        probe.setDaemon(true);
        probe.start();
    }
}
