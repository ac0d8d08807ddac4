/*
 * Turns a set of additional-city layouts into a target ground height per column plus two lists of
 * row spans, then fingerprints the result. projectWhile walks the cities in order and collects
 * each city's flat boxes (its shape chunks and its gateway terminals' owned bounds). It then scans
 * their bounding rectangle, widened by the blend ring, and gives every column within the ring a
 * target from blend. Chunk rows and shaped rows collect in per-z maps that merge folds into spans.
 * The finished lists are copied into the instance, whose constructor hashes them once, so
 * bindingIdentity() stays fixed for the life of the plan.
 */
package com.ixnovik.cities.city.terrain.v4;

import com.ixnovik.cities.city.gateway.NaturalSettlementGatewayTerminals;
import com.ixnovik.cities.city.model.CityChunk;
import com.ixnovik.cities.city.model.NaturalSettlementLayout;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;
import java.util.function.Predicate;

/**
 * Authored terrain of V4 additional cities: every chunk of a city's shape and the owned columns of
 * its gateway terminals flat at the city ground, blended into the natural ground over a ring of
 * {@value #BLEND_RING_BLOCKS} blocks around them. The city chunks are reserved against foreign
 * structures; the whole shaped area is the city's terrain reservation.
 */
public final class DtcV4AdditionalCityTerrainPlan {
    /** Width of the ring over which natural ground blends into the city ground. */
    public static final int BLEND_RING_BLOCKS = 32;
    /**
     * Prefixed to the hashed text, so this plan's hash cannot equal a hash of the same numbers
     * written under a different domain string.
     */
    private static final String IDENTITY_DOMAIN = "dtc-cities:v4-additional-city-terrain:v1";

    private final long worldSeed;
    private final List<NaturalSettlementLayout> layouts;
    private final List<PlannedColumn> plannedColumns;
    private final List<RowSpan> terrainReservations;
    private final List<RowSpan> structureReservations;
    private final String bindingIdentity;

    private DtcV4AdditionalCityTerrainPlan(
            long worldSeed,
            List<NaturalSettlementLayout> layouts,
            List<PlannedColumn> plannedColumns,
            List<RowSpan> terrainReservations,
            List<RowSpan> structureReservations) {
        this.worldSeed = worldSeed;
        this.layouts = List.copyOf(layouts);
        this.plannedColumns = List.copyOf(plannedColumns);
        this.terrainReservations = List.copyOf(terrainReservations);
        this.structureReservations = List.copyOf(structureReservations);
        // identity() reads the world seed, layouts, columns and reservations, so it must run after
        // those fields are assigned.
        this.bindingIdentity = identity();
    }

    /** Natural ground block Y of a column, before any city shapes it. */
    @FunctionalInterface
    public interface NaturalSurface {
        int groundY(int x, int z);
    }

    /** One shaped column. */
    public record PlannedColumn(int blockX, int blockZ, int targetGroundY) {
    }

    /** Columns minX..maxX (inclusive) of row z. */
    public record RowSpan(int z, int minX, int maxX) {
        /**
         * A one-column span (minX == maxX) is allowed; only reversed bounds are rejected.
         */
        public RowSpan {
            if (maxX < minX) {
                throw new IllegalArgumentException("Empty additional-city row span");
            }
        }
    }

    /** Projects the terrain of the given cities. */
    public static DtcV4AdditionalCityTerrainPlan project(
            Collection<NaturalSettlementLayout> layouts, NaturalSurface natural) {
        // The predicate accepts every city, so this form never cancels.
        return projectWhile(layouts, natural, layout -> true);
    }

