/*
 * Checks each generated house just before its buffer is committed: it fills holes in roofs and
 * walls with rubble and tallies what it finds, and after the commit it records whether the house
 * was actually written. Per-city counters sit in a thread-local Lauf that stadtAnfang opens and
 * stadtEnde logs and discards, so several cities can be checked on separate threads. House
 * descriptions reported through haus() pile up per thread and are cleared after every nachCommit.
 * If the b7.hausdump property is set, each house is also written as one JSON line, before and
 * after the commit, into a gzip file per city.
 */
package de.calsator.stadtbild.haus;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Zählt, was der Städtebauer gesetzt hat, füllt Dach- und Wandlöcher mit
 * Schutt und schreibt auf Wunsch jedes Haus in einen Dump.
 *
 * <p>Fehler einzelner Prüfungen werden gemeldet, das Haus wird trotzdem
 * weiter geprüft.</p>
 */
public final class Hauspruefer {

    private static final Logger LOG = LoggerFactory.getLogger("b7_stadtbild");
    /**
     * The checks are on unless the property is exactly the string "false"; a missing property
     * leaves them on.
     */
    static final boolean AN = !"false".equals(System.getProperty("b7.hauspruefer"));
    /** Ordner für den vollständigen Einzelhaus-Schnitt (JSONL) – sonst keiner. */
    static final String DUMP = System.getProperty("b7.hausdump");
    /** Laufende Stadt-Nummer, damit mehrere Häuser im Dump zusammengehören. */
    private static final AtomicInteger STADT = new AtomicInteger();

    /**
     * Counters for one city on one thread. vorCommit and nachCommit add to them, and stadtEnde
     * prints them as a single log line.
     */
    private static final class Lauf {
        /**
         * The number is taken when the object is built, so the lazy creation in lauf() uses up a
         * city number too.
         */
        final int nr = STADT.incrementAndGet();
        int haeuser;
        int gebaut;
        int dachloecher;
        int schutt;
        int rand;
        int wandloecher;
        int schuttInnen;
        int schuttAussen;
        int gehweg;
        int haeuserInfo;
        /**
         * TreeMaps, so the summary log lists the keys in sorted order; the Ordnung, Imbiss,
         * Durchgang, Sitzgruppe and Ausstattung steps add their counts here.
         */
        final Map<String, Integer> ausstattung = new TreeMap<>();
        final Map<String, Integer> ordnung = new TreeMap<>();
        /**
         * Time spent inside this checker only: the checks in vorCommit plus writing the dump after
         * the commit.
         */
        long nanos;
        /**
         * -1 means not yet seen; vorCommit records the buffer's build time for the first house of
         * the city only.
         */
        long bauVor = -1;
        long bauNach;
        java.io.BufferedWriter dump;
        String biom;
    }

    /**
     * Null between cities. lauf() creates one on demand if a house arrives without stadtAnfang.
     */
    private static final ThreadLocal<Lauf> LAUF = new ThreadLocal<>();
    /** Was der Hauserzeuger zum Haus zu sagen hatte – pro Thread. */
    private static final ThreadLocal<List<HausInfo>> HAEUSER = ThreadLocal.withInitial(ArrayList::new);

    /** Der Hauserzeuger meldet sein Haus. */
    public static void haus(HausInfo info) {
        // Entries stay until nachCommit clears them, so everything reported between two commits
        // belongs to the next house checked.
        HAEUSER.get().add(info);
    }

    private static final AtomicInteger WARNUNGEN = new AtomicInteger();

    /** Meldet einen Fehler einer Prüfung, höchstens fünfmal. */
    public static void warnung(String was, Throwable fehler) {
        // The counter is static and never reset, so across all threads and cities only the first
        // five failures in the process reach the log; later ones are still counted but stay
        // silent.
        if (WARNUNGEN.incrementAndGet() <= 5) {
            LOG.warn("B7_HAUSPRUEFER {}: {}", was, fehler.toString());
        }
    }

    private Hauspruefer() {
    }

    /**
     * Creates and stores a fresh Lauf when none is set, so vorCommit and nachCommit also work
     * without a preceding stadtAnfang.
     */
    private static Lauf lauf() {
        Lauf lauf = LAUF.get();
        if (lauf == null) {
            lauf = new Lauf();
            LAUF.set(lauf);
        }
        return lauf;
    }

    /** Beginnt den Bericht einer Stadt. */
    public static void stadtAnfang() {
        // Replaces any Lauf still open on this thread, which drops its counters and leaves its
        // dump writer unclosed.
        LAUF.set(new Lauf());
    }

    /** Berichtet über die Stadt und räumt auf. */
    public static void stadtEnde() {
        // The thread-local is removed before anything else, so the next city starts clean even if
        // the logging below fails.
        Lauf lauf = LAUF.get();
        LAUF.remove();
        // A city without a single checked house produces no log line, and its dump is not closed
        // here.
        if (lauf == null || lauf.haeuser == 0) {
            return;
        }
        // Closing flushes the gzip stream; until then the file is not a complete archive.
        if (lauf.dump != null) {
            try {
                lauf.dump.close();
            } catch (IOException e) {
                LOG.warn("B7_HAUSPRUEFER Dump schliessen: {}", e.toString());
            }
        }
        // Times are printed in milliseconds with one decimal and Locale.ROOT, so the decimal point
        // does not depend on the system locale.
        LOG.info("B7_HAUSPRUEFER stadt={} biom={} grundstuecke={} gebaut={} dachloecher={} "
                + "schutt={} rand={} wandloecher={} schutt_innen={} schutt_aussen={} "
                + "davon_gehweg={} haeuser={} ordnung={} ausstattung={} ms={} bau_ms_alle_staedte={}",
                lauf.nr, lauf.biom, lauf.haeuser, lauf.gebaut, lauf.dachloecher, lauf.schutt,
                lauf.rand, lauf.wandloecher, lauf.schuttInnen, lauf.schuttAussen, lauf.gehweg,
                lauf.haeuserInfo, lauf.ordnung, lauf.ausstattung,
                String.format(java.util.Locale.ROOT, "%.1f", lauf.nanos / 1_000_000.0),
                String.format(java.util.Locale.ROOT, "%.1f", lauf.bauNach / 1_000_000.0));
    }

