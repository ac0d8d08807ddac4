/*
 * Finds every 16-block cube that a terraced city build touches and gives each one a haloed slice
 * for materialization. The cubes come from four sources: each cell the functional block plan
 * writes or verifies, the placement footprint of each non-clear write, the bridge-flow,
 * tunnel-mass and corridor-support protected volumes, and the chunk columns of native payload part
 * calls. derive walks these through a shared Builder, which charges one work budget and collects
 * keys in sorted order. The constructor then builds one Core per key, caps the total slice cells,
 * and hashes the schema, plan roots, halo and keys into a SHA-256 root. requireNaturalCoverage
 * checks afterwards that captured natural intervals fill every slice column.
 */
package com.ixnovik.cities.city.materialization;

import com.ixnovik.cities.city.materialization.SupplementalBlockStateContract.PlacementFootprint;
import com.ixnovik.cities.city.materialization.SupplementalBlockStateContract.SupportRequirement;
import com.ixnovik.cities.city.terrace.execution.TerracedNativePayloadPlan;
import com.ixnovik.cities.city.terrace.execution.TerracedNativeTilePlan;
import com.ixnovik.cities.city.terrain.v2.ExactTerracedFunctionalGeometryClosure.CellDisposition;
import com.ixnovik.cities.city.terrain.v2.ExactTerracedFunctionalGeometryClosure.CellPosition;
import com.ixnovik.cities.city.terrain.v2.ExactTerracedFunctionalGeometryClosure.FunctionalCell;
import com.ixnovik.cities.city.terrain.v2.ExactTerracedFunctionalGeometryClosure.ProtectedVolume;
import com.ixnovik.cities.city.terrain.v2.ExactTerracedFunctionalGeometryClosure.ProtectedVolumeKind;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;

/** Bounded 16-cubed core keys, each with a haloed materialization slice. */
public final class TerracedCorePartition {
    public static final String SCHEMA = "dtc-cities:terraced-core-partition:v1";
    /**
     * Cube edge in blocks. Key.at floor-divides world coordinates by it, so cell 15 maps to key 0
     * and cell 16 to key 1.
     */
    public static final int EDGE = 16;
    public static final int MAX_CORES = 8_192;
    /**
     * The same limit caps the Builder's work in derive and, counted separately, the column and
     * interval steps of requireNaturalCoverage.
     */
    public static final long MAX_WORK = 32_000_000L;
    public static final long MAX_TOTAL_SLICE_CELLS = 64_000_000L;

    private final NavigableMap<Key, Core> cores; private final String blocksRoot;
    private final String payloadRoot; private final String geometryRoot;
    private final String root; private final long work; private final long sliceCells;

    private TerracedCorePartition(TerracedFunctionalBlockPlan blocks,
            TerracedNativePayloadPlan payloads, Builder builder) {
        blocksRoot = blocks.rootSha256(); payloadRoot = payloads.rootSha256();
        geometryRoot = blocks.geometry().rootSha256();
        NavigableMap<Key, Core> built = new TreeMap<>(); long cells = 0L;
        // The halo is the largest footprint radius seen plus one, and it applies to every core.
        // Builder starts the radius at 1, so the halo is at least 2, giving a 20-block slice edge.
        int halo = Math.addExact(builder.footprintRadius, 1);
        // Keys come out of the Builder's TreeMap in Key order, so the same key set always gives
        // the same cores and the same digest.
        for (Key key : builder.keys.keySet()) {
            Core core = new Core(key, halo); cells = Math.addExact(cells,
                    core.sliceCellCount()); require(cells <= MAX_TOTAL_SLICE_CELLS,
                    "Total core slice-cell budget exceeded"); built.put(key, core);
        }
        cores = Collections.unmodifiableNavigableMap(built); sliceCells = cells;
        // Field order in the digest matters. Strings are length-prefixed and numbers are four
        // bytes each, so any change in roots, halo, count or a key coordinate changes the root.
        work = builder.work; Digest digest = new Digest(); digest.text(SCHEMA);
        digest.text(blocksRoot); digest.text(payloadRoot); digest.number(halo);
        digest.number(cores.size()); for (Key key : cores.keySet()) {
            digest.number(key.x()); digest.number(key.y()); digest.number(key.z());
        } root = digest.finish();
    }

