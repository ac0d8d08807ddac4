package de.calsator.leistung;

/**
 * Legt die Zahl der Threads fuer das Zusatzstadt-Vorausrechnen fest; nach dem Serverstart wird es
 * abgeschaltet, sofern die Einstellung es im Spiel nicht erlaubt.
 */
public final class Voraus {

    private static volatile boolean imSpiel;

    private static final Integer FEST = Integer.getInteger("b7.leistung.voraus");

    private Voraus() {}

    public static int threads(int auto) {
        // A fixed property overrides everything else; negative values become 0.
        if (FEST != null) return Math.max(0, FEST);
        // After server start, precomputing is off unless the setting allows it in game.
        if (imSpiel && !imSpielErlaubt()) return 0;
        return auto;
    }

    private static boolean imSpielErlaubt() {
        try {
            return B7Leistung.WELTGEN_VORAUS_IM_SPIEL.get();
        } catch (RuntimeException e) {
            return false;
        }
    }

    static void serverStart() {
        // Resetting here lets the next server start precompute again.
        imSpiel = false;
    }

    static void serverGestartet() {
        if (FEST != null || imSpielErlaubt()) return;
        imSpiel = true;
        // Jobs already queued are discarded, not just new ones blocked.
        int entfernt = Pools.verwerfen(Pools.Art.ABTASTEN);
        B7Leistung.LOGGER.info("B7LEISTUNG aktiv: Zusatzstadt-Vorausrechnen nach dem Serverstart aus ({} wartende Auftr\u00e4ge verworfen)",
                entfernt);
    }
}
