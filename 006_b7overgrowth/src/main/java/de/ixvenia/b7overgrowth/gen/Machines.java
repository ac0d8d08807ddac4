package de.ixvenia.b7overgrowth.gen;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SplittableRandom;
import java.util.TreeSet;
import java.util.function.Function;

/**
 * Automaten-Platzierung: ein Raum bekommt eine passende Maschine aus den gebackenen Defs
 * (machines.json: je id die Größe sx, sy, sz und die Anzahl States).
 *
 * <p>{@link #place} selbst ist reine Logik — Raum-Snapshot, Wege-Prüfung und Schreiben liegen hinter {@link Env}.</p>
 */
public final class Machines {

    private Machines() {}

    /** Frontrichtungen 0-3 als Schritt entlang a (DA) und d (DD). */
    public static final int[] DA = {0, 1, 0, -1}, DD = {-1, 0, 1, 0};

    /** Ein gebackener Automat: Maße sx×sy×sz (sy = Etagen) und Anzahl States. */
    public static final class Def {
        public final String id;
        public final int sx, sy, sz, states;
        public Def(String id, int sx, int sy, int sz, int states) {
            this.id = id;
            this.sx = sx;
            this.sy = sy;
            this.sz = sz;
            // states is at least 1, so pickState always has state 0.
            this.states = Math.max(1, states);
        }
        public int parts() {
            return sx * sy * sz;
        }
        @Override
        public String toString() {
            return id + "[" + sx + "x" + sy + "x" + sz + "]";
        }
    }

    private static final Map<String, Def> BAKED = new HashMap<>();
    private static final Map<String, int[]> WEIGHTS = new HashMap<>();

    public static void loadBaked(InputStream in) {
        // try-with-resources closes the reader and with it the stream passed in.
        try (InputStreamReader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            // The top level is an object keyed by id, with "size" as [sx, sy, sz]. Entries add to
            // or replace earlier ones; nothing is cleared.
            for (var e : JsonParser.parseReader(r).getAsJsonObject().entrySet()) {
                JsonObject o = e.getValue().getAsJsonObject();
                JsonArray size = o.getAsJsonArray("size");
                BAKED.put(e.getKey(), new Def(e.getKey(), size.get(0).getAsInt(), size.get(1).getAsInt(),
                        size.get(2).getAsInt(), o.has("states") ? o.get("states").getAsInt() : 1));
            }
        } catch (Exception e) {
            // Any read or shape error is rethrown unchecked; entries read before the error stay in
            // BAKED.
            throw new IllegalStateException("machines.json: " + e, e);
        }
    }

    public static Def baked(String id) {
        return BAKED.get(id);
    }

    /** Zeichen für den Debug-Plot: stabil je Automat innerhalb seines Präfixes (id-sortiert),
     *  läuft über das Alphabet zyklisch. Unbekanntes Präfix → '?'. */
    public static char debugLetter(String key) {
        final String ABC = "0123456789ACFHJNOQUVXYijmqtuxyz%&*~$!?\"'()+,/:;@[]_{|}";
        int cut = key.indexOf('_');
        // The prefix keeps its '_'. Keys without '_' get an empty prefix and so '?'.
        String pref = cut < 0 ? "" : key.substring(0, cut + 1);
        if (!(pref.equals("gastro_") || pref.equals("fach_") || pref.equals("dienst_") || pref.equals("laden2_")))
            return '?';
        int k = 0;
        // Adding a baked id under the same prefix shifts the letters of every id sorting after it.
        // Keys not baked fall through to '?'.
        for (String id : new TreeSet<>(BAKED.keySet())) {
            if (!id.startsWith(pref))
                continue;
            if (id.equals(key))
                return ABC.charAt(k % ABC.length());
            k++;
        }
        return '?';
    }

    public static Set<String> bakedIds() {
        // This is the map's live key view; removing from it removes the def.
        return BAKED.keySet();
    }

    public static void weights(String id, int[] w) {
        // The array is stored as passed, so later changes to it show up in pickState.
        WEIGHTS.put(id, w);
    }

    static int[] weightsOf(Def d) {
        int[] w = WEIGHTS.get(d.id);
        // Without registered weights, only state 0 can be chosen.
        return w == null ? new int[] {1} : w;
    }

    /**
     * Die Sicht auf EINEN Raum für die Maschinen-Platzierung: je Zelle und Ebene (0-2) frei/offen/Tag,
     * dazu Nähe zu Durchgängen sowie Wände und Fenster dahinter.
     */
    public static final class Room {
        public final int ra0, rd0, ra1, rd1;
        public final int[] doors;
        private final int w, h;
        // Je Ebene 0-2: free = dort darf eine Maschine stehen, open = dort bleibt ein Durchgang.
        private final boolean[][] free = new boolean[3][], open = new boolean[3][];
        // Markierung je Ebene; Tag 1 auf Ebene 0 sperrt den Abstandsgürtel freistehender Maschinen.
        private final byte[][] tag = new byte[3][];
        // Nähe zu Durchgängen — dort keine Bodenzellen einer Maschine.
        private final boolean[] near;
        // Je Zelle: Bit 0-3 Wand hinter der Seite (Frontrichtung 0-3), Bit 4-7 Fenster dort.
        private final byte[] wall;

