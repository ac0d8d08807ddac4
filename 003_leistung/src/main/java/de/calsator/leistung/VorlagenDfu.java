/*
 * Caches the result of an NBT upgrade operator, keyed by the SHA-256 of the input's raw bytes plus
 * its data version. In fix, threads in an active Vorlagen run share one CompletableFuture per key
 * in MERK, so equal inputs are computed once; holen reads a gzip file from the folder chosen by
 * ordner, or else applies the operator and passes the bytes to merke, whose single background
 * thread writes them and once calls aufraeumen. Storage failures fall back to the plain operator,
 * while the operator's own exceptions travel in OriginalFehler and are rethrown unchanged. takt
 * clears MERK after a run and logs the counters.
 */
package de.calsator.leistung;

import de.calsator.leistung.start.Vorlagen;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.UnaryOperator;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.minecraft.nbt.CompoundTag;

/**
 * Speicher fuer den Datenfix der Vorlagen-Platzierungen.
 *
 * <p>
 * Das Ergebnis des Datenfixes wird ueber einen SHA-256-Hash des Eingangs und
 * die Datenversion wiedererkannt: waehrend eines Vorlagen-Laufs wird jeder
 * gleiche Inhalt nur einmal gerechnet, zusaetzlich liegt das Ergebnis als
 * gzip-komprimierte NBT-Datei in einem Ordner unter {@code b7_cache/vorlagen/}.
 * Der Ordnername enthaelt die Datenversion und einen Hash aus Mod-Datei und
 * Format-Kennung; fremde Ordner werden beim ersten Schreiben entfernt. Ist der
 * Ordner nicht verfuegbar, arbeitet der Datenfix nur im Speicher.
 * </p>
 */
public final class VorlagenDfu {

    private VorlagenDfu() {
    }

    /**
     * Caching is on only when Lastregler.AN is set and the system property is not exactly "false";
     * any other value, or none, leaves it on.
     */
    static final boolean AN = Lastregler.AN
            && !"false".equals(System.getProperty("b7.leistung.dfuspeicher"));
    /**
     * Boolean.getBoolean is true only when the property equals "true", ignoring case; then every
     * cached result is checked against a fresh run of the operator.
     */
    static final boolean PRUEF = Boolean.getBoolean("b7.leistung.dfuspeicher.pruef");

    /** Format-Kennung; geht in den Namen des Speicherordners ein. */
    private static final String FORMAT = "inhalt1";

    /** Gefixter Baum und seine rohen NBT-Bytes (null, wenn das Schreiben der Bytes scheiterte). */
    private record Ergebnis(CompoundTag baum, byte[] daten) {
    }

    /**
     * Traegt eine Ausnahme des Original-Datenfixes nach aussen, damit sie nicht
     * als Speicherfehler behandelt wird.
     */
    private static final class OriginalFehler extends RuntimeException {
        final RuntimeException ursache;

        OriginalFehler(RuntimeException ursache) {
            // Suppression and a writable stack trace are switched off, so wrapping costs no stack
            // walk; only the wrapped exception matters to the catch in fix.
            super(null, null, false, false);
            this.ursache = ursache;
        }
    }

