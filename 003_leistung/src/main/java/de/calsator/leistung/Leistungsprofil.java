package de.calsator.leistung;

import java.util.Locale;

/**
 * Leistungsprofil des Rechners: bestimmt aus Kernzahl, Einzelkern-Tempo, Heap und Wahl eine
 * Stufe 0-3 und daraus, wie viele Threads im Spiel und beim Laden genutzt werden.
 */
public final class Leistungsprofil {
    /** Messzeit in ms, die 100 Punkten entspricht. */
    static final double REF_MS = 2.0;

    /** Stufe 0-3, nach der {@link #werte(int, long, int)} rechnet. */
    public final int stufe;
    /**
     * Stufe derived from core count and the remembered tempo only, before the user's choice is
     * applied.
     */
    public final int erkannt;
    public final Leistungswahl wahl;
    /** Hintergrund-Threads im Spiel. */
    public final int hintergrund;
    /** Threads des Weltgenerators. */
    public final int weltgen;
    /** Kerne beim Laden. */
    public final int ladeKerne;
    /** Wie viele Hauptstädte gleichzeitig dran sind. */
    public final int hauptstaedte;
    /**
     * Value of availableProcessors, at least 1.
     */
    public final int kerne;
    /** Leistung des Einzelkerns beim Start. */
    public final double punkteStart;
    /** Wurde ein gemerktes Tempo benutzt (false = beim Start gemessen)? */
    public final boolean gemerkt;
    /**
     * Static, so every profile shares it; each construction and each quiet measurement overwrites
     * it.
     */
    private static volatile double punkteJetzt;
    public final long heapMb;
    /** Nimmt die Messergebnisse auf, damit die Rechnung nicht wegoptimiert wird. */
    static volatile double senke;

    /** Die Stellschrauben einer Stufe. */
    public record Werte(int hintergrund, int weltgen, int ladeKerne, int hauptstaedte, boolean vorrang) {
        /** Kappt einen Wunsch ab vier Threads auf {@code ladeKerne}. */
        public int beimLaden(int wunsch) {
            // Wishes below four pass unchanged, and ladeKerne only ever lowers a wish. With
            // ladeKerne 5, a wish of 8 gives 5, and a wish of 3 gives 3.
            return wunsch >= 4 && ladeKerne < wunsch ? ladeKerne : wunsch;
        }
    }

    /**
     * Berechnet die Stellschrauben für Kernzahl, Heap und Stufe; die Systemeigenschaft
     * {@code b7.leistung.hintergrund} setzt den Hintergrund fest.
     */
    public static Werte werte(int kerne, long heapMb, int stufe) {
        // Example for 8 cores: stufe 1 gives min(6, 4) = 4, stufe 2 gives min(5, 5) = 5, and stufe
        // 3 gives max(4, 5) = 5.
        int bg = switch (stufe) {
            case 0 -> 1;
            case 1 -> Math.min(Math.max(1, kerne - 2), Math.max(1, kerne / 2));
            case 2 -> Math.min(Math.max(2, kerne - 3), Math.max(2, kerne * 5 / 8));
            default -> Math.max(4, kerne * 5 / 8);
        };
        Integer uebers = Integer.getInteger("b7.leistung.hintergrund");
        if (uebers != null && uebers > 0) bg = uebers;
        // Applied after the override, so even a fixed value leaves one core free. With 1 core it
        // stays 1.
        bg = Math.min(bg, Math.max(1, kerne - 1));
        // Half of the background threads, at least 1. It is taken before the game cap, which
        // lowers it separately.
        int wt = Math.max(1, bg / 2);
        // Spielkappe begrenzt den Hintergrund (ausser bei fester Vorgabe) und den Weltgenerator
        int[] kappe = spielKappe(kerne);
        if (kappe != null) {
            // A fixed override is exempt from the game cap; the world generator is capped either
            // way.
            if (uebers == null || uebers <= 0) bg = Math.min(bg, kappe[0]);
            wt = Math.min(wt, kappe[1]);
        }
        int lade = switch (stufe) {
            case 0 -> Math.max(2, kerne / 4);
            case 1 -> kerne <= 4 ? Math.max(2, kerne - 1) : Math.max(3, kerne / 2);
            default -> Math.max(4, kerne * 5 / 8);
        };
        // Zwei Hauptstädte nur ab Stufe 2 und mit genug Heap
        int haupt = stufe > 1 && heapMb >= 5500 ? 2 : 1;
        // vorrang is false only at stufe 3 or above.
        return new Werte(bg, wt, lade, haupt, stufe <= 2);
    }

