/*
 * Keeps two concurrent string-keyed caches, ZUSTAND and PLAN, under keys built by schluessel. The
 * lookups count hits, and zustandLegen counts each stored value as NEU. vergessen drops a key from
 * both maps and optionally counts a write. leeren empties both, and the four counters feed
 * bericht.
 */
package de.calsator.leistung;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

public final class Plaene {
    private Plaene() {}

    private static final ConcurrentHashMap<String, Object> ZUSTAND = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, Object> PLAN = new ConcurrentHashMap<>();

    public static final LongAdder TREFFER = new LongAdder();
    public static final LongAdder NEU = new LongAdder();
    public static final LongAdder PLAN_TREFFER = new LongAdder();
    public static final LongAdder GESCHRIEBEN = new LongAdder();
    private static volatile boolean gemeldet;

    public static boolean an() {
        // On only when Merker is on and its REIN flag is not set.
        return Merker.an() && !Merker.REIN;
    }
    /**
     * Joins the object's string form and the plan name with "|"; for example "a" and "b" give
     * "a|b".
     */
    public static String schluessel(final Object zeiger, final String plan) { return zeiger + "|" + plan; }


    public static Object zustand(final String schluessel) {
        final Object wert = ZUSTAND.get(schluessel);
        // A null result means a miss; ConcurrentHashMap refuses null values, so storing null
        // throws a NullPointerException.
        if (wert != null) {
            TREFFER.increment();
            if (!gemeldet) { gemeldet = true; B7Leistung.LOGGER.info("B7LEISTUNG aktiv: Siedlungsplan-Dateien gemerkt (keine wiederholten Dateisystem-Abfragen)"); }
        }
        return wert;
    }

    public static void zustandLegen(final String schluessel, final Object wert) {
        NEU.increment();
        ZUSTAND.put(schluessel, wert);
    }


    public static Object plan(final String schluessel) {
        final Object wert = PLAN.get(schluessel);
        if (wert != null) PLAN_TREFFER.increment();
        return wert;
    }
    public static void planLegen(final String schluessel, final Object wert) {
        PLAN.put(schluessel, wert);
    }


    /**
     * Removes the key from both maps together, so neither cache keeps an entry the other has lost.
     */
    public static void vergessen(final String schluessel, final boolean geschrieben) {
        if (geschrieben) GESCHRIEBEN.increment();
        ZUSTAND.remove(schluessel);
        PLAN.remove(schluessel);
    }

    public static void leeren() {
        ZUSTAND.clear();
        PLAN.clear();
    }

    static String bericht() {
        return "Siedlungspläne " + TREFFER.sum() + " Treffer / " + NEU.sum() + " geprüft, "
             + "Inhalt " + PLAN_TREFFER.sum() + " Treffer, geschrieben " + GESCHRIEBEN.sum();
    }
}