        /** Innenmaße inklusive; das Raster hat je Seite eine Zelle Rand. */
        public Room(int ra0, int rd0, int ra1, int rd1, int[] doors) {
            this.ra0 = ra0;
            this.rd0 = rd0;
            this.ra1 = ra1;
            this.rd1 = rd1;
            this.doors = doors;
            // Example: ra0 = 10, ra1 = 13 (4 inner cells) gives w = 6, local x 0..5 for cx 9..14.
            w = ra1 - ra0 + 3; // cell-index −1..inner+1
            h = rd1 - rd0 + 3;
            for (int l = 0; l < 3; l++) {
                free[l] = new boolean[w * h];
                open[l] = new boolean[w * h];
                tag[l] = new byte[w * h];
            }
            near = new boolean[w * h];
            wall = new byte[w * h];
        }

        private int ix(int cx, int cz) {
            cx = cx - ra0 + 1;
            cz = cz - rd0 + 1;
            // −1 means outside the bordered grid. free and open then answer false, tag 0, near
            // true, and wallBehind and windowBehind false.
            return cx < 0 || cz < 0 || cx >= w || cz >= h ? -1 : cz * w + cx;
        }
        /** Befüllt EINE Zelle: free/open/tag je Ebene, near = dicht an einem Durchgang. */
        public void cell(int cx, int cz, boolean[] fr, boolean[] op, byte[] tg, boolean nr) {
            int i = ix(cx, cz);
            // Cells outside the bordered grid are ignored.
            if (i < 0)
                return;
            for (int l = 0; l < 3; l++) {
                free[l][i] = fr[l];
                open[l][i] = op[l];
                tag[l][i] = tg[l];
            }
            near[i] = nr;
        }

        /** Eine Wand hinter der Zelle auf Seite {@code side} (0-3); window = dort ein Fenster. */
        public void spot(int cx, int cz, int side, boolean window) {
            int i = ix(cx, cz);
            // Bits are only ever added, so repeated calls mark several sides.
            if (i >= 0)
                wall[i] |= (byte) ((1 << side) | (window ? (1 << (side + 4)) : 0));
        }

        public boolean in(int cx, int cz) {
            return cx >= ra0 && cx <= ra1 && cz >= rd0 && cz <= rd1;
        }
        public boolean free(int l, int cx, int cz) {
            int i = ix(cx, cz);
            // Border cells can hold data, but in() limits free and open to the inner area.
            return in(cx, cz) && i >= 0 && free[l][i];
        }
        public boolean open(int l, int cx, int cz) {
            int i = ix(cx, cz);
            return in(cx, cz) && i >= 0 && open[l][i];
        }
        public int tag(int l, int cx, int cz) {
            int i = ix(cx, cz);
            return i < 0 ? 0 : tag[l][i];
        }
        public boolean near(int cx, int cz) {
            int i = ix(cx, cz);
            // Unknown positions count as near, which keeps floor cells off them.
            return i < 0 || near[i];
        }
        /** Wand (oder Fenster) direkt hinter der Zelle: side wie {@link #spot}. */
        boolean wallBehind(int cx, int cz, int side) {
            int i = ix(cx, cz);
            return i >= 0 && (wall[i] & (1 << side)) != 0;
        }
        boolean windowBehind(int cx, int cz, int side) {
            int i = ix(cx, cz);
            return i >= 0 && (wall[i] & (1 << (side + 4))) != 0;
        }
        int width() {
            return ra1 - ra0 + 1;
        }
        int depth() {
            return rd1 - rd0 + 1;
        }
    }

    /** Eine platzierte (oder geplante) Maschine. */
    public static final class Placed {
        public final Def def;
        public final int f, aa, ad; // Frontrichtung + Ursprung
        public int state;
        public String mode; // Spec-Modus, aus dem sie hervorging (Debug)
        /**
         * partIndex is the k assigned in cells.
         */
        public final int[][] cells; // {a, y, d, partIndex}
        public int[][] keep = new int[0][]; // frei zu haltende Zellen vor/hinter/um die Maschine
        // Nur bei row-Plätzen gesetzt (für cap):
        public boolean row, axisA; public int line, lo, hi;
        Placed(Def d, int f, int pa, int pd, int[][] c) {
            def = d;
            this.f = f;
            aa = pa;
            ad = pd;
            cells = c;
        }
        /** Bodenzellen {a, d}. */
        public List<int[]> floor() {
            // Returns new arrays on each call, for level-0 cells only.
            List<int[]> fl = new ArrayList<>();
            for (int[] c : cells)
                if (c[1] == 0)
                    fl.add(new int[] {c[0], c[2]});
            return fl;
        }
        /** Grenzt eine Bodenzelle direkt an eine Bodenzelle von {@code o}? */
        boolean touches(Placed o) {
            // Only floor cells count, and contact must share an edge; diagonal neighbours do not
            // touch.
            for (int[] a : cells) {
                if (a[1] != 0)
                    continue;
                for (int[] b : o.cells)
                    if (b[1] == 0 && Math.abs(a[0] - b[0]) + Math.abs(a[2] - b[2]) == 1)
                        return true;
            }
            return false;
        }
        @Override
        public String toString() {
            return def + " f" + f + " @" + aa + "," + ad + " s" + state + " " + mode;
        }
    }