    /**
     * Wendet den Datenfix auf {@code eingang} an. Ist die Datenversion schon aktuell,
     * wird direkt gerechnet; sonst kommt das Ergebnis aus dem Speicher des laufenden
     * Vorlagen-Laufs, von der Platte oder aus einer einmaligen Berechnung. Bei Fehlern
     * des Speichers wird der Original-Datenfix genommen.
     */
    public static CompoundTag fix(int daten, CompoundTag eingang, UnaryOperator<CompoundTag> operator) {
        // With caching off or a null input, nothing is hashed and the operator gets the input as
        // is.
        if (!AN || eingang == null) {
            return operator.apply(eingang);
        }
        // Inputs already at the current data version are not cached; during a run they are only
        // counted, and warAktiv is set so that takt logs once the run ends.
        if (daten >= LastBruecke.datenversion()) {
            if (Vorlagen.aktiv()) {
                warAktiv = true;
                AKTUELL.increment();
            }
            return operator.apply(eingang);
        }

        // One start time serves both timers: NS_SCHLUESSEL covers key building only, and NS covers
        // the whole cached path up to the result.
        final long STK = System.nanoTime();
        CompoundTag kopie = null;
        String hinweis = null;
        try {
            // The copy is taken before any cached work, so the check below runs the operator on an
            // input that no fix in this call has touched.
            if (PRUEF) {
                kopie = eingang.copy();
            }
            // A hash "ab12…" with daten 3465 gives the key "ab12…-3465", which is also the file
            // name stem in holen; the same content at another version gets another key.
            hinweis = inhalt(eingang) + "-" + daten;
        } catch (Throwable fehler) {
            FEHLER.increment();
        }
        NS_SCHLUESSEL.add(System.nanoTime() - STK);
        // Any failure while hashing or copying leaves hinweis null and falls back to the operator
        // without caching.
        if (hinweis == null) {
            return operator.apply(eingang);
        }
        CompoundTag ausgabe;
        try {
            if (Vorlagen.aktiv()) {
                warAktiv = true;
                CompletableFuture<byte[]> eigenes = new CompletableFuture<>();
                // putIfAbsent makes one thread the owner of a key; every later caller with the
                // same key gets the owner's future and waits on it in join.
                var vor = MERK.putIfAbsent(hinweis, eigenes);
                // A waiter rebuilds its own tree from the shared bytes, so callers never share one
                // CompoundTag; if the owner failed, join throws a CompletionException, which the
                // Exception catch below turns into a direct operator call.
                if (vor != null) {
                    // gleicher Inhalt wird schon oder wurde bereits gerechnet
                    ausgabe = LastBruecke.nbtAusBytes(vor.join());
                    WIEDER.increment();
                } else {
                    Ergebnis werte;
                    try {
                        werte = holen(hinweis, eingang, operator);
                    } catch (Throwable fehler) {
                        // The future is completed first so that waiters wake, and the two-argument
                        // remove frees the key for a later retry without dropping an entry that
                        // another thread put in.
                        eigenes.completeExceptionally(fehler);
                        MERK.remove(hinweis, eigenes);
                        throw fehler;
                    }
                    // daten is null when serializing the result failed; the bytes cannot be shared
                    // then, so waiters are failed and the key is freed, while this caller still
                    // returns its tree.
                    if (werte.daten() != null) {
                        eigenes.complete(werte.daten());
                    } else {
                        eigenes.completeExceptionally(new IllegalStateException("ohne Daten"));
                        MERK.remove(hinweis, eigenes);
                    }
                    ausgabe = werte.baum();
                }
            } else {
                // Outside a run MERK is not used; only the disk folder can save work here.
                ausgabe = holen(hinweis, eingang, operator).baum();
            }
        } catch (OriginalFehler fehler) {
            // An exception from the operator itself is rethrown as the caller would have seen it
            // without caching, after the time is recorded.
            NS.add(System.nanoTime() - STK);
            throw fehler.ursache;
        } catch (Exception fehler) {
            // Storage errors, including an IOException from holen and a failed join, count as
            // FEHLER and fall back to the uncached operator.
            FEHLER.increment();
            NS.add(System.nanoTime() - STK);
            return operator.apply(eingang);
        }
        NS.add(System.nanoTime() - STK);
        if (PRUEF) {
            // On a mismatch the freshly computed result is returned, so in check mode a differing
            // cache entry cannot reach the caller.
            CompoundTag original = operator.apply(kopie);
            if (!original.equals(ausgabe)) {
                ANDERS.increment();
                B7Leistung.LOGGER.warn("B7LEISTUNG Vorlagen-Datenfix PRUEFUNG ABWEICHUNG {} - Original wird genommen", hinweis);
                return original;
            }
            GLEICH.increment();
        }
        return ausgabe;
    }

