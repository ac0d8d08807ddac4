/*
 * Stores one planned road as immutable lists. At construction it checks that every column has its
 * own x,z position, groups the columns by chunk in ChunkKey order and computes a SHA-256 root over
 * all fields. Chunk writers read chunks() and columnsIn() to fetch only their part, while equality
 * and hashing use the root alone, so two plans with the same root compare equal.
 */
package com.ixnovik.roadnetwork.gateway.v4;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.gateway.GatewayDirection;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

/**
 * The first road out of a capital gateway: its centerline, every road column it writes (the
 * Cities terminal columns flagged), grouped per chunk, and the foreign targets it reaches or leaves
 * open. Immutable; the canonical root covers every field.
 */
public final class V4FirstConnectionPlan {
    private final String sourceRequestRootSha256;
    private final String cityId;
    private final GatewayDirection direction;
    private final String corridorVariant;
    private final List<CenterlineStation> centerline;
    private final List<RoadColumn> columns;
    private final List<String> connectedTargets;
    private final List<String> openTargets;
    /**
     * Built once in the constructor; each per-chunk list keeps the order the columns had in
     * columns.
     */
    private final Map<ChunkKey, List<RoadColumn>> columnsByChunk;
    private final List<ChunkKey> chunks;
    /**
     * Computed last, after all lists are copied, so it covers exactly what the getters return.
     */
    private final String canonicalRootSha256;

    public V4FirstConnectionPlan(
            String sourceRequestRootSha256,
            String cityId,
            GatewayDirection direction,
            String corridorVariant,
            List<CenterlineStation> centerline,
            List<RoadColumn> columns,
            List<String> connectedTargets,
            List<String> openTargets) {
        if (!CanonicalSha256.isSha256(sourceRequestRootSha256)) {
            throw new IllegalArgumentException("source request root is not a lower-case SHA-256");
        }
        this.sourceRequestRootSha256 = sourceRequestRootSha256;
        this.cityId = Objects.requireNonNull(cityId, "city id");
        this.direction = Objects.requireNonNull(direction, "direction");
        this.corridorVariant = Objects.requireNonNull(corridorVariant, "corridor variant");
        this.centerline = List.copyOf(centerline);
        this.columns = List.copyOf(columns);
        this.connectedTargets = List.copyOf(connectedTargets);
        this.openTargets = List.copyOf(openTargets);
        // Target lists may be empty; centerline and columns may not.
        if (this.centerline.isEmpty() || this.columns.isEmpty()) {
            throw new IllegalArgumentException("a connection plan needs a centerline and columns");
        }
        // One column per block position; the writer derives its cells from each column alone.
        Set<Long> positions = new HashSet<>();
        TreeMap<ChunkKey, List<RoadColumn>> grouped = new TreeMap<>();
        for (RoadColumn column : this.columns) {
            // Packs x into the high 32 bits and z into the low 32; z is masked so a negative z
            // cannot set high bits, e.g. x=1, z=-1 gives 0x1FFFFFFFF, distinct from x=0, z=-1 at
            // 0xFFFFFFFF.
            if (!positions.add(((long) column.blockX() << 32) ^ (column.blockZ() & 0xFFFFFFFFL))) {
                throw new IllegalArgumentException("duplicate road column " + column.blockX() + "," + column.blockZ());
            }
            // A TreeMap without a comparator needs ChunkKey to be comparable; its key order
            // becomes the order of chunks().
            grouped.computeIfAbsent(ChunkKey.containing(column.blockX(), column.blockZ()),
                    key -> new ArrayList<>()).add(column);
        }
        // Each chunk's list is copied into an immutable list, so callers of columnsIn cannot
        // change it.
        TreeMap<ChunkKey, List<RoadColumn>> frozen = new TreeMap<>();
        grouped.forEach((key, list) -> frozen.put(key, List.copyOf(list)));
        this.columnsByChunk = java.util.Collections.unmodifiableMap(frozen);
        this.chunks = List.copyOf(frozen.keySet());
        // Called last because it reads every field set above.
        this.canonicalRootSha256 = computeRoot();
    }