    /**
     * Projects the terrain of the given cities, asking before each city whether to go on; a city
     * the predicate refuses cancels the projection.
     */
    public static DtcV4AdditionalCityTerrainPlan projectWhile(
            Collection<NaturalSettlementLayout> layouts,
            NaturalSurface natural,
            Predicate<NaturalSettlementLayout> continuing) {
        Objects.requireNonNull(natural, "natural surface");
        Objects.requireNonNull(continuing, "continuation check");
        List<NaturalSettlementLayout> cities = List.copyOf(Objects.requireNonNull(layouts, "layouts"));
        // An empty collection is rejected because the plan's seed is read from the first city.
        if (cities.isEmpty()) {
            throw new IllegalArgumentException("An additional-city terrain plan needs at least one city");
        }
        // The first city's seed becomes the plan's seed; every later city is checked against it
        // inside the loop.
        long seed = cities.get(0).worldSeed();
        // Column key to target; a column shared by two cities must agree.
        Map<Long, PlannedColumn> columns = new LinkedHashMap<>();
        // TreeMaps keyed by z, so merge emits rows in ascending z. Each row holds raw [minX, maxX]
        // pairs that may overlap until they are merged.
        TreeMap<Integer, List<int[]>> structureRows = new TreeMap<>();
        TreeMap<Integer, List<int[]>> terrainRows = new TreeMap<>();
        for (NaturalSettlementLayout layout : cities) {
            if (layout.worldSeed() != seed) {
                throw new IllegalArgumentException("Additional cities of one plan belong to different worlds");
            }
            // The check runs after the seed check and before any column of this city is computed.
            // A refusal throws, so nothing built so far is returned.
            if (!continuing.test(layout)) {
                throw new CancellationException("Additional-city terrain projection cancelled at " + layout.cityId());
            }
            int cityY = layout.cityGroundY();
            Set<CityChunk> shape = layout.shape().chunks();
            // The flat core: every shape chunk, plus the owned columns of the gateway terminals.
            List<int[]> flat = new ArrayList<>();
            for (CityChunk chunk : shape) {
                // Shifting a chunk coordinate left by 4 gives its first block: chunk 3 starts at
                // block 48 and its box spans 48..63.
                int minX = layout.absoluteChunkX(chunk) << 4;
                int minZ = layout.absoluteChunkZ(chunk) << 4;
                flat.add(new int[] {minX, minZ, minX + 15, minZ + 15});
                // Structure rows receive only the shape chunks; terminal boxes and the blend ring
                // are shaped but not structure-reserved.
                for (int z = minZ; z <= minZ + 15; z++) {
                    addRow(structureRows, z, minX, minX + 15);
                }
            }
            // Terminal owned bounds join the flat boxes, so they are levelled to the city height
            // and blended around like the chunks.
            for (NaturalSettlementGatewayTerminals.Terminal terminal : NaturalSettlementGatewayTerminals.derive(layout)) {
                NaturalSettlementGatewayTerminals.HorizontalBounds owned = terminal.ownedBounds();
                flat.add(new int[] {owned.minX(), owned.minZ(), owned.maxX(), owned.maxZ()});
            }
            // Bounding rectangle of all flat boxes; the scan below covers it widened by
            // BLEND_RING_BLOCKS on every side and tests each column against every box.
            int minX = Integer.MAX_VALUE;
            int minZ = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int maxZ = Integer.MIN_VALUE;
            for (int[] box : flat) {
                minX = Math.min(minX, box[0]);
                minZ = Math.min(minZ, box[1]);
                maxX = Math.max(maxX, box[2]);
                maxZ = Math.max(maxZ, box[3]);
            }
            // Every column within the ring of the flat area is shaped: flat inside, blended outside.
            for (int z = minZ - BLEND_RING_BLOCKS; z <= maxZ + BLEND_RING_BLOCKS; z++) {
                int rowMin = Integer.MAX_VALUE;
                int rowMax = Integer.MIN_VALUE;
                for (int x = minX - BLEND_RING_BLOCKS; x <= maxX + BLEND_RING_BLOCKS; x++) {
                    int distance = distanceToFlat(flat, x, z);
                    // A column exactly 32 blocks away is kept, and blend with a ring of 0 gives
                    // its natural height, so the outermost shaped ring meets the natural ground
                    // unchanged.
                    if (distance > BLEND_RING_BLOCKS) {
                        continue;
                    }
                    // At distance d from 1 to 32 the ring is 32 - d. For example, d = 16 gives
                    // ring 16, t = 0.5 and smooth 0.5, so natural 64 and city 80 give a target of
                    // 72.
                    int target = distance == 0
                            ? cityY
                            : blend(natural.groundY(x, z), cityY, BLEND_RING_BLOCKS - distance);
                    PlannedColumn column = new PlannedColumn(x, z, target);
                    // The first city to reach a column keeps it. Any later city that reaches the
                    // same column must compute the same target, or the whole projection fails, so
                    // cities whose shaped areas overlap can only coexist where their targets
                    // agree.
                    PlannedColumn existing = columns.putIfAbsent(key(x, z), column);
                    if (existing != null && existing.targetGroundY() != target) {
                        throw new CapitalTerrainPlanFormatException(
                                "Additional-city terrain profiles disagree at " + x + "," + z);
                    }
                    // Only the outermost kept x values are tracked, so a row whose kept columns
                    // are split by a gap still records a single span from the first kept column to
                    // the last.
                    rowMin = Math.min(rowMin, x);
                    rowMax = Math.max(rowMax, x);
                }
                // A row with no column inside the ring adds no terrain span.
                if (rowMin <= rowMax) {
                    addRow(terrainRows, z, rowMin, rowMax);
                }
            }
        }
        List<PlannedColumn> ordered = new ArrayList<>(columns.values());
        // Sorting by z then x makes plannedColumns, and the hash built from it, independent of the
        // order in which columns were first reached.
        ordered.sort(Comparator.comparingInt(PlannedColumn::blockZ).thenComparingInt(PlannedColumn::blockX));
        return new DtcV4AdditionalCityTerrainPlan(seed, cities, ordered, merge(terrainRows), merge(structureRows));
    }

