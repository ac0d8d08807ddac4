/*
 * Thins out furniture loot by how densely loot compartments are packed. merke records, per thread,
 * the keep fractions of the 16×16×16 cube around a container. ausgeduennt then draws a seed-based
 * number for each compartment and drops loot whose draw is at or above its group's fraction. A
 * cube's fractions come from bestand, which sums per-block-state group weights from furniture
 * profiles and cell counts, and from anteile, which scales each group to its budget and then the
 * non-valuable groups to the total budget. The caches live in concurrent maps that welt empties
 * when a different server appears, and merke must run on the same thread before ausgeduennt or
 * nieLeer.
 */
package de.calsator.leistung;

import com.ixnovik.immersiveloot.FurnitureProfile;
import com.ixnovik.immersiveloot.ProfileRegistry;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * Duennt Beute in Moebeln aus, wenn ein 16er-Wuerfel mehr belegte Beutefaecher enthaelt,
 * als das Budget je Gruppe und insgesamt erlaubt.
 *
 * <p>Ausschalten mit {@code -Db7.beutedichte=aus}, Budget je Gruppe mit
 * {@code -Db7.beutedichte.<gruppe>=<wert>}.
 */
public final class Beutedichte {
    private Beutedichte() {}

    /** Budget je 16er-Wuerfel und Gruppe; "*" gilt fuer alle uebrigen Gruppen, "gesamt" fuer die
     *  Summe der nicht wertvollen Gruppen. */
    private static final Map<String, Double> BUDGET = new ConcurrentHashMap<>();
    static {
        BUDGET.put("laden_essen", 5.0);
        BUDGET.put("kueche", 5.0);
        BUDGET.put("medizin", 2.0);
        BUDGET.put("*", 3.0);
        // budget also looks up "gesamt" by name, so a command entry or the system property
        // b7.beutedichte.gesamt overrides this default.
        BUDGET.put("gesamt", 10.0);
    }
    /**
     * Filled only by budgets, which swaps in a whole new map, so readers see either the old set of
     * overrides or the new one.
     */
    private static volatile Map<String, Double> ueber = Map.of();
    /** Aus per {@code -Db7.beutedichte=aus}. */
    private static volatile boolean aus = "aus".equalsIgnoreCase(System.getProperty("b7.beutedichte", ""));

    // ===== Gruppen und Gewichte =====

    /** Gruppenname zu fester Stelle im Gewichtsfeld. */
    private static final Map<String, Integer> GRUPPE = new ConcurrentHashMap<>();
    /**
     * Index i holds the group whose number is i; entries are only appended, so numbers stored in
     * cached weight arrays stay valid.
     */
    private static final List<String> GRUPPEN = new CopyOnWriteArrayList<>();
    /** Gewichtsfeld je Blockzustand: belegte Beutefaecher je Gruppe, auf die Zellen der
     *  Maschine umgelegt. */
    private static final Map<BlockState, float[]> GEWICHT = new ConcurrentHashMap<>();
    /**
     * Shared weight for blocks without counted compartments; bestand and bericht skip every
     * zero-length array.
     */
    private static final float[] KEINS = new float[0];
    /**
     * A separate empty array compared by identity in ausgeduennt and nieLeer, so it must not be
     * the same instance as KEINS.
     */
    private static final float[] NIE_LEER = new float[0];

    /** Ob der Block das Tag {@code b7_loot:vanish_when_empty} traegt. */
    private static final Map<Block, Boolean> VERSCHWINDET = new ConcurrentHashMap<>();

    /** Zellenzahl je Block aus der b7_machine-Datei (Produkt von "size"), sonst 1. */
    private static final Map<Block, Integer> ZELLEN = new ConcurrentHashMap<>();

    /** Je 16^3-Wuerfel der Anteil je Gruppe, mit dem Beute erhalten bleibt. */
    private static final Map<Long, float[]> WUERFEL = new ConcurrentHashMap<>();

    /** Welt je Dimensionsname. */
    private static final Map<String, ServerLevel> WELT = new ConcurrentHashMap<>();
    /**
     * The server the caches belong to; welt compares it by identity to notice a server change.
     */
    private static volatile MinecraftServer fuer;

    /** Je Thread die Anteile des Wuerfels, aus dem gerade Beute kommt. */
    private static final ThreadLocal<float[][]> AKTUELL = ThreadLocal.withInitial(() -> new float[1][]);

