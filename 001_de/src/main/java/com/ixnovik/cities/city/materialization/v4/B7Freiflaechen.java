/*
 * Adds litter, decoration, plants and overgrown beds to open city ground once a city chunk's
 * surface is written, by filling a B7FreiPlaner with per-cell facts and writing back the
 * placements it returns. nachMuell packs each chunk job into an Object array. Between vorStadt and
 * nachStadt, jobs wait in a per-thread list and run in order afterwards; otherwise they run at
 * once through lauf. Each run builds one Lauf, which reads the planned surface of the chunk and
 * its eight neighbours, building footprints, lots and the live world into 484-cell arrays, calls
 * the planner and writes only inside the chunk. Threads share caches for block lookups and lot
 * kinds plus atomic counters; the surface index and the queue are per thread.
 */
package com.ixnovik.cities.city.materialization.v4;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.catalog.Catalog211Remap;
import com.ixnovik.cities.city.surface.v4.V4AdditionalCitySurfacePlanIndex;
import com.ixnovik.cities.city.surface.v4.V4CapitalSurfacePlanIndex;
import com.ixnovik.cities.city.surface.v4.V4CityRoadPalette;
import com.ixnovik.cities.city.surface.v4.V4PineCitySurfacePlan;
import com.ixnovik.cities.city.v5.runtime.V5SurfacePlan;

import de.quavero.dtc.biomes.worldgen.DtcV4RoadCorridorContract;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * B7-Freiflächen: Müll, Deko und Bewuchs auf Höfen, Brachen, Plätzen,
 * Gehwegrändern und Parkplätzen, dazu verwilderte Beete und Laufbahnen.
 * Die Planung liegt in `B7FreiPlaner`; dieser Adapter versorgt sie aus dem
 * Chunk-Kontext und schreibt das Ergebnis in den Chunk.
 */
public final class B7Freiflaechen {
    /**
     * Used for the one-time activation message, the throttled failure warnings and the periodic
     * statistics line.
     */
    private static final Logger LOG = LoggerFactory.getLogger("B7Freiflaechen");
    // Default AN. Abschalten: -Db7.freiflaechen=false (oder =0).
    static final boolean AN = !"false".equalsIgnoreCase(System.getProperty("b7.freiflaechen", "true"))
            && !"0".equals(System.getProperty("b7.freiflaechen", "1"));
    /**
     * Opt-in switches: STATS makes every run add to the counters logged by zaehlen, and PROT fills
     * PROTOKOLL and LAEUFE.
     */
    static final boolean STATS = Boolean.getBoolean("b7.freiflaechen.stats");
    static final boolean PROT = Boolean.getBoolean("b7.freiflaechen.protokoll");

    /** Protokoll gesetzter Bloecke (nur mit -Db7.freiflaechen.protokoll). */
    public static final ConcurrentLinkedQueue<int[]> PROTOKOLL = new ConcurrentLinkedQueue<>();
    /**
     * Total nanoseconds spent in runs that finished without throwing; failed runs are left out,
     * and zaehlen reports it in milliseconds.
     */
    public static final AtomicLong NANOS = new AtomicLong();
    /** Protokoll: stadtHoehe je gelaufenem Chunk. */
    public static final Map<Long, Integer> LAEUFE = new ConcurrentHashMap<>();

    /**
     * Flag value handed unchanged to every block write made through put.
     */
    static final int FLAGS = 562;
    /**
     * The surface index is read when nachMuell builds a job, not when the job runs, so a deferred
     * job keeps the index that was current when it was queued.
     */
    private static final ThreadLocal<Object> INDEX = new ThreadLocal<>();
    /**
     * Set only between vorStadt and nachStadt; when it is set, nachMuell queues jobs in WARTEN
     * instead of running them.
     */
    private static final ThreadLocal<Boolean> IN_STADT = new ThreadLocal<>();
    /**
     * Per-thread queue of packed job arrays, in the same element order that lauf unpacks.
     */
    private static final ThreadLocal<List<Object[]>> WARTEN = ThreadLocal.withInitial(ArrayList::new);
    /**
     * FEHLER counts runs that threw. FEHLT counts placements whose block is missing, and
     * KANN_NICHT counts placements that were refused or failed.
     */
    private static final AtomicLong CHUNKS = new AtomicLong(), FEHLER = new AtomicLong();
    private static final AtomicLong FEHLT = new AtomicLong(), KANN_NICHT = new AtomicLong();
    /**
     * Summed per cell type and per placement kind, indexed by the planner's name tables, so both
     * arrays match those tables' lengths.
     */
    private static final AtomicLongArray ZELLEN = new AtomicLongArray(B7FreiPlaner.TYPNAME.length);
    private static final AtomicLongArray GESETZT = new AtomicLongArray(B7FreiPlaner.ARTNAME.length);
    /**
     * Caches block id lookups, including failed ones, so each id is resolved through the registry
     * only once.
     */
    private static final Map<String, Optional<Block>> BLOCK = new ConcurrentHashMap<>();
    // Tueren, Tore, Leitern, Luken u. ae. am Blocknamen erkennen
    private static final Pattern OEFFNUNG = Pattern.compile("((?<!in)(?<!out)door|gate|ladder|(^|_)roller|rolltor|shutter|garage|hatch|bilco|luke|leiter|(^|_)tor(_|$))");

    private B7Freiflaechen() {}

    /** Surface-Index fuer die folgenden Chunk-Laeufe dieses Threads. */
    public static void index(Object index) {
        // Only affects jobs created later on this thread by nachMuell; it is not cleared here.
        INDEX.set(index);
    }

    /**
     * vorStadt()/nachStadt(): Chunk-Auftraege waehrend einer Stadt sammeln
     * und danach in Reihenfolge ausfuehren.
     */
    public static void vorStadt() {
        // Clears any leftover jobs so that only jobs from this city are run by nachStadt.
        IN_STADT.set(Boolean.TRUE);
        WARTEN.get().clear();
    }

    /**
     * Returns its argument unchanged; the queued chunks run here in the order they were submitted.
     */
    public static boolean nachStadt(boolean gesurft) {
        // The flag is removed first, so nachMuell calls after this point run immediately instead
        // of waiting for a nachStadt that will not come.
        IN_STADT.remove();
        var warten = WARTEN.get();
        if (warten.isEmpty()) return gesurft;
        // Copies and clears before running, so the thread's list is empty again whatever the runs
        // do.
        var a = new ArrayList<>(warten);
        warten.clear();
        for (var o : a) lauf(o);
        return gesurft;
    }

