/*
 * Holds the shop catalogue and the shop telemetry as static state, filled once in the static
 * initializer: per-kind product lists and counter entries read from shops.json, machine state
 * weights handed to Machines, and a table of five-value boxes keyed by namespaced block id.
 * Callers pick a kind with decide(seed), then read list(kind) and counter(kind), which filter each
 * entry down to registered blocks and cache the result. Placement code reports through the
 * counters and the debug log methods, and stats() renders all counters into one line. The loaded
 * maps are only written during class initialization and only read afterwards.
 */
package de.ixvenia.b7overgrowth.gen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Shop kind catalogue: product lists and counter entries per kind (from
// shops.json), item boxes, and the shop furnishing telemetry.

public final class ShopKinds {
    private ShopKinds() {}

    /**
     * Read once at class load; with the property unset the value is 95, and a non-numeric value
     * also falls back to 95.
     */
    public static final int GATE_PERCENT = Integer.getInteger("b7.overgrowth.gatePercent", 95);
    /**
     * True unless the property is exactly "false" in any letter case; a value such as "no" or "0"
     * still leaves it true.
     */
    public static final boolean GATE_BEHIND_SIGN = !"false".equalsIgnoreCase(
            System.getProperty("b7.overgrowth.gateBehindSign", "true"));
    // Gate telemetry counters.
    public static final java.util.concurrent.atomic.AtomicLong GATE_DOOR_OUT =
            new java.util.concurrent.atomic.AtomicLong();
    public static final java.util.concurrent.atomic.AtomicLong GATE_DOOR_IN =
            new java.util.concurrent.atomic.AtomicLong();
    public static final java.util.concurrent.atomic.AtomicLong GATE_WINDOWS =
            new java.util.concurrent.atomic.AtomicLong();
    public static final java.util.concurrent.atomic.AtomicLong GATE_SWITCHES =
            new java.util.concurrent.atomic.AtomicLong();
    public static final java.util.concurrent.atomic.AtomicLong GATE_SKIPPED =
            new java.util.concurrent.atomic.AtomicLong();
    public static final java.util.concurrent.atomic.AtomicLong GATE_CAND =
            new java.util.concurrent.atomic.AtomicLong();

    // Garage-door telemetry.
    public static final java.util.concurrent.atomic.AtomicLong GARAGE_ROLL =
            new java.util.concurrent.atomic.AtomicLong();
    public static final java.util.concurrent.atomic.AtomicLong GARAGE_KEPT =
            new java.util.concurrent.atomic.AtomicLong();

    // Counts a garage roll and logs it in debug mode.
    public static void garageRoll(String colour, String f, int x, int z, int sizeX, int sizeZ) {
        // Counted even when DEBUG is off; only the log line depends on it.
        GARAGE_ROLL.incrementAndGet();
        if (DEBUG) {
            LOG.info("B7_GARAGE_ROLL colour={} f={} x={} z={} size={}x{}", colour, f, x, z, sizeX, sizeZ);
        }
    }

    /**
     * Only logs, and only when DEBUG is on; it changes none of the GATE_ counters.
     */
    public static void gate(String kind, String what, String f, int x, int z, int sizeX, int sizeZ) {
        if (DEBUG) {
            LOG.info("B7_GATE kind={} what={} f={} x={} z={} size={}x{}", kind, what, f, x, z, sizeX, sizeZ);
        }
    }

    // Decision telemetry counters.
    public static final AtomicLong DECIDED = new AtomicLong();
    public static final AtomicLong SIGN_MATCHED = new AtomicLong();
    public static final AtomicLong SIGN_REFUSED = new AtomicLong();
    public static final AtomicLong SIGN_GENERIC = new AtomicLong();
    public static final AtomicLong SEATING = new AtomicLong();
    public static final AtomicLong COUNTER_ITEMS = new AtomicLong();

    // Machine placement telemetry, also per machine id.
    public static final AtomicLong MACHINES = new AtomicLong();
    public static final AtomicLong MACHINE_MISS = new AtomicLong();
    public static final Map<String, AtomicLong> MACHINE_BY_ID = new ConcurrentHashMap<>();
    public static void machinePlaced(String id) {
        MACHINES.incrementAndGet();
        // computeIfAbsent on a ConcurrentHashMap creates at most one counter per id, so two
        // threads placing the same new machine both land on the same AtomicLong.
        MACHINE_BY_ID.computeIfAbsent(id, k -> new AtomicLong()).incrementAndGet();
    }

    public static final AtomicLong FALLBACKS = new AtomicLong();

    public static final Set<String> GENERIC = Set.of("kaufmarkt", "kiosk");

    // Kinds filtered out by allowed().
    public static final Set<String> BANNED = Set.of("lotto");
    // Returns the ids without banned ones; the same array when none is banned.
    public static String[] allowed(String[] ids) {
        // Counts first so that when nothing is banned the input array itself comes back without
        // allocating; callers must not expect a copy. Example: {"kiosk","lotto","kaufmarkt"} gives
        // n=2 and a new array {"kiosk","kaufmarkt"} in the original order.
        int n = 0;
        for (String id : ids) if (!BANNED.contains(id)) n++;
        if (n == ids.length) return ids;
        String[] out = new String[n];
        int k = 0;
        for (String id : ids) if (!BANNED.contains(id)) out[k++] = id;
        return out;
    }

    // Decisions per kind ("-" when no kind was decided).
    public static final Map<String, AtomicLong> BY_KIND = new ConcurrentHashMap<>();

    private static final Logger LOG = LoggerFactory.getLogger("B7Overgrowth");
    /**
     * A plain HashMap is enough because writes happen only during class initialization, which the
     * JVM completes before other threads can read the class.
     */
    private static final Map<String, String[]> LISTS = new HashMap<>(); // kind -> [laden, item ids...]
    private static final Map<String, String[]> COUNTER = new HashMap<>(); // kind -> counter entries
    /** Presence-filtered views of the maps above, cached by list type and joined entries. */
    private static final Map<String, String[]> PRESENT = new ConcurrentHashMap<>();

    public static final boolean DEBUG = Boolean.getBoolean("b7.overgrowth.debug");
    /**
     * null when the property is unset or blank; otherwise split on commas without trimming, so
     * forced() trims each pick.
     */
    private static final String[] FORCE = System.getProperty("b7.overgrowth.forceKinds", "").isBlank() ? null
            : System.getProperty("b7.overgrowth.forceKinds").split(",");
    private static final Map<String, double[]> BOXES = new HashMap<>(); // full block id -> five box values

    /** Registers a box; ids without a namespace get {@code doomsday_decoration:}. */
    private static void box(String id, double x, double y, double z, double w, double h) {
        // Example: "cup" is stored as "doomsday_decoration:cup", while "b7_butcher:freezer" keeps
        // its own namespace; a second call for the same id replaces the earlier values.
        BOXES.put(id.indexOf(':') >= 0 ? id : "doomsday_decoration:" + id, new double[] {x, y, z, w, h});
    }
    /** The registered box of a full block id, or null. */
    public static double[] box(String id) { return id == null ? null : BOXES.get(id); }
    static {
        // machines.json first: the machine weights from shops.json below go to Machines.
        try (var in = ShopKinds.class.getResourceAsStream("/data/b7_overgrowth/machines.json")) {
            // The static block runs after LOG, LISTS, COUNTER, PRESENT, DEBUG, FORCE and BOXES are
            // set, since static initializers run in textual order; moving it above them would meet
            // null maps. A missing machines.json is skipped silently, unlike shops.json below.
            if (in != null) Machines.loadBaked(in);
        } catch (Exception e) {
            LOG.warn("B7_OVERGROWTH machines.json: {}", e.toString());
        }
        // shops.json: per kind the product list (led by "laden") and the counter
        // entries, optionally the state weights per machine.
        try (var in = ShopKinds.class.getResourceAsStream("/data/b7_overgrowth/shops.json")) {
            if (in != null) {
                // Any parse or shape error, such as a missing "kinds" object or a non-string list
                // entry, throws and lands in the catch below.
                var root =
                        com.google.gson.JsonParser.parseReader(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8))
                                .getAsJsonObject();
                for (var e : root.getAsJsonObject("kinds").entrySet()) {
                    var obj = e.getValue().getAsJsonObject();
                    var list = new ArrayList<String>();
                    // The fixed "laden" entry sits at index 0 ahead of the JSON items; present()
                    // keeps that index unfiltered for product lists.
                    list.add("laden");
                    for (var el : obj.getAsJsonArray("list")) list.add(el.getAsString());
                    LISTS.put(e.getKey(), list.toArray(new String[0]));
                    // A kind without "counter" gets an empty array, so counter(kind) returns an
                    // empty array rather than null for any loaded kind.
                    var ca = obj.has("counter") ? obj.getAsJsonArray("counter") : new com.google.gson.JsonArray();
                    var arr = new String[ca.size()];
                    for (int i = 0; i < arr.length; i++) arr[i] = ca.get(i).getAsString();
                    COUNTER.put(e.getKey(), arr);
                }
                if (root.has("machines")) {
                    for (var e : root.getAsJsonObject("machines").entrySet()) {
                        var st = e.getValue().getAsJsonObject().getAsJsonArray("states");
                        var arr = new int[st.size()];
                        for (int i = 0; i < arr.length; i++) arr[i] = st.get(i).getAsInt();
                        Machines.weights(e.getKey(), arr);
                    }
                }
            } else {
                LOG.warn("B7_OVERGROWTH shops.json missing: shops get the city's generic furnishing");
            }
        } catch (Exception e) {
            LOG.warn("B7_OVERGROWTH shops.json unreadable, shops get the city's generic furnishing: {}", e.toString());
            // Clearing drops kinds parsed before the failure, so a half-read file leaves no kinds
            // at all: list and counter then return null and decide returns null.
            LISTS.clear();
            COUNTER.clear();
        }
        // Item boxes.
        for (String g : new String[] {"arcadegame", "arcadegame_2", "arcadegame_3", "arcadegame_4", "arcadegame_5"})
            box(g, 0, 1.5, 16.0, 16.1, 32);
        box("popcornpopper", -0.5, 2.0, 16.5, 16, 32);
        box("dummymodel", 2.5, 4.0, 13.5, 12, 32);
        box("subwayseats", -0.1, 1.0, 16.1, 16, 20);
        box("videorecorder", 5.5, 0, 12.5, 13, 21.5);
        box("speaker", 3, 3, 13, 13, 16);
        box("scale", 3, 0, 13, 16, 4.5);
        box("globe", 3, 4.5, 12.9, 11.5, 12.3);
        box("glassware", 1.4, 2.1, 14.5, 13, 12);
        box("bottle", 2.5, 3, 14, 14, 13);
        box("bottle_2", 1.4, 2.3, 13, 14, 14);
        box("jar", 4.5, 4.2, 14.3, 13, 7.8);
        box("teapot", 1.5, 5, 14.5, 11, 7.5);
        box("cup", 3, 2, 14, 11.5, 9.6);
        box("plate", 2, 2, 14, 14, 1);
        box("kettle", 3.4, 4, 15.4, 12, 12.3);
        box("phone", 0.5, 1, 16, 15.5, 4);
        box("measuringbottle", 6, 6, 10, 10, 12);
        box("beaker", 5.2, 5.1, 10.5, 10.5, 7);
        box("wireless", 1, 0.5, 15.7, 16, 12.8);
        box("b7_butcher:freezer", 0, -0.6, 16, 16, 16);
        box("b7_butcher:meat_grinder", 2, 2, 15.5, 14.5, 15);
        box("b7_butcher:metal_tray", 1, 3, 15, 13, 2);
        box("b7_butcher:cling_film", 2.5, 5.5, 13.5, 10.5, 5);
        // Assigned here although declared below: a blank static final may be assigned by simple
        // name before its declaration. The entries are full namespaced ids, matching the keys
        // box() stores.
        TABLETOP = java.util.Set.of("doomsday_decoration:scale", "doomsday_decoration:globe",
                "doomsday_decoration:glassware", "doomsday_decoration:bottle", "doomsday_decoration:bottle_2",
                "doomsday_decoration:jar", "doomsday_decoration:teapot", "doomsday_decoration:cup",
                "doomsday_decoration:plate", "doomsday_decoration:kettle", "doomsday_decoration:phone",
                "doomsday_decoration:measuringbottle", "doomsday_decoration:beaker",
                "doomsday_decoration:wireless", "b7_butcher:meat_grinder", "b7_butcher:metal_tray",
                "b7_butcher:cling_film");
    }

    /** Items that stand on a table top. */
    public static final java.util.Set<String> TABLETOP;

    public static String[] list(String kind) {
        // A kind absent from shops.json yields null, as does a null kind.
        return kind == null ? null : present(LISTS.get(kind), true);
    }
    public static String[] counter(String kind) {
        return kind == null ? null : present(COUNTER.get(kind), false);
    }

    /**
     * Reduces a config line to the blocks that are registered: the first entry of a product list and plain
     * {@code *m:} entries stay as they are; otherwise each {@code ||} alternative keeps its {@code *m:} form,
     * {@code *}-prefixed and namespace-less tokens and registered blocks. Empty alternatives and entries are
     * dropped. Results are cached.
     */
    private static String[] present(String[] src, boolean list) {
        if (src == null) return null;
        // The key is the joined contents, not the kind, so kinds with identical lines share one
        // cached result; the filter runs once per key, and later registry changes are not seen.
        String key = (list ? "r:" : "c:") + String.join(",", src);
        return PRESENT.computeIfAbsent(key, _k -> {
            var out = new ArrayList<String>();
            for (int i = 0; i < src.length; i++) {
                String s = src[i];
                // && binds tighter than ||, so this reads (list && i == 0) || (a lone *m: entry
                // with no alternatives).
                if (list && i == 0 || s.startsWith("*m:") && s.indexOf("||") < 0) {
                    out.add(s);
                    continue;
                }
                var alts = new ArrayList<String>();
                for (String a : s.split("\\|\\|")) {
                    // A *m: alternative is kept whole, without checking its tokens against the
                    // block registry.
                    if (a.startsWith("*m:")) {
                        alts.add(a);
                        continue;
                    }
                    var toks = new ArrayList<String>();
                    for (String t : a.split("\\|")) {
                        // Tokens starting with * or without a namespace pass unchecked; only
                        // namespaced ids are looked up. Example: "a:x|*y|z||*m:q" with a:x
                        // unregistered becomes "*y|z||*m:q".
                        if (t.startsWith("*") || t.indexOf(':') < 0 || blockExists(t))
                            toks.add(t);
                    }
                    if (!toks.isEmpty()) alts.add(String.join("|", toks));
                }
                // An entry whose alternatives all lost every token is dropped, so the output can
                // be shorter than src and its indices need not match the source.
                if (!alts.isEmpty()) out.add(String.join("||", alts));
            }
            return out.toArray(String[]::new);
        });
    }

    private static boolean blockExists(String id) {
        var rl = net.minecraft.resources.Identifier.tryParse(id);
        // tryParse returns null for strings that are not valid identifiers, and those count as
        // absent.
        if (rl == null) return false;
        var reg = net.minecraft.core.registries.BuiltInRegistries.BLOCK;
        // Checks the id itself and also the id the registry's resolve maps it to, so either form
        // being registered keeps the token.
        return reg.containsKey(rl) || reg.containsKey(reg.resolve(rl));
    }

    public static void garage(String colour, String state, String f, int x, int z, int rows) {
        if (DEBUG) LOG.info("B7_GARAGE colour={} state={} f={} x={} z={} rows={}", colour, state, f, x, z, rows);
    }

    public static void room(String kind, int x0, int z0, int x1, int z1, int cond) {
        if (DEBUG) {
            // min/max let the corners come in any order; x0=10, x1=3 logs x=3..10.
            LOG.info("B7_SHOP kind={} x={}..{} z={}..{} cond={}", kind, Math.min(x0, x1), Math.max(x0, x1),
                    Math.min(z0, z1), Math.max(z0, z1), cond);
        }
    }

    public static String forced(long seed) {
        if (FORCE == null) return null;
        // floorMod keeps the index in range for negative seeds: with two forced kinds, seed -3
        // gives index 1. The pick is trimmed, so "kiosk, kaufmarkt" works, and a name not loaded
        // from shops.json gives null.
        String k = FORCE[(int) Math.floorMod(seed, (long) FORCE.length)].trim();
        return LISTS.containsKey(k) ? k : null;
    }

    public static void log(String msg) { if (DEBUG) LOG.info(msg); }

    public static void mach(String kind, String id, String f, int x, int z, String mode, int state) {
        if (DEBUG) LOG.info("B7_MACH kind={} id={} f={} x={} z={} mode={} state={}", kind, id, f, x, z, mode, state);
    }

    public static void miss(String kind, String item) {
        if (DEBUG) LOG.info("B7_MISS kind={} item={}", kind, item);
    }

    /**
     * The kind of a shop house: the forced kind when b7.overgrowth.forceKinds names a loaded one,
     * else one of the loaded, allowed kinds drawn by the seed; null when shops.json furnishes
     * none. The decision is counted.
     */
    public static String decide(long seed) {
        String kind = forced(seed);
        if (kind == null) {
            // Sorting the keys through a TreeSet makes the seed-to-kind mapping independent of
            // HashMap order. Example: kinds kaufmarkt, kiosk, lotto become {kaufmarkt, kiosk}
            // after allowed(), and seed 5 picks index 1, kiosk.
            String[] kinds = allowed(new java.util.TreeSet<>(LISTS.keySet()).toArray(new String[0]));
            kind = kinds.length == 0 ? null : kinds[(int) Math.floorMod(seed, (long) kinds.length)];
        }
        // Counted on every call, null results included.
        decided(kind);
        return kind;
    }

    public static void decided(String kind) {
        DECIDED.incrementAndGet();
        // ConcurrentHashMap rejects null keys, so a null kind is counted under "-".
        BY_KIND.computeIfAbsent(kind == null ? "-" : kind, k -> new AtomicLong()).incrementAndGet();
    }

    public static String stats() {
        // Each counter is read separately, so the line is not one atomic snapshot; the TreeMap
        // copies print kinds and machine ids in sorted order.
        return "decided=" + DECIDED.get()
                + " signMatched=" + SIGN_MATCHED.get()
                + " signRefused=" + SIGN_REFUSED.get()
                + " signGeneric=" + SIGN_GENERIC.get()
                + " seating=" + SEATING.get()
                + " counterItems=" + COUNTER_ITEMS.get()
                + " machines=" + MACHINES.get()
                + " machineMiss=" + MACHINE_MISS.get()
                + " fallbacks=" + FALLBACKS.get()
                + " gates=cand:" + GATE_CAND.get() + "/door:" + GATE_DOOR_OUT.get()
                + "/windows:" + GATE_WINDOWS.get() + "/switches:" + GATE_SWITCHES.get()
                + "/skipped:" + GATE_SKIPPED.get()
                + " kinds=" + new java.util.TreeMap<>(BY_KIND)
                + " byMachine=" + new java.util.TreeMap<>(MACHINE_BY_ID);
    }

    public static String twoHigh(String id) {
        if (id != null && id.startsWith("goodsshelves")) {
            // Example: "goodsshelves_2" has '2' at index 13, giving 1 + 2 mod 3 = 3 and
            // shang_dian_3; ids of 13 chars or fewer use 0 and get shang_dian_1. floorMod keeps
            // any character inside 1..3.
            String s = "zcraft_decorations:shang_dian_"
                    + (1 + Math.floorMod(id.length() > 13 ? id.charAt(13) - '0' : 0, 3));
            if (DEBUG) LOG.info("B7_SHELF {} -> {}", id, s);
            return s;
        }
        // Any other id, null included, is returned unchanged.
        return id;
    }

    public static boolean tall(String id) {
        // Compares bare names without a namespace; id must not be null, since it is dereferenced
        // directly.
        return id.startsWith("arcadegame") || id.equals("popcornpopper") || id.equals("dummymodel") || id.equals("atm");
    }

    public static boolean hung(String id) {
        return id.equals("hangingclothes");
    }

    /**
     * Getter and setter pair for the shop kind held by the implementing object.
     */
    public interface Kind {
        String b7$shopKind();
        void b7$shopKind(String kind);
    }

    public interface Grid {
        int b7$outside(int bx, int y, int bz);
        String b7$outsideId(int bx, int y, int bz);
        void b7$dropAwning(int bx, int y, int bz);
    }

    public interface Gates { void b7$gates(Object level); }
}