    /**
     * Set after the first log line so the activation message and the error warning each appear
     * once.
     */
    private static volatile boolean gemeldet;
    private static volatile boolean fehlerGemeldet;
    /**
     * GEFRAGT counts compartments whose group fraction was below 1, GEDUENNT those actually
     * emptied; stand reports both.
     */
    private static final java.util.concurrent.atomic.AtomicLong GEFRAGT = new java.util.concurrent.atomic.AtomicLong();
    private static final java.util.concurrent.atomic.AtomicLong GEDUENNT = new java.util.concurrent.atomic.AtomicLong();

    /**
     * Valuable groups still get their own budget in anteile, but they are left out of the
     * total-budget sum and its scaling.
     */
    private static boolean wertvoll(String g) {
        return g.startsWith("secure") || g.startsWith("weapons") || g.startsWith("ammunition")
            || g.startsWith("military") || g.startsWith("law_enforcement") || g.endsWith("_accessories")
            || g.startsWith("valuables") || g.startsWith("fracht");
    }

    /** Fasst Beutetabellen zu Gruppen zusammen: "_tier_..." und "_one"/"_two" fallen weg,
     *  Essen, Kueche und Medizin werden zusammengelegt. */
    static String gruppeVon(String name) {
        // A null table name becomes group "?", which gets a number and the "*" budget like any
        // other unknown group.
        if (name == null) return "?";
        String g = name;
        // The "_tier_" cut comes first so the suffix check can see "_one"/"_two"; for example
        // "kitchen_one_tier_2" becomes "kitchen_one", then "kitchen", then "kueche".
        int i = g.indexOf("_tier_");
        if (i >= 0) g = g.substring(0, i);
        if (g.endsWith("_one") || g.endsWith("_two")) g = g.substring(0, g.length() - 4);
        if (g.startsWith("food") || g.startsWith("vending")) return "laden_essen";
        if (g.startsWith("kitchen") || g.startsWith("refrigerated") || g.startsWith("frozen")) return "kueche";
        if (g.startsWith("medical")) return "medizin";
        return g;
    }

    /**
     * Double-checked: the concurrent map serves the fast path, and the recheck under the lock
     * stops two threads from giving one name two numbers; the number is the list size before the
     * append, so GRUPPEN.get(n) returns the name.
     */
    private static int nummer(String g) {
        Integer n = GRUPPE.get(g);
        if (n != null) return n;
        synchronized (GRUPPEN) {
            n = GRUPPE.get(g);
            if (n == null) {
                n = GRUPPEN.size();
                GRUPPEN.add(g);
                GRUPPE.put(g, n);
            }
            return n;
        }
    }

    /** Budget in der Reihenfolge: Befehl, Systemeigenschaft, Vorgabe, Stern aus Befehl, Stern aus Vorgabe. */
    private static double budget(String g) {
        Double b = ueber.get(g);
        if (b != null) return b;
        String s = System.getProperty("b7.beutedichte." + g);
        // An unparsable property value falls through to the built-in default.
        if (s != null) try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException ignoriert) {
        }
        Double p = BUDGET.get(g);
        if (p != null) return p;