    /** Scheitergrund-Zähler (pro Raum, für den why-Hinweis). */
    private static final ThreadLocal<int[]> WHY = ThreadLocal.withInitial(() -> new int[12]);
    /**
     * The index is the code passed to why(). Slot 10 «cands» is filled directly in place, and the
     * array has one spare slot.
     */
    private static final String[] WHYN = {"out", "notFree", "near", "high", "frontShut", "backShut",
            "noWall", "window", "spine", "keepsWay", "cands"};
    private static void why(int code) {
        // ThreadLocal keeps the counts of placements on different threads apart. place resets them
        // after its minimum-size check.
        WHY.get()[code]++;
    }
    private static final ThreadLocal<String> DIAG = ThreadLocal.withInitial(() -> "");
    /** Je Zelle der hintersten Reihe ein Zeichen: f Boden belegt, g Ebene 1 belegt, n nah am Durchgang,
     *  x keine Wand, w Fenster, W Wand. */
    private static String diagBack(Room r) {
        StringBuilder sb = new StringBuilder(" back[");
        for (int cx = r.ra0; cx <= r.ra1; cx++) {
            int cz = r.rd1;
            // The letters are in priority order, so a cell shows only its first failing reason.
            // Side 0 is used because back mode places facing 0, whose hindmost row can lie on rd1.
            sb.append(!r.free(0, cx, cz) ? 'f' : !r.free(1, cx, cz) ? 'g' : r.near(cx, cz) ? 'n' : !r.wallBehind(cx, cz, 0) ? 'x' : r.windowBehind(cx, cz, 0) ? 'w' : 'W');
        }
        return sb.append(']').toString();
    }
    public static String why() {
        int[] w = WHY.get();
        StringBuilder sb = new StringBuilder("why[");
        // Only nonzero counters are listed. DIAG stays empty unless the spec had a back mode.
        for (int i = 0; i < WHYN.length; i++)
            if (w[i] > 0)
                sb.append(WHYN[i]).append('=').append(w[i]).append(' ');
        return sb.append(']').append(DIAG.get()).toString();
    }

    /** Ein Modus der Spec; {@code win} erlaubt ein Fenster hinter der Rückwand. {@code arg} ist der Teil
     *  nach ':' — beim «ahead»-Modus die id der Referenz-Maschine. */
    public static final class Mode {
        public final String name, arg;
        public final boolean win;
        Mode(String name, String arg, boolean win) {
            this.name = name;
            this.arg = arg;
            this.win = win;
        }
    }

    /**
     * Eine geparste Spec {@code [*][m:]ids[@modi]}: ids |-getrennt, modi ,-getrennt
     * ({@code name[:arg][+win|-win]} oder {@code min:WxD}).
     */
    public static final class Spec {
        public final String[] ids;
        public final List<Mode> modes = new ArrayList<>();
        public int minW, minD; // Mindest-Innenmaß (0 = keins)
        private Spec(String[] ids) {
            this.ids = ids;
        }
        public static Spec parse(String s) {
            // A leading "*" and "m:" are stripped and have no further effect here.
            String str = s.startsWith("*") ? s.substring(1) : s;
            if (str.startsWith("m:"))
                str = str.substring(2);
            // Without '@', the only mode is wall.
            String body = str, rest = "wall";
            int at = body.indexOf('@');
            if (at >= 0) {
                rest = body.substring(at + 1);
                body = body.substring(0, at);
            }
            // Example: "*a|b@back-win,min:5x4,ahead:a" gives ids a and b, modes back without
            // window and ahead with arg a, minW 5, minD 4.
            Spec spec = new Spec(body.split("\\|"));
            for (String mo : rest.split(",")) {
                if (mo.startsWith("min:")) {
                    String[] wd = mo.substring(4).split("x");
                    // min needs both numbers; a missing "x" part or a non-number throws.
                    spec.minW = Integer.parseInt(wd[0]);
                    spec.minD = Integer.parseInt(wd[1]);
                } else {
                    // This is checked before the suffix is cut, so "front-win" still turns the
                    // window off.
                    boolean win = mo.startsWith("front") || mo.startsWith("till"); // diese Modi erlauben Fenster standardmäßig
                    if (mo.endsWith("+win")) {
                        win = true;
                        mo = mo.substring(0, mo.length() - 4);
                    } else if (mo.endsWith("-win")) {
                        win = false;
                        mo = mo.substring(0, mo.length() - 4);
                    }
                    int colon = mo.indexOf(':');
                    // A spec holding only min: has no modes, and place then finds no candidates.
                    spec.modes.add(new Mode(colon < 0 ? mo : mo.substring(0, colon), colon < 0 ? null : mo.substring(colon + 1), win));
                }
            }
            return spec;
        }
    }

    /** Die Welt-Schnittstelle: Raum-Snapshot, Wege-Prüfung, Schreiber. */
    public interface Env {
        Room b7$snapshot(int x0, int z0, int x1, int z1, int lo, List<int[]> ground);
        boolean b7$keepsWay(int lo, List<int[]> ground);
        void b7$write(int lo, Placed p);
    }

    /** Ein Kandidat (eine oder mehrere Maschinen) + Güte. */
    private static final class Cand {
        final List<Placed> items = new ArrayList<>();
        double score;
    }
    /** Höchstens so viele Kandidaten je Def werden geprüft. */
    private static final int CAND_CAP = 60;

