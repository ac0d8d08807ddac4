/*
 * Samples the stacks of the server thread and of worker threads with chosen name prefixes from a
 * daemon thread while starting is measured; beenden stops it and writes one log line. Each counted
 * sample adds to three string-keyed counters: samples per thread group, a key built from the top
 * frames, and an inclusive count per application frame. Pool threads idling for work are left out.
 * Both methods do nothing unless the system property is true.
 */
package de.calsator.leistung;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stichprobenmessung waehrend des Starts: tastet die Stacks ausgewaehlter Threads ab und schreibt
 * beim Beenden die haeufigsten Rahmen ins Log.
 */
public final class StartMessung {

    public static final boolean AN = Boolean.getBoolean("b7.leistung.startmessung");

    // Jeder Rahmen einer Probe einmal gezaehlt, je Gruppe.
    private static final ConcurrentHashMap<String, long[]> INKLUSIV = new ConcurrentHashMap<>();
    // Die obersten eigenen Rahmen einer Probe als Schluessel.
    private static final ConcurrentHashMap<String, long[]> OBEN = new ConcurrentHashMap<>();
    /**
     * Counted samples per group; the divisor for the inclusive percentages.
     */
    private static final ConcurrentHashMap<String, long[]> PROBEN = new ConcurrentHashMap<>();
    private static volatile boolean laeuft;
    private static volatile long startNs;

    private StartMessung() {}

    /**
     * Returns null for threads that are not sampled; a trailing number after an optional '-' or
     * '#' is removed, e.g. "Worker-Main-12" becomes "Worker-Main" and "dtc-worker#3" becomes
     * "dtc-worker".
     */
    private static String gruppe(String name) {
        if (name.equals("Server thread")) return "Server";
        if (!name.startsWith("dtc-") && !name.startsWith("b7-")
                && !name.startsWith("ForkJoinPool.commonPool") && !name.startsWith("Worker-Main")) return null;
        return name.replaceAll("[-#]?\\d+$", "");
    }