    /** Spielkappe ab 9 Kernen: [0] Hintergrund, [1] Weltgenerator, [2] Chunk-Bau; mit
        {@code b7.leistung.spielkappe=false} aufgehoben. */
    static int[] spielKappe(int kerne) {
        // Example for 16 cores: spielKern 6, bau 2, rest 4, weltgen 1, giving {3, 1, 2}. For 9
        // cores: {2, 1, 1}. Because rest is at least 3, [0] is at least 2.
        if (kerne < 9 || "false".equals(System.getProperty("b7.leistung.spielkappe"))) return null;
        int spielKern = Math.max(3, kerne / 2 - 2);
        int bau = Math.max(1, kerne / 8);
        int rest = Math.max(3, spielKern - bau);
        int weltgen = Math.max(1, rest / 3);
        return new int[]{rest - weltgen, weltgen, bau};
    }

    /** Threads für den Chunk-Bau (Sodium) im Spiel, gedeckelt durch die Spielkappe. */
    public static int chunkBau(int wunsch) {
        try {
            if (!Lastregler.AN) return wunsch;
            int[] kappe = spielKappe(Math.max(1, Runtime.getRuntime().availableProcessors()));
            // When capped, the result is at least 1 thread.
            int ergebnis = kappe == null ? wunsch : Math.max(1, Math.min(wunsch, kappe[2]));
            if (ergebnis != wunsch && !bauGemeldet) {
                bauGemeldet = true;
                B7Leistung.LOGGER.info("B7LEISTUNG Lastregler: Chunk-Bau (Sodium) {} -> {} Threads"
                        + " (Spielkappe: im Spiel hoechstens etwa die Haelfte der CPU)", wunsch, ergebnis);
            }
            return ergebnis;
        } catch (Throwable ignored) {
            return wunsch;
        }
    }

    private static volatile boolean bauGemeldet;

    public Werte werte(int stufe) {
        return werte(kerne, heapMb, stufe);
    }

    /** Stufe nach der Kernzahl, eine tiefer bei weniger als 45 Punkten. */
    static int erkennen(int kerne, double punkte) {
        // With 100 points, as used without a remembered tempo, the 45-point drop never applies.
        int stufe = kerne <= 2 ? 0 : kerne <= 4 ? 1 : kerne <= 8 ? 2 : 3;
        if (punkte < 45.0 && stufe > 0) stufe--;
        return stufe;
    }

    private Leistungsprofil() {
        int kerne = Math.max(1, Runtime.getRuntime().availableProcessors());
        double ms = messen();
        // A best run of 4 ms gives 50 points, and 2 ms gives 100. A failed measurement (-1) counts
        // as 100.
        double start = ms > 0 ? REF_MS * 100.0 / ms : 100.0;
        double kennung = 0;
        try { kennung = LeistungsEinstellung.gemerktesTempo(cpuKennung(kerne)); } catch (Throwable ignored) {}
        long heapMb = Runtime.getRuntime().maxMemory() >> 20;
        // Only a remembered tempo affects the classification. The startup measurement is shown but
        // not used here.
        int erkannt = erkennen(kerne, kennung > 0 ? kennung : 100.0);
        Leistungswahl wahl;
        // If the choice cannot be read, the level is classified automatically.
        try { wahl = LeistungsEinstellung.beimStart(); } catch (Throwable t) { wahl = Leistungswahl.AUTOMATISCH; }
        int stufe = wahl == Leistungswahl.AUTOMATISCH ? erkannt : wahl.stufe;
        Werte w = werte(kerne, heapMb, stufe);
        this.kerne = kerne;
        this.punkteStart = start;
        this.gemerkt = kennung > 0;
        punkteJetzt = kennung > 0 ? kennung : start;
        this.heapMb = heapMb;
        this.erkannt = erkannt;
        this.wahl = wahl;
        this.stufe = stufe;
        this.hintergrund = w.hintergrund;
        this.weltgen = w.weltgen;
        this.ladeKerne = w.ladeKerne;
        this.hauptstaedte = w.hauptstaedte;
    }

    private volatile static Leistungsprofil jetzt;

    /** Das Profil, beim ersten Aufruf erstellt und protokolliert. */
    public static Leistungsprofil get() {
        // Double-checked locking; jetzt is volatile, so the fast path sees a fully built profile.
        Leistungsprofil g = jetzt;
        if (g != null) return g;
        synchronized (Leistungsprofil.class) {
            if (jetzt == null) {
                jetzt = new Leistungsprofil();
                B7Leistung.LOGGER.info("B7LEISTUNG Leistungsprofil: {}", jetzt);
            }
            return jetzt;
        }
    }