    /**
     * Nachlauf fuer einen Stadt-Chunk; innerhalb einer Stadt wird er bis
     * nachStadt() aufgeschoben.
     */
    public static void nachMuell(WorldGenRegion level,
                                 DtcV4CatalogTemplatePlan.ChunkKey chunk,
                                 DtcBiomeRole biome,
                                 List<V4PineCitySurfacePlan.SurfaceWrite> writes,
                                 DtcV4CatalogTemplateWriter.NaturalSurfaceSnapshot natural,
                                 List<DtcV4RoadCorridorContract.Piece> corridor,
                                 Collection<DtcV4CatalogTemplateWriter.LoadedBuilding> buildings,
                                 Set<Long> keepClear) {
        // Returns silently when the feature is off or there is no region or chunk; the other
        // inputs may be null and are defaulted in Lauf.
        if (!AN || level == null || chunk == null) return;
        // Element order here is the contract for lauf's casts: level, chunk, biome, writes,
        // natural, corridor, buildings, keepClear, index.
        Object[] o = {level, chunk, biome, writes, natural, corridor, buildings, keepClear, INDEX.get()};
        // Compares by identity against the constant stored by vorStadt; when the flag is unset the
        // value is null and the job runs directly.
        if (IN_STADT.get() == Boolean.TRUE) { WARTEN.get().add(o); return; }
        lauf(o);
    }

    /**
     * Unpacks a job array built by nachMuell, runs it and records its time. Any Throwable skips
     * this chunk only and leaves the others unaffected.
     */
    static void lauf(Object[] o) {
        var chunk = (DtcV4CatalogTemplatePlan.ChunkKey) o[1];
        // The activation message is logged on the first run only, guarded by the volatile flag
        // declared below.
        if (!gemeldet) { gemeldet = true; LOG.info("B7_FREIFLAECHEN aktiv (Muell, Deko und Bewuchs fuer Hoefe, Brachen, Plaetze, Gehwegraender, Parkplaetze; Beete und Laufbahnen verwildert)"); }
        long t0 = System.nanoTime();
        try {
            new Lauf((WorldGenRegion) o[0], chunk, (DtcBiomeRole) o[2],
                    (List<V4PineCitySurfacePlan.SurfaceWrite>) o[3],
                    (DtcV4CatalogTemplateWriter.NaturalSurfaceSnapshot) o[4],
                    (List<DtcV4RoadCorridorContract.Piece>) o[5],
                    (Collection<DtcV4CatalogTemplateWriter.LoadedBuilding>) o[6],
                    (Set<Long>) o[7], o[8]).run();
            NANOS.addAndGet(System.nanoTime() - t0);
        } catch (Throwable t) {
            long n = FEHLER.incrementAndGet();
            // Logs only when the failure count is a power of two: n & (n - 1) is zero for 1, 2, 4,
            // 8 and so on, which keeps repeated failures from flooding the log.
            if ((n & (n - 1)) == 0) LOG.warn("B7_FREIFLAECHEN Chunk {},{} uebersprungen ({}. Mal): {}", chunk.x(), chunk.z(), n, t.toString());
        }
    }

    /**
     * Set by the first lauf call so the activation message is written once.
     */
    private static volatile boolean gemeldet;

    /** Ein Lauf = ein Chunk. */
    static final class Lauf {
        /**
         * Holds one chunk's inputs. Null lists and sets are replaced by empty ones in the
         * constructor, so later steps can iterate them without null checks.
         */
        final WorldGenRegion level;
        final DtcV4CatalogTemplatePlan.ChunkKey chunk;
        final DtcBiomeRole role;
        final List<V4PineCitySurfacePlan.SurfaceWrite> writes;
        final DtcV4CatalogTemplateWriter.NaturalSurfaceSnapshot natural;
        final List<DtcV4RoadCorridorContract.Piece> corridor;
        final Collection<DtcV4CatalogTemplateWriter.LoadedBuilding> buildings;
        final Set<Long> keepClear;
        final Object index;
        /**
         * Each run has its own planner, filled by run's steps and then asked for placements by
         * plane().
         */
        final B7FreiPlaner p = new B7FreiPlaner();
        /**
         * bx and bz are the chunk's minimum block coordinates; local cell coordinates are offsets
         * from them.
         */
        final int bx, bz;
        /**
         * Shared mutable position reused by st. bodenBlock reads it afterwards and relies on it
         * still holding the position of the state just read.
         */
        final BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        /**
         * The 484 entries cover local coordinates -3..18 on each axis, 22 by 22: the chunk plus a
         * three-block margin. These arrays hold the planned surface type, decoration flag and
         * presence per cell.
         */
        final byte[] planTyp = new byte[484];
        final boolean[] planDeko = new boolean[484];
        final boolean[] planHat = new boolean[484];
        /**
         * Caches, per packed neighbour-chunk key, whether lesbar may read that neighbour.
         */
        final Map<Long, Boolean> nachbarFertig = new HashMap<>();
        /**
         * One entry per building that reaches street level, holding the id string and the union
         * box of its parts. It is filled by gebaeude and read by grundstuecke.
         */
        final List<Object[]> umrisse = new ArrayList<>(); // [id, {minX, minZ, maxX, maxZ}]

        Lauf(WorldGenRegion level, DtcV4CatalogTemplatePlan.ChunkKey chunk, DtcBiomeRole role,
             List<V4PineCitySurfacePlan.SurfaceWrite> writes,
             DtcV4CatalogTemplateWriter.NaturalSurfaceSnapshot natural,
             List<DtcV4RoadCorridorContract.Piece> corridor,
             Collection<DtcV4CatalogTemplateWriter.LoadedBuilding> buildings,
             Set<Long> keepClear, Object index) {
            this.level = level; this.chunk = chunk; this.role = role;
            // A null list or set becomes an immutable empty one.
            this.writes = writes == null ? List.of() : writes;
            this.natural = natural;
            this.corridor = corridor == null ? List.of() : corridor;
            this.buildings = buildings == null ? List.of() : buildings;
            this.keepClear = keepClear == null ? Set.of() : keepClear;
            this.index = index;
            this.bx = chunk.minBlockX();
            this.bz = chunk.minBlockZ();
        }

        /**
         * Converts world x/z to a cell index, or -1 outside the chunk plus its three-block margin.
         * For example, bx = 32 and x = 28 give lx = -4, which is rejected.
         */
        int idxW(int x, int z) {
            int lx = x - bx, lz = z - bz;
            if (lx < -3 || lx >= 19
                    || lz < -3 || lz >= 19) return -1;
            return B7FreiPlaner.idx(lx, lz);
        }

        /**
         * The step order matters. Own and neighbour plans set planTyp, planDeko and planHat.
         * gebaeude sets vorlage, frei and umrisse. grundstuecke needs umrisse, welt needs vorlage
         * and the plan arrays, and plane() needs all of them.
         */
        void run() {
            int stadtHoehe = stadtHoehe();
            // Packs chunk x into the high 32 bits and z into the low 32 bits as the key; the level
            // is recorded even when it is MIN_VALUE.
            if (PROT) LAEUFE.put(((long) chunk.x() << 32) ^ (chunk.z() & 0xffffffffL), stadtHoehe);
            if (stadtHoehe == Integer.MIN_VALUE) return; // keine Bodenlinie → Chunk bleibt roh
            p.L = stadtHoehe;
            p.bx = bx;
            p.bz = bz;
            // The planner's seed is the level's own seed value, so placements are repeatable for
            // the same world.
            p.seed = level.m_7328_();
            // Ids in the minecraft namespace count as present without a lookup; all others must
            // resolve through block().
            p.vorhanden = id -> id.startsWith("minecraft:") || block(id) != null;
            // A missing biome role is treated as PINE_FOREST and so gets code 0, the same as every
            // role not listed.
            p.role = switch (role == null ? DtcBiomeRole.PINE_FOREST : role) {
                case SNOW -> 1; case BURNT_FOREST -> 2;
                case DESERT -> 3; case RADIOACTIVE_WASTELAND -> 4;
                default -> 0;
            };
            planLesen(writes, true);
            nachbarnLesen();
            gebaeude();
            grundstuecke();
            welt();
            schreiben(p.plane());
            if (STATS) zaehlen();
        }