    public static TerracedCorePartition derive(TerracedFunctionalBlockPlan blocks,
            TerracedNativePayloadPlan payloads) {
        Objects.requireNonNull(blocks);
        Objects.requireNonNull(payloads);
        // Both plans must come from the same functional geometry, or the keys would mix two
        // layouts.
        require(blocks.geometry().rootSha256().equals(payloads.functionalGeometryRootSha256()),
                "Core partition native and functional geometry differ");
        // The cache key is the variant id, or the empty string when there is no variant, plus the
        // rotation name.
        Builder builder = new Builder(); Map<FootprintKey, Extent> footprintCache = new HashMap<>();
        for (TerracedFunctionalBlockPlan.CompiledChunk chunk : blocks.chunks()) {
            for (TerracedFunctionalBlockPlan.BlockAction action : chunk.writes()) {
                // Every write costs one work unit and claims the key of its own cell, even when it
                // is a CLEAR.
                builder.visit(); CellPosition position = action.source().position();
                builder.add(position.x(), position.y(), position.z(), position.x(),
                        position.y(), position.z());
                // CLEAR writes stop here, so they never widen the footprint radius or the halo.
                if (action.source().disposition() == CellDisposition.CLEAR) continue;
                // Footprint extents are computed once per variant and rotation.
                Extent extent = footprintCache.computeIfAbsent(new FootprintKey(action.variant()
                        .map(variant -> variant.id()).orElse(""), action.rotation().name()),
                        ignored -> extent(action, builder));
                // The radius only grows. One wide footprint anywhere widens the slice of every
                // core.
                builder.footprintRadius = Math.max(builder.footprintRadius, extent.radius());
                // Extent offsets are relative to the footprint anchor and are added to the write's
                // cell. For example, offsets -1..2 at x=15 cover x 14..17, which claims keys 0 and
                // 1.
                builder.add(Math.addExact(position.x(), extent.minX), Math.addExact(position.y(), extent.minY),
                        Math.addExact(position.z(), extent.minZ), Math.addExact(position.x(), extent.maxX),
                        Math.addExact(position.y(), extent.maxY), Math.addExact(position.z(), extent.maxZ));
            }
            for (FunctionalCell cell : chunk.verifyCells()) { builder.visit();
                CellPosition position = cell.position(); builder.add(position.x(), position.y(),
                        position.z(), position.x(), position.y(), position.z()); }
        }
        for (ProtectedVolume volume : blocks.geometry().protectedVolumes()) { builder.visit();
            // Other protected-volume kinds still cost a work unit but claim no keys.
            if (volume.kind() == ProtectedVolumeKind.BRIDGE_FLOW
                || volume.kind() == ProtectedVolumeKind.TUNNEL_MASS
                || volume.kind() == ProtectedVolumeKind.CORRIDOR_SUPPORT) { CellPosition min = volume.minimum();
                CellPosition max = volume.maximum(); builder.add(min.x(), min.y(), min.z(),
                        max.x(), max.y(), max.z()); } }
        for (TerracedNativeTilePlan.Chunk chunk : payloads.tileChunks()) {
            for (TerracedNativePayloadPlan.PartCall call : payloads.partCallsAt(chunk.x(), chunk.z())) {
                // Each part call claims the whole 16-by-16 chunk column from its world offset Y to
                // its world maximum Y. Chunk x=2 spans blocks 32..47.
                builder.visit(); int minX = Math.multiplyExact(chunk.x(), EDGE);
                int minZ = Math.multiplyExact(chunk.z(), EDGE); builder.add(minX,
                        call.worldOffsetY(), minZ, Math.addExact(minX, EDGE - 1),
                        call.worldMaximumY(), Math.addExact(minZ, EDGE - 1)); } }
        // A partition with no keys is rejected, not returned empty.
        require(!builder.keys.isEmpty(), "Core partition has no output");
        return new TerracedCorePartition(blocks, payloads, builder);
    }

