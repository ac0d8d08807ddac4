package de.calsator.leistung;

import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Passt Threadzahl und Prioritaet des Pools von {@link Nebenlauf} an, je nachdem ob die Welt
 * vorbereitet wird oder gespielt wird.
 */
final class Drossel {
    private Drossel() {
    }

    /**
     * Looked up once. feldGesucht stops repeated reflection after a failure.
     */
    private static Field feld;
    private static boolean feldGesucht;
    private static Boolean zuletzt;
    /**
     * Volatile because other threads read it through prioritaet().
     */
    private static volatile int prioritaet = 4;

    /** Threadzahl im Spiel: Systemeigenschaft, sonst Profil (auf dem Klienten mit Regler), sonst Vorgabe von {@link Nebenlauf}. */
    static int imSpiel() {
        Integer per = Integer.getInteger("b7.leistung.nebenlauf.threads");
        // Values below 1 are raised to 1.
        if (per != null) return Math.max(1, per);
        if (Lastregler.KLIENT && Lastregler.AN) return Leistungsprofil.get().weltgen;
        return Nebenlauf.threads();
    }

    /** Prioritaet: {@code -Db7.leistung.nebenlauf.prioritaet} geht vor, sonst 3 im Spiel auf dem Klienten mit Regler, sonst 4. */
    private static int prio(boolean vorbereitung) {
        Integer per = Integer.getInteger("b7.leistung.nebenlauf.prioritaet");
        // Clamped to 1..10, the range Thread accepts for priorities.
        if (per != null) return Math.max(1, Math.min(10, per));
        return (!vorbereitung && Lastregler.KLIENT && Lastregler.AN) ? 3 : 4;
    }

    static int prioritaet() {
        return prioritaet;
    }

    /** Der Pool von {@link Nebenlauf} ist privat; Zugriff per Reflexion. */
    private static ThreadPoolExecutor pool() {
        if (!feldGesucht) {
            feldGesucht = true;
            try {
                feld = Nebenlauf.class.getDeclaredField("pool");
                feld.setAccessible(true);
            } catch (ReflectiveOperationException | RuntimeException ohneDrossel) {
                feld = null; // ohne Feld wird nicht gedrosselt
            }
        }
        try {
            return feld == null ? null : (ThreadPoolExecutor) feld.get(null);
        } catch (ReflectiveOperationException | RuntimeException fehlt) {
            return null;
        }
    }

    static void anpassen(boolean vorbereitung) {
        // The priority is updated even when the pool cannot be reached.
        prioritaet = prio(vorbereitung);
        ThreadPoolExecutor pool = pool();
        if (pool == null) return;
        int ziel = vorbereitung ? Nebenlauf.threads() : imSpiel();
        try {
            // Reihenfolge so, dass die Kerngroesse nie ueber dem Maximum liegt
            if (ziel > pool.getMaximumPoolSize()) {
                pool.setMaximumPoolSize(ziel);
                pool.setCorePoolSize(ziel);
            } else if (ziel < pool.getMaximumPoolSize()) {
                pool.setCorePoolSize(ziel);
                pool.setMaximumPoolSize(ziel);
            }
        } catch (RuntimeException ignoriert) {
            return;
        }
        // Logged only when the mode changes, not on every call.
        if (zuletzt == null || zuletzt.booleanValue() != vorbereitung) {
            zuletzt = vorbereitung;
            B7Leistung.LOGGER.info("B7LEISTUNG Weltgenerator {}: {} Threads, Priorit\u00e4t {}",
                vorbereitung ? "Weltvorbereitung" : "im Spiel", ziel, prioritaet);
        }
    }
}