    /**
     * Liest das Ergebnis zum Schluessel von der Platte; fehlt es, wird gerechnet und
     * das Ergebnis im Hintergrund auf die Platte geschrieben.
     */
    private static Ergebnis holen(String hinweis, CompoundTag eingang, UnaryOperator<CompoundTag> operator) throws IOException {
        var quelle = ordner();
        // With no usable folder, pfad stays null and holen neither reads nor writes files.
        var pfad = quelle == null ? null : quelle.resolve(hinweis + ".nbt");
        if (pfad != null && Files.isRegularFile(pfad)) {
            try {
                byte[] inhalt;
                // The bytes are kept uncompressed, so they can go into MERK without serializing
                // again.
                try (InputStream roh = new GZIPInputStream(Files.newInputStream(pfad), 65536)) {
                    inhalt = roh.readAllBytes();
                }
                CompoundTag tag = LastBruecke.nbtAusBytes(inhalt);
                // A null or empty tag counts as a miss, and so does a read error after it is
                // counted as FEHLER; both lead to recomputing and rewriting the file.
                if (tag != null && !tag.isEmpty()) {
                    GELESEN.increment();
                    return new Ergebnis(tag, inhalt);
                }
            } catch (Exception fehler) {
                FEHLER.increment();
            }
        }
        final CompoundTag fertig;
        try {
            // Only a RuntimeException from the operator is wrapped, so that fix can tell it apart
            // from storage errors and rethrow it.
            fertig = operator.apply(eingang);
        } catch (RuntimeException fehler) {
            throw new OriginalFehler(fehler);
        }
        GERECHNET.increment();
        byte[] bytes = null;
        try {
            // Without a digest, Strom only collects bytes in a growing buffer, so bytes() yields
            // the whole serialized tree.
            final Strom strom = new Strom(null);
            LastBruecke.nbtRoh(fertig, new DataOutputStream(strom));
            bytes = strom.bytes();
            // The file write is queued only after serialization succeeded; a failure here still
            // returns the computed tree, with null bytes.
            if (pfad != null) {
                merke(pfad, bytes);
            }
        } catch (Exception fehler) {
            FEHLER.increment();
        }
        return new Ergebnis(fertig, bytes);
    }

    /** SHA-256 der rohen NBT-Bytes als Hex-Text. */
    static String inhalt(CompoundTag tag) throws IOException {
        final MessageDigest sha = SHA.get();
        // The per-thread digest is reset because an earlier call that failed mid-write could have
        // left unfinished input in it.
        sha.reset();
        final Strom strom = new Strom(sha);
        LastBruecke.nbtRoh(tag, new DataOutputStream(strom));
        return HexFormat.of().formatHex(strom.hash());
    }

    /**
     * Ausgang mit einem Puffer: mit Hash ({@code md} gesetzt) fliessen die Bytes
     * stueckweise in den Hash, ohne Hash wachsen sie im Puffer an.
     */
    private static final class Strom extends OutputStream {
        private final MessageDigest md;
        private byte[] puf;
        private int füllstand;

        Strom(MessageDigest md) {
            this.md = md;
            // The hashing stream needs only a flush buffer; the collecting stream starts large
            // because it must hold the whole tree.
            puf = new byte[md != null ? 32768 : 262144];
        }

        @Override
        public void write(int b) {
            if (füllstand == puf.length) {
                platz(1);
            }
            puf[füllstand++] = (byte) b;
        }

        @Override
        public void write(byte[] daten, int von, int länge) {
            if (länge > puf.length - füllstand) {
                platz(länge);
                // After a flush the buffer is empty, so a chunk at least as long as the buffer
                // could never fit and goes straight into the hash; smaller chunks are copied after
                // the flush.
                if (md != null && länge >= puf.length) {
                    // grosse Stuecke gehen ohne Umweg in den Hash
                    md.update(daten, von, länge);
                    return;
                }
            }
            System.arraycopy(daten, von, puf, füllstand, länge);
            füllstand += länge;
        }

        /** Leert den Puffer in den Hash oder vergroessert ihn. */
        private void platz(int bedarf) {
            if (md != null) {
                if (füllstand > 0) {
                    md.update(puf, 0, füllstand);
                }
                füllstand = 0;
            } else {
                // Growth takes the larger of doubling and exact need: a full 262144-byte buffer
                // receiving 300000 bytes grows to 562144.
                puf = Arrays.copyOf(puf, Math.max(puf.length * 2, füllstand + bedarf));
            }
        }

        /**
         * Valid only for the hashing stream; digest() also resets the MessageDigest, so the
         * thread-local can be reused.
         */
        byte[] hash() {
            if (füllstand > 0) {
                md.update(puf, 0, füllstand);
            }
            füllstand = 0;
            return md.digest();
        }

        /** Die gesammelten Bytes. */
        byte[] bytes() {
            // Copies just the filled part, so the returned array is independent of the buffer.
            return Arrays.copyOf(puf, füllstand);
        }
    }