        // ---- Kontext -----------------------------------------------------
        /**
         * Stadt-Bodenlinie: der modale Oberflächen-y der eigenen writes,
         * sonst die Strassenhoehe aus einem Gebäude-plan. MIN_VALUE heißt:
         * keine Bodenlinie bekannt.
         */
        int stadtHoehe() {
            // Counts the y of every SURFACE write. The most frequent y wins; on a tie, the entry
            // met first in HashMap order wins, because only a strictly larger count replaces the
            // current best.
            var hist = new HashMap<Integer, Integer>();
            for (var w : writes)
                if (w.layer() == V4PineCitySurfacePlan.Layer.SURFACE)
                    hist.merge(w.position().y(), 1, Integer::sum);
            int best = Integer.MIN_VALUE, n = 0;
            for (var e : hist.entrySet())
                if (e.getValue() > n) { n = e.getValue(); best = e.getKey(); }
            if (best != Integer.MIN_VALUE) return best;
            // Fallback: the road surface y of the first building whose plan can be read; buildings
            // that throw are skipped.
            for (var lb : buildings) {
                try { return lb.plan().worldRoadSurfaceY(); } catch (Throwable ignore) {}
            }
            return Integer.MIN_VALUE;
        }

        /**
         * Only writes within the chunk plus margin are kept. Later writes to the same cell
         * overwrite planTyp, so neighbour plans read afterwards take effect in the margin cells.
         */
        void planLesen(List<V4PineCitySurfacePlan.SurfaceWrite> liste, boolean eigen) {
            for (var w : liste) {
                int i = idxW(w.position().x(), w.position().z());
                if (i < 0) continue;
                if (w.layer() == V4PineCitySurfacePlan.Layer.DECORATION) {
                    planDeko[i] = true;
                } else if (w.layer() == V4PineCitySurfacePlan.Layer.SURFACE) {
                    planHat[i] = true;
                    planTyp[i] = typVon(w);
                    // Parking access cells are also marked frei, so the planner keeps them clear.
                    if (w.kind() == V4PineCitySurfacePlan.V4SurfaceKind.PARKING_ACCESS) p.frei[i] = true;
                }
            }
        }

        /**
         * Maps a planned surface kind to the planner's cell type code; for STREET, the road role
         * decides between 2 (sidewalk) and 1.
         */
        static byte typVon(V4PineCitySurfacePlan.SurfaceWrite w) {
            return switch (w.kind()) {
                case STREET -> w.roadRole() == V4CityRoadPalette.SurfaceRole.SIDEWALK
                        ? (byte) 2 : (byte) 1;
                case PLAZA -> (byte) 3;
                case PARKING, PARKING_ACCESS -> (byte) 4;
                case FOOTPATH -> (byte) 6;
                case BUILDING_APPROACH -> (byte) 5;
                case BUILDING_PADDING -> (byte) 9;
                // PARK writes are split further by the planned block state; any state not matched
                // gets 7.
                case PARK -> {
                    var s = w.state();
                    yield s.m_60713_(Blocks.f_50546_) ? (byte) 8
                            : s.m_60713_(Blocks.f_49992_) ? (byte) 11
                            : s.m_60713_(Blocks.f_49990_) ? (byte) 12
                            : (byte) 7;
                }
            };
        }

        /**
         * Reads the planned writes of the eight surrounding chunks from the index. Only the two
         * shown index classes are supported; any other index ends the loop at once.
         */
        void nachbarnLesen() {
            if (index == null) return;
            for (int dz = -1; dz <= 1; dz++) for (int dx = -1; dx <= 1; dx++) {
                if (dx == 0 && dz == 0) continue;
                List<V4PineCitySurfacePlan.SurfaceWrite> n;
                try {
                    if (index instanceof V4CapitalSurfacePlanIndex cap)
                        n = cap.writesForChunk(chunk.x() + dx, chunk.z() + dz);
                    else if (index instanceof V4AdditionalCitySurfacePlanIndex zus)
                        n = zus.writesForChunk(chunk.x() + dx, chunk.z() + dz);
                    else return;
                } catch (Throwable t) { continue; }
                planLesen(n, false);
            }
        }

        /**
         * Marks, per building, the cells that must stay free or that a template occupies, and
         * records the building's outline at street level. The keep-clear set and the paved
         * corridor columns are added after all buildings.
         */
        void gebaeude() {
            for (var lb : buildings) {
                DtcV4CatalogTemplatePlan.BuildingSlice s;
                try { s = lb.plan(); } catch (Throwable t) { continue; }
                try {
                    // Trader buildings get their safe-zone area plus five blocks on every side
                    // marked free; any failure here is ignored for that building only.
                    if (DtcV4TraderSafezone.isTrader(s)) {
                        var z = DtcV4TraderSafezone.geometry(s.frame()).area();
                        markiere(p.frei, z.minX() - 5, z.minZ() - 5, z.maxX() + 5, z.maxZ() + 5);
                    }
                } catch (Throwable ignore) {}
                int[] box = null;
                for (var part : s.parts()) {
                    var b = part.worldBounds();
                    // Only parts whose vertical bounds overlap L-1..L+2 count as occupying ground
                    // cells; parts entirely above or below do not mark vorlage or widen the
                    // outline.
                    if (b.maxY() >= p.L - 1 && b.minY() <= p.L + 2) {
                        markiere(p.vorlage, b.minX(), b.minZ(), b.maxX(), b.maxZ());
                        box = box == null
                                ? new int[]{b.minX(), b.minZ(), b.maxX(), b.maxZ()}
                                : new int[]{Math.min(box[0], b.minX()), Math.min(box[1], b.minZ()),
                                    Math.max(box[2], b.maxX()), Math.max(box[3], b.maxZ())};
                    }
                }
                if (box != null) umrisse.add(new Object[]{s.buildingId().toString(), box});
                for (var c : s.preparation().entranceClearances()) {
                    var a = c.anchor();
                    // Half-width of the cleared square, at least 2. A required width of 3 gives
                    // 3/2+1 = 2, a 5×5 square; a width of 6 gives 4, a 9×9 square.
                    int r = Math.max(2, c.requiredFreeWidth() / 2 + 1);
                    markiere(p.frei, a.x() - r, a.z() - r, a.x() + r, a.z() + r);
                    int ex = 0, ez = 0;
                    // Facing directions other than the four horizontal ones leave ex and ez at 0,
                    // so the four extra squares then repeat the square at the anchor.
                    switch (c.facing()) {
                        case NORTH -> ez = -1; case SOUTH -> ez = 1;
                        case EAST -> ex = 1; case WEST -> ex = -1;
                    }
                    for (int i = 1; i <= 4; i++) // Schneise 4 Zellen nach draußen
                        markiere(p.frei, a.x() + ex * i - r, a.z() + ez * i - r,
                                a.x() + ex * i + r, a.z() + ez * i + r);
                }
                // Each protected template ground cell keeps a 3×3 free area around it.
                for (var pt : s.protectedTemplateGroundCells())
                    markiere(p.frei, pt.x() - 1, pt.z() - 1, pt.x() + 1, pt.z() + 1);
            }
            // Keys are unpacked as x from the high 32 bits and z from the low 32 bits; positions
            // outside the margin are ignored.
            for (long k : keepClear) {
                int i = idxW((int) (k >> 32), (int) k);
                if (i >= 0) p.frei[i] = true;
            }
            if (!corridor.isEmpty()) { // gepflasterte Korridorspalten freihalten
                // Tests every cell, margin included, against the corridor; a cell whose test
                // throws simply stays as it was.
                for (int i = 0; i < 484; i++) {
                    try {
                        if (DtcV4RoadCorridorContract.pavedColumn(corridor,
                                bx + B7FreiPlaner.lx(i), bz + B7FreiPlaner.lz(i)))
                            p.frei[i] = true;
                    } catch (Throwable ignore) {}
                }
            }
        }