    /**
     * Platziert EINE Maschine aus der Spec im Raum. Defs mit mehr als drei Etagen fallen weg; seltener
     * schon gesetzte Defs werden zuerst versucht. Je Def liefern alle Modi Kandidaten, spätere Modi mit
     * Abzug; der beste Kandidat, der die Wege frei lässt, wird geschrieben.
     *
     * <p>Modi:</p>
     * <ul>
     *   <li><b>wall</b> — an einer Wand, Rückseite dicht, Reihe davor frei.</li>
     *   <li><b>back</b> / <b>front</b> / <b>side</b> — wie wall, nur Frontrichtung 0 / 2 / 1 und 3.</li>
     *   <li><b>row</b> — freistehende Reihen (nur für sz = 1, sonst wie free).</li>
     *   <li><b>free</b> — frei auf dem Boden mit freiem Gürtel rundum, mittig bevorzugt.</li>
     *   <li><b>till</b> — Theke in den vorderen Reihen bzw. an den Seitenwänden, Abstand zu Türen.</li>
     *   <li><b>gates</b> — je Tür links und rechts ein Stück.</li>
     *   <li><b>cap</b> — Abschluss an den Enden gesetzter Reihen (nur 1×1).</li>
     *   <li><b>ahead:id</b> — zwei Schritte vor der zuletzt gesetzten Maschine {@code id}.</li>
     * </ul>
     */
    public static boolean place(Env env, String expr, int x0, int z0, int x1, int z1, int lo,
            List<int[]> ground, long seed, double curfew, List<Placed> list,
            Function<String, Def> modelFor) {
        Spec spec = Spec.parse(expr);
        int innerW = x1 - x0 + 1, innerD = z1 - z0 + 1;
        // Compares inner sizes: the x span against minW, the z span against minD.
        if (innerW < spec.minW || innerD < spec.minD)
            return false;
        Arrays.fill(WHY.get(), 0);
        DIAG.set("");
        SplittableRandom r = new SplittableRandom(seed);
        List<Def> cands = new ArrayList<>();
        for (String id : spec.ids) {
            Def d = modelFor.apply(id);
            // Ids for which modelFor returns null are skipped.
            if (d != null && d.sy <= 3) // höchstens drei Etagen
                cands.add(d);
        }
        if (cands.isEmpty())
            return false;
        // Seltener gesetzte Defs zuerst, mit etwas Zufall.
        Map<Def, Double> rank = new HashMap<>();
        for (Def d : cands) {
            long same = list.stream().filter(pp -> pp.def.id.equals(d.id)).count();
            // The random part stays below 1, so it only reorders defs with the same placed count.
            // A def placed once ranks in [1, 1.9) and always comes before one placed twice, in [2,
            // 2.9).
            rank.put(d, same + r.nextDouble() * 0.9);
        }
        cands.sort(Comparator.comparingDouble(rank::get));
        // The snapshot is taken once, so every candidate in this call sees the room as it was
        // before this call writes.
        Room room = env.b7$snapshot(x0, z0, x1, z1, lo, ground);
        for (Mode wm : spec.modes)
            if (wm.name.equals("back"))
                DIAG.set(diagBack(room));

        // The first def that yields an accepted candidate ends the call; defs ranked after it are
        // not tried.
        for (Def d : cands) {
            List<Cand> near = new ArrayList<>();
            for (int rung = 0; rung < spec.modes.size(); rung++)
                gen(room, spec.modes.get(rung), rung, d, list, r, near);
            // Counts every generated candidate, including those past CAND_CAP that are never
            // checked.
            WHY.get()[10] += near.size();
            // Beste Güte zuerst.
            near.sort((a, b) -> Double.compare(b.score, a.score));
            int tries = 0;
            for (Cand cand : near) {
                // Only the 60 best by score reach keepsWay; the rest are dropped for this def.
                if (++tries > CAND_CAP)
                    break;
                List<int[]> have = new ArrayList<>();
                for (Placed pp : cand.items)
                    have.addAll(pp.floor());
                // All floor cells of a multi-piece candidate are checked together, so one blocking
                // piece rejects the whole candidate.
                if (!env.b7$keepsWay(lo, have)) { // Wege bleiben mit den neuen Bodenzellen frei?
                    why(9);
                    continue;
                }
                // The state is set before writing so b7$write sees it. Appending to list lets
                // later calls use this machine for ranking, the touch bonus, cap and ahead.
                for (Placed pp : cand.items) {
                    pp.state = pickState(pp.def, r, curfew);
                    env.b7$write(lo, pp);
                    list.add(pp);
                }
                return true;
            }
        }
        return false;
    }

    /** Gewichtete Zustands-Wahl über die ersten min(Gewichte, States) States; bei curfew > 0.5 zählen
     *  alle States außer 0 dreifach. */
    static int pickState(Def d, SplittableRandom r, double curfew) {
        int[] w = weightsOf(d);
        // Weights past the state count are ignored, and states past the weights are never picked.
        int n = Math.min(w.length, d.states);
        double[] mass = new double[n];
        double tot = 0;
        for (int i = 0; i < n; i++) {
            // Example: weights {2, 1, 1}, 3 states and curfew 0.7 give mass {2, 3, 3}, total 8.
            // pick < 2 → 0, < 5 → 1, else 2.
            mass[i] = w[i] * ((i > 0 && curfew > 0.5) ? 3 : 1);
            tot += mass[i];
        }
        if (tot <= 0)
            return 0;
        double pick = r.nextDouble() * tot;
        for (int i = 0; i < n; i++) {
            pick -= mass[i];
            if (pick < 0)
                return i;
        }
        // Reached only when rounding leaves pick at or above zero after the last state.
        return 0;
    }

    /** Zellen von {@code d} am Ursprung {@code posA}/{@code posD} mit Frontrichtung {@code facing} 0-3:
     *  sx quer (mittig), sz in die Tiefe, sy Etagen. */
    static int[][] cells(Def d, int facing, int posA, int posD) {
        // The front step is (DA, DD): 0 = −d, 1 = +a, 2 = +d, 3 = −a. Depth rows run against it,
        // so row 0 is the front row and row sz−1 the hindmost; the across direction is the front
        // step turned a quarter.
        int rightA = DA[facing], rightD = DD[facing];
        int lineA = -DD[facing], lineD = DA[facing];
        // half = sx / 2 centres odd widths (sx = 3 gives offsets −1..1) and shifts even widths to
        // the low side (sx = 2 gives −1 and 0). rowOpen, keepRows and backWall use the same span
        // and must stay in step.
        int half = d.sx / 2;
        int[][] c = new int[d.parts()][];
        for (int k = 0; k < c.length; k++) {
            // Example: facing 0 at (5,5) with sx = 3, sz = 2 gives a 4..6 and d 5 (front) and 6.
            // Part 7 is u = 1, w = 0, v = 1: the middle front cell on level 1.
            int u = k % d.sx, w = (k / d.sx) % d.sz, v = k / (d.sx * d.sz);
            c[k] = new int[] {posA + (u - half) * lineA - w * rightA, v, posD + (u - half) * lineD - w * rightD, k};
        }
        return c;
    }

