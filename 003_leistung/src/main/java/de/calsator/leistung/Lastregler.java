/*
 * Throttles background work while a game is being played. The volatile spielLaeuft flag is set by
 * the client hook or, on a server, by the 40-tick takt from the player list. It decides whether
 * feeder scans wait after each cell, whether forced disk syncs are spaced out and whether the
 * air-scan thread starts at low priority. While the world is being prepared
 * (Vorbereitung.volleKraft), the feeder runs freely and entering the world can be held until its
 * open cells are done. start runs once, vorrangTakt adjusts the game's background pool every 40
 * ticks, and serverEnde resets the shared state for the next world.
 */
package de.calsator.leistung;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Lastregler: haelt die Hintergrundarbeit der Block-7-Teile (Zubringer-Strassen, Hauptstadt,
 * Luft-Abtastung, Laufstand-Speicher) klein, solange gespielt wird, und laesst ihr beim
 * Vorbereiten der Welt freie Bahn. Der Klient meldet ueber {@link #klientZustand}, ob gespielt wird;
 * auf einem reinen Server gilt als gespielt, sobald Spieler da sind.
 *
 * <p>{@code -Db7.leistung.lastregler=false} schaltet den Regler ab.
 */
public final class Lastregler {

    private Lastregler() {}

    /** Only the exact value "false" switches the regulator off. */
    public static final boolean AN = !"false".equals(System.getProperty("b7.leistung.lastregler"));
    /** Laeuft das Spiel als Klient (Einzelspieler mit eigenem Server)? */
    public static final boolean KLIENT = klient();
    /** Nach so vielen erfolglosen Kandidaten gibt die Prolog-Station die Suche auf. */
    public static final int STATION_GRENZE = Math.max(1, Integer.getInteger("b7.leistung.station", 128));

    /** Wird gerade gespielt (Welt offen, keine Vorbereitung, kein Ladebildschirm)? */
    public static volatile boolean spielLaeuft;
    /** Haelt der Regler das Betreten gerade wegen der Strassen an? Die Anzeige liest es je Bild. */
    public static volatile boolean haeltGerade;
    /** Gesetzt, solange der Regler einen Zellscan selbst ausfuehrt; der Scan laeuft dann unveraendert. */
    public static volatile boolean ausserReihe;

    /** Hoechstens so lange wird das Betreten fuer die Strassen angehalten. */
    private static final long STRASSEN_NS =
        TimeUnit.SECONDS.toNanos(Math.max(0, Integer.getInteger("b7.leistung.strassen.sekunden", 60)));
    /** Anteil (Prozent) der Zeit, die der Zubringer im Spiel rechnen darf. */
    private static final int FEEDER_ANTEIL =
        Math.max(5, Math.min(100, Integer.getInteger("b7.leistung.feeder.anteil", 25)));
    /** Kuerzester Abstand zweier erzwungener Schreibvorgaenge im Spiel. */
    private static final long BILD_NS =
        TimeUnit.SECONDS.toNanos(Math.max(1, Integer.getInteger("b7.leistung.bildspeicher.sekunden", 10)));

    private static final AtomicBoolean GESTARTET = new AtomicBoolean();
    /**
     * Counts feeder runs that are active at the same time; only the step from 0 to 1 sets the
     * start time.
     */
    private static final AtomicInteger FEEDER_LAEUFT = new AtomicInteger();
    private static volatile long feederSeitNs;
    /** Zellen der letzten Kandidatenliste, die noch nicht gescannt sind. */
    private static final AtomicInteger OFFEN = new AtomicInteger();
    /** Zellen, die der Zubringer schon als gescannt gemeldet hat (x, z gepackt). */
    private static final Set<Long> BEKANNT = ConcurrentHashMap.newKeySet();
    private static final LongAdder ZELLEN = new LongAdder();
    private static final LongAdder ZELLEN_NS = new LongAdder();
    private static final LongAdder ZELLEN_WARTE_NS = new LongAdder();
    private static final LongAdder KANDIDATEN_WEG = new LongAdder();
    private static final LongAdder BILD_ERZWUNGEN = new LongAdder();
    private static final LongAdder BILD_AUSGELASSEN = new LongAdder();
    private static final LongAdder STATION_ABGEBROCHEN = new LongAdder();
    private static volatile long bildZuletztNs;
    private static volatile boolean stationGemeldet;

    /** Hintergrund-Vorrang des Spiels: zuletzt gesetzter Zustand (null = nie gesetzt). */
    private static Boolean vorrang;
    /**
     * The pool's own maximum size, saved the first time it is resized so it can be restored; -1
     * means not saved yet. It is not reset at world end.
     */
    private static int hintergrundVorher = -1;
    /** Ruhige Server-Takte (je 40 Ticks) im Spiel, bis das Tempo gemessen wird. */
    private static int ruhig;
    /**
     * 15 quiet takts of 40 ticks each, so 600 ticks in a row.
     */
    private static final int RUHIG_MAX = 15;
    /**
     * Once true, serverTakt stops after VorlagenDfu.takt; it is never reset, so the measurement
     * happens at most once per JVM.
     */
    private static boolean gemessen;

    /** Je Thread eine veraenderliche Blockposition fuer die Biom-Darstellung. */
    private static final ThreadLocal<BlockPos.MutableBlockPos> BIOM_POS =
        ThreadLocal.withInitial(BlockPos.MutableBlockPos::new);

    /** Pool fuer die Hauptstadt-Messung; so viele Threads wie das Profil Hauptstaedte zulaesst. */
    private static volatile ExecutorService hauptstadtPool;
    private static final AtomicInteger HAUPTSTADT_NR = new AtomicInteger();

    /**
     * Any throwable from the bridge, such as missing loader classes, counts as server instead of
     * failing class initialisation.
     */
    private static boolean klient() {
        try {
            return LastBruecke.klient();
        } catch (Throwable ohneLoader) {
            return false;
        }
    }

    // ===== Lebenslauf =====

    /** Beim Erzeugen der Mod-Klasse, einmal je JVM. */
    public static void start() {
        // compareAndSet lets only the first caller through, even when calls race; every later call
        // returns at once.
        if (!GESTARTET.compareAndSet(false, true)) return;
        if (!AN) {
            B7Leistung.LOGGER.info("B7LEISTUNG Lastregler: aus (-Db7.leistung.lastregler=false)");
            return;
        }
        Speicher.start();
        B7Leistung.LOGGER.info("B7LEISTUNG Lastregler: an ({}), Zubringer im Spiel {} %, Stationsgrenze {}",
            KLIENT ? "Klient" : "Server", FEEDER_ANTEIL, STATION_GRENZE);
    }

    /** Ende einer Welt: Zustand zuruecksetzen und Zaehler melden. */
    public static void serverEnde(MinecraftServer server) {
        // The reports are logged before anything is reset, so they cover the whole world.
        B7Leistung.LOGGER.info("B7LEISTUNG Lastregler: {}", bericht());
        B7Leistung.LOGGER.info("B7LEISTUNG Beutedichte: {}", Beutedichte.stand());
        B7Leistung.LOGGER.info("B7LEISTUNG Regalsicht: {}", Regalsicht.stand());
        Einstieg.zuruecksetzen();
        BEKANNT.clear();
        FEEDER_LAEUFT.set(0);
        OFFEN.set(0);
        haeltGerade = false;
        ausserReihe = false;
        // On a client, klientZustand owns spielLaeuft, so only a server clears it here.
        if (!KLIENT) spielLaeuft = false;
        ruhig = 0;
        stationGemeldet = false;
        synchronized (Lastregler.class) {
            // The background pool gets its own size back for the next world.
            if (vorrang != null) vorrangSetzen(false, true);
            vorrang = null;
        }
        // The field is cleared before shutdown, so the next hauptstadt call builds a new pool
        // sized from the profile at that time; shutdown still lets queued tasks finish.
        ExecutorService pool = hauptstadtPool;
        hauptstadtPool = null;
        if (pool != null) pool.shutdown();
    }

    /** Zaehler des Reglers als eine Zeile. */
    static String bericht() {
        long zellen = ZELLEN.sum();
        // Nanosecond sums are divided down to whole milliseconds, so anything under 1 ms shows as
        // 0.
        return String.format(java.util.Locale.ROOT,
            "Zubringer-Zellen %d in %d ms (gewartet %d ms), Kandidaten schon bekannt %d, Laufstand erzwungen %d/ausgelassen %d,"
                + " Stationssuche gekappt %d",
            zellen, ZELLEN_NS.sum() / 1_000_000, ZELLEN_WARTE_NS.sum() / 1_000_000, KANDIDATEN_WEG.sum(),
            BILD_ERZWUNGEN.sum(), BILD_AUSGELASSEN.sum(), STATION_ABGEBROCHEN.sum());
    }

    // ===== Takte =====

    /** Jeder Server-Tick: der Einstieg neuer Spieler laeuft jede Sekunde. */
    static void prologTakt(int stand) {
        // Called every tick with the tick count, and only multiples of 20 pass: tick 40 runs, tick
        // 41 returns.
        if (stand % 20 != 0) return;
        MinecraftServer server = LastBruecke.server();
        // Returns quietly until the server and its player list exist.
        if (server == null || server.m_6846_() == null) return;
        Einstieg.takt(server, server.m_6846_().m_11314_());
    }

    /** Alle 40 Server-Ticks. */
    static void serverTakt() {
        if (!KLIENT) {
            // Without a client, the game runs as long as players are online.
            MinecraftServer server = LastBruecke.server();
            spielLaeuft = server != null && server.m_6846_() != null && !server.m_6846_().m_11314_().isEmpty();
        }
        // Runs on every takt, even when the regulator is off or the tempo is already measured.
        VorlagenDfu.takt();
        if (!AN || gemessen) return;
        // The single-core tempo is measured once, after a quiet stretch of play, unless it is known.
        if (Leistungsprofil.tempoBekannt()) {
            gemessen = true;
        } else if (spielLaeuft && !Vorbereitung.volleKraft() && FEEDER_LAEUFT.get() == 0) {
            if (++ruhig >= RUHIG_MAX) {
                gemessen = true;
                Leistungsprofil.ruhigMessen();
            }
        } else {
            ruhig = 0;
        }
    }

    /**
     * Alle 40 Server-Ticks: gibt das Profil dem Spiel Vorrang, bekommt der Hintergrund-Pool des
     * Spiels im Spiel die Threadzahl des Profils (ein Pool fester Groesse wie der Fork-Join-Pool
     * statt dessen niedrigere Prioritaet seiner Threads); sonst seine eigene.
     */
    static synchronized void vorrangTakt(boolean imSpiel) {
        // soll is true only when the regulator is on, the game is being played and the current
        // profile level asks for priority. neu is true on the first call and on every change.
        boolean soll = AN && imSpiel && Leistungsprofil.get().werte(Leistungsprofil.get().stufe).vorrang();
        boolean neu = vorrang == null || vorrang != soll;
        vorrang = soll;
        // Called on every takt, even without a change, so a fork-join pool gets its new workers
        // checked.
        vorrangSetzen(soll, neu);
    }

    private static void vorrangSetzen(boolean soll, boolean neu) {
        Object pool;
        try {
            // If the bridge cannot supply a pool, nothing changes.
            pool = LastBruecke.hintergrundPool();
        } catch (Throwable ohne) {
            return;
        }
        if (pool instanceof ForkJoinPool) {
            // Workers come and go, so while the game has priority they are checked on every takt.
            if (soll || neu) hintergrundPrioritaet(soll ? Thread.NORM_PRIORITY - 2 : Thread.NORM_PRIORITY, neu);
            return;
        }
        // A ThreadPoolExecutor is resized only on a change of state; other pool types and pools
        // already shut down are left alone.
        if (!neu || !(pool instanceof ThreadPoolExecutor tp) || tp.isShutdown()) return;
        if (hintergrundVorher < 0) hintergrundVorher = tp.getMaximumPoolSize();
        // With priority the target is the profile's hintergrund value, at least 1; without
        // priority it is the saved maximum.
        int ziel = soll ? Math.max(1, Leistungsprofil.get().hintergrund) : hintergrundVorher;
        if (ziel == tp.getMaximumPoolSize() && ziel == tp.getCorePoolSize()) return;
        try {
            // Order matters: core size must never exceed maximum size.
            if (ziel < tp.getCorePoolSize()) { tp.setCorePoolSize(ziel); tp.setMaximumPoolSize(ziel); }
            else { tp.setMaximumPoolSize(ziel); tp.setCorePoolSize(ziel); }
            B7Leistung.LOGGER.info("B7LEISTUNG Lastregler: Hintergrund {} Threads ({})", ziel,
                soll ? "Vorrang fuer das Spiel" : "frei");
        } catch (IllegalArgumentException ignoriert) {
        }
    }

    /** Setzt die Prioritaet der Hintergrund-Threads des Spiels ({@code Worker-Main-*}). */
    private static void hintergrundPrioritaet(int prio, boolean melden) {
        ThreadGroup gruppe = Thread.currentThread().getThreadGroup();
        while (gruppe.getParent() != null) gruppe = gruppe.getParent();
        // Sixteen spare slots, because activeCount is only an estimate and enumerate drops threads
        // that do not fit in the array.
        Thread[] faeden = new Thread[gruppe.activeCount() + 16];
        int anzahl = gruppe.enumerate(faeden, true);
        int gesetzt = 0;
        for (int i = 0; i < anzahl; i++) {
            Thread faden = faeden[i];
            // Only threads with the Worker-Main- prefix that are not yet at the target are
            // changed, so gesetzt counts real changes.
            if (faden.getName().startsWith("Worker-Main-") && faden.getPriority() != prio) {
                faden.setPriority(prio);
                gesetzt++;
            }
        }
        if (melden) {
            B7Leistung.LOGGER.info("B7LEISTUNG Lastregler: Hintergrund-Threads Prioritaet {} ({} gesetzt)", prio, gesetzt);
        }
    }

    /** Jeder Klient-Takt: ob gerade gespielt wird. */
    static void klientZustand(boolean spielt) {
        // On a server, serverTakt owns the flag, so only a client writes it here.
        if (KLIENT) spielLaeuft = spielt;
        // Leaving play outside preparation clears haeltGerade, so the display stops showing a
        // hold.
        if (!spielt && !Vorbereitung.volleKraft()) haeltGerade = false;
    }

    // ===== Weltvorbereitung =====

    /**
     * Ob das Betreten noch angehalten wird, weil der Zubringer noch Zellen seiner Kandidatenliste
     * offen hat: nur waehrend der Vorbereitung und hoechstens {@code b7.leistung.strassen.sekunden}
     * nach dem Start des Zubringers.
     */
    public static boolean haltenFuerStrassen() {
        // With the default 60 seconds, a feeder started 70 seconds ago no longer holds entry, even
        // with cells still open.
        boolean halten = AN && Vorbereitung.volleKraft() && FEEDER_LAEUFT.get() > 0 && OFFEN.get() > 0
            && System.nanoTime() - feederSeitNs < STRASSEN_NS;
        // Written on every call, so the display follows the latest answer.
        haeltGerade = halten;
        return halten;
    }

    // ===== Zubringer-Strassen =====

    public static void feederStart() {
        // Only the first of several overlapping starts resets the clock and the known cells.
        if (FEEDER_LAEUFT.getAndIncrement() == 0) {
            feederSeitNs = System.nanoTime();
            BEKANNT.clear();
        }
    }

    public static void feederEnde() {
        // Never below zero, even if an end arrives without its start.
        if (FEEDER_LAEUFT.updateAndGet(n -> Math.max(0, n - 1)) == 0) OFFEN.set(0);
    }

    /** Laesst die Zellen weg, die der Zubringer in diesem Lauf schon als gescannt gemeldet hat. */
    public static List<long[]> feederKandidaten(List<long[]> kandidaten) {
        // With nothing to filter, the whole list counts as open; a null list counts as 0.
        if (!AN || kandidaten == null || BEKANNT.isEmpty()) {
            OFFEN.set(kandidaten == null ? 0 : kandidaten.size());
            return kandidaten;
        }
        List<long[]> offen = new ArrayList<>(kandidaten.size());
        for (long[] zelle : kandidaten) {
            // Cells that are null or have fewer than two values are kept as open, not dropped.
            if (zelle != null && zelle.length >= 2 && BEKANNT.contains(schluessel(zelle[0], zelle[1]))) {
                KANDIDATEN_WEG.increment();
            } else {
                offen.add(zelle);
            }
        }
        // haltenFuerStrassen tests this count, and vorZelle counts it down.
        OFFEN.set(offen.size());
        return offen;
    }

    public static void feederBekannt(long x, long z, boolean gescannt) {
        if (gescannt) BEKANNT.add(schluessel(x, z));
    }

    private static long schluessel(long x, long z) {
        // x goes into the upper 32 bits and z's low 32 bits into the lower ones; for example, (1,
        // -1) gives 0x1FFFFFFFF.
        return (x << 32) ^ (z & 0xFFFFFFFFL);
    }

    /**
     * Vor dem Scan einer Zelle: der Regler fuehrt den Scan selbst aus und misst ihn. Im Spiel
     * wartet er danach so lange auf dem Pausen-Objekt, dass der Zubringer nur seinen Anteil
     * der Zeit rechnet; ein Stopp beendet das Warten. Liefert true, wenn die Zelle erledigt ist.
     */
    public static boolean vorZelle(ServerLevel level, long[] zelle, double spawnX, double spawnZ,
            BooleanSupplier gestoppt, Object pause, BiConsumer<ServerLevel, long[]> scan) {
        // False means the cell was not scanned here, because the regulator is off or a stop was
        // requested.
        if (!AN || gestoppt.getAsBoolean()) return false;
        long a = System.nanoTime();
        // A single static flag, not one per thread; the finally block clears it even if the scan
        // throws.
        ausserReihe = true;
        try {
            scan.accept(level, zelle);
        } finally {
            ausserReihe = false;
        }
        long dauer = System.nanoTime() - a;
        ZELLEN.increment();
        ZELLEN_NS.add(dauer);
        // Counted down for each scanned cell, but never below zero.
        OFFEN.updateAndGet(n -> Math.max(0, n - 1));
        if (spielLaeuft && !Vorbereitung.volleKraft()) {
            // The wait grows with the scan time: at a 25 % share, a 40 ms scan gives 40 × 75 / 25
            // = 120 ms, capped at 500 ms. Integer math makes a scan shorter than about a third of
            // a millisecond wait 0 ms.
            long warteMs = Math.min(500L, dauer * (100 - FEEDER_ANTEIL) / FEEDER_ANTEIL / 1_000_000L);
            long ende = System.nanoTime() + warteMs * 1_000_000L;
            try {
                synchronized (pause) {
                    // A stop notifies the pause object, so the wait ends early.
                    while (!gestoppt.getAsBoolean()) {
                        // The remaining time is in whole milliseconds; under 1 ms left ends the
                        // loop, which also avoids wait(0), since that would wait until notified.
                        long rest = (ende - System.nanoTime()) / 1_000_000L;
                        if (rest <= 0) break;
                        pause.wait(rest);
                    }
                }
            } catch (InterruptedException unterbrochen) {
                // The interrupt flag is set again so the caller can still see it.
                Thread.currentThread().interrupt();
            }
            // Adds only the waiting time; the scan time was already counted.
            ZELLEN_WARTE_NS.add(System.nanoTime() - a - dauer);
        }
        // True even if a stop cut the wait short, because the cell was already scanned.
        return true;
    }

    /**
     * Die Pause des Zubringers: im Spiel mit Vorrang doppelt so lang, beim Vorbereiten
     * hoechstens 50 ms. 0 bleibt "bis zum Wecken".
     */
    public static void feederPause(Object pause, long warteMs) throws InterruptedException {
        long ms = warteMs;
        // Only positive waits are adjusted; 0 is passed through unchanged.
        if (AN && ms > 0) {
            // During preparation 200 ms becomes 50 ms; in play with priority, 200 ms becomes 400
            // ms and 8000 ms is capped at 10000 ms.
            if (Vorbereitung.volleKraft()) ms = Math.min(ms, 50L);
            else if (spielLaeuft && Boolean.TRUE.equals(vorrang)) ms = Math.min(ms * 2, 10_000L);
        }
        synchronized (pause) {
            pause.wait(ms);
        }
    }

    // ===== Einzelne Stellen =====

    /** Die Hauptstadt-Messung laeuft auf einem eigenen Pool mit so vielen Threads, wie Hauptstaedte gleichzeitig dran sein duerfen. */
    public static CompletableFuture<Object> hauptstadt(Supplier<Object> messung) {
        // When off, the measurement runs on the default async executor of CompletableFuture.
        if (!AN) return CompletableFuture.supplyAsync(messung);
        return CompletableFuture.supplyAsync(messung, hauptstadtPool());
    }

    private static ExecutorService hauptstadtPool() {
        ExecutorService pool = hauptstadtPool;
        // Fast path without the lock; the second check inside the lock makes racing first calls
        // build only one pool.
        if (pool != null) return pool;
        synchronized (Lastregler.class) {
            if (hauptstadtPool == null) {
                // Sized from the profile at the time it is built; a later profile change takes
                // effect only after serverEnde clears the pool.
                int n = Math.max(1, Leistungsprofil.get().werte(Leistungsprofil.get().stufe).hauptstaedte());
                ThreadPoolExecutor tp = new ThreadPoolExecutor(n, n, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), r -> {
                    Thread t = new Thread(r, "b7-hauptstadt-" + HAUPTSTADT_NR.incrementAndGet());
                    t.setDaemon(true);
                    return t;
                });
                // Core threads end after 30 seconds idle, so an idle pool holds no threads, and
                // daemon threads never keep the JVM alive.
                tp.allowCoreThreadTimeOut(true);
                hauptstadtPool = tp;
            }
            return hauptstadtPool;
        }
    }

    /** Der Faden der Luft-Abtastung startet im Spiel mit niedriger Prioritaet. */
    public static void luftAbtastung(Thread faden) {
        // Priority 2 is set before the thread starts, and only while the game is played.
        if (AN && spielLaeuft) faden.setPriority(Thread.MIN_PRIORITY + 1);
        faden.start();
    }

    /** Klettert der Spieler? Nur wenn sein Chunk geladen ist, sonst gilt er als nicht kletternd. */
    public static boolean klettertGeladen(ServerPlayer spieler) {
        // When the regulator is off, climbing is asked without the chunk check.
        if (AN && !Geladen.pos(spieler.m_9236_(), spieler.m_20183_())) return false;
        return spieler.m_6147_();
    }

    /** Laufstand speichern: im Spiel wird das Schreiben auf die Platte hoechstens alle paar Sekunden erzwungen. */
    public static void bildSpeicher(FileChannel kanal, boolean metadaten) throws IOException {
        long jetzt = System.nanoTime();
        // When off or not in play, every call forces a sync. In play with the default 10 seconds,
        // a call 3 seconds after the last forced one is skipped and counted.
        if (AN && spielLaeuft && jetzt - bildZuletztNs < BILD_NS) {
            BILD_AUSGELASSEN.increment();
            return;
        }
        // Only forced syncs move the timestamp, so skipped calls do not push the next sync further
        // away.
        bildZuletztNs = jetzt;
        BILD_ERZWUNGEN.increment();
        kanal.force(metadaten);
    }

    /** Die veraenderliche Position des aufrufenden Threads. */
    public static BlockPos.MutableBlockPos biomPos() {
        // Every call on one thread returns the same object, so values set by one caller are still
        // there for the next.
        return BIOM_POS.get();
    }

    /** Die Station hat die Kandidatensuche an der Grenze abgebrochen. */
    public static void stationGrenze(int gesucht, boolean darf) {
        // Every abort is counted, but only the first one of each world is logged, since serverEnde
        // resets the flag.
        STATION_ABGEBROCHEN.increment();
        if (!stationGemeldet) {
            stationGemeldet = true;
            B7Leistung.LOGGER.info("B7LEISTUNG Lastregler: Stationssuche nach {} Kandidaten beendet ({})",
                gesucht, darf ? "frei" : "gesperrt");
        }
    }
}
