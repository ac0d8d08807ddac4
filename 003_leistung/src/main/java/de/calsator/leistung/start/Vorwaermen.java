/*
 * Warms a city decision resolver by running its surface-layout query once per bounds entry on a
 * small fixed pool, away from the caller's thread. Only the sizes of the results are kept and
 * summed. starte launches a daemon thread that runs lauf. lauf submits every query, then waits for
 * them in order and logs exactly one outcome: the world binding closed (cancellation), the first
 * other failure, or success with totals.
 */
package de.calsator.leistung.start;

import com.ixnovik.cities.natural.model.NaturalBounds;
import com.ixnovik.cities.natural.runtime.PhysicalNaturalCityDecisionResolver;

import de.calsator.leistung.B7Leistung;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Wärmt den Stadt-Entscheider vor: die Bereichs-Abfragen laufen parallel in Hintergrund-Threads.
 */
public final class Vorwaermen {
    private Vorwaermen() {}

    public static final boolean AN = !Boolean.getBoolean("b7.leistung.rein")
            && !"false".equalsIgnoreCase(System.getProperty("b7.leistung.vorwaermen"));

    /** Höchstens 5 Threads und ein Viertel der Kerne, nicht mehr als Aufträge, mindestens 1. */
    public static int threads(final int auftraege) {
        // For example, 16 cores give 16/4 = 4 threads, and 64 cores give 16, capped at 5. 32 cores
        // with 3 jobs give 3. With 2 cores or an empty list the result is 0, which is raised to 1.
        return Math.max(1, Math.min(Math.min(5, Runtime.getRuntime().availableProcessors() / 4), auftraege));
    }

    /** Startet das Vorwärmen für die übergebenen Bereiche in einem Daemon-Thread. */
    public static void starte(final String name, final PhysicalNaturalCityDecisionResolver entscheider,
                              final List<NaturalBounds> grenzen) {
        // The copy of the list is taken when the new thread starts running, not in the caller.
        final var gleis = new Thread(() -> lauf(name, entscheider, List.copyOf(grenzen)), name);
        gleis.setDaemon(true);
        gleis.start();
    }

    private static void lauf(final String name, final PhysicalNaturalCityDecisionResolver entscheider,
                                    final List<NaturalBounds> grenzen) {
        final long start = System.nanoTime();
        final int threads = threads(grenzen.size());
        final var idx = new AtomicInteger();
        // Pool threads are named name-1, name-2 and so on, and are daemons so they do not keep the
        // JVM alive.
        final var pool = Executors.newFixedThreadPool(threads, fab -> {
            final var thread = new Thread(fab, name + "-" + idx.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
        try {
            final List<Future<Integer>> laufende = new ArrayList<>(grenzen.size());
            for (final var grenze : grenzen) {
                // All queries are submitted before any is awaited, so they run in parallel; each
                // result is reduced to its size.
                laufende.add(pool.submit(() -> entscheider.surfaceLayoutsIntersecting(grenze).size()));
            }
            int stadtlagen = 0;
            RuntimeException problem = null;
            boolean entleert = false;
            for (final var ergebnis : laufende) {
                try {
                    stadtlagen += ergebnis.get();
                } catch (final ExecutionException fehler) {
                    final Throwable ursache = fehler.getCause();
                    // A cancellation as the cause is taken to mean the world binding closed; it is
                    // checked before other failures, so it decides the log message even if errors
                    // also happened.
                    if (ursache instanceof CancellationException) {
                        entleert = true; // Weltbindung geschlossen
                    } else if (problem == null) {
                        // Only the first failure that is not a cancellation is kept, and a cause
                        // that is not a RuntimeException is wrapped.
                        problem = ursache instanceof RuntimeException re ? re
                                : new RuntimeException(ursache);
                    }
                } catch (final InterruptedException unterbrochen) {
                    // Restores the interrupt flag and stops waiting without logging; the finally
                    // block still shuts the pool down.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            if (entleert) {
                B7Leistung.LOGGER.info("DTC_V4_PREWARM ended thread={}: the world binding closed", name);
                return;
            }
            if (problem != null) {
                B7Leistung.LOGGER.warn(
                        "DTC_V4_PREWARM failed thread={}; worldgen decides itself", name, problem);
                return;
            }
            B7Leistung.LOGGER.info("DTC_V4_PREWARM done thread={} queries={} cities={} ms={}"
                            + " (b7-leistung: {} gleichzeitig)",
                    name, grenzen.size(), stadtlagen, (System.nanoTime() - start) / 1_000_000, threads);
        } finally {
            // Lets tasks that were already submitted finish but accepts no new ones, so the pool
            // threads end on every exit path.
            pool.shutdown();
        }
    }
}