    /** Zelle {@code along} quer zum Ursprung in Tiefenreihe {@code dep} wie bei {@link #cells}
     *  (-1 und sz = die Reihen davor und dahinter). */
    private static int[] rowCell(int f, int ox, int oz, int along, int dep) {
        int rightA = DA[f], rightD = DD[f];
        // Same mapping as cells, with an explicit depth: dep = −1 is one front step ahead of the
        // front row, and dep = sz is the row just behind the back.
        return new int[] {ox + along * -rightD - dep * rightA, oz + along * rightA - dep * rightD};
    }

    /** Darf auf diesen Zellen stehen? Im Raum, Boden frei und nicht nah am Durchgang, höchstens Ebene 2 frei. */
    private static boolean usable(Room room, Def d, int[][] cells) {
        for (int[] c : cells) {
            // Stops at the first bad cell, so why counts one reason per rejected position.
            if (!room.in(c[0], c[2])) {
                why(0);
                return false;
            }
            // Floor cells need level 0 free and must not be near a passage; upper cells only need
            // their own level free.
            if (c[1] == 0) {
                if (!room.free(0, c[0], c[2])) {
                    why(1);
                    return false;
                }
                if (room.near(c[0], c[2])) {
                    why(2);
                    return false;
                }
            } else if (c[1] > 2) {
                // Levels above 2 are refused here; place already drops defs with more than three
                // levels.
                why(3);
                return false;
            } else if (!room.free(c[1], c[0], c[2])) {
                why(1);
                return false;
            }
        }
        return true;
    }

    /** Ist die Reihe {@code keep} auf Ebene 0 und 1 über die ganze Breite offen? */
    private static boolean rowOpen(Room room, Def d, int f, int ox, int oz, int keep) {
        int half = d.sx / 2;
        for (int u = -half; u < d.sx - half; u++) {
            int[] k = rowCell(f, ox, oz, u, keep);
            // Levels 0 and 1 must both be open; keep < 0 is the row ahead, otherwise the row
            // behind.
            if (!room.open(0, k[0], k[1]) || !room.open(1, k[0], k[1])) {
                why(keep < 0 ? 4 : 5);
                return false; // frontShut / backShut
            }
        }
        return true;
    }

    /** Liegt eine Bodenzelle im Türbereich (±1 um eine Tür, in den vordersten zwei Reihen)? */
    private static boolean inSpine(Room room, int[][] cells) {
        // Doors are a-coordinates. The spine is door ±1 over rows rd0 and rd0+1, and every hit
        // counts under spine.
        for (int[] c : cells)
            if (c[1] == 0)
                for (int door : room.doors)
                    if (Math.abs(c[0] - door) <= 1 && c[2] <= room.rd0 + 1) { why(8); return true; }
        return false;
    }

    private static Placed make(Def d, int facing, int posA, int posD, String mode) {
        Placed p = new Placed(d, facing, posA, posD, cells(d, facing, posA, posD));
        p.mode = mode;
        return p;
    }

    /** Setzt {@code keep}: die Reihe davor, mit {@code depth1} auch die dahinter, mit {@code neighbors}
     *  alle Nachbarn der Bodenzellen — jeweils nur, wo Ebene 0 offen ist. */
    private static void keepRows(Room room, Placed p, boolean depth1, boolean neighbors) {
        Def d = p.def;
        int half = d.sx / 2;
        List<int[]> cs = new ArrayList<>();
        for (int u = -half; u < d.sx - half; u++) {
            cs.add(rowCell(p.f, p.aa, p.ad, u, -1));
            if (depth1) cs.add(rowCell(p.f, p.aa, p.ad, u, d.sz));
        }
        // The 3×3 blocks include each floor cell itself and overlap, so keep may list a cell more
        // than once.
        if (neighbors)
            for (int[] c : p.cells)
                if (c[1] == 0)
                    for (int dx = -1; dx <= 1; dx++)
                        for (int dz = -1; dz <= 1; dz++)
                            cs.add(new int[] {c[0] + dx, c[2] + dz});
        List<int[]> k = new ArrayList<>();
        for (int[] c : cs)
            if (room.open(0, c[0], c[1]))
                k.add(c);
        p.keep = k.toArray(new int[0][]);
    }

    private static void add(List<Cand> out, Placed p, double score) {
        Cand cand = new Cand();
        cand.items.add(p);
        cand.score = score;
        out.add(cand);
    }

    // ── Modi: Positionsgenerator + Güte ────────────────────────────────────────

    private static void gen(Room room, Mode mode, int rung, Def d, List<Placed> have,
            SplittableRandom r, List<Cand> out) {
        // Later modes lose 10 per rung, more than the random part of any mode, so earlier modes
        // usually win. gates (+10 per piece), row (−100 per line) and large centre distances in
        // free can still cross that gap.
        double deck = -10.0 * rung; // spätere Modi der Spec bekommen Abzug
        switch (mode.name) {
            case "wall", "back", "front", "side" -> wallLike(room, mode, deck, d, have, r, out);
            case "row" -> rowLike(room, mode, deck, d, have, r, out);
            case "free" -> freeLike(room, mode, deck, d, have, r, out);
            case "till" -> {
                till(room, mode, deck, d, r, out);
                tillSide(room, mode, deck, d, r, out);
            }
            case "gates" -> gates(room, mode, deck, d, out);
            case "cap" -> cap(room, mode, deck, d, have, r, out);
            case "ahead" -> ahead(room, mode, deck, d, have, r, out);
            // Unknown mode names add no candidates.
            default -> {
            }
        }
    }