    /** Rechenlast für die Tempomessung. */
    private static double rechne(int n) {
        double summe = 0.0;
        double s = 0.123;
        for (int i = 0; i < n; i++) {
            s += 0.618033988749;
            double fl = Math.floor(s);
            double f = s - fl;
            // The loop result goes into senke so the work is not dropped. The factor (fl & 7) -
            // 3.5 stays in -3.5..3.5.
            summe += f * f * f * (f * (f * 6 - 15) + 10) * (((int) fl & 7) - 3.5);
        }
        return summe;
    }

    /** Einzelkern-Leistung in Punkten, nach ruhiger Messung die gemerkte. */
    public double punkte() {
        return punkteJetzt;
    }

    /** Ist das Einzelkern-Tempo gemerkt oder schon in Ruhe gemessen? */
    public static boolean tempoBekannt() {
        Leistungsprofil g = jetzt;
        return ruhigGemessen || (g != null && g.gemerkt);
    }

    private static volatile boolean ruhigGemessen;

    /**
     * Misst das Einzelkern-Tempo in einem Daemon-Thread (mindestens 12, höchstens 400 Läufe in
     * etwa 1,5 Sekunden) und merkt es für den nächsten Start.
     */
    static void ruhigMessen() {
        Thread t = new Thread(() -> {
            try {
                double ms = Double.MAX_VALUE;
                long ende = System.nanoTime() + 1_500_000_000L;
                int n = 0;
                // At least 12 runs; after that, keep going until 1.5 s have passed or 400 runs are
                // done.
                while (n < 12 || (System.nanoTime() < ende && n < 400)) {
                    long a = System.nanoTime();
                    senke += rechne(2_000_000);
                    double d = (System.nanoTime() - a) / 1e6;
                    if (d < ms) ms = d;
                    n++;
                    // Stops early once the best run takes 2 ms or less, i.e. 100 points or more.
                    if (n >= 12 && 2.0 * 100.0 / ms >= 100.0) break;
                }
                double messPunkte = REF_MS * 100.0 / ms;
                Leistungsprofil prof = get();
                // punkteJetzt takes the value tempoMerken returns, not the raw measurement.
                double neu = LeistungsEinstellung.tempoMerken(cpuKennung(prof.kerne), messPunkte);
                punkteJetzt = neu;
                ruhigGemessen = true;
                B7Leistung.LOGGER.info("B7LEISTUNG Leistungsprofil: Einzelkern in Ruhe {} Punkte"
                                + " ({} Laeufe), gemerkt {} Punkte - passende Stufe"
                                + " {} ab dem naechsten Start",
                        Math.round(messPunkte), n, Math.round(neu),
                        erkennen(prof.kerne, neu));
            } catch (Throwable ignored) {
            }
        }, "b7-leistung-messung");
        // Daemon, so an unfinished measurement does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    /** Kennung der CPU für das gemerkte Tempo: Prozessorkennung oder Architektur, dazu die Kernzahl. */
    static String cpuKennung(int kerne) {
        // The core count is part of the key, so the same CPU with a different thread count gets
        // its own entry.
        String schalt = System.getenv("PROCESSOR_IDENTIFIER");
        if (schalt == null || schalt.isBlank()) schalt = System.getProperty("os.arch", "?");
        return schalt.trim() + "|" + kerne;
    }

    /** Bester von sechs Messläufen in ms, -1 bei einem Fehler. */
    private static double messen() {
        // The minimum of six runs is taken, so slow outliers do not count.
        double ms = Double.MAX_VALUE;
        try {
            for (int i = 0; i < 6; i++) {
                long a = System.nanoTime();
                senke += rechne(2_000_000);
                double d = (System.nanoTime() - a) / 1e6;
                if (d < ms) ms = d;
            }
            return ms;
        } catch (Throwable t) {
            return -1;
        }
    }

    @Override
    public String toString() {
        // Locale.ROOT keeps the decimal format independent of the system language.
        return String.format(Locale.ROOT,
                "%d Threads, Einzelkern %.0f Punkte, Heap %d MB -> Stufe %d: im"
                        + " Spiel Hintergrund %d (Weltgenerator %d), beim Laden %d Kerne, Hauptstaedte %d gleichzeitig"
                        + " | Wahl %s (erkannt Stufe %d)",
                kerne, punkte(), heapMb, stufe, hintergrund, weltgen,
                ladeKerne, hauptstaedte, wahl.schluessel, erkannt)
                + (spielKappe(kerne) != null
                ? " | Spielkappe: im Spiel hoechstens etwa die Haelfte der CPU"
                + " (Chunk-Bau " + spielKappe(kerne)[2] + ")" : "")
                + (gemerkt ? " (Einzelkern gemerkt)"
                : " (Einzelkern beim Start gemessen, Einstufung nur nach Kernen)");
    }
}
