package de.calsator.leistung;

import java.util.concurrent.atomic.AtomicLong;

/** Zähler für Meldungen, die ab der sechsten nur noch gezählt werden. */
public final class Meldungen {
    /** Anzahl der Block-Objekt-Ladewarnungen. */
    public static final AtomicLong BLOCKOBJEKT = new AtomicLong();

    private Meldungen() {}

    static String bericht() {
        long hier = BLOCKOBJEKT.get();
        // Empty when zero; otherwise it starts with "; " so it can be appended directly.
        return hier == 0 ? "" : "; Block-Objekt-Ladewarnungen " + hier + " (ab der 6. nur gezählt)";
    }
}