    /** Alle Wand-Kandidaten: back nur Frontrichtung 0, front nur 2, side nur 1 und 3, wall alle.
     *  Anliegende Zwillinge gleicher Richtung geben Bonus. */
    private static void wallLike(Room room, Mode mode, double deck, Def d, List<Placed> have, SplittableRandom r, List<Cand> out) {
        for (int facing = 0; facing < 4; facing++) {
            if (mode.name.equals("back") && facing != 0)
                continue;
            if (mode.name.equals("front") && facing != 2)
                continue;
            if (mode.name.equals("side") && facing != 1 && facing != 3)
                continue;
            // Origins run sx and sz past the room on each side so every orientation can reach the
            // walls; usable discards the positions that stick out.
            for (int ox = room.ra0 - d.sx; ox <= room.ra1 + d.sx; ox++)
                for (int oz = room.rd0 - d.sz; oz <= room.rd1 + d.sz; oz++) {
                    int[][] cells = cells(d, facing, ox, oz);
                    if (!usable(room, d, cells) || !backWall(room, d, facing, ox, oz, mode.win) || !rowOpen(room, d, facing, ox, oz, -1) || inSpine(room, cells))
                        continue;
                    Placed p = make(d, facing, ox, oz, mode.name);
                    double s = deck + r.nextDouble();
                    // +1.5 per touching twin with the same id and facing outweighs the random part
                    // below 1, so identical machines line up.
                    for (Placed pp : have)
                        if (pp.def.id.equals(d.id) && pp.f == facing && pp.touches(p))
                            s += 1.5;
                    keepRows(room, p, false, false);
                    add(out, p, s);
                }
        }
    }

    private static void rowLike(Room room, Mode mode, double deck, Def d, List<Placed> have, SplittableRandom r, List<Cand> out) {
        if (d.sz != 1) {
            freeLike(room, mode, deck, d, have, r, out);
            return;
        }
        boolean alongX = room.width() >= room.depth();
        // Derived only from room coordinates, so the same room always packs its rows toward the
        // same end.
        boolean toMin = ((room.ra0 * 31 + room.rd0 * 17 + room.ra1) & 1) == 0; // symmetriebrechend, aber stabil
        // Along d, rows rd0..rd0+2 get no row pieces; along a, two columns at each side stay
        // clear. cap repeats these bounds and must match them.
        int aMin = alongX ? room.ra0 + 2 : room.rd0 + 3;
        int aMax = alongX ? room.ra1 - 2 : room.rd1 - 2;
        List<Integer> lines = new ArrayList<>();
        if (alongX)
            for (int zz = room.rd1 - 2; zz >= room.rd0 + 3; zz -= 2)
                lines.add(zz); // Reihen von hinten, jede zweite
        else {
            int spare = (room.ra1 - 2) - (room.ra0 + 2);
            int n = spare < 0 ? 0 : spare / 2 + 1, xs = (room.ra0 + 2) + (spare - 2 * (n - 1)) / 2;
            for (int i = 0; i < n; i++)
                lines.add(xs + 2 * i);
        }
        for (int li = 0; li < lines.size(); li++) {
            int line = lines.get(li);
            // Lines are always two apart, so (line * 7 + ra0) has the same parity on every line of
            // a room. All rows of a room therefore face one way: 0 or 2 when running along a, 1 or
            // 3 along d.
            int facing = (alongX ? 0 : 1) + (((line * 7 + room.ra0) & 1) == 0 ? 2 : 0);
            // For sx > 1 the origin is not the lowest cell, so the scan takes one extra step each
            // way. The check below keeps every cell inside aMin..aMax.
            for (int along = aMin - 1; along <= aMax + 1; along++) {
                int ox = alongX ? along : line, oz = alongX ? line : along;
                int[][] cells = cells(d, facing, ox, oz);
                boolean ok = true;
                int lo = Integer.MAX_VALUE, hi = Integer.MIN_VALUE;
                for (int[] c : cells) {
                    int a = alongX ? c[0] : c[2];
                    ok &= a >= aMin && a <= aMax;
                    lo = Math.min(lo, a);
                    hi = Math.max(hi, a);
                }
                if (!ok || !usable(room, d, cells) || !rowOpen(room, d, facing, ox, oz, -1) || !rowOpen(room, d, facing, ox, oz, d.sz))
                    continue;
                Placed p = make(d, facing, ox, oz, "row");
                p.row = true;
                p.axisA = alongX;
                p.line = line;
                // lo and hi are the outermost cells along the row axis; cap puts its end pieces at
                // lo−1 and hi+1.
                p.lo = lo;
                p.hi = hi;
                // −100 per line makes any fit on an earlier line beat every later line. Within a
                // line, positions nearer the packing end score higher, so rows fill from that end.
                double s = deck - 100 * li - (toMin ? lo - aMin : aMax - hi) + r.nextDouble() * 0.6;
                keepRows(room, p, true, false);
                add(out, p, s);
            }
        }
    }