        /**
         * Assigns each cell a lot kind and a front-yard flag from the V5 lot plan. If no lot
         * touches the chunk plus margin, or the plan cannot be read, it falls back to the nearest
         * building outline.
         */
        void grundstuecke() {
            boolean plan = false;
            // Only a capital index with a known role can supply a lot plan; every other case goes
            // straight to the fallback.
            if (index instanceof V4CapitalSurfacePlanIndex cap && role != null) {
                try {
                    var sr = cap.requireRole(role);
                    if (sr instanceof V5SurfacePlan sp) {
                        int ox = sp.originX(), oz = sp.originZ();
                        for (var lot : sp.plan().lots()) {
                            // Lot coordinates are relative to the plan origin. A lot with x0 = 4,
                            // w = 10 and origin 100 spans world x 104..113.
                            int x0 = ox + lot.x0(), z0 = oz + lot.z0();
                            int x1 = x0 + lot.w() - 1, z1 = z0 + lot.h() - 1;
                            if (x1 < bx - 3 || x0 > bx + 15 + 3
                                    || z1 < bz - 3 || z0 > bz + 15 + 3) continue;
                            // Set for any lot overlapping the window, even one with no cells
                            // inside it, and this suppresses the fallback.
                            plan = true;
                            byte art = lotArt(lot.buildingId());
                            int[] box = null;
                            // Unites all building outlines that overlap the lot, so the front is
                            // measured from the outermost wall on the facing side.
                            for (var u : umrisse) {
                                int[] b = (int[]) u[1];
                                if (b[2] >= x0 && b[0] <= x1 && b[3] >= z0 && b[1] <= z1)
                                    box = box == null ? b.clone()
                                            : new int[]{Math.min(box[0], b[0]), Math.min(box[1], b[1]),
                                                Math.max(box[2], b[2]), Math.max(box[3], b[3])};
                            }
                            var side = lot.facing();
                            for (int z = Math.max(z0, bz - 3);
                                    z <= Math.min(z1, bz + 15 + 3); z++)
                                for (int x = Math.max(x0, bx - 3);
                                        x <= Math.min(x1, bx + 15 + 3); x++) {
                                    int i = idxW(x, z);
                                    if (i < 0) continue;
                                    p.lotArt[i] = art;
                                    // With an outline, a cell is front if it lies beyond the
                                    // outline on the lot's facing side; facing north (dz < 0) with
                                    // outline minZ 100 makes z = 98 front. Without one, front
                                    // means within five blocks of the lot edge on that side.
                                    p.vorne[i] = box != null
                                            ? (side.dz < 0 ? z < box[1] : side.dz > 0 ? z > box[3]
                                                : side.dx > 0 ? x > box[2] : x < box[0])
                                            : (side.dz < 0 ? z - z0 < 5 : side.dz > 0 ? z1 - z < 5
                                                : side.dx > 0 ? x1 - x < 5 : x - x0 < 5);
                                }
                        }
                    }
                } catch (Throwable ignore) {}
            }
            if (plan) return;
            // Fallback ohne Lot-Plan: Lot-Art des naechsten Gebäudeumrisses
            // innerhalb von 11 Blöcken.
            for (int i = 0; i < 484; i++) {
                int zx = bx + B7FreiPlaner.lx(i), zz = bz + B7FreiPlaner.lz(i);
                // dd is the larger of the x and z distances outside the box and is negative inside
                // it. Starting at 11, only boxes with dd of 10 or less are taken, and the nearest
                // wins; cells with none in range keep their lot kind.
                int best = 11;
                for (var u : umrisse) {
                    int[] b = (int[]) u[1];
                    int dd = Math.max(Math.max(b[0] - zx, zx - b[2]), Math.max(b[1] - zz, zz - b[3]));
                    if (dd < best) { best = dd; p.lotArt[i] = lotArt((String) u[0]); }
                }
            }
        }

        /** Lot-Art je Gebäude — aus der category im Gebäude-JSON, sonst am Namen (gecached). */
        private static final Map<String, Byte> ART = new ConcurrentHashMap<>();
        /**
         * Result is cached per id, including failures. The JSON category decides first:
         * RESIDENTIAL prefixes give 1, commercial-type categories 2, industrial-type ones 3, FARM
         * 4. Without a category the name decides: "bahnhof" gives 2 because the commercial words
         * are tried before "hof". A null id gives 0.
         */
        static byte lotArt(String id) {
            if (id == null) return 0;
            return ART.computeIfAbsent(id, k -> {
                String cat = "";
                try {
                    String name = k.contains(":") ? k.substring(k.indexOf(':') + 1) : k;
                    // An id without a namespace is looked up under b7_cities; the resource is
                    // /data/<ns>/building/<name>.json on the class path.
                    String ns = k.contains(":") ? k.substring(0, k.indexOf(':')) : "b7_cities";
                    try (InputStream in = B7Freiflaechen.class.getResourceAsStream(
                            "/data/" + ns + "/building/" + name + ".json")) {
                        if (in != null) {
                            String tx = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                            // A plain regex instead of a JSON parser: only the first "category"
                            // with an upper-case and underscore value is taken.
                            Matcher m = Pattern.compile("\"category\"\\s*:\\s*\"([A-Z_]+)\"").matcher(tx);
                            if (m.find()) cat = m.group(1);
                        }
                    }
                } catch (Throwable ignore) {}
                return cat.startsWith("RESIDENTIAL") ? (byte) 1
                        : cat.equals("COMMERCIAL") || cat.equals("LANDMARK") || cat.equals("MEDICAL")
                                || cat.equals("TRADER") ? (byte) 2
                        : cat.equals("INDUSTRIAL") || cat.equals("WAREHOUSE") || cat.equals("MILITARY")
                                ? (byte) 3
                        : cat.equals("FARM") ? (byte) 4
                        // ohne passende category → Art am Namen
                        : k.toLowerCase(Locale.ROOT).matches(".*(werk|lager|halle|garage|depot|kaserne|mil_|factory|warehouse).*")
                                ? (byte) 3
                        : k.toLowerCase(Locale.ROOT).matches(".*(laden|shop|markt|kiosk|praxis|amt|schule|kirche|bank|hotel|gast|cafe|klinik|apotheke|bahnhof).*")
                                ? (byte) 2
                        : k.toLowerCase(Locale.ROOT).matches(".*(hof|farm|scheune|barn|stall).*")
                                ? (byte) 4
                        : (byte) 1;
            });
        }

