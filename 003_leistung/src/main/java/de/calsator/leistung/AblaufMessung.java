package de.calsator.leistung;

import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Laufzeiteintrag fuer die Strecke Welterzeugung bis Anzeigeaufbau
 * (Schalter {@code -Db7.leistung.ablaufmessung=true}). Nichts hier aendert den
 * Ablauf; es wird nur nachgeschrieben, wo die Zeit bleibt.
 *
 * <p>Je Warteschlangenauftrag wird die Wartezeit getrennt von der Laufzeit
 * verbucht, je Schritt dasselbe. Die Wartezeit wird aus dem Zeitpunkt des
 * Ende des Vorgaengers im selben Strang gerechnet.</p>
 */
public final class AblaufMessung {

    public static final boolean AN = Boolean.getBoolean("b7.leistung.ablaufmessung");

    /** Zeitpunkt (ns) des Ende je Warteschlangenstrang. */
    private static final ConcurrentHashMap<Long, Long> FERTIG_SEIT = new ConcurrentHashMap<>();

    /** {@code [n, Wartesumme, Laufsumme, Wartemax, Laufmax]} je Schritt. */
    private static final ConcurrentHashMap<String, long[]> JE_SCHRITT = new ConcurrentHashMap<>();

    private AblaufMessung() {}

    public static long start(long strang) {
        return System.nanoTime();
    }

    public static void ende(String schritt, long strang, long beginn) {
        long ende = System.nanoTime();
        // put returns this strand's previous end time and stores this end as the reference for the
        // next job. The first job of a strand has no predecessor and counts zero wait.
        Long frei = FERTIG_SEIT.put(strang, ende);
        // The wait is clamped at zero, because a job that began before the previous end on its
        // strand would otherwise give a negative wait.
        long warte = frei == null ? 0L : Math.max(0L, beginn - frei);
        long laufe = ende - beginn;
        // The layout is [n, wait sum, run sum, wait max, run max]. The array is its own lock, so
        // bericht reads counts and sums that belong together.
        long[] z = JE_SCHRITT.computeIfAbsent(schritt, k -> new long[5]);
        synchronized (z) {
            z[0]++;
            z[1] += warte;
            z[2] += laufe;
            z[3] = Math.max(z[3], warte);
            z[4] = Math.max(z[4], laufe);
        }
    }

    /** Jede Erzeugungsaufgabe bis zum Weiterreichen des fertigen Chunks:
     *  {@code [n, Summe, max]} je Aufgabe. */
    private static final ConcurrentHashMap<String, long[]> FOLGE = new ConcurrentHashMap<>();
    /** Der synchrone Teil je Schritt: {@code [n, Summe, max]}. */
    private static final ConcurrentHashMap<String, long[]> SYNCHRON = new ConcurrentHashMap<>();

    /** Wandzeit-Proben: welcher Stapel steht gerade im gelesenen Warteschlangen-Thread. */
    private static final ConcurrentHashMap<String, long[]> PROBEN = new ConcurrentHashMap<>();
    /** Der Thread, dessen Stapel die Probe liest. */
    public static volatile Thread aktiv;
    /** Tiefer wandern: welche Methode steht <em>irgendwo</em> im Stapel, also
     *  inklusive der Wartepunkte unter dem Aufruf. {@link #PROBEN} sieht nur die
     *  obersten Rahmen. {@code [treffer]} je Methode. */
    private static final ConcurrentHashMap<String, long[]> INKLUSIVE = new ConcurrentHashMap<>();
    /** Der gerade laufende Schritt; die inklusiven Proben zaehlen ihn mit. */
    public static volatile String schritt;
    private static volatile boolean probeLaeuft;

    /** Wandzeit-Proben: welcher Stapel steht gerade in den Threads der Erzeugungs-Warteschlange.
     *  Zeigt, was die Wartezeit zwischen Anstoß und Fertig-Melden wirklich tut. */
    public static void probeStarten() {
        if (!AN || probeLaeuft) return;
        probeLaeuft = true;
        // This samples the thread in aktiv about once per millisecond. While aktiv is null,
        // nothing is counted.
        Thread faden = new Thread(() -> {
            while (probeLaeuft) {
                Thread ziel = aktiv;
                if (ziel != null) {
                    StackTraceElement[] stapel = ziel.getStackTrace();
                    Thread.State status = ziel.getState();
                    StringBuilder zeile = new StringBuilder(status.name());
                    int tief = 0;
                    for (StackTraceElement s : stapel) {
                        String kl = s.getClassName();
                        // JDK frames are dropped. Only before the first own frame are wait methods
                        // like park or get kept, so the line shows what the thread blocks on.
                        if (kl.startsWith("java.") || kl.startsWith("jdk.") || kl.startsWith("sun.")) {
                            // Cut out: park/join mean that the thread is not running
                            // own code at all, but waiting, namely for the other end
                            // under the call. Then the next own frame IS the waiting point.
                            if (tief == 0 && (s.getMethodName().equals("park")
                                    || s.getMethodName().equals("join")
                                    || s.getMethodName().equals("get")
                                    || s.getMethodName().equals("waitingGet")
                                    || s.getMethodName().equals("parkNanos")))
                                zeile.append(" ").append(kl.substring(kl.lastIndexOf('.') + 1))
                                    .append('.').append(s.getMethodName());
                            continue;
                        }
                        // The first own frame is set off with " | " and deeper ones with " < ".
                        // The line ends after six own frames, so different deep stacks can share
                        // one key.
                        zeile.append(tief == 0 ? " | " : " < ")
                                .append(kl.substring(kl.lastIndexOf('.') + 1))
                                .append('.').append(s.getMethodName());
                        if (++tief >= 6) break;
                    }
                    PROBEN.computeIfAbsent(zeile.toString(), k -> new long[1])[0]++;
                    String gerade = schritt;
                    // Inklusiv: jede eigene Methode im Stapel zaehlt. Je Probe
                    // einmal, sonst zaehlen rekursive doppelt.
                    java.util.HashSet<String> treffer = new java.util.HashSet<>();
                    // Each sample also counts once for the current step, or for "-" when none is
                    // set.
                    treffer.add("Schritt " + (gerade == null ? "-" : gerade));
                    for (StackTraceElement s : stapel) {
                        String kl = s.getClassName();
                        if (kl.startsWith("java.") || kl.startsWith("jdk.") || kl.startsWith("sun."))
                            continue;
                        treffer.add(kl.substring(kl.lastIndexOf('.') + 1) + "." + s.getMethodName());
                    }
                    for (String t : treffer)
                        INKLUSIVE.computeIfAbsent(t, k -> new long[1])[0]++;
                }
                try { Thread.sleep(1); } catch (InterruptedException e) { return; }
            }
        }, "b7-ablauf-probe");
        faden.setDaemon(true);
        faden.start();
    }