    /** Frei auf dem Boden mit einem offenen Gürtel rundum (Ebene 0 und 1, ohne Tag 1); nah an der
     *  Raummitte bevorzugt, ebenso eine Ausrichtung längs der Raum-Längsseite. */
    private static void freeLike(Room room, Mode mode, double deck, Def d, List<Placed> have, SplittableRandom r, List<Cand> out) {
        double hx = (room.ra0 + room.ra1) / 2.0, hz = (room.rd0 + room.rd1) / 2.0;
        boolean wide = room.width() >= room.depth();
        for (int facing = 0; facing < 4; facing++)
            for (int ox = room.ra0 - d.sx; ox <= room.ra1 + d.sx; ox++)
                for (int oz = room.rd0 - d.sz; oz <= room.rd1 + d.sz; oz++) {
                    int[][] cells = cells(d, facing, ox, oz);
                    if (!usable(room, d, cells) || inSpine(room, cells))
                        continue;
                    // This is the bounding box of all cells; the belt check below treats the whole
                    // box as inside, not only the cells.
                    int x0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE, z0 = Integer.MAX_VALUE, z11 = Integer.MIN_VALUE;
                    for (int[] c : cells) {
                        x0 = Math.min(x0, c[0]);
                        x1 = Math.max(x1, c[0]);
                        z0 = Math.min(z0, c[2]);
                        z11 = Math.max(z11, c[2]);
                    }
                    boolean ok = true;
                    for (int x = x0 - 1; x <= x1 + 1 && ok; x++)
                        for (int z = z0 - 1; z <= z11 + 1 && ok; z++) { // Abstands-Gürtel
                            boolean inside = x >= x0 && x <= x1 && z >= z0 && z <= z11;
                            // open() is false outside the inner room, so the belt, and with it the
                            // machine, stays one cell off every wall.
                            if (!inside && (!room.open(0, x, z) || !room.open(1, x, z) || room.tag(0, x, z) == 1))
                                ok = false;
                        }
                    if (!ok)
                        continue;
                    Placed p = make(d, facing, ox, oz, "free");
                    // Example: a centre 4 cells off costs 1.4, about the random range 0.8 plus the
                    // 0.6 alignment bonus.
                    double s = deck - 0.35 * Math.hypot((x0 + x1) / 2.0 - hx, (z0 + z11) / 2.0 - hz) + r.nextDouble() * 0.8;
                    // A square footprint counts as long along a, so it gets the bonus only in
                    // rooms at least as wide as deep.
                    if ((x1 - x0 >= z11 - z0) == wide)
                        s += 0.6;
                    keepRows(room, p, true, true);
                    add(out, p, s);
                }
    }

    /** Theke mit Frontrichtung 2 in den Reihen rd0+1..rd0+3, Reihen davor und dahinter offen, nicht
     *  vor einer Tür; rd0+2 bevorzugt, dann rd0+3, größerer Türabstand leicht abgewertet. */
    private static void till(Room room, Mode mode, double deck, Def d, SplittableRandom r, List<Cand> out) {
        int facing = 2;
        // Facing 2 points +d into the room and depth rows run toward rd0; with sz = 2 at oz =
        // rd0+1, the back row is rd0. Math.min stops shallow rooms scanning past rd1.
        for (int oz = room.rd0 + 1; oz <= Math.min(room.rd1, room.rd0 + 3); oz++)
            for (int ox = room.ra0; ox <= room.ra1; ox++) {
                int[][] cells = cells(d, facing, ox, oz);
                if (!usable(room, d, cells) || !rowOpen(room, d, facing, ox, oz, -1) || !rowOpen(room, d, facing, ox, oz, d.sz))
                    continue;
                boolean block = false;
                int x0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE;
                for (int[] c : cells) {
                    x0 = Math.min(x0, c[0]);
                    x1 = Math.max(x1, c[0]);
                    for (int door : room.doors)
                        block |= Math.abs(c[0] - door) < 2;
                }
                if (block)
                    continue;
                int dist = Integer.MAX_VALUE;
                for (int[] c : cells)
                    for (int door : room.doors)
                        dist = Math.min(dist, Math.abs(c[0] - door));
                // With no doors, dist 2 makes the distance penalty zero.
                if (room.doors.length == 0)
                    dist = 2;
                // Example: oz = rd0+2 with the nearest door 5 columns away scores deck + 2 − 1.05
                // plus a random part below 0.7.
                double s = deck + (oz == room.rd0 + 2 ? 2 : oz == room.rd0 + 3 ? 1 : 0) - 0.35 * (dist - 2)
                        + r.nextDouble() * 0.7;
                Placed p = make(d, facing, ox, oz, "till");
                keepRows(room, p, true, false);
                add(out, p, s);
            }
    }

    /** Theke an den Seitenwänden (Frontrichtung 1 und 3) in den Reihen rd0+2..rd0+4, mit Wand dahinter;
     *  etwas schwächer als {@link #till}. */
    private static void tillSide(Room room, Mode mode, double deck, Def d, SplittableRandom r, List<Cand> out) {
        // Facing 1 at ra0 and facing 3 at ra1 both point into the room.
        for (int facing = 1; facing <= 3; facing += 2) {
            int ox = facing == 1 ? room.ra0 : room.ra1;
            // ox is fixed on the wall column and depth rows run away from the front, into the
            // wall. So only sz = 1 defs pass usable here.
            for (int oz = room.rd0 + 2; oz <= Math.min(room.rd1 - 1, room.rd0 + 4); oz++) {
                int[][] cells = cells(d, facing, ox, oz);
                if (!usable(room, d, cells) || !backWall(room, d, facing, ox, oz, true) || !rowOpen(room, d, facing, ox, oz, -1))
                    continue;
                boolean block = false;
                int dist = Integer.MAX_VALUE;
                for (int[] c : cells)
                    for (int door : room.doors) {
                        block |= Math.abs(c[0] - door) <= 1 && c[2] <= room.rd0 + 1;
                        dist = Math.min(dist, Math.abs(c[0] - door));
                    }
                if (block)
                    continue;
                if (room.doors.length == 0)
                    dist = 2;
                Placed p = make(d, facing, ox, oz, "till");
                keepRows(room, p, false, false);
                // Base −1 plus at most +1 for row rd0+2, so at best a side till ties with a front
                // till on rd0+1, before the random and distance terms.
                add(out, p, deck - 1 + (oz == room.rd0 + 2 ? 1 : 0) - 0.3 * Math.max(0, dist - 2) + r.nextDouble() * 0.5);
            }
        }
    }