    /**
     * Schreibt die Bytes auf einem eigenen Hintergrund-Thread gzip-komprimiert ueber
     * eine Zwischendatei in {@code ziel}.
     */
    private static synchronized void merke(Path ziel, byte[] bytes) {
        try {
            if (schreiber == null) {
                // Created lazily under the class lock: one daemon thread with an unbounded queue
                // writes the files one after another in submission order, at below-normal
                // priority.
                ThreadPoolExecutor ausführer = new ThreadPoolExecutor(
                    1, 1, 20, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<>(),
                    aufgabe -> {
                        Thread t = new Thread(aufgabe, "b7-vorlagen-speicher");
                        t.setDaemon(true);
                        t.setPriority(Thread.NORM_PRIORITY - 2);
                        return t;
                    });
                // With core timeout, the single thread ends after 20 idle seconds, and the next
                // execute starts a new one.
                ausführer.allowCoreThreadTimeOut(true);
                schreiber = ausführer;
            }
            schreiber.execute(() -> {
                try {
                    Files.createDirectories(ziel.getParent());
                    // Writing to a sibling .tmp file and moving it atomically keeps holen from
                    // ever seeing a half-written .nbt file; if the move fails, the result is
                    // simply not stored.
                    final Path temp = ziel.resolveSibling(ziel.getFileName() + ".tmp");
                    try (OutputStream roh = new GZIPOutputStream(Files.newOutputStream(temp), 65536)) {
                        roh.write(bytes);
                    }
                    Files.move(temp, ziel, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                    // aufraeumen runs only here, on the single writer thread, after a successful
                    // write.
                    aufraeumen(ziel.getParent());
                } catch (Throwable fehler) {
                    FEHLER.increment();
                }
            });
        } catch (Throwable fehler) {
            FEHLER.increment();
        }
    }

    /** Loescht einmalig die anderen Speicherordner neben dem aktuellen. */
    private static void aufraeumen(Path aktuellerOrdner) {
        if (aufgeraeumt) {
            return;
        }
        // The flag is set before scanning, so a failed cleanup is not retried in this process.
        aufgeraeumt = true;
        try (DirectoryStream<Path> dirs = Files.newDirectoryStream(aktuellerOrdner.getParent())) {
            for (Path ordner : dirs) {
                // Only folders named like those from ordner, digits, a dash and 12 lowercase hex
                // digits such as "3465-0a1b2c3d4e5f", are removed; the current folder and any
                // other names stay.
                if (ordner.equals(aktuellerOrdner) || !Files.isDirectory(ordner)
                        || !ordner.getFileName().toString().matches("\\d+-[0-9a-f]{12}")) {
                    continue;
                }
                try (DirectoryStream<Path> innen = Files.newDirectoryStream(ordner)) {
                    for (Path datei : innen) {
                        String name = datei.getFileName().toString();
                        // Only .nbt and .tmp files are deleted, so other files in a folder remain.
                        if (Files.isRegularFile(datei) && (name.endsWith(".nbt") || name.endsWith(".tmp"))) {
                            Files.deleteIfExists(datei);
                        }
                    }
                }
                Files.deleteIfExists(ordner);
                B7Leistung.LOGGER.info("B7LEISTUNG Vorlagen-Datenfix: alter Speicher {} entfernt", ordner.getFileName());
            }
        } catch (Throwable fehler) {
            // Aufraeumen ist optional
        }
    }

    private static Path ordner() {
        // Double-checked locking on volatile fields: the folder is worked out once, and a null
        // result after a failure is kept as well, so there is no retry.
        if (ordnerGeprueft) {
            return ordner;
        }
        synchronized (VorlagenDfu.class) {
            if (ordnerGeprueft) {
                return ordner;
            }
            try {
                String angabe = System.getProperty("b7.leistung.dfuspeicher.ordner");
                // A non-blank system property overrides the base; otherwise the parent of
                // LeistungsEinstellung's folder is used, or the current working directory if there
                // is no parent.
                Path basis = angabe != null && !angabe.isBlank()
                    ? Path.of(angabe).toAbsolutePath()
                    : LeistungsEinstellung.ordner().toAbsolutePath().getParent();
                if (basis == null) {
                    basis = Path.of("").toAbsolutePath();
                }
                // der Dateiname der Mod-Datei bestimmt den Mod-Stand
                String jarName = "?";
                try {
                    jarName = String.valueOf(
                        Class.forName("com.ixnovik.cities.city.materialization.v4.DtcV4CatalogTemplateWriter")
                            .getProtectionDomain().getCodeSource().getLocation());
                } catch (Throwable e) {
                }
                int slash = Math.max(jarName.lastIndexOf('/'), jarName.lastIndexOf('\\'));
                String datei = jarName;
                // From a location such as "file:/mods/a.jar", the name from the last slash before
                // ".jar" through ".jar" is taken, giving "a.jar"; without ".jar" the part after
                // the last slash is used, and if the class cannot be loaded the name stays "?".
                int jarEnde = jarName.indexOf(".jar");
                if (jarEnde > 0) {
                    int start = Math.max(jarName.lastIndexOf('/', jarEnde), jarName.lastIndexOf('\\', jarEnde));
                    datei = jarName.substring(start + 1, jarEnde + 4);
                } else if (slash >= 0) {
                    datei = jarName.substring(slash + 1);
                }
                // Only the first 6 bytes of this hash, as 12 hex digits, go into the folder name,
                // so a different file name or FORMAT selects a new folder.
                byte[] marke = MessageDigest.getInstance("SHA-256")
                    .digest((datei + "|" + FORMAT).getBytes(StandardCharsets.UTF_8));
                ordner = basis.resolve("b7_cache").resolve("vorlagen")
                    .resolve(LastBruecke.datenversion() + "-" + HexFormat.of().formatHex(marke, 0, 6));
                B7Leistung.LOGGER.info("B7LEISTUNG Vorlagen-Datenfix-Speicher: {} (Mod-Stand {}, {})",
                    basis.relativize(ordner), datei, FORMAT);
            } catch (Throwable unlesbar) {
                // Any failure makes the cache memory-only for the rest of the process.
                ordner = null;
                B7Leistung.LOGGER.info("B7LEISTUNG Vorlagen-Datenfix-Speicher nicht verfuegbar ({}) - Datenfix nur im Speicher",
                    unlesbar.toString());
            }
            ordnerGeprueft = true;
            return ordner;
        }
    }

    /** Leert nach einem Vorlagen-Lauf den Speicher und protokolliert die Zaehler. */
    static void takt() {
        // Does its work only on the first call after an active run has ended; warAktiv was set in
        // fix during the run.
        if (warAktiv && !Vorlagen.aktiv()) {
            warAktiv = false;
            // MERK is emptied so its futures and bytes are released, but the counters are never
            // reset, so each log line shows totals since the class was loaded.
            int gehalten = MERK.size();
            MERK.clear();
            B7Leistung.LOGGER.info(
                "B7LEISTUNG Vorlagen-Datenfix: {} gerechnet, {} von der Platte, {} Platzierungen wiederverwendet"
                    + " ({} Inhalte im Speicher, jetzt geleert), {} schon aktuell (Datenversion {}), "
                    + "{} ms, davon Schluessel {} ms{}{}",
                GERECHNET.sum(), GELESEN.sum(), WIEDER.sum(),
                gehalten, AKTUELL.sum(), LastBruecke.datenversion(),
                NS.sum() / 1_000_000, NS_SCHLUESSEL.sum() / 1_000_000,
                FEHLER.sum() > 0 ? ", Fehler -> Original " + FEHLER.sum() : "",
                PRUEF ? " | PRUEF gleich %d, anders %d".formatted(GLEICH.sum(), ANDERS.sum()) : "");
        }
    }

    /** Laufende und fertige Ergebnisse je Schluessel waehrend eines Vorlagen-Laufs. */
    private static final ConcurrentHashMap<String, CompletableFuture<byte[]>> MERK = new ConcurrentHashMap<>();
    /**
     * LongAdder suits counters that many threads increment at once and that are only summed in
     * takt.
     */
    private static final LongAdder GERECHNET = new LongAdder();
    private static final LongAdder GELESEN = new LongAdder();
    private static final LongAdder WIEDER = new LongAdder();
    private static final LongAdder FEHLER = new LongAdder();
    private static final LongAdder ANDERS = new LongAdder();
    private static final LongAdder GLEICH = new LongAdder();
    private static final LongAdder NS = new LongAdder();
    private static final LongAdder NS_SCHLUESSEL = new LongAdder();
    private static final LongAdder AKTUELL = new LongAdder();

    /**
     * One digest per thread, since MessageDigest instances are not thread-safe; a getInstance
     * failure surfaces as an IllegalStateException in inhalt, which fix treats as a key failure.
     */
    private static final ThreadLocal<MessageDigest> SHA = ThreadLocal.withInitial(() -> {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (Exception fehler) {
            throw new IllegalStateException(fehler);
        }
    });

    /**
     * Written once under the class lock in ordner and read without it, hence volatile.
     */
    private static volatile Path ordner;
    private static volatile boolean ordnerGeprueft;
    private static volatile boolean aufgeraeumt;

    private static volatile boolean warAktiv;
    /**
     * Only touched inside the synchronized merke, so it needs no volatile.
     */
    private static ExecutorService schreiber;
}
