package de.calsator.leistung.client;

import de.calsator.leistung.Vorbereitung;

/**
 * Schätzt die Restzeit der Vorbereitung aus dem Tempo der letzten Sekunden und glättet die Anzeige.
 */
final class Restzeit
{
    /**
     * 64 samples at least 250 ms apart span about 16 s, enough for the 8 s window.
     */
    private static final int KAPAZITAET = 64;
    private static final long[] proben  = new long[KAPAZITAET];
    private static final int[]  fertige = new int[KAPAZITAET];
    private static int kopf;
    private static int anzahl;

    private static long  letzteProbe;
    private static long  letzteAnzeige;
    private static double anzeige = -1;

    /** Geschätzte Restsekunden. −1, solange noch nicht gemessen. */
    private static double messung = -1;
    /** Zeitpunkt der letzten Messung. */
    private static long   messungNs;

    private Restzeit() { }

    /**
     * Nimmt höchstens alle 250 ms eine Probe. Das Tempo kommt aus den Proben der letzten 8 Sekunden,
     * sonst aus dem ganzen bisherigen Erzeugen.
     */
    static synchronized void messen(final long jetzt)
    {
        if (Vorbereitung.phase != Vorbereitung.Phase.ERZEUGEN)
        {
            if (Vorbereitung.phase == Vorbereitung.Phase.ANLEGEN
                    || Vorbereitung.phase == Vorbereitung.Phase.AUS)
            {
                // Only ANLEGEN and AUS reset; FERTIG keeps the last values.
                anzahl = 0;
                messung = -1;
                anzeige = -1;
                letzteAnzeige = 0;
            }
            return;
        }

        if (jetzt - letzteProbe < 250_000_000L)
            return;
        letzteProbe = jetzt;

        kopf = (kopf + 1) % KAPAZITAET;
        proben[kopf]  = jetzt;
        fertige[kopf] = Vorbereitung.fertig;
        if (anzahl < KAPAZITAET)
            anzahl++;

        int basis = kopf;
        // Walks back to the oldest sample within 8 s; with one sample basis stays kopf.
        for (int i = 1; i < anzahl; i++)
        {
            int alt = Math.floorMod(kopf - i, KAPAZITAET);
            if (jetzt - proben[alt] > 8_000_000_000L)
                break;
            basis = alt;
        }
        double fenster = (jetzt - proben[basis]) / 1e9;
        int    gewinn  = fertige[kopf] - fertige[basis];

        int gesamt = Vorbereitung.gesamt;
        int fertig = Vorbereitung.fertig;

        double tempo;
        // Needs at least 2 s of window and some progress; otherwise the average since
        // erzeugStartNs is used.
        if (fenster >= 2 && gewinn > 0)
            tempo = gewinn / fenster;
        else
        {
            double gesamtDauer = (jetzt - Vorbereitung.erzeugStartNs) / 1e9;
            tempo = gesamtDauer > 1 && fertig > 0 ? fertig / gesamtDauer : 0;
        }

        // Erst messen, wenn genug fertig ist (mindestens 8 bzw. 3 %).
        if (tempo > 0 && fertig >= Math.max(8, gesamt * 0.03))
        {
            // gesamt 1000, fertig 400, tempo 5/s → 120 s; below the threshold the previous messung
            // stays.
            messung = (gesamt - fertig) / tempo;
            messungNs = jetzt;
        }
    }

    /** Sekunden bis zur Frist, nie negativ. */
    static double frist(final long jetzt)
    {
        return Math.max(0, (Vorbereitung.fristNs - jetzt) / 1e9);
    }

    /** Ob eine Messung vorliegt, die unter der Frist liegt. */
    static synchronized boolean gemessen(final long jetzt)
    {
        // halten false leaves the display state untouched.
        return Vorbereitung.phase == Vorbereitung.Phase.ERZEUGEN
                && messung >= 0
                && geglaettet(jetzt, false) < frist(jetzt);
    }

    /** Die angezeigte Restzeit, höchstens die Frist. */
    static synchronized double anzeigen(final long jetzt)
    {
        double frist = frist(jetzt);
        if (Vorbereitung.phase != Vorbereitung.Phase.ERZEUGEN || messung < 0)
            return frist;

        return Math.min(frist, geglaettet(jetzt, true));
    }

    /** Zählt die Anzeige weiter herunter und nähert sie in etwa drei Sekunden der fortgeschriebenen Messung an. */
    private static double geglaettet(final long jetzt, final boolean halten)
    {
        // Time since the last shown value, capped at 1 s; 0 on the first call.
        double kontinuiert = letzteAnzeige == 0 ? 0
                : Math.min(1, (jetzt - letzteAnzeige) / 1e9);

        double wert;
        if (anzeige < 0)
            wert = messung;
        else
        {
            double heruntergezaehlt = anzeige - kontinuiert;
            // Moves toward the measurement aged since messungNs, by a third of the gap per elapsed
            // second.
            wert = heruntergezaehlt + (messung - (jetzt - messungNs) / 1e9 - heruntergezaehlt)
                    * Math.min(1, kontinuiert / 3);
        }
        double a = Math.max(0, wert);
        if (halten)
        {
            anzeige = a;
            letzteAnzeige = jetzt;
        }
        return a;
    }
}