        /**
         * Sets every cell in the rectangle, with corners accepted in either order, clamped to
         * local -3..18. A rectangle fully outside leaves the loops empty.
         */
        void markiere(boolean[] feld, int x0, int z0, int x1, int z1) {
            int lx0 = Math.max(-3, Math.min(x0, x1) - bx);
            int lx1 = Math.min(18, Math.max(x0, x1) - bx);
            int lz0 = Math.max(-3, Math.min(z0, z1) - bz);
            int lz1 = Math.min(18, Math.max(z0, z1) - bz);
            for (int z = lz0; z <= lz1; z++)
                for (int x = lx0; x <= lx1; x++)
                    feld[B7FreiPlaner.idx(x, z)] = true;
        }

        /**
         * Cells inside the chunk are always readable. A margin cell is readable only if its
         * neighbour chunk exists and reports status f_62322_; failures count as unreadable, and
         * the answer is cached per neighbour.
         */
        boolean lesbar(int i) {
            int lx = B7FreiPlaner.lx(i), lz = B7FreiPlaner.lz(i);
            if (lx >= 0 && lx < 16 && lz >= 0 && lz < 16) return true;
            int ncx = Math.floorDiv(bx + lx, 16), ncz = Math.floorDiv(bz + lz, 16);
            return nachbarFertig.computeIfAbsent(((long) ncx << 32) ^ (ncz & 0xffffffffL), k -> {
                try {
                    ChunkAccess c = level.m_6325_(ncx, ncz);
                    return c != null && c.m_6415_().m_62427_(ChunkStatus.f_62322_);
                } catch (Throwable t) { return false; }
            });
        }

        /**
         * Reads through the shared mutable position, which therefore points at (x, y, z) after the
         * call.
         */
        BlockState st(int x, int y, int z) {
            return level.m_8055_(m.m_122178_(x, y, z));
        }

        /**
         * A block counts as a plant when it is not air (per m_60795_) and either passes m_247087_
         * with an empty fluid state, is one of the two listed blocks, or carries one of the two
         * listed tags.
         */
        static boolean pflanze(BlockState s) {
            return !s.m_60795_() && ((s.m_247087_() && s.m_60819_().m_76178_())
                    || s.m_60713_(Blocks.f_152543_) || s.m_60713_(Blocks.f_50348_)
                    || s.m_204336_(BlockTags.f_13041_) || s.m_204336_(BlockTags.f_13104_));
        }

        /**
         * Recognises the corn plant by its full registry id, so it works without a compile-time
         * block reference.
         */
        static boolean mais(BlockState s) {
            return !s.m_60795_() && "b7_ruins:corn_plant".equals(
                    BuiltInRegistries.f_256975_.m_7981_(s.m_60734_()).toString());
        }

        /**
         * Blocks passing m_280555_ count as obstacles unless they are air or plants.
         */
        static boolean sperrt(BlockState s) {
            return !s.m_60795_() && !pflanze(s) && s.m_280555_();
        }

        static boolean zaun(BlockState s) {
            return s.m_204336_(BlockTags.f_13039_) || s.m_204336_(BlockTags.f_13032_)
                    || s.m_60734_() instanceof IronBarsBlock;
        }

        /**
         * Door-like blocks: three tags, ladders, or a registry path matching OEFFNUNG that
         * contains neither "fallen" nor "pile".
         */
        static boolean oeffnung(BlockState s) {
            if (s.m_60795_()) return false;
            if (s.m_204336_(BlockTags.f_13103_) || s.m_204336_(BlockTags.f_13055_)
                    || s.m_204336_(BlockTags.f_13036_)
                    || s.m_60734_() instanceof LadderBlock) return true;
            String n = BuiltInRegistries.f_256975_.m_7981_(s.m_60734_()).m_135815_();
            return OEFFNUNG.matcher(n).find()
                    && !n.contains("fallen") && !n.contains("pile");
        }

        /**
         * Sorts a ground block into the planner's ground codes 1 to 7 by block and tag tests in
         * this order; paths containing "compacted_gravel" give 4 and anything else unmatched gives
         * 3.
         */
        static byte bodenArt(BlockState s) {
            if (s.m_60713_(Blocks.f_50069_)) return 1;
            if (s.m_60713_(Blocks.f_50288_) || s.m_60713_(Blocks.f_50301_))
                return 7;
            if (s.m_60713_(Blocks.f_152481_) || s.m_60713_(Blocks.f_50093_)
                    || s.m_204336_(BlockTags.f_13031_) || s.m_204336_(BlockTags.f_13030_))
                return 6;
            if (s.m_60713_(Blocks.f_50440_) || s.m_60713_(Blocks.f_50493_)
                    || s.m_60713_(Blocks.f_50546_) || s.m_60713_(Blocks.f_50599_)
                    || s.m_60713_(Blocks.f_152549_) || s.m_60713_(Blocks.f_152544_)
                    || s.m_60713_(Blocks.f_220864_)
                    || s.m_60713_(Blocks.f_220843_)
                    || s.m_60713_(Blocks.f_50195_))
                return 2;
            if (s.m_60713_(Blocks.f_49994_)) return 4;
            if (s.m_60713_(Blocks.f_49992_) || s.m_60713_(Blocks.f_49993_)
                    || s.m_60713_(Blocks.f_50127_)) return 5;
            return BuiltInRegistries.f_256975_.m_7981_(s.m_60734_())
                    .m_135815_().contains("compacted_gravel")
                    ? (byte) 4 : (byte) 3;
        }