    /**
     * Ground between the natural height and the city height, ring blocks into the blend ring
     * (0 at its outer edge gives the natural height, the full ring width gives the city).
     */
    static int blend(int natural, int city, int ring) {
        // Smoothstep (3t^2 - 2t^3) over the ring fraction t, rounded with Math.round. For example,
        // natural 60, city 70 and ring 8 give t = 0.25, smooth = 0.15625 and 61.5625, which rounds
        // to 62.
        if (ring <= 0) {
            return natural;
        }
        if (ring >= BLEND_RING_BLOCKS) {
            return city;
        }
        double t = ring / (double) BLEND_RING_BLOCKS;
        double smooth = t * t * (3.0 - 2.0 * t);
        return (int) Math.round(natural + (city - natural) * smooth);
    }

    public long worldSeed() {
        return worldSeed;
    }

    public List<NaturalSettlementLayout> layouts() {
        return layouts;
    }

    public List<PlannedColumn> plannedColumns() {
        return plannedColumns;
    }

    /** Every shaped column, as row spans. */
    public List<RowSpan> terrainReservations() {
        return terrainReservations;
    }

    /** The city chunks, as row spans, where no foreign structure may stand. */
    public List<RowSpan> structureReservations() {
        return structureReservations;
    }

    /** The layout of one city of this plan. */
    public NaturalSettlementLayout requireLayout(String cityId) {
        // Returns the first match in layout order; an id that is not in the plan throws.
        return layouts.stream().filter(layout -> layout.cityId().equals(cityId)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No additional city " + cityId + " in this plan"));
    }

    /** The gateway terminals of one city of this plan. */
    public List<NaturalSettlementGatewayTerminals.Terminal> gatewayTerminals(String cityId) {
        // Terminals are derived again on every call; nothing is cached.
        return NaturalSettlementGatewayTerminals.derive(requireLayout(cityId));
    }

    /** SHA-256 over the seed, the cities and every shaped column and reservation. */
    public String bindingIdentity() {
        return bindingIdentity;
    }

    /**
     * Hashes the domain, the seed and each city's id and ground Y in layout order, then every
     * column as "x,z,y;", then both span lists. Output is lowercase hex.
     */
    private String identity() {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            StringBuilder text = new StringBuilder(IDENTITY_DOMAIN).append('\n').append(worldSeed).append('\n');
            for (NaturalSettlementLayout layout : layouts) {
                text.append(layout.cityId()).append(' ').append(layout.cityGroundY()).append('\n');
            }
            digest.update(text.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder rows = new StringBuilder();
            for (PlannedColumn column : plannedColumns) {
                rows.append(column.blockX()).append(',').append(column.blockZ()).append(',')
                        .append(column.targetGroundY()).append(';');
                // The text is fed to the digest in pieces of a little over 8192 characters, which
                // keeps the builder small. Splitting the input across update calls gives the same
                // digest as one call over the joined text.
                if (rows.length() > 8192) {
                    digest.update(rows.toString().getBytes(StandardCharsets.UTF_8));
                    rows.setLength(0);
                }
            }
            // A '|' is written before each list, so a span that moves from the terrain list to the
            // structure list changes the hashed text.
            for (List<RowSpan> spans : List.of(terrainReservations, structureReservations)) {
                rows.append('|');
                for (RowSpan span : spans) {
                    rows.append(span.z()).append(':').append(span.minX()).append("..").append(span.maxX()).append(';');
                }
            }
            digest.update(rows.toString().getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    /** Euclidean distance (rounded up) from a column to the nearest flat box; 0 inside one. */
    private static int distanceToFlat(List<int[]> flat, int x, int z) {
        long best = Long.MAX_VALUE;
        for (int[] box : flat) {
            long dx = x < box[0] ? box[0] - x : x > box[2] ? x - box[2] : 0;
            long dz = z < box[1] ? box[1] - z : z > box[3] ? z - box[3] : 0;
            best = Math.min(best, dx * dx + dz * dz);
            if (best == 0) {
                return 0;
            }
        }
        return (int) Math.ceil(Math.sqrt(best));
    }

    private static void addRow(TreeMap<Integer, List<int[]>> rows, int z, int minX, int maxX) {
        rows.computeIfAbsent(z, key -> new ArrayList<>()).add(new int[] {minX, maxX});
    }

    /** Merges overlapping or touching spans of each row, in row then x order. */
    private static List<RowSpan> merge(TreeMap<Integer, List<int[]>> rows) {
        List<RowSpan> merged = new ArrayList<>();
        rows.forEach((z, spans) -> {
            spans.sort(Comparator.comparingInt(span -> span[0]));
            int start = spans.get(0)[0];
            int end = spans.get(0)[1];
            for (int[] span : spans.subList(1, spans.size())) {
                if (span[0] <= end + 1) {
                    end = Math.max(end, span[1]);
                } else {
                    merged.add(new RowSpan(z, start, end));
                    start = span[0];
                    end = span[1];
                }
            }
            merged.add(new RowSpan(z, start, end));
        });
        return merged;
    }

    /**
     * Puts x in the high 32 bits and z in the low 32 bits. Masking z stops a negative z from
     * sign-extending over x's bits, so every (x, z) pair gets its own key.
     */
    private static long key(int x, int z) {
        return ((long) x << 32) ^ (z & 0xFFFF_FFFFL);
    }
}
