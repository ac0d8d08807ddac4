package de.calsator.leistung.server;

/**
 * Die Einmal-Meldungen der Maßnahmen, damit man sie mitliest.
 */
public final class Meldungen {
    /**
     * Each message is logged only on its first einmal() call.
     */
    public static final Meldung BLUT_LEER =
            new Meldung("Blut-Decals: leere Suche übersprungen");
    public static final Meldung KISTE_EINMAL =
            new Meldung("Beute-Zurücksetzen: doppeltes setChanged entfällt");

    private Meldungen() {
    }
}