    public String sourceRequestRootSha256() {
        return sourceRequestRootSha256;
    }

    public String cityId() {
        return cityId;
    }

    public GatewayDirection direction() {
        return direction;
    }

    public String corridorVariant() {
        return corridorVariant;
    }

    public List<CenterlineStation> centerline() {
        return centerline;
    }

    public List<RoadColumn> columns() {
        return columns;
    }

    public List<String> connectedTargets() {
        return connectedTargets;
    }

    public List<String> openTargets() {
        return openTargets;
    }

    /** Chunks the road touches, ordered by x then z. */
    public List<ChunkKey> chunks() {
        return chunks;
    }

    /** The columns of one chunk in plan order, empty when the road does not touch it. */
    public Optional<List<RoadColumn>> columnsIn(ChunkKey key) {
        // A null key throws instead of giving empty; an untouched chunk gives empty, never an
        // empty list, since every stored list received at least one column.
        return Optional.ofNullable(columnsByChunk.get(Objects.requireNonNull(key, "chunk")));
    }

    public String canonicalRootSha256() {
        return canonicalRootSha256;
    }

    private String computeRoot() {
        // The order is fixed: identity fields, then each list as its size followed by its entries;
        // a station hashes x, y, z while a column hashes x, z first, then heights, kind and flag.
        CanonicalSha256 hash = new CanonicalSha256("dtc-road-network:v4-first-connection-plan:v1")
                .put(sourceRequestRootSha256)
                .put(cityId)
                .put(direction)
                .put(corridorVariant)
                .put(centerline.size());
        for (CenterlineStation station : centerline) {
            hash.put(station.blockX()).put(station.roadY()).put(station.blockZ());
        }
        hash.put(columns.size());
        for (RoadColumn column : columns) {
            hash.put(column.blockX()).put(column.blockZ()).put(column.naturalGroundY()).put(column.roadY())
                    .put(column.surfaceKind()).put(column.citiesGatewayColumn());
        }
        hash.put(connectedTargets.size());
        connectedTargets.forEach(hash::put);
        hash.put(openTargets.size());
        openTargets.forEach(hash::put);
        return hash.finish();
    }

    @Override
    public boolean equals(Object other) {
        // Equality rests on the root, so plans with identical fields are equal and any field
        // change makes them differ, short of a hash collision.
        return other instanceof V4FirstConnectionPlan plan && plan.canonicalRootSha256.equals(canonicalRootSha256);
    }

    @Override
    public int hashCode() {
        // Consistent with equals, since both read only the root.
        return canonicalRootSha256.hashCode();
    }

    /** Place of a column in the 3-3-1-3-3 cross-section, left and right seen looking away from the city. */
    public enum SurfaceKind {
        /**
         * Constants run left to right across the road; lateral offsets +6..-6 map onto them
         * through the planner's surfaceKind.
         */
        LEFT_FOOTPATH,
        LEFT_ASPHALT,
        CENTER_MARKING,
        RIGHT_ASPHALT,
        RIGHT_FOOTPATH
    }

    /** One point of the road's centre line with the road surface height there. */
    public record CenterlineStation(int blockX, int roadY, int blockZ) {}

    /**
     * One road column: the surface block goes at roadY, support fills down to the natural ground,
     * and the space above is cleared. citiesGatewayColumn marks the columns inside the Cities
     * terminal, which the road writes under the Cities gateway capability.
     */
    public record RoadColumn(int blockX, int blockZ, int naturalGroundY, int roadY,
            SurfaceKind surfaceKind, boolean citiesGatewayColumn) {
        /**
         * Heights are not compared; roadY may be above or below naturalGroundY.
         */
        public RoadColumn {
            Objects.requireNonNull(surfaceKind, "surface kind");
        }
    }
}