    public static String probenBericht() {
        // Calling this also stops the sampling thread, which ends within about a millisecond. The
        // counts are not reset, and probeStarten can start sampling again.
        probeLaeuft = false;
        // Both lists give shares of this total, and Math.max(1, ...) avoids dividing by zero on an
        // empty run. For example, 3 hits out of 200 samples print as 1.5%. Inclusive shares can
        // add up to more than 100%, since one sample counts for many methods.
        long gesamt = PROBEN.values().stream().mapToLong(z -> z[0]).sum();
        StringBuilder s = new StringBuilder(
                " ## Wandzeit-Proben der Erzeugungs-Warteschlange: " + gesamt);
        PROBEN.entrySet().stream()
                .sorted((a, b) -> Long.compare(b.getValue()[0], a.getValue()[0]))
                .limit(30)
                .forEach(e -> s.append(String.format(java.util.Locale.ROOT,
                        " | %5.1f%% %s", 100.0 * e.getValue()[0] / Math.max(1, gesamt), e.getKey())));
        s.append(" ## inklusiv (Anteil der Proben, in denen die Methode im Stapel steht)");
        INKLUSIVE.entrySet().stream()
                .sorted((a, b) -> Long.compare(b.getValue()[0], a.getValue()[0]))
                .limit(160)
                .forEach(e -> s.append(String.format(java.util.Locale.ROOT,
                        " | %5.1f%% %s", 100.0 * e.getValue()[0] / Math.max(1, gesamt), e.getKey())));
        return s.toString();
    }

    /**
     * von is a duration in nanoseconds. The layout is [n, sum, max].
     */
    public static void folge(String aufgabe, long von) {
        long[] z = FOLGE.computeIfAbsent(aufgabe, k -> new long[3]);
        synchronized (z) {
            z[0]++;
            z[1] += von;
            z[2] = Math.max(z[2], von);
        }
    }

    public static void synchron(String auftrag, long dauer) {
        long[] z = SYNCHRON.computeIfAbsent(auftrag, k -> new long[3]);
        synchronized (z) {
            z[0]++;
            z[1] += dauer;
            z[2] = Math.max(z[2], dauer);
        }
    }

    /**
     * Rows are sorted by key. Sums print in seconds, and the average and max print in ms. For
     * example, n=4 with a sum of 10,000,000 ns prints Summe 0.0 s and Ø 2.50.
     */
    private static String tabelle(ConcurrentHashMap<String, long[]> quelle) {
        StringBuilder s = new StringBuilder();
        quelle.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(e -> {
            long[] z = e.getValue();
            synchronized (z) {
                s.append(String.format(java.util.Locale.ROOT,
                        " | %s n=%d Summe %.1f s Ø %.2f max %.0f ms", e.getKey(), z[0],
                        z[1] / 1e9, z[1] / 1e6 / Math.max(1, z[0]), z[2] / 1e6));
            }
        });
        return s.toString();
    }

    public static String bericht() {
        StringBuilder s = new StringBuilder();
        s.append(" ## Warteschlangen (Wandzeit je Aufgabe)").append(tabelle(FOLGE))
         .append(" ## synchroner Teil je Schritt").append(tabelle(SYNCHRON))
         .append(" ## Schritte");
        JE_SCHRITT.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(e -> {
            long[] z = e.getValue();
            synchronized (z) {
                // Empty steps are skipped, which also keeps the divisions by z[0] below valid.
                if (z[0] == 0) return;
                s.append(String.format(java.util.Locale.ROOT,
                        " | %s n=%d warte Ø %.0f max %.0f ms, läuft Ø %.1f max %.0f ms",
                        e.getKey(), z[0], z[1] / 1e6 / z[0], z[3] / 1e6,
                        z[2] / 1e6 / z[0], z[4] / 1e6));
            }
        });
        return s.toString();
    }
}