    /** Vor jedem {@code commit}: das Haus untersuchen, Lücken füllen. */
    public static void vorCommit(Puffer puffer) {
        // Everything up to the last line counts toward lauf.nanos, including the "vor" dump.
        long t0 = System.nanoTime();
        Lauf lauf = lauf();
        // Only the first house of the city sets this.
        if (lauf.bauVor < 0) {
            lauf.bauVor = puffer.b7$bauNanos();
        }
        lauf.haeuser++;
        lauf.biom = puffer.b7$biom();
        // Any RuntimeException from the dump, the hole filling or the Ordnung call outside its own
        // catch ends the remaining checks for this house and is logged with the plot's kind and
        // origin. The optional modules catch their own failures and report them through warnung.
        try {
            if (DUMP != null) {
                schreiben(lauf, puffer, "vor", true);
            }
            if (AN) {
                // Column heights are cached once, before anything is placed, and top() reads this
                // cache. Rubble and slabs set later in this call do not change the cached values.
                OBEN.set(oben(puffer));
                dachloecher(puffer, lauf);
                wandloecher(puffer, lauf);
                // Runs after the roof and wall holes are filled, so these steps see the rubble
                // that has just been placed.
                if (Ordnung.AN) {
                    try {
                        Ordnung.tuerFrei(puffer, HAEUSER.get(), lauf.ordnung);
                        Ordnung.plot(puffer, lauf.ordnung);
                    } catch (RuntimeException e) {
                        warnung("Ordnung " + puffer.b7$art(), e);
                    }
                }
                if (Imbiss.AN) {
                    try { Imbiss.plot(puffer, lauf.ausstattung); } catch (RuntimeException e) { warnung("Imbiss " + puffer.b7$art(), e); }
                }
                if (Durchgang.AN) {
                    try { Durchgang.plot(puffer, lauf.ordnung); } catch (RuntimeException e) { warnung("Durchgang " + puffer.b7$art(), e); }
                }
                if (Sitzgruppe.AN) {
                    try { Sitzgruppe.plot(puffer, lauf.ordnung); } catch (RuntimeException e) { warnung("Sitzgruppe " + puffer.b7$art(), e); }
                }
                if (Ausstattung.AN) {
                    // haeuserInfo counts each reported house description while Ausstattung is on.
                    // A failure in one house's furnishing is caught per house, so the remaining
                    // houses are still handled.
                    for (HausInfo hi : HAEUSER.get()) {
                        lauf.haeuserInfo++;
                        try {
                            for (var e : Ausstattung.haus(puffer, hi).entrySet()) {
                                lauf.ausstattung.merge(e.getKey(), e.getValue(), Integer::sum);
                            }
                        } catch (RuntimeException e) { warnung("Ausstattung " + puffer.b7$art(), e); }
                    }
                }
            }
        } catch (RuntimeException e) {
            // Only the simple class name and the message are logged; the stack trace is not.
            LOG.warn("B7_HAUSPRUEFER {} bei {} {},{}: {}", e.getClass().getSimpleName(),
                    puffer.b7$art(), puffer.b7$x0(), puffer.b7$z0(), e.getMessage());
        } finally {
            // Removing the cache makes top() fall back to scanning the column for any caller
            // outside vorCommit.
            OBEN.remove();
        }
        // Not reached if something other than a RuntimeException escapes; the finally above still
        // clears the cache.
        lauf.nanos += System.nanoTime() - t0;
    }

    /** Nach jedem {@code commit}: festhalten, was wirklich gebaut wurde. */
    public static void nachCommit(Puffer puffer, boolean geschrieben) {
        try {
            nachCommit0(puffer, geschrieben);
        } finally {
            // Clears the descriptions even when the dump throws, so they never leak into the next
            // house.
            HAEUSER.get().clear();
        }
    }

    private static void nachCommit0(Puffer puffer, boolean geschrieben) {
        Lauf lauf = lauf();
        // Overwritten on every commit, so the summary shows the buffer's value as of the last
        // commit of the city.
        lauf.bauNach = puffer.b7$bauNanos();
        if (geschrieben) {
            lauf.gebaut++;
        }
        // The "nach" record is written only for buffers that were written, and its time counts
        // toward the checker's own time.
        if (DUMP != null && geschrieben) {
            long t0 = System.nanoTime();
            schreiben(lauf, puffer, "nach", geschrieben);
            lauf.nanos += System.nanoTime() - t0;
        }
    }

    /** Kein Block oder Luft. */
    private static boolean luft(BlockState z) {
        // A null state, which holen returns for some cells, is treated the same as air.
        return z == null || z.isAir();
    }

    /** Teil der Dachschräge: Stufen oder Halbstufen. */
    private static boolean dachteil(Puffer puffer, BlockState z) {
        if (luft(z)) {
            return false;
        }
        // The match is done on the block id suffix, so every stairs or slab variant counts.
        String id = puffer.b7$id(z);
        return id.endsWith("_stairs") || id.endsWith("_slab");
    }

    /**
     * Höhe jeder Plotspalte: der oberste Block, der keine Luft ist (−7 = nur
     * Luft). Einmal pro Haus gerechnet.
     */
    private static final ThreadLocal<int[]> OBEN = new ThreadLocal<>();

    /**
     * Returns one height per column, indexed z * breite + x. Each column is scanned from y=29 down
     * to -6 and stops at the first non-air cell; an all-air column ends at -7.
     */
    private static int[] oben(Puffer puffer) {
        int breite = puffer.b7$A();
        int tiefe = puffer.b7$D();
        int[] feld = new int[breite * tiefe];
        for (int z = 0; z < tiefe; z++) {
            for (int x = 0; x < breite; x++) {
                // Same bounds as oben(); 29 is the highest layer examined by any check here.
                int y = 29;
                while (y >= -6 && luft(puffer.holen(x, y, z))) {
                    y--;
                }
                // Example: breite 12, column x=3, z=2 goes to index 2*12+3 = 27.
                feld[z * breite + x] = y;
            }
        }
        return feld;
    }

    /** Der oberste Block der Spalte – aus dem Merkfeld, sonst nachgeschlagen. */
    private static int top(Puffer puffer, int x, int z) {
        // Columns outside the plan, such as x=-1 when a neighbour of the border is looked up, are
        // never cached and are scanned directly.
        int[] feld = OBEN.get();
        if (feld != null && x >= 0 && z >= 0 && x < puffer.b7$A() && z < puffer.b7$D()) {
            return feld[z * puffer.b7$A() + x];
        }
        // The fallback scan matches oben(), so cached and scanned heights agree as long as no
        // block has changed since the cache was built.
        int y = 29;
        while (y >= -6 && luft(puffer.holen(x, y, z))) {
            y--;
        }
        return y;
    }