        /** Boden-/Bodenüberzugsblock (je column ein richtiger Grund-Block). */
        boolean bodenBlock(BlockState s) {
            // Air, plants, blocks passing m_278721_ and the two tagged groups are never ground.
            // The two tags and two blocks on the next test always are; anything else depends on
            // m_60838_ at the shared position.
            if (s.m_60795_() || pflanze(s) || s.m_278721_()
                    || s.m_204336_(BlockTags.f_13035_) || s.m_204336_(BlockTags.f_13106_)) return false;
            if (s.m_204336_(BlockTags.f_13031_) || s.m_204336_(BlockTags.f_13030_)
                    || s.m_60713_(Blocks.f_152481_) || s.m_60713_(Blocks.f_50093_)) return true;
            return s.m_60838_(level, m);
        }

        /**
         * Fills the planner's per-cell world facts for all 484 cells, relative to city level L.
         * Cells in unreadable neighbour chunks keep only the planned type and are marked unsicher.
         */
        void welt() {
            int L = p.L;
            for (int i = 0; i < 484; i++) {
                int zx = bx + B7FreiPlaner.lx(i), zz = bz + B7FreiPlaner.lz(i);
                boolean eigen = lesbar(i);
                p.bekannt[i] = eigen;
                if (!eigen) { p.unsicher[i] = true; p.typ[i] = planTyp[i]; continue; }
                // Boden: oberster Bodenblock von L+1 abwärts bis L-2.
                int gy = Integer.MIN_VALUE;
                BlockState boden = null;
                // Searches only four levels, L+1 down to L-2; ground higher or lower leaves gy
                // unset and the cell gets type 0.
                for (int y = L + 1; y >= L - 2; y--) {
                    BlockState c = st(zx, y, zz);
                    // bodenBlock is called right after st and so reads the shared position that st
                    // just set for c.
                    if (bodenBlock(c)) { gy = y; boden = c; break; }
                }
                BlockState f = st(zx, L + 1, zz);
                BlockState h = st(zx, L + 2, zz);
                BlockState o = st(zx, L + 3, zz);
                boolean wand = (sperrt(f) && sperrt(h)) || zaun(f) || zaun(h)
                        || f.m_204336_(BlockTags.f_13035_) || h.m_204336_(BlockTags.f_13035_);
                // Two obstacles stacked above L, a fence or the tagged blocks at L+1 or L+2 make a
                // wall unless the ground itself sits at L+1. Raised ground counts as a wall when
                // L+2 and L+3 both block.
                p.wand[i] = wand && gy != L + 1 || (gy == L + 1 && sperrt(h) && sperrt(o));
                // hoch needs both L+1 and L+3 to pass m_60838_; the position is set explicitly for
                // each test.
                p.hoch[i] = p.wand[i] && o.m_60838_(level, m.m_122178_(zx, L + 3, zz))
                        && f.m_60838_(level, m.m_122178_(zx, L + 1, zz));
                // Tür/Tor: Block auf Füßgängerhöhe (L..L+2) → nichts draufsetzen.
                p.tuer[i] = oeffnung(st(zx, L, zz)) || oeffnung(f) || oeffnung(h);
                // Graben: stilles Wasser auf L oder L-1 mit Luft darüber.
                for (int y = L; y >= L - 1; y--) {
                    BlockState c = st(zx, y, zz);
                    if (c.m_60713_(Blocks.f_49990_) && c.m_60819_().m_76170_()
                            && st(zx, y + 1, zz).m_60795_()) {
                        p.graben[i] = true;
                        p.grabenY[i] = y;
                        break;
                    }
                    if (!c.m_60795_()) break;
                }
                // Wall, door and ditch flags are already set at this point and are kept even when
                // no ground is found.
                if (gy == Integer.MIN_VALUE) { p.typ[i] = 0; continue; } // kein Boden → nirgends frei
                p.gy[i] = gy;
                p.boden[i] = bodenArt(boden);
                p.bahnRot[i] = boden.m_60713_(Blocks.f_50301_);
                p.bahnFleck[i] = boden.m_60713_(Blocks.f_50299_)
                        || boden.m_60713_(Blocks.f_50546_);
                BlockState g = st(zx, gy + 1, zz), g2 = st(zx, gy + 2, zz);
                // Codes 1 to 4 mark four groups of loose ground blocks; every other ground gets 0.
                p.lose[i] = boden.m_60713_(Blocks.f_152481_) ? (byte) 1
                        : boden.m_60713_(Blocks.f_50546_) || boden.m_60713_(Blocks.f_50493_)
                                || boden.m_60713_(Blocks.f_50599_) || boden.m_60713_(Blocks.f_152549_)
                                || boden.m_60713_(Blocks.f_220843_) ? (byte) 2
                        : boden.m_60713_(Blocks.f_50440_) || boden.m_60713_(Blocks.f_152544_) ? (byte) 3
                        : boden.m_60713_(Blocks.f_49994_) ? (byte) 4 : (byte) 0;
                // Above ground block f_50093_, acker is 1 for a crop, 2 for air and 4 for anything
                // else, and the crop's registry id is stored. Elsewhere only a corn plant on top
                // sets acker = 3.
                if (boden.m_60713_(Blocks.f_50093_)) {
                    boolean frucht = g.m_204336_(BlockTags.f_13073_)
                            || g.m_60734_() instanceof CropBlock;
                    p.acker[i] = frucht ? (byte) 1
                            : g.m_60795_() ? (byte) 2
                            : (byte) 4;
                    if (frucht) p.frucht[i] = BuiltInRegistries.f_256975_.m_7981_(
                            g.m_60734_()).toString();
                } else if (mais(g)) {
                    p.acker[i] = 3;
                }
                p.nass[i] = !g.m_60819_().m_76178_();
                p.pflanze[i] = pflanze(g);
                p.belegt[i] = !g.m_60795_() && !pflanze(g);
                boolean oben = false;
                // Looks 3 to 12 blocks above the ground. Tagged blocks set laub and do not end the
                // scan. The first other solid, non-plant block within gy+10 marks the cell as
                // covered and stops the scan.
                for (int y = gy + 3; y <= gy + 12 && !oben; y++) {
                    BlockState c = st(zx, y, zz);
                    if (c.m_204336_(BlockTags.f_13035_)) p.laub[i] = true;
                    else oben = y <= gy + 10 && !c.m_60795_() && !pflanze(c);
                }
                // Only the snapshot's answer is used; a missing snapshot or a failing check leaves
                // natur false.
                try { p.natur[i] = natural != null && natural.preservesSurfaceColumn(zx, zz); }
                catch (Throwable ignore) {}
                // Open means nothing overhead, no wall, a passable block right above the ground,
                // and air, a plant or tagged blocks two levels up.
                p.offen[i] = !oben && !p.wand[i] && (g.m_60795_() || pflanze(g) || !sperrt(g))
                        && (g2.m_60795_() || pflanze(g2) || h.m_204336_(BlockTags.f_13035_));
                // The planned surface type wins. Unplanned cells get 10 when a building template
                // occupies them and 9 otherwise.
                p.typ[i] = planHat[i] ? planTyp[i]
                        : p.vorlage[i] ? (byte) 10 : (byte) 9;
            }
        }

