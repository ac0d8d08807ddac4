/*
 * Logs a name at info level at most once per instance: the volatile flag skips the lock after the
 * first report, and melden checks the flag again while holding the lock.
 */
package de.calsator.leistung.server;

import de.calsator.leistung.B7Leistung;

/**
 * Einmal-Meldung zum Mitlesen im Protokoll.
 */
public final class Meldung {
    private final String name;

    private volatile boolean erledigt;

    public Meldung(final String name) {
        this.name = name;
    }

    public void einmal() {
        if (!erledigt) melden();
    }

    private synchronized void melden() {
        if (!erledigt) {
            erledigt = true;
            B7Leistung.LOGGER.info("B7LEISTUNG aktiv: " + name);
        }
    }
}
