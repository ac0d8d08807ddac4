package de.calsator.leistung.pruef;

import de.calsator.leistung.B7Leistung;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

/**
 * Wand-Laufzeiten benannter Abschnitte (Prüfung): {@link #vor} und {@link #nach} umschließen
 * einen Abschnitt, je Paar wird im aufrufenden Thread eine Zeile {@code B7LEISTUNG
 * STADTZEIT name ms (thread)} geschrieben. Wirkungslos, solange das Merkmal nicht gesetzt ist.
 */
public final class Stadtzeiten {

    private Stadtzeiten() {}

    /** {@code -Db7.leistung.stadtzeiten=true}. */
    public static final boolean AN = Boolean.getBoolean("b7.leistung.stadtzeiten");

    /**
     * Per-thread stack per name: nested sections with the same name pair up last-in-first-out, and
     * threads never see each other's starts.
     */
    private static final ThreadLocal<Map<String, ArrayDeque<Long>>> START =
        ThreadLocal.withInitial(HashMap::new);

    public static void vor(String name) {
        if (!AN) {
            return;
        }
        START.get().computeIfAbsent(name, k -> new ArrayDeque<>()).push(System.nanoTime());
    }

    public static void nach(String name) {
        if (!AN) {
            return;
        }
        ArrayDeque<Long> keller = START.get().get(name);
        // A nach without a matching vor is ignored.
        if (keller == null || keller.isEmpty()) {
            return;
        }
        // Integer division truncates: 1.9 ms is logged as 1.
        long ms = (System.nanoTime() - keller.pop()) / 1_000_000L;
        B7Leistung.LOGGER.info("B7LEISTUNG STADTZEIT {} {} ms ({})", name, ms,
            Thread.currentThread().getName());
    }
}
