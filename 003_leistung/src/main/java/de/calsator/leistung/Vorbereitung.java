package de.calsator.leistung;

import de.calsator.leistung.pruef.Abdruck;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Block 7, Weltvorbereitung: bei einer neuen Welt wird die Umgebung des Spawns
 * erzeugt, in Ringen von innen nach außen, bevor der Spieler sie betritt. Wie
 * viele Chunks gleichzeitig angefordert werden, ist begrenzt.
 *
 * <p>Vier Phasen:
 * <ol>
 *   <li>{@link Phase#AUS} – keine Vorbereitung;
 *   <li>{@link Phase#ANLEGEN} – Server startet, Entscheidung steht noch aus;
 *   <li>{@link Phase#ERZEUGEN} – Ring um den Spawn wird erzeugt;
 *   <li>{@link Phase#FERTIG} – bei Frist oder vollständig: Marke in der Welt,
 *       der Rest läuft weiter, bis alles erzeugt ist oder der Spieler die Welt
 *       betritt ({@link #betreten}); danach ggf. Abdruck.
 * </ol>
 *
 * <p>Der Takt ({@link #wecken}) plant nur einen Lauf der Pumpe auf dem
 * Serverthread; die Pumpe ({@link #pumpe}) erledigt die Arbeit. Weckrufe einer
 * vorigen Sitzung ({@link #sitzung}) werden verworfen.
 */
public final class Vorbereitung {

    /** Wo die Vorbereitung gerade steht. */
    public enum Phase { AUS, ANLEGEN, ERZEUGEN, FERTIG }

    public static volatile Phase phase = Phase.AUS;
    /** Ob für die laufende Sitzung schon entschieden wurde. */
    public static volatile boolean entschieden;
    /** Zahlen der laufenden Sitzung. */
    public static volatile int gesamt;
    public static volatile int fertig;
    public static volatile int fehler;
    public static volatile long startNs;
    public static volatile long erzeugStartNs;
    public static volatile long fertigNs;
    public static volatile long fristNs;
    /** Radius des Rings in Chunks. */
    public static volatile int radius;
    /** Sichtweite des Clients in Chunks; 0 = unbekannt, dann gilt die des Servers. */
    public static volatile int sichtweiteClient;

    private record Auftrag(int sitzung, ChunkPos pos, CompletableFuture<?> f, int versuch, long seitNs) {}

    private Vorbereitung() {}

    private static volatile int sitzung;
    private static MinecraftServer server;
    private static ServerLevel level;
    private static int[] ordnung; // Chunkkoordinaten, flach, innen nach außen
    private static int naechster;
    private static int imFlug;
    private static volatile boolean beendet;
    /** Offene Aufträge. */
    private static final java.util.Map<Auftrag, Boolean> UNTERWEGS = new java.util.IdentityHashMap<>();
    private static final ConcurrentLinkedQueue<Auftrag> ERLEDIGT = new ConcurrentLinkedQueue<>();
    private static final AtomicBoolean GEPLANT = new AtomicBoolean();
    private static ScheduledExecutorService uhr;

    /** Beim Start des Servers: neue Sitzung anlegen. Die Entscheidung selbst
     *  fällt erst mit der Welt ({@link #gestartet}). */
    static synchronized void vorStart(MinecraftServer server) {
        // Cleanup runs while the old level is still set, so its open tickets can still be
        // released.
        aufraeumen(); // Rest einer vorigen Sitzung
        // Raising the session number makes wake-ups and completions from the previous session drop
        // out in wecken and pumpe.
        sitzung++;
        fehler = 0;
        fertig = 0;
        gesamt = 0;
        startNs = System.nanoTime();
        fertigNs = erzeugStartNs = 0;
        // The deadline is counted from server start, at least 10 s; a setting of 5 still gives 10
        // s.
        fristNs = startNs + 1_000_000_000L
            * Math.max(10, (int) B7Leistung.VORBEREITUNG_SEKUNDEN.get());
        beendet = false;

        // On a dedicated server, or when switched off, the decision is made at once and nothing is
        // prepared.
        if (server.isDedicatedServer() || !B7Leistung.an(B7Leistung.VORBEREITUNG)) {
            phase = Phase.AUS;
            entschieden = true;
            return;
        }
        Vorbereitung.server = server;
        phase = Phase.ANLEGEN;
        entschieden = false;
    }

    /** Mit der Welt: Entscheidung über Neuanlage und Anlage des Rings. */
    static synchronized void gestartet(MinecraftServer server) {
        if (phase != Phase.ANLEGEN) {
            entschieden = true;
            return;
        }
        try {
            // Neue Welt = das Spiel ist jung und die Marke aus einem früheren Lauf fehlt.
            Path marke = server.getWorldPath(LevelResource.ROOT)
                .resolve("b7_leistung_vorbereitet.txt");
            ServerLevel welt = server.overworld();
            // A world counts as new only below 200 ticks of game time and without the marker file.
            if (!(welt.getGameTime() < 200 && !Files.exists(marke))) {
                phase = Phase.AUS;
                B7Leistung.LOGGER.info("B7LEISTUNG Vorbereitung: keine neue Welt (Zeit {}) – übersprungen", welt.getGameTime());
                return;
            }

            BlockPos spawn = welt.m_220360_();
            // Radius höchstens eins über der Sichtweite.
            int sicht = sichtweiteClient > 0 ? sichtweiteClient : server.getPlayerList().getViewDistance();
            sicht = Math.max(2, sicht);
            int radius = Math.min(Math.max(2, (int) B7Leistung.VORBEREITUNG_RADIUS.get()),
                sicht + 1);
            Vorbereitung.radius = radius;
            Vorbereitung.level = welt;
            ordnung = spirale(spawn.getX() >> 4, spawn.getZ() >> 4, radius);
            naechster = 0;
            gesamt = ordnung.length / 2;
            // Gleichzeitig offene Tickets, über b7.leistung.imflug einstellbar.
            imFlug = Math.max(8, Math.min(64, Runtime.getRuntime().availableProcessors() * 2));
            imFlug = Integer.getInteger("b7.leistung.imflug", imFlug);
            dauer.clear();
            AblaufMessung.probeStarten();
            erzeugStartNs = System.nanoTime();
            phase = Phase.ERZEUGEN;
            B7Leistung.LOGGER.info("B7LEISTUNG Vorbereitung: neue Welt, {} Chunks (Radius {}) um {} / {}, {} gleichzeitig, Serverstart {} s, Frist in {} s",
                gesamt, radius, spawn.getX(), spawn.getZ(), imFlug,
                sek(erzeugStartNs - startNs), sek(fristNs - erzeugStartNs));

            // The timer captures this session number, so its wake-ups are ignored once a newer
            // session exists.
            int nr = sitzung;
            uhr = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "b7-vorbereitung-takt");
                t.setDaemon(true);
                return t;
            });
            // Takt hält die Pumpe auch ohne Servertick in Gang.
            uhr.scheduleAtFixedRate(() -> wecken(nr), 200, 200, TimeUnit.MILLISECONDS);
            // The first run happens directly, so tickets go out without waiting 200 ms for the
            // timer.
            pumpe(nr);
        } catch (RuntimeException e) {
            B7Leistung.LOGGER.warn("B7LEISTUNG Vorbereitung abgebrochen: {}", e.toString());
            aufraeumen();
            phase = Phase.AUS;
        } finally {
            // Immer entscheiden, auch bei Fehlschlag.
            entschieden = true;
        }
    }

    /** Chunkkoordinaten innen nach außen, als flaches Feld x,z,x,z,… */
    static int[] spirale(int ox, int oz, int r) {
        // Ring k holds 8k chunks, so the array is exactly filled: r = 2 gives 25 chunks, 50 ints.
        int[] a = new int[(2 * r + 1) * (2 * r + 1) * 2];
        int i = 0;
        a[i++] = ox;
        a[i++] = oz;
        for (int k = 1; k <= r; k++) {
            for (int d = -k; d <= k; d++) { a[i++] = ox + d; a[i++] = oz - k; }
            for (int d = -k + 1; d <= k; d++) { a[i++] = ox + k; a[i++] = oz + d; }
            for (int d = k - 1; d >= -k; d--) { a[i++] = ox + d; a[i++] = oz + k; }
            for (int d = k - 1; d > -k; d--) { a[i++] = ox - k; a[i++] = oz + d; }
        }
        return a;
    }

    /** Weckruf: einen Lauf der Pumpe auf dem Serverthread planen, höchstens einen zugleich. */
    private static void wecken(int nr) {
        MinecraftServer s = server;
        if (s == null || nr != sitzung) return;
        if (GEPLANT.compareAndSet(false, true)) {
            try {
                s.schedule(s.wrapRunnable(() -> {
                    // The flag is cleared before the pump runs, so a wake-up during the run can
                    // plan the next run and no completion goes unseen.
                    GEPLANT.set(false);
                    pumpe(nr);
                }));
            } catch (RuntimeException e) {
                // If scheduling throws, the flag is reset, otherwise no run would ever be planned
                // again.
                GEPLANT.set(false);
            }
        }
    }

    /** Serverthread: Aufträge erledigen, Ringspitze nachschieben, Fertigmeldung. */
    private static synchronized void pumpe(int nr) {
        // Runs from an older session, after cleanup or after entering do nothing.
        if (nr != sitzung || level == null || beendet) return;

        // Fertiges einsammeln: Ticket fallen lassen, bei Fehlschlag bis zu zweimal neu versuchen
        Auftrag a;
        while ((a = ERLEDIGT.poll()) != null) {
            // Orders of an older session are skipped and keep no ticket here.
            if (a.sitzung() != nr) continue;
            // A missing entry means the ticket was already returned by betreten or aufraeumen, so
            // a late or repeated completion is dropped here without counting.
            if (UNTERWEGS.remove(a) == null) continue;
            // The old ticket is released before a retry adds a fresh one, so tickets for a
            // position do not pile up.
            level.getChunkSource().removeTicketWithRadius(TicketType.PLAYER_LOADING, a.pos(), 0);
            // Attempts 0 and 1 are retried, so a chunk gets at most three requests; after the last
            // failure it counts both as done and as an error.
            if (a.f().isCompletedExceptionally() && a.versuch() < 2) {
                starte(a.pos(), a.versuch() + 1);
            } else {
                if (a.f().isCompletedExceptionally()) fehler++;
                fertig++;
                dauer.add((System.nanoTime() - a.seitNs()) / 1_000_000);
            }
        }

        long jetzt = System.nanoTime();
        boolean fristUm = jetzt >= fristNs;
        // Reaching the deadline only switches to FERTIG and writes the marker; the loop below
        // keeps requesting chunks until all are done or the player enters.
        if (phase == Phase.ERZEUGEN && (fristUm || (naechster >= gesamt && UNTERWEGS.isEmpty()))) {
            fertigNs = jetzt;
            phase = Phase.FERTIG;
            schreibeMarke();
            B7Leistung.LOGGER.info("B7LEISTUNG Vorbereitung fertig: {} von {} Chunks in {} s ({}; Fehler {}), Welt betreten frei nach {} s seit Serverstart",
                fertig, gesamt, sek(jetzt - erzeugStartNs),
                fristUm ? "Zeitbudget erreicht, Rest läuft weiter bis zum Betreten" : "vollständig",
                fehler, sek(jetzt - startNs));
        }

        // Nachschieben bis zur Grenze gleichzeitiger Aufträge
        while (UNTERWEGS.size() < imFlug && naechster < gesamt) {
            starte(new ChunkPos(ordnung[2 * naechster], ordnung[2 * naechster + 1]), 0);
            naechster++;
        }

        // Alles erzeugt und alle Tickets zurück: Bericht, Abdruck, Takt beenden.
        if (phase == Phase.FERTIG && naechster >= gesamt && UNTERWEGS.isEmpty()) {
            B7Leistung.LOGGER.info("B7LEISTUNG Vorbereitung: alle {} Chunks erzeugt nach {} s, {} gleichzeitig; Wartezeit je Chunk {}",
                fertig, sek(System.nanoTime() - erzeugStartNs), imFlug, dauerBericht()
                    + (AblaufMessung.AN ? "; Schritte" + AblaufMessung.bericht() + AblaufMessung.probenBericht() : ""));
            beendet = true;
            // With the default 0, no print is written.
            int abdruck = Integer.getInteger("b7.leistung.abdruck", 0);
            if (abdruck > 0) {
                Abdruck.schreiben(server, Math.min(abdruck, radius - 2), "abdruck_vorbereitung");
            }
            if (uhr != null) uhr.shutdown();
        }
    }

    private static void starte(ChunkPos pos, int versuch) {
        CompletableFuture<?> f = level.getChunkSource().addTicketAndLoadWithRadius(
            TicketType.PLAYER_LOADING, pos, 0);
        int nr = sitzung;
        Auftrag a = new Auftrag(nr, pos, f, versuch, System.nanoTime());
        // The order is placed in UNTERWEGS before the completion handler is registered, so even a
        // future that is already done finds its order present when the pump removes it.
        UNTERWEGS.put(a, Boolean.TRUE);
        // Fertigmeldung nur einreihen; verarbeitet wird sie in der Pumpe.
        f.whenComplete((r, t) -> {
            ERLEDIGT.add(a);
            wecken(nr);
        });
    }

    // Wartezeit je Chunk in ms, von der Anfrage bis zur Ankunft.
    private static final LongArrayList dauer = new LongArrayList();

    private static String dauerBericht() {
        // With no measurement, the report is just "-".
        if (dauer.isEmpty()) return "-";
        long[] d = dauer.toLongArray();
        java.util.Arrays.sort(d);
        long s = 0;
        for (long v : d) s += v;
        // Example with 10 values: the median is d[5], and p90 is d[9], which equals the maximum.
        return String.format(java.util.Locale.ROOT,
            "Mittel %d ms, Median %d, p90 %d, Max %d",
            s / d.length, d[d.length / 2], d[(int) (d.length * 0.9)], d[d.length - 1]);
    }

    /** Marke "hier war die Vorbereitung" in der Welt. */
    private static void schreibeMarke() {
        try {
            Path p = server.getWorldPath(LevelResource.ROOT).resolve("b7_leistung_vorbereitet.txt");
            Files.writeString(p, "Block 7: Weltvorbereitung, " + fertig + " von " + gesamt
                + " Chunks vor dem Betreten, Radius " + radius + "\n");
        } catch (Exception e) {
            B7Leistung.LOGGER.warn("B7LEISTUNG Vorbereitung: Marke {}", e.toString());
        }
    }

    /** Spieler betritt die Welt: offene Aufträge werden zurückgegeben und die
     *  Vorbereitung beendet. Läuft auf dem Serverthread, nur für die Sitzung,
     *  die beim Aufruf bestand. */
    public static void betreten() {
        MinecraftServer s = server;
        int nr = sitzung;
        if (s == null) return;
        // The work runs on the server thread and only for the session that existed at the call.
        s.schedule(s.wrapRunnable(() -> {
            synchronized (Vorbereitung.class) {
                if (nr != sitzung || beendet) return;
                beendet = true; // die Pumpe stellt die Nachschübe ein
                {
                    int offen = UNTERWEGS.size();
                    for (Auftrag a : UNTERWEGS.keySet()) {
                        level.getChunkSource().removeTicketWithRadius(
                            TicketType.PLAYER_LOADING, a.pos(), 0);
                    }
                    UNTERWEGS.clear();
                    // Completions still in flight are dropped later by the UNTERWEGS check.
                    ERLEDIGT.clear();
                    if (uhr != null) uhr.shutdown();
                    Pools.nachfuehren(true);
                    B7Leistung.LOGGER.info("B7LEISTUNG Vorbereitung: betreten, bis dahin {} von {} Chunks erzeugt ({} offen zurückgegeben); Zwischenspeicher: {}",
                        fertig, gesamt, offen, Merker.bericht());
                }
            }
        }));
    }

    /** Servertick: Weckruf als Ergänzung zum Takt. */
    static void tick(MinecraftServer s) {
        if (phase == Phase.ERZEUGEN || (phase == Phase.FERTIG && !beendet)) {
            wecken(sitzung);
        }
    }

    /** Serverstopp: Rest aufräumen. */
    static synchronized void stop() {
        aufraeumen();
        phase = Phase.AUS;
        entschieden = false;
    }

    private static void aufraeumen() {
        if (uhr != null) uhr.shutdownNow();
        uhr = null;
        if (level != null) {
            for (Auftrag a : UNTERWEGS.keySet()) {
                level.getChunkSource().removeTicketWithRadius(
                    TicketType.PLAYER_LOADING, a.pos(), 0);
            }
        }
        UNTERWEGS.clear();
        ERLEDIGT.clear();
        GEPLANT.set(false);
        level = null;
        server = null;
        // Marking the session as ended makes a pending pump run return at once.
        beendet = true;
    }

    static String sek(long ns) {
        return String.format(java.util.Locale.ROOT, "%.1f", ns / 1e9);
    }

    /** Ob die Vorbereitung gerade läuft. Ab dem Betreten ({@code beendet}) ist sie vorbei. */
    public static boolean volleKraft() {
        Phase p = phase;
        // ANLEGEN also counts as running, although no chunks have been requested yet.
        return p == Phase.ANLEGEN || p == Phase.ERZEUGEN || (p == Phase.FERTIG && !beendet);
    }
}