    /**
     * For every x,z column of every core slice, checks that the captured intervals cover the
     * slice's full Y span without a gap. It fails at the first column that falls short and reports
     * where coverage stopped.
     */
    public void requireNaturalCoverage(TerracedNaturalBlockStates naturals) {
        Objects.requireNonNull(naturals);
        require(geometryRoot.equals(naturals.functionalGeometryRootSha256()),
                "Partition natural geometry differs");
        long visited = 0L;
        for (Core core : cores.values()) {
            BlockPos min = core.sliceMinimum(); BlockPos max = core.sliceMaximum();
            for (long x = min.m_123341_(); x <= max.m_123341_(); x++)
                for (long z = min.m_123343_(); z <= max.m_123343_(); z++) {
                    // Each column and each interval read costs one unit against MAX_WORK, so very
                    // large slices or interval lists fail instead of running on.
                    visited = Math.addExact(visited, 1L); require(visited <= MAX_WORK,
                            "Core natural-coverage traversal budget");
                    // Captured intervals must cover the whole slice column without a gap.
                    long coveredTop = min.m_123342_();
                    for (var interval : naturals.captured().coverage().intervalsAt((int) x, (int) z)) {
                        visited = Math.addExact(visited, 1L); require(visited <= MAX_WORK,
                                "Core natural-coverage interval budget");
                        // Intervals are taken in the order returned. Those ending at or below the
                        // covered top are skipped, a start above the top is a gap, and anything
                        // else extends the top. For a slice Y span -3..18, intervals [-10,5) and
                        // [5,30) raise the top to 5 and then 30, so the column passes. If the
                        // second were [6,30), the loop breaks at 5 and the check fails.
                        if (interval.maximumYExclusive() <= coveredTop) continue;
                        if (interval.minimumY() > coveredTop) break;
                        coveredTop = interval.maximumYExclusive();
                        if (coveredTop > max.m_123342_()) break;
                    } require(coveredTop > max.m_123342_(), "Missing exact natural core/halo coverage at "
                            + x + "," + coveredTop + "," + z);
                }
        }
    }

    /**
     * Charges the variant's declared cell counts plus one, or 3 when there is no variant. It then
     * unions the set, reservation, air and support cells as offsets from the anchor. It fails if
     * the action carries no footprint.
     */
    private static Extent extent(TerracedFunctionalBlockPlan.BlockAction action, Builder builder) {
        builder.charge(action.variant().map(variant -> 1L
                + variant.reservedOccupiedCells().size() + variant.clearanceVolume().cellCount()
                + variant.supportFootprint().cellCount()).orElse(3L));
        PlacementFootprint footprint = action.footprint().orElseThrow(); Extent extent = new Extent();
        for (BlockPos pos : footprint.setCells()) extent.include(pos, footprint.anchor());
        for (BlockPos pos : footprint.reservationCells()) extent.include(pos, footprint.anchor());
        for (BlockPos pos : footprint.airCells()) extent.include(pos, footprint.anchor());
        for (SupportRequirement support : footprint.supportCells())
            extent.include(support.position(), footprint.anchor());
        return extent;
    }

    public NavigableMap<Key, Core> cores() { return cores; }
    public String blockPlanRootSha256() { return blocksRoot; }
    public String payloadPlanRootSha256() { return payloadRoot; }
    public String rootSha256() { return root; }
    public long totalSliceCellCount() { return sliceCells; }
    public long workUnits() { return work; }
    /**
     * Always false. The partition on its own never grants permission to materialize.
     */
    public boolean authorizesMaterialization() { return false; }

    public record Key(int x, int y, int z) implements Comparable<Key> {
        public static Key at(int x, int y, int z) {
            // floorDiv rounds toward negative infinity, so -1 and -16 both map to -1, while -17
            // maps to -2.
            return new Key(Math.floorDiv(x, EDGE), Math.floorDiv(y, EDGE), Math.floorDiv(z, EDGE));
        }
        /**
         * Orders by x, then y, then z. This is the iteration order of the key map, the cores and
         * the digest.
         */
        @Override public int compareTo(Key other) { int value =
                Integer.compare(x, other.x); if (value == 0) value = Integer.compare(y, other.y);
            return value == 0 ? Integer.compare(z, other.z) : value; }
    }

