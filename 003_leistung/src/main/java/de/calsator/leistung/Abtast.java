package de.calsator.leistung;

/**
 * Je-Thread-Stand der Abtastung: gemerkte Achsenwerte und ihre Gueltigkeit,
 * gebunden an ein Noise-Objekt.
 */
public final class Abtast {

    /** Besitzer: das Noise-Objekt, zu dem der Stand gehoert. */
    public Object noise;
    /** Gemerkte Punkte der beiden Achsen. */
    public int x, y;
    /** Ob der gemerkte Wert der jeweiligen Achse gilt. */
    public boolean xGueltig, yGueltig;
    /** Die zu den Achsen gemerkten Werte. */
    public double xt, yt;

    /** Je Thread ein Stand, bei der ersten Abfrage angelegt. */
    public static final ThreadLocal<Abtast> STAND = ThreadLocal.withInitial(Abtast::new);

    /** Schalter der Abtastung; aus mit {@code -Db7.leistung.rein=true}. */
    public static volatile boolean AN =
            !Boolean.getBoolean("b7.leistung.rein");

    /** Bindet den Stand an ein Noise-Objekt und verwirft beide Achsen. */
    public void ungueltig(Object gemerkt) {
        // The old x, y, xt and yt stay in place but count as invalid until their flag is set
        // again. Each thread has its own state, so no lock is needed.
        this.noise = gemerkt;
        this.xGueltig = false;
        this.yGueltig = false;
    }
}