    /** Liegt über dem Punkt nichts mehr bis zum Himmel? */
    private static boolean himmel(Puffer puffer, int x, int y, int z) {
        // Example: top 12 and y 13 gives true. The point is higher than every block in the column,
        // including those read from the cache.
        return top(puffer, x, z) < y;
    }

    /**
     * Together DA and DD list the four horizontal neighbours: z-1, x+1, z+1, x-1.
     */
    private static final int[] DA = {0, 1, 0, -1};
    private static final int[] DD = {-1, 0, 1, 0};

    /**
     * Xor-shift and multiply rounds that spread the bits of the input over the whole long, so that
     * nearby coordinates give unrelated results.
     */
    private static long misch(long x) {
        x = (x ^ (x >>> 33)) * -49064778989728563L;
        x = (x ^ (x >>> 33)) * -4265267296055464877L;
        return x ^ (x >>> 33);
    }

    /**
     * Deterministic: the same seed, position and salt always yield the same value in 0..n-1.
     * Different salts give independent draws at the same spot. The unsigned remainder keeps a
     * negative mix result from producing a negative index.
     */
    private static int zufall(Puffer puffer, int n, int x, int y, int z, int salz) {
        return (int) Long.remainderUnsigned(misch(puffer.b7$saat()
                ^ x * -7046029254386353131L ^ y * -4417276706812531889L
                ^ z * 1609587929392839161L ^ salz * 2870177450012600261L), n);
    }

    /** Liegt der Punkt auf oder direkt neben einer Marke (außer 4)? */
    private static boolean amWeg(Puffer puffer, int x, int y, int z) {
        // Any non-zero mark other than 4, on the cell or on one of its four horizontal neighbours,
        // keeps rubble off that spot.
        byte marke = puffer.b7marke(x, y, z);
        if (marke != 0 && marke != 4) {
            return true;
        }
        for (int i = 0; i < 4; i++) {
            byte nachbar = puffer.b7marke(x + DA[i], y, z + DD[i]);
            if (nachbar != 0 && nachbar != 4) {
                return true;
            }
        }
        return false;
    }

    /**
     * Setzt Schutt in eine freie, nicht reservierte Zelle, wenn der Boden
     * darunter trägt.
     */
    private static boolean schutt(Puffer puffer, int x, int y, int z, int sorte) {
        // The cell above must also lie in the buffer, because rubble needs one free cell of
        // headroom, and y=0 is never filled.
        if (!puffer.b7drin(x, y + 1, z) || y < 1) {
            return false;
        }
        BlockState unten = puffer.holen(x, y - 1, z);
        // At y=1 a null state below is accepted as ground; higher up only a full block below
        // carries rubble.
        boolean traegt = y == 1 ? (unten == null || puffer.b7$voll(unten))
                : puffer.b7$voll(unten);
        if (luft(puffer.holen(x, y, z)) && luft(puffer.holen(x, y + 1, z))
                && traegt && !amWeg(puffer, x, y, z)) {
            // Reserved cells are checked by the buffer's flat index, after the cheaper air and
            // support tests.
            if (puffer.b7$reserviert().get(puffer.b7idx(x, y, z))) {
                return false;
            }
            // sorte picks the kind of rubble, 1 to 3 in the callers; a null result means none is
            // available and nothing is placed.
            BlockState block = puffer.b7$schutt(sorte);
            if (block == null) {
                return false;
            }
            puffer.setzen(x, y, z, block);
            return true;
        }
        return false;
    }

    /**
     * Dachlöcher: Luftzellen, an deren vier Seiten Dachteile liegen. Unter das
     * erste solche Loch jeder Spalte kommt Schutt, daneben Brocken, und eine
     * Treppe am Rand wird zur Halbstufe.
     */
    private static void dachloecher(Puffer puffer, Lauf lauf) {
        // Only inner columns are scanned, so every neighbour lies inside the plan and top() reads
        // all four from the cache.
        int breite = puffer.b7$A();
        int tiefe = puffer.b7$D();
        // Example: a 10 by 8 plan scans x 1..8 and z 1..6.
        for (int z = 1; z < tiefe - 1; z++) {
            for (int x = 1; x < breite - 1; x++) {
                int dach = top(puffer, x, z);
                // Umliegende Dächer geben die Spanne, innerhalb derer ein Loch
                // liegen kann.
                int von = Integer.MAX_VALUE;
                // Example: own top 10 and neighbour tops 14, 15, 14 and 13 give von 12 and bis 16.
                // The clamps then keep von at 12 because max(12, 5, 11) = 12, so y 12..16 is
                // examined.
                int bis = Integer.MIN_VALUE;
                for (int i = 0; i < 4; i++) {
                    int nachbar = top(puffer, x + DA[i], z + DD[i]);
                    von = Math.min(von, nachbar - 1);
                    bis = Math.max(bis, nachbar + 1);
                }
                // Layers below 5 are never treated as roof holes.
                von = Math.max(von, 5);       // nicht im Boden
                int obergrenze = dach + 1;    // und nur über dem eigenen Dach
                von = Math.max(von, obergrenze);
                bis = Math.min(bis, 28);
                // bis is capped at 28, so y + 1 stays within the scanned height.
                for (int y = von; y <= bis; y++) {
                    if (!luft(puffer.holen(x, y, z))) {
                        continue;
                    }
                    // Liegt an allen vier Seiten ein Dachteil (eine Höhe darunter
                    // bis eine darüber)?
                    boolean zugedeckt = true;
                    // Stops at the first side without a roof part; one open side rules the cell
                    // out.
                    for (int i = 0; i < 4 && zugedeckt; i++) {
                        boolean da = false;
                        for (int dy = -1; dy <= 1 && !da; dy++) {
                            da = dachteil(puffer, puffer.holen(x + DA[i], y + dy, z + DD[i]));
                        }
                        zugedeckt = da;
                    }
                    if (!zugedeckt) {
                        continue;
                    }
                    // Wie tief reicht die Lücke, bis ein Block sie trägt?
                    int unten = y - 1;
                    // Walks down to the first non-air cell. Because von lies above the column's
                    // own top, this normally stops on the roof block itself.
                    while (unten > 0 && luft(puffer.holen(x, unten, z))) {
                        unten--;
                    }
                    if (unten == 0 && puffer.holen(x, 0, z) == null) {
                        unten = 0;
                    }
                    // Example: hole at y=12 and block at 10 give 12 - 10 = 2, so the cell at 11
                    // gets rubble. A block directly below the hole (12 - 11 = 1) leaves nothing to
                    // fill.
                    if (unten < 0 || y - unten < 2) {
                        continue; // zu flach, nichts zu füllen
                    }
                    // Counted even if no rubble can be placed afterwards.
                    lauf.dachloecher++;
                    // Schutt unter das Loch, Brocken daneben.
                    if (schutt(puffer, x, unten + 1, z, 1 + zufall(puffer, 3, x, y, z, 7101))) {
                        // The main heap's sorte is 1 + a draw below 3, so 1, 2 or 3.
                        lauf.schutt++;
                    }
                    // One or two side pieces, always of sorte 1, tried clockwise from a random
                    // side. Sides that refuse rubble are skipped, so fewer may be placed.
                    int brocken = 1 + zufall(puffer, 2, x, y, z, 7102);
                    // A random starting side keeps the pieces from always landing on the same
                    // side.
                    int start = zufall(puffer, 4, x, y, z, 7103);
                    for (int i = 0; i < 4 && brocken > 0; i++) {
                        // Example: start 2 visits sides 2, 3, 0, 1.
                        int r = (start + i) % 4;
                        if (schutt(puffer, x + DA[r], unten + 1, z + DD[r], 1)) {
                            lauf.schutt++;
                            brocken--;
                        }
                    }
                    // Eine untere Treppe am Rand, über der Himmel ist, wird zur
                    // unteren Halbstufe – höchstens eine.
                    start = zufall(puffer, 4, x, y, z, 7104);
                    // Only the first stair that qualifies and has a slab counterpart is replaced.
                    for (int i = 0; i < 4; i++) {
                        int r = (start + i) % 4;
                        int nx = x + DA[r];
                        int nz = z + DD[r];
                        BlockState wand = puffer.holen(nx, y, nz);
                        if (luft(wand)) {
                            continue;
                        }
                        String id = puffer.b7$id(wand);
                        // himmel at y+1 holds only if this stair is the highest block of its
                        // column according to the cached heights.
                        if (!id.endsWith("_stairs") || !himmel(puffer, nx, y + 1, nz)) {
                            continue;
                        }
                        // name() keeps the state's properties after the id, so the bottom or top
                        // half of a stair shows up as text.
                        if (!name(wand).contains("half=bottom")) {
                            continue;
                        }
                        // Example: "x:oak_stairs" becomes "x:oak_slab" with type=bottom; if no
                        // such block exists, the next side is tried.
                        int wo = id.length() - "_stairs".length();
                        BlockState halb = puffer.b7$block(id.substring(0, wo) + "_slab",
                                "type", "bottom");
                        if (halb != null) {
                            puffer.setzen(nx, y, nz, halb);
                            lauf.rand++;
                            break;
                        }
                    }
                    // Reached after any hole that passed the depth test, whether or not something
                    // was placed.
                    break; // eines pro Spalte
                }
            }
        }
    }