        // ---- Setzen --------------------------------------------------------
        static Block block(String id) {
            // Ids are first mapped through Catalog211Remap. Unparsable or unknown ids, and ids
            // that resolve to f_50016_, are cached as empty, so callers get null.
            return BLOCK.computeIfAbsent(id, k -> {
                ResourceLocation rl = ResourceLocation.m_135820_(Catalog211Remap.blockId(k));
                return rl == null ? Optional.<Block>empty()
                        : BuiltInRegistries.f_256975_.m_6612_(rl)
                                .filter(bl -> bl != Blocks.f_50016_); // Luft = fehlt
            }).orElse(null);
        }

        /**
         * Builds a state from "key=value,key=value". Unknown keys, entries without '=' and
         * unparsable values are skipped. Waterlogged is forced to false afterwards, overriding any
         * value from props.
         */
        static BlockState zustand(Block b, String props) {
            var z = b.m_49966_();
            if (!props.isEmpty()) for (String p : props.split(",")) {
                int e = p.indexOf('=');
                if (e < 0) continue;
                Property<?> prop = b.m_49965_().m_61081_(p.substring(0, e));
                if (prop != null) z = setze(z, prop, p.substring(e + 1));
            }
            var wp = b.m_49965_().m_61081_("waterlogged");
            if (wp != null) z = setze(z, wp, "false");
            return z;
        }

        /**
         * Separate generic method so the parsed value and the property share one type parameter T.
         */
        static <T extends Comparable<T>> BlockState setze(BlockState z, Property<T> p, String w) {
            var v = p.m_6215_(w);
            return v.isPresent() ? z.m_61124_(p, v.get()) : z;
        }

        /**
         * True only for the chunk's own 16×16 columns; margin cells are never written.
         */
        boolean drin(int x, int z) {
            return x >= bx && x < bx + 16 && z >= bz && z < bz + 16;
        }

        /**
         * Every write goes through here, so no placement can leave the chunk; outside positions
         * return false without touching the level.
         */
        boolean put(BlockPos pos, BlockState z) {
            if (!drin(pos.m_123341_(), pos.m_123343_())) return false;
            return level.m_7731_(pos, z, FLAGS);
        }

        /**
         * Schreibt die geplanten Setzungen in Listenreihenfolge, nur in
         * Spalten dieses Chunks.
         */
        void schreiben(List<B7FreiPlaner.Setzen> liste) {
            var unter = new HashMap<Long, BlockState>(); // ursprünglicher Boden je ersetzter Position
            boolean tuerFehlt = false;
            for (var s : liste) {
                var pos = new BlockPos(s.x, s.y, s.z);
                if (!drin(s.x, s.z)) continue;
                try {
                    switch (s.art) {
                        // Art 0 swaps ground only where the current block is f_50069_, and
                        // remembers the old state by packed position for bodenZurueck. A missing
                        // block or a different block is counted as fehlt.
                        case 0 -> {
                            Block b = block(s.id);
                            BlockState old = level.m_8055_(pos);
                            if (b != null && old.m_60713_(Blocks.f_50069_)) {
                                if (put(pos, b.m_49966_())) {
                                    unter.put(pos.m_121878_(), old);
                                    GESETZT.incrementAndGet(s.art);
                                }
                            } else fehlt();
                    }
                    case 6 -> {
                        BlockState cur = level.m_8055_(pos);
                        // Growth is only tried when the tree integration is available or the
                        // current block carries tag f_144274_.
                        if (!DtcV4DynamicTrees.available() && !cur.m_204336_(BlockTags.f_144274_)) {
                            kannNicht();
                            break;
                        }
                        // Bits 40 and 41 of the mixed seed give a value 0..3 for the growth
                        // direction; a second mix with the position offset by 77 seeds the tree
                        // itself, so both stay repeatable per position.
                        var direction = Direction.m_122407_((int)
                                ((B7FreiPlaner.mix(level.m_7328_(), pos.m_121878_()) >>> 40) & 3));
                        if (DtcV4DynamicTrees.grow(level, new DtcV4DynamicTrees.Site(pos, s.id, 2,
                                direction, B7FreiPlaner.mix(level.m_7328_(), pos.m_121878_() + 77L)))) {
                            GESETZT.incrementAndGet(s.art);
                            // Protocol records y+1 for trees, unlike the other kinds, which record
                            // the position itself.
                            if (PROT) PROTOKOLL.add(new int[]{s.x, s.y + 1, s.z, s.art, s.typ});
                        } else {
                            kannNicht();
                        }
                    }
                    case 7 -> ersatz(s, pos);
                    default -> {
                            // Tür-Oberteil ohne gelandetes Unterteil → skip.
                            if (s.props.contains("half=upper") && tuerFehlt) break;
                            Block b = block(s.id);
                            if (b == null) {
                                fehlt();
                                tuerFehlt = s.props.contains("half=lower");
                                // A failed placement also restores the ground block that an
                                // earlier art 0 entry replaced directly below.
                                bodenZurueck(pos, unter);
                                break;
                            }
                            if (!level.m_8055_(pos).m_60795_()) { // Platz schon belegt
                                kannNicht();
                                tuerFehlt = true;
                                break;
                            }
                            // Multi-cell blocks: explicitly marked with "part=-1", or b7_furniture
                            // blocks that have a "part" property. They are placed by maschine and
                            // bypass the survival check.
                            if (s.props.contains("part=-1")
                                    || (b.m_49965_().m_61081_("part") != null && s.id.startsWith("b7_furniture:"))) {
                                if (maschine(b, pos, s.props)) {
                                    GESETZT.incrementAndGet(s.art);
                                    if (PROT && (s.art == 4 || s.art == 3 || s.art == 2))
                                        PROTOKOLL.add(new int[]{s.x, s.y, s.z, s.art, s.typ});
                                } else kannNicht();
                                tuerFehlt = false;
                                break;
                            }
                            BlockState z = zustand(b, s.props);
                            // Only art 1 without door halves may fall back to f_50034_, and only
                            // if that block can stay at the position; everything else is refused
                            // and the ground below is restored.
                            if (!z.m_60710_(level, pos)) {
                                // Art 1 ohne Halt: Ersatz durch Blocks.f_50034_, wenn der dort hält.
                                if (s.art == 1 && !s.props.contains("half=upper")
                                        && Blocks.f_50034_.m_49966_().m_60710_(level, pos)
                                        && !s.props.contains("half=lower")) {
                                    z = Blocks.f_50034_.m_49966_();
                                } else {
                                    kannNicht();
                                    tuerFehlt = true;
                                    bodenZurueck(pos, unter);
                                    break;
                                }
                            }
                            if (put(pos, z)) {
                                GESETZT.incrementAndGet(s.art);
                                tuerFehlt = false;
                                if (PROT && (s.art == 4 || s.art == 2
                                        || s.art == 3 && z.m_280555_()))
                                    PROTOKOLL.add(new int[]{s.x, s.y, s.z, s.art, s.typ});
                            } else {
                                // A write refused by the level counts like a missing door half, so
                                // a following upper half is skipped.
                                tuerFehlt = true;
                                bodenZurueck(pos, unter);
                            }
                        }
                    }
                } catch (Throwable t) {
                    // Any exception in one placement is counted and the loop goes on with the next
                    // entry.
                    kannNicht();
                }
            }
        }

