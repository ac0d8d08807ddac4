/*
 * Caches prepared mission buildings under string ids for one catalog object at a time, holding
 * each through a soft reference so the garbage collector may drop it under memory pressure. hole,
 * lege and gemerkt all fetch the map through karte, and they do nothing or return empty while
 * Merker.an() is false. A lazily created daemon pool serves pre-warming, vorgewaermt adds up its
 * count and time, and the counters feed bericht.
 */
package de.calsator.leistung;

import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/** Merkt vorbereitete Missionsgebäude je Katalog über weiche Verweise und wärmt sie auf Wunsch vor. */
public final class Missionen {
    /** Katalog, zu dem die Karte gehört; ein anderer Katalog leert sie. */
    private static volatile Object katalog;
    private static volatile ConcurrentHashMap<String, SoftReference<Object>> karte = new ConcurrentHashMap<>();

    public static final AtomicLong TREFFER = new AtomicLong();
    public static final AtomicLong NEU = new AtomicLong();
    private static volatile boolean gemeldet;

    private Missionen() {}

    private static ConcurrentHashMap<String, SoftReference<Object>> karte(Object modus) {
        // Catalogs are compared by identity; passing a different object replaces the whole map, so
        // entries of one catalog never answer for another. The unlocked check keeps the common
        // case free of locking, and the second check stops two threads from both replacing the
        // map.
        if (katalog != modus) {
            synchronized (Missionen.class) {
                if (katalog != modus) {
                    karte = new ConcurrentHashMap<>();
                    katalog = modus;
                }
            }
        }
        return karte;
    }

    /** Gemerkte Vorlage oder null. */
    public static Object hole(Object missionen, String id) {
        if (!Merker.an()) return null;
        SoftReference<Object> ref = karte(missionen).get(id);
        // A cleared soft reference yields null here and is treated like a missing entry; only real
        // hits are counted.
        Object vorlage = ref == null ? null : ref.get();
        if (vorlage != null) {
            TREFFER.incrementAndGet();
            if (!gemeldet) {
                gemeldet = true;
                B7Leistung.LOGGER.info("B7LEISTUNG aktiv: Missionsgebäude-Vorbereitung gemerkt");
            }
        }
        return vorlage;
    }

    public static void lege(Object missionen, String id, Object vorlage) {
        // A null template is not stored, since it would be indistinguishable from a cleared entry
        // on lookup.
        if (!Merker.an() || vorlage == null) return;
        NEU.incrementAndGet();
        karte(missionen).put(id, new SoftReference<>(vorlage));
    }

    /**
     * Same lookup as hole, but without counting a hit or logging, so callers can probe without
     * skewing the statistics.
     */
    public static boolean gemerkt(Object missionen, String id) {
        if (!Merker.an()) return false;
        SoftReference<Object> ref = karte(missionen).get(id);
        return ref != null && ref.get() != null;
    }

    /** Vorwärmen ist an, solange der Merker an ist und {@code b7.leistung.missionen.vorwaermen} nicht false ist. */
    public static boolean vorwaermen() {
        return Merker.an() && !"false".equalsIgnoreCase(System.getProperty("b7.leistung.missionen.vorwaermen"));
    }

    /** Gemeinsamer Pool mit Daemon-Threads (höchstens 8) zum Vorwärmen, erst beim ersten Aufruf angelegt. */
    public static Executor ausfuehrer() {
        ThreadPoolExecutor posen = ausfuehrer;
        if (posen == null) {
            synchronized (Missionen.class) {
                posen = ausfuehrer;
                if (posen == null) {
                    // One thread fewer than the processors, clamped to 1 to 8: 4 processors give 3
                    // threads, 16 give 8, and 1 gives max(1, 0) = 1.
                    int groesse = Math.max(1, Math.min(8, Runtime.getRuntime().availableProcessors() - 1));
                    AtomicInteger nr = new AtomicInteger();
                    // Core and maximum size are equal and the queue is unbounded, so surplus tasks
                    // wait in the queue instead of creating more threads.
                    posen = new ThreadPoolExecutor(groesse, groesse, 10, TimeUnit.SECONDS,
                            new LinkedBlockingQueue<>(), r -> {
                        Thread t = new Thread(r, "b7-missionen-" + nr.incrementAndGet());
                        t.setDaemon(true);
                        return t;
                    });
                    // Idle threads end after 10 seconds, and because they are daemons a running
                    // pool does not keep the JVM alive.
                    posen.allowCoreThreadTimeOut(true);
                    ausfuehrer = posen;
                }
            }
        }
        return posen;
    }

    private static volatile ThreadPoolExecutor ausfuehrer;

    public static final AtomicLong VORGEWAERMT = new AtomicLong();
    public static final AtomicLong VORGEWAERMT_NS = new AtomicLong();

    public static void vorgewaermt(int anzahl, long ns) {
        VORGEWAERMT.addAndGet(anzahl);
        VORGEWAERMT_NS.addAndGet(ns);
        B7Leistung.LOGGER.info("B7LEISTUNG aktiv: {} Missionsgebäude gleichzeitig vorbereitet in {} ms",
                anzahl, ns / 1_000_000);
    }

    /**
     * Resetting katalog to null means the next call with any non-null catalog builds a fresh map
     * again.
     */
    public static void leeren() {
        synchronized (Missionen.class) {
            karte = new ConcurrentHashMap<>();
            katalog = null;
        }
    }

    static String bericht() {
        return "Missionsgebäude " + TREFFER.get() + " Treffer / " + NEU.get()
                + " neu (vorgewärmt " + VORGEWAERMT.get() + ")";
    }
}