    public static final class Core {
        private final Key key; private final BlockPos min; private final BlockPos max;
        private final BlockPos sliceMin; private final BlockPos sliceMax; private final int count;
        /**
         * The core spans key*16 to key*16+15 on each axis, and the slice extends the core by the
         * halo on every side.
         */
        private Core(Key key, int halo) { this.key = key;
            min = new BlockPos(Math.multiplyExact(key.x, EDGE), Math.multiplyExact(key.y, EDGE),
                    Math.multiplyExact(key.z, EDGE)); max = new BlockPos(Math.addExact(min.m_123341_(), EDGE - 1),
                    Math.addExact(min.m_123342_(), EDGE - 1), Math.addExact(min.m_123343_(), EDGE - 1));
            sliceMin = new BlockPos(Math.subtractExact(min.m_123341_(), halo),
                    Math.subtractExact(min.m_123342_(), halo), Math.subtractExact(min.m_123343_(), halo));
            sliceMax = new BlockPos(Math.addExact(max.m_123341_(), halo), Math.addExact(max.m_123342_(), halo),
                    Math.addExact(max.m_123343_(), halo)); long edge = (long) EDGE + 2L * halo;
            // An edge of at most 64 caps the halo at 24. With halo 2 the edge is 20, and the slice
            // holds 8,000 cells.
            require(edge > 0L && edge <= 64L && edge * edge * edge <= 262_144L,
                    "Core footprint halo exceeds bounded slice budget");
            count = Math.toIntExact(edge * edge * edge); }
        public Key key() { return key; } public BlockPos minimum() { return min; }
        public BlockPos maximum() { return max; } public BlockPos sliceMinimum() { return sliceMin; }
        public BlockPos sliceMaximum() { return sliceMax; }
        public int sliceCellCount() { return count; }
    }

    private record FootprintKey(String variant, String rotation) {}

    /**
     * Bounds start at zero, so the box always contains the anchor itself.
     */
    private static final class Extent {
        int minX; int minY; int minZ; int maxX; int maxY; int maxZ;
        void include(BlockPos absolute, BlockPos anchor) {
            int x = Math.subtractExact(absolute.m_123341_(), anchor.m_123341_());
            int y = Math.subtractExact(absolute.m_123342_(), anchor.m_123342_());
            int z = Math.subtractExact(absolute.m_123343_(), anchor.m_123343_());
            minX = Math.min(minX, x); minY = Math.min(minY, y); minZ = Math.min(minZ, z);
            maxX = Math.max(maxX, x); maxY = Math.max(maxY, y); maxZ = Math.max(maxZ, z); }
        /**
         * The radius is the largest distance from the anchor on any axis. Mins of -2,0,0 and maxes
         * of 1,3,0 give 3.
         */
        int radius() { return Math.max(Math.max(Math.max(-minX, -minY), -minZ),
                Math.max(Math.max(maxX, maxY), maxZ)); }
    }

    private static final class Builder {
        /**
         * The map serves as a sorted key set. Its Boolean values carry nothing.
         */
        final Map<Key, Boolean> keys = new TreeMap<>(); long work; int footprintRadius = 1;
        void visit() { charge(1L); }
        /**
         * Comparing against the remaining budget, rather than adding first, keeps the sum from
         * overflowing.
         */
        void charge(long units) { require(units >= 0L && units <= MAX_WORK - work,
                "Core partition work budget"); work += units; }
        void add(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
            Key min = Key.at(minX, minY, minZ); Key max = Key.at(maxX, maxY, maxZ);
            // Long counters keep the loops from overflowing when a key sits at the int limit. Each
            // covered key costs a unit even when it is already present, but duplicates do not add
            // to the count cap.
            for (long x = min.x; x <= max.x; x++) for (long y = min.y; y <= max.y; y++)
                for (long z = min.z; z <= max.z; z++) { visit();
                    keys.put(new Key((int) x, (int) y, (int) z), Boolean.TRUE);
                    require(keys.size() <= MAX_CORES, "Core partition count budget"); }
        }
    }

    private static final class Digest {
        private final MessageDigest digest;
        Digest() { try { digest = MessageDigest.getInstance("SHA-256"); }
            catch (NoSuchAlgorithmException exception) { throw new AssertionError(exception); } }
        /**
         * Writes the int as four big-endian bytes.
         */
        void number(int value) { digest.update((byte) (value >>> 24));
            digest.update((byte) (value >>> 16)); digest.update((byte) (value >>> 8));
            digest.update((byte) value); }
        /**
         * The length prefix keeps adjacent strings apart, so ("ab","c") and ("a","bc") hash
         * differently.
         */
        void text(String value) { byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            number(bytes.length); digest.update(bytes); }
        String finish() { return HexFormat.of().formatHex(digest.digest()); }
    }
    private static void require(boolean value, String message) {
        if (!value) throw new IllegalArgumentException(message);
    }
}