    /** Je Tür ein Kandidat aus bis zu zwei Stücken links und rechts davon in der vordersten Reihe;
     *  mehr Stücke geben höhere Güte. */
    private static void gates(Room room, Mode mode, double deck, Def d, List<Cand> out) {
        for (int door : room.doors) {
            Cand cand = new Cand();
            // The left piece at door−1 faces 1 (+a) and the right piece at door+1 faces 3 (−a);
            // both sit on row rd0 and face the door column.
            for (int[] hs : new int[][] {{door - 1, 1}, {door + 1, 3}}) {
                if (!usable(room, d, cells(d, hs[1], hs[0], room.rd0)) || !rowOpen(room, d, hs[1], hs[0], room.rd0, -1))
                    continue;
                Placed p = make(d, hs[1], hs[0], room.rd0, "gates");
                keepRows(room, p, false, false);
                cand.items.add(p);
            }
            if (!cand.items.isEmpty()) {
                // +10 per piece: a pair outranks a single and offsets one later mode rung.
                cand.score = deck + 10 * cand.items.size();
                out.add(cand);
            }
        }
    }

    /** Abschluss an beiden Enden einer schon gesetzten Reihe (row); nur für 1×1-Defs. */
    private static void cap(Room room, Mode mode, double deck, Def d, List<Placed> have, SplittableRandom r, List<Cand> out) {
        // With sx = sz = 1, the origin is the single floor cell.
        if (d.sx != 1 || d.sz != 1)
            return;
        for (Placed rr : have) {
            if (!rr.row)
                continue;
            for (int end = 0; end < 2; end++) {
                int a = end == 0 ? rr.lo - 1 : rr.hi + 1;
                // The end piece faces outward from the row: the low end gets 3 (−a) or 0 (−d), the
                // high end 1 (+a) or 2 (+d).
                int facing = rr.axisA ? (end == 0 ? 3 : 1) : (end == 0 ? 0 : 2);
                int ox = rr.axisA ? a : rr.line, oz = rr.axisA ? rr.line : a;
                int aMin = rr.axisA ? room.ra0 + 2 : room.rd0 + 3, aMax = rr.axisA ? room.ra1 - 2 : room.rd1 - 2;
                if (a < aMin || a > aMax || !usable(room, d, cells(d, facing, ox, oz)) || !rowOpen(room, d, facing, ox, oz, -1))
                    continue;
                Placed p = make(d, facing, ox, oz, "cap");
                keepRows(room, p, false, false);
                add(out, p, deck + r.nextDouble());
            }
        }
    }

    /** «ahead:id»: zwei Schritte vor der zuletzt gesetzten Maschine {@code id}, gleiche Frontrichtung,
     *  quer bis ±2 versetzt; nah an der Mitte bevorzugt. */
    private static void ahead(Room room, Mode mode, double deck, Def d, List<Placed> have, SplittableRandom r, List<Cand> out) {
        Placed tab = null;
        for (Placed pp : have)
            if (pp.def.id.equals(mode.arg))
                tab = pp; // die zuletzt gesetzte gilt
        if (tab == null)
            return; // Referenz muss schon stehen
        int facing = tab.f, rightA = DA[facing], rightD = DD[facing], lineA = -rightD, lineD = rightA;
        int oA = tab.aa + 2 * rightA, oD = tab.ad + 2 * rightD;
        for (int p = -2; p <= 2; p++) {
            int ox = oA + p * lineA, oz = oD + p * lineD;
            int[][] cells = cells(d, facing, ox, oz);
            if (!usable(room, d, cells) || !rowOpen(room, d, facing, ox, oz, -1) || !rowOpen(room, d, facing, ox, oz, d.sz) || inSpine(room, cells))
                continue;
            Placed c = make(d, facing, ox, oz, "ahead");
            keepRows(room, c, true, false);
            // Each across step costs 0.4, more than the random range 0.3, so a usable spot
            // straight ahead always wins.
            add(out, c, deck - 0.4 * Math.abs(p) + r.nextDouble() * 0.3);
        }
    }

    /** Wand hinter der hintersten Reihe über die ganze Breite; ab zwei Etagen kein Fenster, außer mit {@code win}. */
    private static boolean backWall(Room room, Def d, int f, int ox, int oz, boolean win) {
        int half = d.sx / 2;
        for (int u = -half; u < d.sx - half; u++) {
            int[] k = rowCell(f, ox, oz, u, d.sz - 1);
            // Looks up the wall bit for side f on the hindmost row's cells. spot sets the wall bit
            // for windows too, so a window counts as a wall here.
            if (!room.wallBehind(k[0], k[1], f))
                { why(6); return false; }
            // Single-level defs may stand in front of windows; taller ones only with win.
            if (d.sy >= 2 && !win && room.windowBehind(k[0], k[1], f))
                { why(7); return false; }
        }
        return true;
    }
}