    /** Blocknamen, die als Schutt gelten. */
    private static final java.util.regex.Pattern SCHUTT = java.util.regex.Pattern.compile(
            "(loose_pile|rubble|debris|brick_pile|redbrick|zhuan|shizuandui|mubandui|" +
                    "shitouzuan|sanluode|_pile|truemmer|schutt|ceiling_fallen|collapsed|bricks\\b)");

    /**
     * Matches anywhere in the full state name, so the id as well as the property text can trigger
     * it.
     */
    private static boolean istSchutt(BlockState z) {
        return !luft(z) && SCHUTT.matcher(name(z)).find();
    }

    /** Schutt oder, mit Luft darüber, ein Stück zerbrochener Wand. */
    private static boolean schuttOderStueck(Puffer puffer, int x, int y, int z) {
        // Anything in SCHUTT counts at once; the other shapes below count only as broken wall with
        // nothing on top.
        BlockState zelle = puffer.holen(x, y, z);
        if (luft(zelle)) {
            return false;
        }
        if (istSchutt(zelle)) {
            return true;
        }
        // Stufen, Halbstufen, rissige und bemooste Blöcke zählen nur mit Luft
        // darüber.
        if (!luft(puffer.holen(x, y + 1, z))) {
            return false;
        }
        // The checks are on the id, so every material variant counts.
        String id = puffer.b7$id(zelle);
        return id.endsWith("_stairs") || id.endsWith("_slab")
                || id.contains("cracked") || id.contains("mossy");
    }

    /** Zählt als Wand: volle Blöcke, Stufen und Halbstufen. */
    private static boolean wandig(Puffer puffer, BlockState z) {
        // Air and null never count as wall.
        if (luft(z)) {
            return false;
        }
        if (puffer.b7$voll(z)) {
            return true;
        }
        String id = puffer.b7$id(z);
        return id.endsWith("_stairs") || id.endsWith("_slab");
    }

    /** Eine Kante aus Stufe oder Halbstufe. */
    private static boolean kante(Puffer puffer, BlockState z) {
        // Same test as dachteil; it is used here for the edges of wall holes.
        if (luft(z)) {
            return false;
        }
        String id = puffer.b7$id(z);
        return id.endsWith("_stairs") || id.endsWith("_slab");
    }

    /** Liegt über dem Punkt innerhalb des Plans noch ein Block? */
    private static boolean gedeckt(Puffer puffer, int x, int y, int z) {
        // Outside the plan nothing counts as covered, so a side beyond the plan is always treated
        // as open sky.
        if (x < 0 || z < 0 || x >= puffer.b7$A() || z >= puffer.b7$D()) {
            return false;
        }
        return top(puffer, x, z) > y;
    }

    /** Liegt die Spalte im Plan? */
    private static boolean imPlan(Puffer puffer, int x, int z) {
        // The plan spans b7$A() columns in x and b7$D() in z, starting at 0.
        return x >= 0 && z >= 0 && x < puffer.b7$A() && z < puffer.b7$D();
    }

    /** Trägt der Boden unter dem Punkt? */
    private static boolean bodenTraegt(Puffer puffer, int x, int y, int z) {
        // Same support rule as inside schutt(): at y=1 a null state below is accepted as ground.
        if (y == 1) {
            BlockState unten = puffer.holen(x, 0, z);
            return unten == null || puffer.b7$voll(unten);
        }
        return puffer.b7$voll(puffer.holen(x, y - 1, z));
    }