    public static void starten() {
        if (!AN || laeuft) return;
        laeuft = true;
        startNs = System.nanoTime();
        Thread probe = new Thread(() -> {
            List<Thread> lebende = new ArrayList<>();
            long naechstesNachlesen = 0L;
            while (laeuft) {
                long jetzt = System.nanoTime();
                // getAllStackTraces walks every thread, so matching threads are listed again only
                // every 100 ms; threads started in between are missed until the next refresh.
                if (jetzt >= naechstesNachlesen) {
                    lebende.clear();
                    for (Thread t : Thread.getAllStackTraces().keySet()) {
                        if (gruppe(t.getName()) != null) lebende.add(t);
                    }
                    naechstesNachlesen = jetzt + 100_000_000L; // Threadliste alle 100 ms neu lesen
                }
                for (Thread t : lebende) {
                    String gr = gruppe(t.getName());
                    if (gr == null) continue;
                    StackTraceElement[] rahmen = t.getStackTrace();
                    if (rahmen.length == 0) continue;
                    Thread.State zustand = t.getState();
                    String oben = rahmen[0].getClassName() + "." + rahmen[0].getMethodName();
                    // Leerlaufende Pool-Threads, die auf Arbeit warten, nicht mitzaehlen.
                    if (zustand != Thread.State.RUNNABLE && (oben.contains("Unsafe.park") || oben.contains("LockSupport.park"))
                            && !gr.equals("Server")) {
                        // A parked thread counts as idle only if one of its top 12 frames is
                        // ThreadPoolExecutor.getTask or ForkJoinPool.awaitWork; parked threads
                        // elsewhere, e.g. waiting on a lock, are still counted.
                        boolean rumstand = false;
                        for (int i = 0; i < Math.min(rahmen.length, 12); i++) {
                            String k = rahmen[i].getClassName();
                            if ((k.contains("ThreadPoolExecutor") && rahmen[i].getMethodName().equals("getTask"))
                                    || (k.contains("ForkJoinPool") && rahmen[i].getMethodName().equals("awaitWork"))) {
                                rumstand = true;
                                break;
                            }
                        }
                        if (rumstand) continue;
                    }
                    PROBEN.computeIfAbsent(gr, k -> new long[1])[0]++;
                    StringBuilder schluessel = new StringBuilder(gr).append(" | ").append(zustand.name());
                    int eigene = 0;
                    for (StackTraceElement r : rahmen) {
                        String k = r.getClassName();
                        // Key: group, state, leading JDK frames by simple class name, then up to
                        // four frames from the first non-JDK frame on, e.g. "Server | RUNNABLE
                        // HashMap.get | Foo.bar < Baz.run"; after that first own frame, JDK frames
                        // are appended as well.
                        if (eigene == 0 && (k.startsWith("java.") || k.startsWith("jdk.") || k.startsWith("sun."))) {
                            schluessel.append(' ').append(k.substring(k.lastIndexOf('.') + 1))
                                    .append('.').append(r.getMethodName());
                        } else {
                            schluessel.append(eigene == 0 ? " | " : " < ")
                                    .append(k.substring(k.lastIndexOf('.') + 1)).append('.').append(r.getMethodName());
                            if (++eigene >= 4) break;
                        }
                    }
                    OBEN.computeIfAbsent(schluessel.toString(), k -> new long[1])[0]++;
                    // Rekursive Rahmen nur einmal je Probe zaehlen.
                    HashSet<String> schon = new HashSet<>();
                    for (StackTraceElement r : rahmen) {
                        String k = r.getClassName();
                        // JDK frames are left out of the inclusive counts.
                        if (k.startsWith("java.") || k.startsWith("jdk.") || k.startsWith("sun.")) continue;
                        schon.add(gr + " | " + k.substring(k.lastIndexOf('.') + 1) + "." + r.getMethodName());
                    }
                    for (String rahmen2 : schon) {
                        INKLUSIV.computeIfAbsent(rahmen2, k -> new long[1])[0]++;
                    }
                }
                try {
                    // Roughly 2 ms between rounds; an interrupt ends the sampler.
                    Thread.sleep(2);
                } catch (InterruptedException ende) {
                    return;
                }
            }
        }, "b7-start-probe");
        // Daemon, so a sampler that beenden never stops does not keep the JVM alive.
        probe.setDaemon(true);
        probe.start();
    }

    public static void beenden() {
        if (!AN || !laeuft) return;
        laeuft = false;
        double sek = (System.nanoTime() - startNs) / 1_000_000_000.0;
        StringBuilder kopf = new StringBuilder(String.format(Locale.ROOT,
                "B7LEISTUNG STARTMESSUNG %.1f s; Proben je Gruppe %s",
                sek, PROBEN.entrySet().stream()
                        .map(e -> e.getKey() + "=" + e.getValue()[0]).sorted().toList()));
        kopf.append(" ## eigene Rahmen");
        // The 40 most frequent top-frame keys, highest count first.
        OBEN.entrySet().stream().sorted((x, y) -> Long.compare(y.getValue()[0], x.getValue()[0]))
                .limit(40).forEach(e -> kopf.append(" | ").append(e.getValue()[0]).append(' ').append(e.getKey()));
        kopf.append(" ## inklusiv");
        INKLUSIV.entrySet().stream().sorted((x, y) -> Long.compare(y.getValue()[0], x.getValue()[0]))
                .limit(220).forEach(e -> {
                    // Each of the top 220 inclusive entries is shown as a share of its group's
                    // samples, e.g. 30 hits in a group with 120 samples print as 25.0%; the
                    // default of 1 and Math.max keep the divisor above zero.
                    String gr = e.getKey().substring(0, e.getKey().indexOf(" | "));
                    long gp = PROBEN.getOrDefault(gr, new long[]{1})[0];
                    kopf.append(String.format(Locale.ROOT, " | %5.1f%% %s",
                            100.0 * e.getValue()[0] / Math.max(1, gp), e.getKey()));
                });
        B7Leistung.LOGGER.info(kopf.toString());
    }
}
