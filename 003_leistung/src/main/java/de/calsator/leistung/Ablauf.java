package de.calsator.leistung;

/**
 * Schalter für die Ablaufanpassung der Erzeugungs-Warteschlangen.
 *
 * <p>Der JVM-Schalter <i>b7.leistung.ablauf</i> hat Vorrang, wenn er gesetzt
 * ist. Sonst ist die Anpassung unter {@link Merker#REIN} aus und folgt
 * andernfalls dem Konfigurationswert.</p>
 */
public final class Ablauf {

    private Ablauf() {}

    /** Obergrenze der Warteschlange. */
    public static final int MAX = 256;

    /** Vorlauf der Warteschlange. */
    public static final int VORLAUF = 64;

    /** Zeitbudget in Nanosekunden (2 ms). */
    public static final long BUDGET_NS = 2_000_000L;

    private static final String PROP = System.getProperty("b7.leistung.ablauf");

    /** Ob die jeweilige Aktiv-Meldung schon geloggt wurde. */
    private static volatile boolean gemeldet;
    private static volatile boolean gemeldetVerteiler;

    /** Anpassung an? Der Konfigurationswert wird je Aufruf gelesen. */
    public static boolean an() {
        // The property is read once at class load. When it is set it decides alone: any value
        // other than "true" (case ignored) switches the adaptation off, whatever Merker.REIN or
        // the config say.
        if (PROP != null) return Boolean.parseBoolean(PROP);
        if (Merker.REIN) return false;
        try {
            // This is read on every call, so a changed config value applies at once. A failing
            // read counts as off.
            return B7Leistung.WELTGEN_ABLAUF.get();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Ob die Warteschlange dieses Kreises ohne Leerlauf abgetragen wird.
     * Meldet das beim ersten Treffer im Log.
     */
    public static boolean leeren(String kreis) {
        boolean bedient = "worldgen".equals(kreis) || "light".equals(kreis)
                || "dispatcher".equals(kreis);
        // There is one message for all three circuits, and it names whichever circuit hit first.
        if (bedient && !gemeldet) {
            gemeldet = true;
            B7Leistung.LOGGER.info("B7LEISTUNG aktiv: Erzeugungs-Warteschlangen ohne Leerlauf"
                    + " (" + kreis + ")");
        }
        return bedient;
    }

    /**
     * Ob der Chunk-Verteiler für diesen Kreis ohne Warten weiterreicht.
     * Meldet das beim ersten Treffer im Log.
     */
    public static boolean vorziehen(String kreis) {
        // Unlike leeren, "dispatcher" is not served here. This message uses its own flag, so it is
        // logged independently of the leeren message.
        boolean bedient = "worldgen".equals(kreis) || "light".equals(kreis);
        if (bedient && !gemeldetVerteiler) {
            gemeldetVerteiler = true;
            B7Leistung.LOGGER.info("B7LEISTUNG aktiv: Chunk-Verteiler reicht weiter ohne Warten"
                    + " (" + kreis + ")");
        }
        return bedient;
    }
}