    /**
     * Wie {@link #schutt}, aber nur im Plan; mit {@code randfrei} bleiben
     * benutzte Spalten frei.
     */
    private static boolean schuttFrei(Puffer puffer, int x, int y, int z, int sorte,
                                      boolean randfrei) {
        // Checks the plan instead of the buffer. y+1 must stay below 30, the top of the scanned
        // height, so the headroom cell exists.
        if (!imPlan(puffer, x, z) || y < 1 || y + 1 >= 30) {
            return false;
        }
        if (!luft(puffer.holen(x, y, z)) || !luft(puffer.holen(x, y + 1, z))
                || !bodenTraegt(puffer, x, y, z) || amWeg(puffer, x, y, z)) {
            return false;
        }
        if (puffer.b7$reserviert().get(puffer.b7idx(x, y, z))) {
            return false;
        }
        // With randfrei, columns the buffer reports as used stay empty; only the outward pieces
        // set it.
        if (randfrei && puffer.b7$benutzt(x, z)) {
            return false;
        }
        BlockState block = puffer.b7$schutt(sorte);
        if (block == null) {
            return false;
        }
        puffer.setzen(x, y, z, block);
        return true;
    }

    /**
     * Wandlöcher: Luftzellen zwischen zwei Wandblöcken, auf einer Seite gedeckt,
     * auf der anderen nicht. Zusammenhängende Löcher werden gruppiert; je Gruppe
     * kommt innen und außen etwas Schutt dazu, wenn dort noch keiner liegt.
     */
    private static void wandloecher(Puffer puffer, Lauf lauf) {
        // Works in two passes. The first finds single hole cells and remembers, for each, the
        // direction to the covered side; the second joins neighbouring holes into groups and adds
        // rubble once per group.
        int breite = puffer.b7$A();
        int tiefe = puffer.b7$D();
        // Insertion order follows the scan (y, then z, then x), so groups are seeded from their
        // lowest, first-scanned hole.
        Map<Long, int[]> loecher = new LinkedHashMap<>();
        // Layers 1..27, so y+1 lies within the scanned height.
        for (int y = 1; y < 28; y++) {
            for (int z = 0; z < tiefe; z++) {
                for (int x = 0; x < breite; x++) {
                    // A cell that already carries a mark is never treated as a hole.
                    if (!luft(puffer.holen(x, y, z))
                            || puffer.b7marke(x, y, z) != 0) { // schon markiert
                        continue;
                    }
                    BlockState innen = puffer.holen(x, y - 1, z);
                    // At y=1 no wall-like block is needed below; higher up the hole must rest on
                    // one.
                    if (!wandig(puffer, innen) && y > 1) {
                        continue; // kein Boden darunter
                    }
                    // r=0 tests a wall running along x (neighbours x±1); r=1 tests a wall along z.
                    // The first axis that qualifies wins.
                    for (int r = 0; r < 2; r++) {
                        int dx = r == 0 ? 1 : 0;
                        int dz = r == 0 ? 0 : 1;
                        if (!wandig(puffer, puffer.holen(x + dx, y, z + dz))
                                || !wandig(puffer, puffer.holen(x - dx, y, z - dz))) {
                            continue;
                        }
                        // Innerhalb von drei Blöcken muss auf einer Seite ein
                        // voller Block stehen.
                        boolean voll = false;
                        // Example: stairs at x+1 and x-1 but a full block at x+2 are enough; slabs
                        // or stairs for three cells on both sides are not.
                        for (int k = 1; k <= 3 && !voll; k++) {
                            voll = puffer.b7$voll(puffer.holen(x + dx * k, y, z + dz * k))
                                    || puffer.b7$voll(puffer.holen(x - dx * k, y, z - dz * k));
                        }
                        if (!voll) {
                            continue;
                        }
                        // Welches ist außen, welches innen?
                        int ax = x + dz, az = z + dx; // „plus"-Seite
                        // The two sides across the wall: for a wall along x (dx=1, dz=0) they are
                        // z+1 and z-1.
                        int bx = x - dz, bz = z - dx; // „minus"-Seite
                        // Both sides across the wall must be open, either air or outside the plan;
                        // otherwise the cell is a gap inside a thicker structure.
                        boolean aussenA = !imPlan(puffer, ax, az) || luft(puffer.holen(ax, y, az));
                        boolean aussenB = !imPlan(puffer, bx, bz) || luft(puffer.holen(bx, y, bz));
                        if (!aussenA || !aussenB) {
                            continue;
                        }
                        // gedeckt reads the cached column heights: covered means some block stands
                        // above this height in that column.
                        boolean ga = gedeckt(puffer, ax, y, az);  // darüber ein Dach?
                        boolean gb = gedeckt(puffer, bx, y, bz);
                        if (ga == gb) {
                            continue; // beide Seiten gleich gedeckt: keine Außenwand
                        }
                        // Nur mit einer Stufen- oder Halbstufenkante daneben oder
                        // darüber.
                        if (!kante(puffer, puffer.holen(x + dx, y, z + dz))
                                && !kante(puffer, puffer.holen(x - dx, y, z - dz))
                                && !kante(puffer, puffer.holen(x, y + 1, z))) {
                            continue;
                        }
                        // Richtung zur gedeckten Seite (innen).
                        int asx = ga ? dz : -dz;
                        // Example: wall along x with the z+1 side covered stores asx 0 and asz 1.
                        int asz = ga ? dx : -dx;
                        // The key packs x above bit 40, y+16 at bits 20..39 and z in the low bits;
                        // y+16 keeps the middle field positive. Example: x=3, y=5, z=7 gives
                        // (3<<40)|(21<<20)|7.
                        loecher.put(((long) x << 40) | ((long) (y + 16) << 20) | z,
                                new int[] {x, y, z, asx, asz});
                        break;
                    }
                }
            }
        }
        if (loecher.isEmpty()) {
            return;
        }
        // Each hole joins exactly one group: adding it here marks it as taken, whether as a seed
        // or as a neighbour.
        Set<Long> behandelt = new HashSet<>();
        // Outer rubble already placed beyond the plan; the outward check reads it and new
        // placements below are appended to it.
        List<Object[]> aussen = puffer.b7$aussenListe();
        for (var start : loecher.entrySet()) {
            if (!behandelt.add(start.getKey())) {
                continue;
            }
            List<int[]> gruppe = new ArrayList<>();
            var warteschlange = new ArrayDeque<int[]>();
            warteschlange.add(start.getValue());
            // Breadth-first walk over holes touching by a face in x, y or z, so a hole several
            // layers tall forms one group.
            while (!warteschlange.isEmpty()) {
                int[] l = warteschlange.poll();
                gruppe.add(l);
                for (int[] d : new int[][] {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}}) {
                    // Built the same way as the keys above, so neighbouring holes are found by
                    // their key.
                    long k = ((long) (l[0] + d[0]) << 40) | ((long) (l[1] + d[1] + 16) << 20) | (l[2] + d[2]);
                    int[] n = loecher.get(k);
                    if (n != null && behandelt.add(k)) {
                        warteschlange.add(n);
                    }
                }
            }
            // Counts groups, not single cells.
            lauf.wandloecher++;
            // Unterste Höhe der Gruppe.
            int untersteKante = Integer.MAX_VALUE;
            for (int[] l : gruppe) {
                untersteKante = Math.min(untersteKante, l[1]);
            }
            // Richtung nach innen, vom ersten Loch der Gruppe.
            int dx = start.getValue()[3];
            // The whole group uses the inward direction of its seed hole, even if other holes in
            // it recorded a different one.
            int dz = start.getValue()[4];
            // Die Querachse der Wand, für die Schuttbreite.
            int qx = dz != 0 ? 1 : 0;
            // Example: inward along z (dx 0, dz 1) gives qx 1 and qz 0, so rubble spreads along x,
            // parallel to the wall.
            int qz = dx != 0 ? 1 : 0;
            // Liegt innen vor dem Loch schon Schutt, kommt keiner dazu.
            boolean vorAussen = false;
            // Only holes on the group's lowest layer are checked, in the two cells inward and one
            // to either side. A rubble block one layer lower also counts.
            for (int[] l : gruppe) {
                if (l[1] != untersteKante) {
                    continue;
                }
                for (int t = 1; t <= 2 && !vorAussen; t++) {
                    for (int q = -1; q <= 1 && !vorAussen; q++) {
                        int wx = l[0] + dx * t + qx * q;
                        int wz = l[2] + dz * t + qz * q;
                        // Broken stairs, slabs or cracked or mossy blocks count only with air
                        // above them, as schuttOderStueck decides.
                        vorAussen = schuttOderStueck(puffer, wx, untersteKante, wz)
                                || istSchutt(puffer.holen(wx, untersteKante - 1, wz));
                    }
                }
            }
            if (!vorAussen) {
                // Counts inner pieces placed for this group; at most n=2.
                int vereint = 0;
                final int n = 2;
                outer:
                for (int[] l : gruppe) {
                    if (l[1] != untersteKante) {
                        continue;
                    }
                    // Order: directly in front first, then the two cells beside it, then one step
                    // further in. The cell straight in front gets sorte 2, all others sorte 1.
                    for (int t = 1; t <= n && vereint < n; t++) {
                        for (int q : new int[] {0, -1, 1}) {
                            if (vereint >= n) {
                                break outer;
                            }
                            // Inner rubble lies on the hole's own lowest layer and ignores the
                            // used-column rule (randfrei false).
                            if (schuttFrei(puffer,
                                    l[0] + dx * t + qx * q, untersteKante,
                                    l[2] + dz * t + qz * q, t == 1 && q == 0 ? 2 : 1, false)) {
                                vereint++;
                            }
                        }
                    }
                }
                // Example: one piece straight in front and one beside it add 2 here.
                lauf.schuttInnen += vereint;
            }
            // Liegt außen vor dem Loch schon Schutt oder ein Wandstück, kommt
            // keiner dazu.
            boolean dahinter = false;
            // The outward search reaches 3 steps out and two columns to either side (q from -2 to
            // 2), for every hole in the group, from layer 1 up to the lowest hole layer.
            final int e = 3;
            for (int[] l : gruppe) {
                for (int t = 1; t <= e && !dahinter; t++) {
                    for (int q = -e + 1; q < e && !dahinter; q++) {
                        // The loop conditions stop all searching once dahinter turns true, so it
                        // is never reset by a later cell.
                        for (int y = 1; y <= untersteKante && !dahinter; y++) {
                            int dxa = -dx * t + qx * q;
                            int dza = -dz * t + qz * q;
                            int ax = l[0] + dxa;
                            int az = l[2] + dza;
                            // Inside the plan, existing rubble or broken wall counts; beyond it,
                            // only rubble already placed outside counts, matched by column
                            // regardless of height.
                            if (imPlan(puffer, ax, az)) {
                                dahinter = schuttOderStueck(puffer, ax, y, az);
                            } else {
                                // Außerhalb des Plans: schon gelegter Außenschutt.
                                dahinter = aussen.stream().anyMatch(o ->
                                        (int) o[0] == ax && (int) o[1] == az && istSchutt((BlockState) o[3]));
                            }
                        }
                    }
                }
            }
            if (!dahinter) {
                // Counts outer pieces placed for this group; at most breit=2.
                int durch = 0;
                // Höchstens zwei Brocken; außerhalb des Plans nur bei z < 0.
                final int breit = 2;
                // Outward pieces sit on the ground layer y=1, up to two steps out. Order per step:
                // in front, then q=1, then q=-1; again only the cell straight in front gets sorte
                // 2.
                outer:
                for (int[] l : gruppe) {
                    if (durch >= breit) {
                        break;
                    }
                    // The durch < breit guard ends the inner loops once two pieces are down.
                    for (int t = 1; t <= 2 && durch < breit; t++) {
                        for (int q : new int[] {0, 1, -1}) {
                            if (durch >= breit) {
                                break outer;
                            }
                            int dxa = -dx * t + qx * q;
                            int dza = -dz * t + qz * q;
                            int ax = l[0] + dxa;
                            int az = l[2] + dza;
                            if (imPlan(puffer, ax, az)) {
                                // randfrei true keeps outer rubble off columns the buffer reports
                                // as used.
                                if (schuttFrei(puffer, ax, 1, az, t == 1 && q == 0 ? 2 : 1, true)) {
                                    durch++;
                                }
                            } else if (az < 0 && ax >= 0 && ax < puffer.b7$A()
                                    && !puffer.b7$aussenBelegt(ax, 1, az)) {
                                // Beyond the plan only cells with negative z are accepted, and
                                // only if their x lies within the plan's width and the outside
                                // cell is still free.
                                BlockState block = puffer.b7$schutt(t == 1 && q == 0 ? 2 : 1);
                                if (block != null) {
                                    // Placed through the buffer's outside store instead of setzen,
                                    // since the cell lies beyond the plan.
                                    puffer.b7$aussen(ax, az, 1, block);
                                    // Recorded as {x, z, y, block}, the same layout the outward
                                    // check and the dump read from this list.
                                    aussen.add(new Object[] {ax, az, 1, block});
                                    durch++;
                                    // gehweg counts only the pieces placed beyond the plan; the
                                    // summary logs it as the share of outer rubble that lies
                                    // there.
                                    lauf.gehweg++;
                                }
                            }
                        }
                    }
                }
                // Added per group, so the summary shows the total number of outer pieces for the
                // city.
                lauf.schuttAussen += durch;
            }
        }
    }

    /**
     * Rechnet eine Plotspalte von der Blickrichtung zurück in west→ost,
     * nord→süd.
     */
    static int[] welt(char seite, int plotW, int plotH, int px, int py) {
        // plotW and plotH are the plot's width and depth in west→east and north→south. Any letter
        // other than E, S or W is returned unchanged.
        return switch (seite) {
            // Example: plotW 10 with column (2, 3) gives (10-1-3, 2) = (6, 2).
            case 'E' -> new int[] {plotW - 1 - py, px};
            // Example: plotW 10, plotH 8, column (2, 3) gives (7, 4); S flips both axes.
            case 'S' -> new int[] {plotW - 1 - px, plotH - 1 - py};
            case 'W' -> new int[] {py, plotH - 1 - px};
            default -> new int[] {px, py};
        };
    }

    // Name je BlockState, einmal berechnet.
    private static final java.util.Map<BlockState, String> NAMEN = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Cached per state object in a concurrent map, because houses are checked on several threads.
     */
    private static String name(BlockState z) {
        if (z == null) {
            return "~";
        }
        // computeIfAbsent builds each name once; later calls return the stored string.
        return NAMEN.computeIfAbsent(z, k -> {
            String s = k.toString();
            // Uses the first '{' and the first '}' of the state's text.
            int o = s.indexOf('{');
            int e = s.indexOf('}');
            // Keeps what lies between the braces plus everything after the closing one. Example:
            // "Block{ns:oak_stairs}[half=bottom]" becomes "ns:oak_stairs[half=bottom]". Without
            // braces the whole text is kept.
            return (o >= 0 && e > o ? s.substring(o + 1, e) : s)
                    + (e >= 0 && e + 1 < s.length() ? s.substring(e + 1) : "");
        });
    }

    /**
     * Schreibt das ganze Raummaß als eine JSONL-Zeile: Palette + Raster (yzx),
     * die Marken und die bekannten Außenzellen. Die Spalten stehen in
     * west→ost/nord→süd, unabhängig von der Blickrichtung.
     */
    private static void schreiben(Lauf lauf, Puffer puffer, String phase, boolean geschrieben) {
        // IO failures are logged without the five-warning limit, and the house is not written. A
        // RuntimeException is not caught here and goes to the caller.
        try {
            // The file is opened once per Lauf and stays open until stadtEnde; vor and nach
            // records of all houses in a city go into the same file.
            if (lauf.dump == null) {
                Path ordner = Path.of(DUMP);
                Files.createDirectories(ordner);
                // Example: city 3, biome "Desert", pid 4711 gives stadt_03_desert_4711.jsonl.gz.
                // The pid keeps files from several processes apart.
                Path datei = ordner.resolve(String.format(java.util.Locale.ROOT,
                        "stadt_%02d_%s_%d.jsonl.gz", lauf.nr,
                        puffer.b7$biom().toLowerCase(java.util.Locale.ROOT),
                        ProcessHandle.current().pid()));
                // 64 KiB buffers on both the gzip stream and the writer; nothing is guaranteed on
                // disk before close.
                lauf.dump = new java.io.BufferedWriter(new java.io.OutputStreamWriter(
                        new java.util.zip.GZIPOutputStream(new java.io.FileOutputStream(datei.toFile()), 65536),
                        StandardCharsets.UTF_8), 65536);
            }
            // breite and tiefe are the buffer's extent; w and h give the size of the output grid.
            int breite = puffer.b7$A();
            int tiefe = puffer.b7$D();
            int w = puffer.b7$w();
            int h = puffer.b7$h();
            // The output holds 36 layers, layer y standing for height y-6, so -6..29.
            int hoch = 30 + 6; // Raum + Boden/Fundament
            char seite = puffer.b7$seite();
            // Maße der Ausgabe in west→ost/nord→süd.
            int bw = w;
            // Buffer cells that map outside the w by h grid are skipped; grid cells that no buffer
            // cell reaches keep palette index 0.
            int bh = h;
            // Palette ids follow the order in which each name first turns up, so the first cell
            // read (layer 0, z 0, x 0 of the buffer) always gets id 0.
            var palette = new java.util.HashMap<String, Integer>();
            var pal = new StringBuilder();
            var zellen = new StringBuilder(breite * tiefe * hoch * 2);
            var marken = new StringBuilder();
            // Grid cells of indexes and marks, flattened in the same order.
            int[] zIdx = new int[bw * hoch * bh];
            byte[] mk = new byte[bw * hoch * bh];
            // Each buffer cell is read once and placed at its rotated grid position.
            for (int y = 0; y < hoch; y++) {
                int py = y - 6; // Welt-y (bis Boden)
                for (int z = 0; z < tiefe; z++) {
                    for (int x = 0; x < breite; x++) {
                        int ax;
                        int az;
                        // Same rotation as welt(), with buffer x and z taking the place of px and
                        // py.
                        switch (seite) {
                            case 'E' -> {
                                ax = w - 1 - z;
                                az = x;
                            }
                            case 'S' -> {
                                ax = w - 1 - x;
                                az = h - 1 - z;
                            }
                            case 'W' -> {
                                ax = z;
                                az = h - 1 - x;
                            }
                            default -> {
                                ax = x;
                                az = z;
                            }
                        }
                        // Skips cells beyond the w by h grid.
                        if (ax < 0 || az < 0 || ax >= bw || az >= bh) {
                            continue;
                        }
                        // Null cells are written as "~" by name().
                        String b = name(puffer.holen(x, py, z));
                        Integer id = palette.get(b);
                        if (id == null) {
                            // Example: a new name with two names already in the palette gets id 2
                            // and is appended as the third array entry.
                            id = palette.size();
                            palette.put(b, id);
                            if (id > 0) {
                                pal.append(',');
                            }
                            // Double quotes inside a name become single quotes so they cannot end
                            // the JSON string early.
                            pal.append('"').append(b.replace("\"", "'")).append('"');
                        }
                        // Index order is layer, then z, then x, matching the "yzx" field. Example:
                        // bw 10, bh 8, layer 2, az 3, ax 4 gives (2*8+3)*10+4 = 194.
                        int i = (y * bh + az) * bw + ax;
                        zIdx[i] = id;
                        // The mark of height 0 is never written and is stored as 0.
                        mk[i] = py == 0 ? 0 : puffer.b7marke(x, py, z);
                    }
                }
            }
            // Every grid cell is written, including ones no buffer cell reached.
            for (int i = 0; i < zIdx.length; i++) {
                if (i > 0) {
                    zellen.append(',');
                }
                zellen.append(zIdx[i]);
            }
            boolean anyMarke = false;
            // Marks are sparse: only non-zero cells are written, as "index:mark" pairs separated
            // by commas inside one JSON string.
            for (int i = 0; i < mk.length; i++) {
                if (mk[i] != 0) {
                    if (anyMarke) {
                        marken.append(',');
                    }
                    marken.append(i).append(':').append(mk[i]);
                    anyMarke = true;
                }
            }
            // Außen-Cache in Spaltenkoordinaten rückrechnen.
            var aussenSb = new StringBuilder();
            // Outside entries use {x, z, y, block}; they get the same rotation as the grid, and y
            // is shifted by 6 onto grid layers.
            for (Object[] a : puffer.b7$aussenListe()) {
                int bx = (int) a[0];
                int bz = (int) a[1];
                int by = (int) a[2];
                int ax;
                int az;
                // Same cases as the grid rotation above.
                switch (seite) {
                    case 'E' -> {
                        ax = w - 1 - bz;
                        az = bx;
                    }
                    case 'S' -> {
                        ax = w - 1 - bx;
                        az = h - 1 - bz;
                    }
                    case 'W' -> {
                        ax = bz;
                        az = h - 1 - bx;
                    }
                    default -> {
                        ax = bx;
                        az = bz;
                    }
                }
                if (aussenSb.length() > 0) {
                    aussenSb.append(',');
                }
                // Each entry is written as the string "x:layer:z:name".
                aussenSb.append('"').append(ax).append(':').append(by + 6).append(':').append(az)
                        .append(':').append(name((BlockState) a[3]).replace("\"", "'")).append('"');
            }
            // Was der Hauserzeuger zum Haus zu sagen hatte – in Spaltenkoordinaten.
            var haeuserSb = new StringBuilder();
            // The house descriptions are still present in the "nach" record, because nachCommit
            // clears them only after the dump.
            for (HausInfo hi : HAEUSER.get()) {
                if (haeuserSb.length() > 0) {
                    haeuserSb.append(',');
                }
                // Rotating can swap which corner is smaller, so the corners are sorted with min
                // and max below.
                int[] ecke0 = welt(seite, w, h, hi.a0(), hi.d0());
                int[] ecke1 = welt(seite, w, h, hi.a1(), hi.d1());
                // The story text is placed between quotes as is; unlike block names, its quotes
                // are not replaced.
                haeuserSb.append(String.format(java.util.Locale.ROOT,
                        "{\"x0\":%d,\"z0\":%d,\"x1\":%d,\"z1\":%d,\"etagen\":%d,\"dach\":%d,"
                                + "\"laden\":%b,\"buero\":%b,\"zustand\":%d,\"keller\":%b,"
                                + "\"versteck\":%d,\"barrikade\":%b,\"hinterhaus\":%b,"
                                + "\"geschichte\":\"%s\",\"raeume\":[",
                        Math.min(ecke0[0], ecke1[0]), Math.min(ecke0[1], ecke1[1]),
                        Math.max(ecke0[0], ecke1[0]), Math.max(ecke0[1], ecke1[1]),
                        hi.stockwerke(), hi.dach(), hi.laden(), hi.buero(), hi.zustand(),
                        hi.keller(), hi.versteck(), hi.barrikade(), hi.hinterhaus(), hi.geschichte()));
                // Rooms are int arrays: corners in the first four entries, an optional height
                // (shifted by 6 onto grid layers) and an optional floor, both 0 when missing. The
                // use is taken by position from nutzung, and an empty string if that list is
                // shorter.
                for (int i = 0; i < hi.raeume().size(); i++) {
                    int[] r = hi.raeume().get(i);
                    int[] erste = welt(seite, w, h, r[0], r[1]);
                    int[] zweite = welt(seite, w, h, r[2], r[3]);
                    if (i > 0) {
                        haeuserSb.append(',');
                    }
                    haeuserSb.append(String.format(java.util.Locale.ROOT,
                            "{\"x0\":%d,\"z0\":%d,\"x1\":%d,\"z1\":%d,\"y\":%d,\"etage\":%d,"
                                    + "\"nutzung\":\"%s\"}",
                            Math.min(erste[0], zweite[0]), Math.min(erste[1], zweite[1]),
                            Math.max(erste[0], zweite[0]), Math.max(erste[1], zweite[1]),
                            r.length > 4 ? r[4] + 6 : 0, r.length > 5 ? r[5] : 0,
                            i < hi.nutzung().size() ? hi.nutzung().get(i) : ""));
                }
                haeuserSb.append("]}");
            }
            // The trailing backslashes in the text block join its lines, so each house is exactly
            // one line; "steht" tells whether the buffer was written, and is true for every "vor"
            // record.
            lauf.dump.write(String.format(java.util.Locale.ROOT,
                    """
                    {"stadt":%d,"biom":"%s","art":"%s","x0":%d,"z0":%d,"w":%d,\
                    "h":%d,"seite":"%c","saat":%d,"phase":"%s","steht":%b,"groesse":[%d,%d,%d],\
                    "gl":6,"ordnung":"yzx","pal":[%s],"zellen":[%s],\
                    "marken":"%s","aussen":[%s],"haeuser":[%s]}""",
                    lauf.nr, puffer.b7$biom(), puffer.b7$art(), puffer.b7$x0(), puffer.b7$z0(),
                    w, h, seite, puffer.b7$saat(), phase, geschrieben, bw, hoch, bh,
                    pal, zellen, marken, aussenSb, haeuserSb));
            // The line separator comes from the platform, which ends each JSONL record.
            lauf.dump.newLine();
        } catch (IOException e) {
            // On error the record is dropped, and the file stays open for the following houses.
            LOG.warn("B7_HAUSPRUEFER Dump: {}", e.toString());
        }
    }
}
