/*
 * Registers thread pools with a kind and sizes them from the core count returned by
 * B7Leistung.weltgenKerne, whether a game is running, and a system property. merke sizes a pool at
 * registration, and nachfuehren re-sizes every registered pool when the inputs change or when
 * forced. verwerfen cancels the queued tasks of one kind. The WeakHashMap lets a registered pool
 * be collected once nothing else holds it.
 */
package de.calsator.leistung;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadPoolExecutor;

public final class Pools {

    private Pools() {}

    public enum Art { ABTASTEN, PRUEFEN }

    private static final Map<ThreadPoolExecutor, Art> BEKANNT =
        Collections.synchronizedMap(new WeakHashMap<>());
    private static int zuletztKerne = -1;
    private static boolean zuletztSpiel;

    public static void merke(final java.util.concurrent.ExecutorService topf, final Art art) {
        if (topf instanceof ThreadPoolExecutor tp && !BEKANNT.containsKey(tp)) {
            BEKANNT.put(tp, art);
            anpassen(tp, art, B7Leistung.weltgenKerne());
        }
    }

    static int verwerfen(final Art art) {
        final List<ThreadPoolExecutor> treffer = new ArrayList<>();
        // Iterating a synchronizedMap requires holding its lock; cancelling happens afterwards,
        // outside it.
        synchronized (BEKANNT) {
            for (Map.Entry<ThreadPoolExecutor, Art> e : BEKANNT.entrySet())
                if (e.getValue() == art) treffer.add(e.getKey());
        }
        int verworfen = 0;
        for (ThreadPoolExecutor tp : treffer) {
            // Only queued Future tasks count. cancel(false) leaves running tasks alone, and purge
            // then removes the cancelled ones from the queue.
            for (Runnable restauftrag : tp.getQueue().toArray(new Runnable[0]))
                if (restauftrag instanceof java.util.concurrent.Future<?> future && future.cancel(false))
                    verworfen++;
            tp.purge();
        }
        return verworfen;
    }

    static void nachfuehren(final boolean erzwingen) {
        final int kerne = B7Leistung.weltgenKerne();
        final boolean jetzt = imSpiel();
        // Without erzwingen, nothing is resized unless the core count or the game state changed
        // since the last run.
        if (!erzwingen && kerne == zuletztKerne && jetzt == zuletztSpiel) return;
        zuletztKerne = kerne;
        zuletztSpiel = jetzt;
        final java.util.Set<Map.Entry<ThreadPoolExecutor, Art>> schnappschuss;
        // The copy lets anpassen run without holding the map lock.
        synchronized (BEKANNT) { schnappschuss = java.util.Set.copyOf(BEKANNT.entrySet()); }
        for (Map.Entry<ThreadPoolExecutor, Art> e : schnappschuss) anpassen(e.getKey(), e.getValue(), kerne);
    }

    private static boolean imSpiel() {
        return Lastregler.AN && Lastregler.spielLaeuft && !Vorbereitung.volleKraft();
    }

    private static void anpassen(final ThreadPoolExecutor topf, final Art art, final int kerne) {
        // With 8 cores ABTASTEN gets 6 and PRUEFEN 4; with 2 cores both get 1; with 32 cores they
        // get 12 and 6.
        int ziel = art == Art.ABTASTEN
            ? Math.max(1, Math.min(12, kerne - 2))
            : Math.max(1, Math.min(6, kerne / 2));
        final Integer voraus = Integer.getInteger("b7.leistung.voraus");
        // A positive voraus property wins for ABTASTEN even in game; otherwise a running game cuts
        // both kinds to 1 thread.
        if (art == Art.ABTASTEN && voraus != null && voraus > 0) ziel = voraus;
        else if (imSpiel()) ziel = 1;
        if (topf.isShutdown()) return;
        if (topf.getMaximumPoolSize() == ziel && topf.getCorePoolSize() == ziel) return;
        try {
            // Order matters: core size must never exceed maximum size.
            if (ziel < topf.getCorePoolSize()) { topf.setCorePoolSize(ziel); topf.setMaximumPoolSize(ziel); }
            else { topf.setMaximumPoolSize(ziel); topf.setCorePoolSize(ziel); }
            B7Leistung.LOGGER.info("B7LEISTUNG Pool {} -> {} Threads", art, ziel);
        } catch (IllegalArgumentException ignoriert) {
        }
    }
}