        /**
         * Ersetzt am Platz: Feldfrüchte/Pflanzen werden geräumt oder durch
         * den geplanten Block ersetzt; mit boden=1 wird nur ein ersetzbarer
         * Boden getauscht.
         */
        void ersatz(B7FreiPlaner.Setzen s, BlockPos pos) {
            // obj is true when the current block is a crop, a tagged crop or the corn plant; only
            // these are removed when the fallback cannot be placed either.
            var vor = level.m_8055_(pos);
            boolean obj = vor.m_204336_(BlockTags.f_13073_) || vor.m_60734_() instanceof CropBlock
                    || mais(vor);
            if (s.id.equals("minecraft:air")) {             // nur Feldfrucht räumen
                if (obj) put(pos, Blocks.f_50016_.m_49966_());
                return;
            }
            Block b = block(s.id);
            if (b == null) { fehlt(); return; }
            BlockState neu = zustand(b, s.props);
            // Ground swap: replaces only blocks listed in ersetzbarerBoden and counts it as
            // kannNicht otherwise.
            if (s.props.contains("boden=1")) {              // Bodentausch
                if (ersetzbarerBoden(vor)) {
                    if (put(pos, neu)) GESETZT.incrementAndGet(s.art);
                }
                else kannNicht();
                return;
            }
            boolean platz = vor.m_60795_() || obj
                    || (vor.m_247087_() && vor.m_60819_().m_76178_()); // ersetzbar und ohne Flüssigkeit
            if (!platz) { kannNicht(); return; }
            // Crops are placed only on top of f_50093_; other surfaces are refused.
            if (b instanceof CropBlock) {                   // Acker-Nachrücker
                if (level.m_8055_(pos.m_7495_()).m_60713_(Blocks.f_50093_)) {
                    if (put(pos, neu)) GESETZT.incrementAndGet(s.art);
                } else kannNicht();
                return;
            }
            if (!neu.m_60710_(level, pos)) {
                // An upper half without support is not replaced by a substitute; only an existing
                // crop there is cleared.
                if (s.props.contains("half=upper")) {       // Oberteil ohne Halt → blank
                    if (obj) put(pos, Blocks.f_50016_.m_49966_());
                    return;
                }
                neu = Blocks.f_50034_.m_49966_();           // Ersatzblock
                if (!neu.m_60710_(level, pos)) {
                    if (obj) put(pos, Blocks.f_50016_.m_49966_());
                    kannNicht();
                    return;
                }
            }
            if (put(pos, neu)) GESETZT.incrementAndGet(s.art);
        }

        /**
         * Ground blocks that a "boden=1" entry may overwrite; water counts only where its fluid
         * passes m_76170_.
         */
        static boolean ersetzbarerBoden(BlockState s) {
            return s.m_60713_(Blocks.f_50093_) || (s.m_60713_(Blocks.f_49990_) && s.m_60819_().m_76170_())
                    || s.m_60713_(Blocks.f_50288_) || s.m_60713_(Blocks.f_50301_)
                    || s.m_60713_(Blocks.f_50352_) || s.m_60713_(Blocks.f_50299_)
                    || s.m_60713_(Blocks.f_152481_) || s.m_60713_(Blocks.f_50546_)
                    || s.m_60713_(Blocks.f_50493_) || s.m_60713_(Blocks.f_50599_)
                    || s.m_60713_(Blocks.f_152549_) || s.m_60713_(Blocks.f_220843_)
                    || s.m_60713_(Blocks.f_50440_) || s.m_60713_(Blocks.f_152544_)
                    || s.m_60713_(Blocks.f_49994_);
        }

        /**
         * Restores the ground directly below pos if this run replaced it; removing the entry makes
         * the restore happen at most once.
         */
        void bodenZurueck(BlockPos pos, Map<Long, BlockState> unter) {
            var p = pos.m_7495_();
            var s = unter.remove(p.m_121878_());
            if (s != null) put(p, s);
        }

        /** Mehrzellen-Block: setzt alle Zellen per Reflexion (cells/cellState), nur wenn die ganze Fläche frei ist. */
        boolean maschine(Block b, BlockPos pos, String props) {
            try {
                var facing = Direction.NORTH;
                for (String p : props.split(",")) {
                    if (p.startsWith("facing=")) facing = Direction.m_122402_(p.substring(7));
                }
                if (facing == null) facing = Direction.NORTH;
                Method cells = b.getClass().getMethod("cells", BlockPos.class, Direction.class);
                Method state = b.getClass().getMethod("cellState", int.class, Direction.class, int.class);
                var felder = (List<BlockPos>) cells.invoke(b, pos, facing);
                // Every footprint cell must lie in this chunk and be air, and cells at the base
                // height also need a block below with a sturdy upward face; one failure places
                // nothing.
                for (var fp : felder) { // ganze Fußspur frei → sonst gar nicht
                    if (!drin(fp.m_123341_(), fp.m_123343_())) return false;
                    if (!level.m_8055_(fp).m_60795_()) return false;
                    if (!level.m_8055_(fp.m_7495_()).m_60783_(level, fp.m_7495_(), Direction.UP)
                            && fp.m_123342_() == pos.m_123342_()) return false;
                }
                for (int i = 0; i < felder.size(); i++)
                    put(felder.get(i), (BlockState) state.invoke(b, i, facing, 0));
                return true;
            } catch (Throwable t) {
                return false;
            }
        }

        static void fehlt() { FEHLT.incrementAndGet(); }
        static void kannNicht() { KANN_NICHT.incrementAndGet(); }

        /**
         * Adds this run's per-type cell counts to the global totals. Every 128th counted chunk
         * logs all totals, leaving out cell type 0.
         */
        void zaehlen() {
            for (int z = 0; z < p.zellen.length; z++)
                ZELLEN.addAndGet(z, p.zellen[z]);
            long n = CHUNKS.incrementAndGet();
            if (n % 128 == 0) {
                var sb = new StringBuilder("B7_FREIFLAECHEN chunks=").append(n).append(" zellen{");
                for (int z = 1; z < B7FreiPlaner.TYPNAME.length; z++)
                    sb.append(z > 1 ? " " : "").append(B7FreiPlaner.TYPNAME[z]).append('=')
                            .append(ZELLEN.get(z));
                sb.append("} gesetzt{");
                for (int a = 0; a < B7FreiPlaner.ARTNAME.length; a++)
                    sb.append(a > 0 ? " " : "").append(B7FreiPlaner.ARTNAME[a]).append('=')
                            .append(GESETZT.get(a));
                sb.append("} ms=").append(NANOS.get() / 1_000_000)
                        .append(" fehlt=").append(FEHLT.get())
                        .append(" kannNicht=").append(KANN_NICHT.get())
                        .append(" fehler=").append(FEHLER.get());
                LOG.info(sb.toString());
            }
        }
    }
}