        // BUDGET keeps its "*" entry from the static block, so this fallback never unboxes null.
        Double stern = ueber.get("*");
        return stern != null ? stern : BUDGET.get("*");
    }

    // ===== Treffer =====

    /** Merkt fuer den aktuellen Thread die Anteile des Wuerfels um {@code pos}; Moebel, die
     *  leer verschwinden, werden als nie leer markiert. */
    public static void merke(String dim, BlockPos pos) {
        // Clearing first means an early return (switched off, null position, failure) never reuses
        // the cube from this thread's previous container.
        float[][] merker = AKTUELL.get();
        merker[0] = null;
        if (aus) return;
        try {
        if (pos != null && dim != null) {
            ServerLevel lv = welt(dim);
            if (lv != null) {
                // getChunkNow only returns an already loaded chunk; if it is null, the tag check
                // is skipped and the cube lookup decides.
                LevelChunk chunk = lv.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
                if (chunk != null && verschwindet(chunk.getBlockState(pos))) {
                    merker[0] = NIE_LEER;
                    return;
                }
            }
            // Null when the world or chunk is unavailable; ausgeduennt then keeps the loot.
            merker[0] = wuerfel(dim, pos.getX(), pos.getY(), pos.getZ());
        }
        } catch (Throwable t) {
            // Only the first failure is logged; the marker stays null, so this loot is not
            // thinned.
            if (!fehlerGemeldet) { fehlerGemeldet = true; B7Leistung.LOGGER.warn("B7LEISTUNG Beutedichte: Bestand nicht ermittelbar, Beute bleibt unveraendert", t); }
        }
    }

    /** {@code true}: diese Beute wird wegen Dichte weggelassen. Der Zug haengt nur vom Seed ab. */
    public static boolean ausgeduennt(long seed, String kistengruppe) {
        float[] merker = AKTUELL.get()[0];
        if (merker == null || merker == NIE_LEER) return false;
        int n = nummer(gruppeVon(kistengruppe));
        // A group numbered beyond the array (first seen after the cube was computed) or with
        // fraction at least 1 is never thinned.
        if (n >= merker.length || merker[n] >= 1f) return false;
        GEFRAGT.incrementAndGet();
        // gleichverteilter Zug in [0, 1) aus dem Seed
        double zug = (misch(seed ^ 0x6a09e667f3bcc909L) >>> 11) * 0x1p-53;
        // Loot is kept with probability equal to the fraction: with 0.4, draws below 0.4 keep and
        // draws of 0.4 or more empty the compartment.
        if (zug < merker[n]) return false;
        GEDUENNT.incrementAndGet();
        if (!gemeldet) {
            gemeldet = true;
            B7Leistung.LOGGER.info("B7LEISTUNG Beutedichte aktiv: Beute richtet sich nach dem Raum (Budget je 16er-Wuerfel: Laden-Essen {}, Kueche {}, Medizin {}, sonst je Gruppe {}, zusammen {})",
                budget("laden_essen"), budget("kueche"), budget("medizin"), budget("*"), budget("gesamt"));
        }
        return true;
    }

    private static boolean verschwindet(BlockState zustand) {
        // Cached per Block, not per state; a failed tag read is cached as false too.
        Boolean hit = VERSCHWINDET.get(zustand.getBlock());
        if (hit == null) {
            boolean treu = false;
            try {
                treu = zustand.getBlock().builtInRegistryHolder()
                    .tags().anyMatch(t -> "b7_loot:vanish_when_empty".equals(String.valueOf(t.location())));
            } catch (Throwable t) {
                // ohne lesbare Tags gilt der Block als nicht verschwindend
            }
            hit = treu;
            VERSCHWINDET.put(zustand.getBlock(), hit);
        }
        return hit;
    }

    /** Ob die aktuelle Beute aus einem Moebel kommt, das leer verschwindet. */
    public static boolean nieLeer() {
        return AKTUELL.get()[0] == NIE_LEER;
    }

    /** SplitMix64-Mischfunktion. */
    private static long misch(long seed) {
        long z = (seed ^ (seed >>> 30)) * 0xbf58476d1ce4e5b9L;
        z = (z ^ (z >>> 27)) * 0x94d049bb133111ebL;
        return z ^ (z >>> 31);
    }

    // ===== Welt =====

    static void serverEnde(MinecraftServer s) {
        // Only the server the caches belong to clears them here; weights, cell counts and tag
        // results stay until welt sees a new server.
        if (fuer == s) { fuer = null; WELT.clear(); WUERFEL.clear(); }
    }

    private static ServerLevel welt(String dim) {
        MinecraftServer s = LastBruecke.server();
        if (s == null) return null;
        // Weights, cell counts and tags belong to the previous server's block states, so every
        // cache is dropped, not only worlds and cubes.
        if (s != fuer) { // neuer Server: alle Merker verwerfen
            fuer = s;
            WELT.clear(); WUERFEL.clear(); GEWICHT.clear(); ZELLEN.clear(); VERSCHWINDET.clear();
        }
        ServerLevel lv = WELT.get(dim);
        if (lv != null) return lv;
        // Matches the string form of each dimension key by suffix; a miss returns null without
        // caching, so the scan repeats on the next call.
        String ende = "/ " + dim + "]"; // Dimensionsschluessel enden auf "/ name]"
        for (ServerLevel l : s.getAllLevels()) {
            if (String.valueOf(l.dimension()).endsWith(ende)) {
                WELT.put(dim, l);
                return l;
            }
        }
        return null;
    }

    private static float[] wuerfel(String dim, int x, int y, int z) {
        ServerLevel lv = welt(dim);
        if (lv == null) return null;
        // The shift is a floor division, so x = -1 lies in cube -1, not cube 0.
        return wuerfel(lv, dim, x >> 4, y >> 4, z >> 4);
    }

    private static float[] wuerfel(ServerLevel lv, String dim, int cx, int cy, int cz) {
        // The low byte of the name hash sits in bits 56–63, cx in bits 34–55, cz in bits 12–33 and
        // cy in bits 0–11.
        long schluessel = ((long) (dim.hashCode() & 0xff)) << 56
            ^ ((long) (cx & 0x3fffff)) << 34 ^ ((long) (cz & 0x3fffff)) << 12 ^ (cy & 0xfff);
        float[] hit = WUERFEL.get(schluessel);
        if (hit != null) return hit;
        float[] bestand = bestand(lv, cx, cy, cz);
        // An unloaded chunk gives null and nothing is cached, so the cube is counted again once
        // the chunk is loaded.
        if (bestand == null) return null;
        float[] d = anteile(bestand);
        // Above 60,000 cubes the whole cache is dropped before inserting, which keeps memory
        // bounded.
        if (WUERFEL.size() > 60_000) WUERFEL.clear();
        WUERFEL.put(schluessel, d);
        return d;
    }

    /** Summe der Gewichte aller Bloecke im Wuerfel; {@code null}, wenn der Chunk nicht geladen ist. */
    private static float[] bestand(ServerLevel lv, int cx, int cy, int cz) {
        LevelChunk chunk = lv.getChunkSource().getChunkNow(cx, cz);
        if (chunk == null) return null;
        LevelChunkSection[] sections = chunk.getSections();
        int idx = chunk.getSectionIndex(cy << 4);
        // At least 8 slots, and 4 beyond the current group count; anteile gives slots without a
        // group name the "*" budget.
        float[] bestand = new float[Math.max(8, GRUPPEN.size() + 4)]; // Rand fuer spaeter hinzukommende Gruppen
        // A missing or all-air section returns all zeros, which anteile turns into fraction 1
        // everywhere.
        if (idx < 0 || idx >= sections.length) return bestand;
        LevelChunkSection section = sections[idx];
        if (section == null || section.hasOnlyAir()) return bestand;
        for (int yy = 0; yy < 16; yy++) {
            for (int zz = 0; zz < 16; zz++) {
                for (int xx = 0; xx < 16; xx++) {
                    BlockState state = section.getBlockState(xx, yy, zz);
                    if (state.isAir()) continue;
                    float[] g = GEWICHT.get(state);
                    if (g == null) {
                        g = gewicht(state);
                        GEWICHT.put(state, g);
                    }
                    if (g.length == 0) continue;
                    // Grows the sum when a weight array is longer than the current one.
                    if (g.length > bestand.length) bestand = Arrays.copyOf(bestand, g.length + 4);
                    for (int gz = 0; gz < g.length; gz++) bestand[gz] += g[gz];
                }
            }
        }
        return bestand;
    }

    private static float[] gewicht(BlockState state) {
        FurnitureProfile profil = ProfileRegistry.forState(state);
        // Furniture that vanishes when empty adds nothing to the density, matching merke, which
        // exempts it from thinning.
        if (profil == null || verschwindet(state)) return KEINS;
        List<FurnitureProfile.Compartment> faecher = profil.compartments();
        int n = faecher == null ? 0 : faecher.size();
        if (n == 0) return KEINS;
        // erst Nummern holen und Feldgroesse bestimmen, dann summieren
        boolean automat = false;
        int[] gruppen = new int[n];
        int top = 0;
        for (int f = 0; f < n; f++) {
            String tabelle = faecher.get(f).lootProfile();
            // One vending compartment marks the whole block as a vending machine.
            if (tabelle != null && tabelle.startsWith("vending")) automat = true;
            int nr = nummer(gruppeVon(tabelle));
            gruppen[f] = nr;
            if (nr > top) top = nr;
        }
        // Gewicht waechst mit der Faecherzahl, gedeckelt; Automaten zaehlen staerker
        double grundrahmen = automat ? 4.0 : 3.0;
        // Five ordinary compartments give min(3, 1 + 4·0.15) = 1.6, and five vending ones give
        // 2.4; the cap is reached at 15 ordinary or 10 vending compartments.
        double spanne = Math.min(grundrahmen, 1.0 + (n - 1) * (automat ? 0.35 : 0.15));
        // Dividing by the cell count spreads the weight over the machine's cells: 1.6 in a 2×1×2
        // machine gives 0.4 per block.
        double skalar = spanne / zellen(state.getBlock());
        float[] g = new float[top + 1];
        for (int f = 0; f < n; f++) {
            // Each compartment adds an equal share to its group, and shared groups add up: 0.4
            // over 5 compartments is 0.08 each.
            g[gruppen[f]] += (float) (skalar / n);
        }
        return g;
    }

    /** Zellenzahl des Blocks: Produkt der "size"-Eintraege aus {@code /data/<ns>/b7_machine/<name>.json}, sonst 1. */
    private static int zellen(Block block) {
        // The result is cached, including the fallback of 1.
        Integer hit = ZELLEN.get(block);
        if (hit != null) return hit;
        int zellen = 1;
        try {
            String id = String.valueOf(BuiltInRegistries.BLOCK.getKey(block));
            int doppel = id.indexOf(':');
            if (doppel > 0) {
                String ort = "/data/" + id.substring(0, doppel) + "/b7_machine/" + id.substring(doppel + 1) + ".json";
                try (java.io.InputStream in = block.getClass().getResourceAsStream(ort)) {
                    if (in != null) {
                        com.google.gson.JsonObject vermerk = com.google.gson.JsonParser
                            .parseReader(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8))
                            .getAsJsonObject();
                        if (vermerk.has("size")) {
                            com.google.gson.JsonArray schuh = vermerk.getAsJsonArray("size");
                            zellen = 1;
                            for (int i = 0; i < schuh.size(); i++) {
                                // Entries below 1 count as 1, so size [2, 0, 3] gives 6 cells.
                                zellen *= Math.max(1, schuh.get(i).getAsInt());
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // A missing or malformed file counts as one cell, and that value is cached like any
            // other.
            zellen = 1; // ohne lesbare Datei zaehlt der Block als eine Zelle
        }
        ZELLEN.put(block, zellen);
        return zellen;
    }

    /** Anteil je Gruppe, mit dem Beute erhalten bleibt. Wertvolle Gruppen zaehlen nicht zum Gesamtbudget. */
    private static float[] anteile(float[] bestand) {
        float[] d = new float[bestand.length];
        double starkbeute = 0;
        for (int g = 0; g < d.length; g++) {
            double zuteil = g < GRUPPEN.size() ? budget(GRUPPEN.get(g)) : budget("*");
            // A group within its budget keeps everything; a sum of 8 against budget 5 keeps 5/8 =
            // 0.625.
            d[g] = bestand[g] <= zuteil ? 1f : (float) (zuteil / bestand[g]);
            // Only the capped amounts of non-valuable groups count toward the total budget.
            if (g >= GRUPPEN.size() || !wertvoll(GRUPPEN.get(g))) starkbeute += Math.min(bestand[g], zuteil);
        }
        double zuteilgesamt = budget("gesamt");
        // Capped sums of 5, 5 and 3 give 13 > 10, so every non-valuable fraction is multiplied by
        // 10/13.
        if (starkbeute > zuteilgesamt) {
            for (int g = 0; g < d.length; g++) {
                if (g >= GRUPPEN.size() || !wertvoll(GRUPPEN.get(g))) d[g] *= (float) (zuteilgesamt / starkbeute);
            }
        }
        return d;
    }

    // ===== Schalter und Befehle =====

    public static void schalter(boolean an) {
        aus = !an;
        // Cached fractions depend on the old setting; each thread's marker is reset at its next
        // merke.
        WUERFEL.clear();
    }

    /** Liste der Form {@code gruppe=wert,gruppe=wert}; ersetzt alle vorigen Werte. Leerer Text raeumt die Vorgabe ab. */
    public static void budgets(String liste) {
        Map<String, Double> neu = new HashMap<>();
        // Entries without a name before "=" or with an unparsable number are skipped; null or
        // empty text leaves no overrides.
        if (liste != null) for (String eintrag : liste.split(",")) {
            int gl = eintrag.indexOf('=');
            if (gl > 0) try {
                neu.put(eintrag.substring(0, gl).trim(), Double.parseDouble(eintrag.substring(gl + 1).trim()));
            } catch (NumberFormatException ohne) {
            }
        }
        ueber = neu;
        // Fractions depend on the budgets, so cached cubes are recomputed with the new values.
        WUERFEL.clear();
    }

    public static String stand() {
        return "Faecher gefragt (in dichten Wuerfeln) " + GEFRAGT.get() + ", davon wegen Dichte leer "
            + GEDUENNT.get() + ", Wuerfel im Merker " + WUERFEL.size();
    }

    /** Bericht ueber belegte Beutefaecher im Bereich; je Gruppe als "ohne/mit Regel". */
    public static String bericht(ServerLevel lv, int x1, int y1, int z1, int x2, int y2, int z2) {
        String dim = String.valueOf(lv.dimension());
        int trenn = dim.lastIndexOf("/ ");
        // Takes the text between the last "/ " and the closing bracket, the same form welt
        // searches for and wuerfel hashes.
        String dimName = trenn >= 0 ? dim.substring(trenn + 2, dim.length() - 1) : dim;
        welt(dimName); // erkennt einen Serverwechsel und leert dann die Merker
        // Only 64 slots, so groups numbered 64 or higher are left out of the report.
        double[] voll = new double[64], rest = new double[64]; // belegte Faecher ohne/mit Beutedichte, je Gruppe
        int wuerfel = 0, ausgeduennt = 0;
        Set<Long> gesehen = new HashSet<>();
        for (int bx = x1; bx <= x2; bx++) {
            for (int bz = z1; bz <= z2; bz++) {
                LevelChunk chunk = lv.getChunkSource().getChunkNow(bx >> 4, bz >> 4);
                if (chunk == null) continue;
                for (int y = y1; y <= y2; y++) {
                    int idx = chunk.getSectionIndex(y);
                    LevelChunkSection[] sections = chunk.getSections();
                    // Block columns in unloaded chunks and empty sections are skipped.
                    if (idx < 0 || idx >= sections.length || sections[idx] == null || sections[idx].hasOnlyAir()) continue;
                    BlockState state = sections[idx].getBlockState(bx & 15, y & 15, bz & 15);
                    if (state.isAir()) continue;
                    float[] g = GEWICHT.get(state);
                    if (g == null) {
                        g = gewicht(state);
                        GEWICHT.put(state, g);
                    }
                    if (g.length == 0) continue;
                    float[] merker = wuerfel(lv, dimName, bx >> 4, y >> 4, bz >> 4);
                    // Each cube is counted once; it counts as thinned if any group fraction is
                    // below 1.
                    if (gesehen.add(((long) (bx >> 4) << 40) ^ ((long) (bz >> 4 & 0xfffff) << 20) ^ (y >> 4 & 0xfffff))) {
                        wuerfel++;
                        if (merker != null) for (float v : merker) {
                            if (v < 1f) { ausgeduennt++; break; }
                        }
                    }
                    for (int i = 0; i < g.length && i < 64; i++) {
                        voll[i] += g[i];
                        // A missing cube or group slot counts as unthinned, so its weight appears
                        // in full on both sides.
                        rest[i] += g[i] * (merker == null || i >= merker.length ? 1f : merker[i]);
                    }
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        double vollGes = 0, restGes = 0;
        for (int i = 0; i < GRUPPEN.size() && i < 64; i++) {
            // Only groups with weight are listed, each as "name=without/with", for example
            // "kueche=6.0/5.0"; the totals include the valuable groups.
            if (voll[i] > 0) {
                vollGes += voll[i];
                restGes += rest[i];
                sb.append(' ').append(GRUPPEN.get(i)).append('=')
                    .append(String.format(java.util.Locale.ROOT, "%.1f/%.1f", voll[i], rest[i]));
            }
        }
        return "DICHTE Wuerfel mit Beutemoebeln " + wuerfel + " (davon ausgeduennt " + ausgeduennt
            + ") | belegte Faecher ohne/mit Regel: gesamt=" + String.format(java.util.Locale.ROOT, "%.1f/%.1f", vollGes, restGes)
            + sb;
    }
}
