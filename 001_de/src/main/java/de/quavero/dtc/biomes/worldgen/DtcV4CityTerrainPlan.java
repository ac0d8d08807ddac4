package de.quavero.dtc.biomes.worldgen;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.OptionalInt;

/**
 * Immutable city-centered terrain intent for one DTC V4 world.
 *
 * <p>Exact planned columns are the ownership set for terrain; reserved
 * structure areas are kept as compact rectangles, and query-time protection is
 * an exact distance predicate rather than a per-column reservation set.</p>
 */
public final class DtcV4CityTerrainPlan {
    private final long worldSeed;
    /**
     * Sorted ascending by packed key and parallel to targetGroundYs, so targetGroundYs[i] is the
     * planned height of the column whose key is columnKeys[i]. Both lookups binary-search this
     * array and depend on that order.
     */
    private final long[] columnKeys;
    private final int[] targetGroundYs;
    private final List<ReservedArea> reservedAreas;
    private final DtcV4ReservedAreaIndex reservedAreaIndex;
    /**
     * Built from the same areas as reservedAreaIndex except in exact authored plans, which pass
     * separate terrain-profile boxes.
     */
    private final DtcV4ReservedAreaIndex terrainProfileAreaIndex;
    /**
     * When set, the protection queries ignore every buffer and test plain membership in the
     * reserved or terrain-profile areas.
     */
    private final boolean exactAuthoredProfile;
    private final int environmentContractRevision;
    private final String environmentProfile;
    private final int environmentBlendBlocks;
    private final int hydrologyBufferBlocks;
    private final int reliefBufferBlocks;
    private final int openBreakBufferBlocks;

    /**
     * The arrays are stored without copying. Only create calls this, and it always passes freshly
     * built arrays that nothing else holds.
     */
    private DtcV4CityTerrainPlan(long worldSeed, long[] columnKeys, int[] targetGroundYs,
            List<ReservedArea> reservedAreas, List<ReservedArea> terrainProfileAreas,
            boolean exactAuthoredProfile, int environmentContractRevision, String environmentProfile,
            int environmentBlendBlocks, int hydrologyBufferBlocks, int reliefBufferBlocks,
            int openBreakBufferBlocks) {
        this.worldSeed = worldSeed;
        this.columnKeys = columnKeys;
        this.targetGroundYs = targetGroundYs;
        this.reservedAreas = reservedAreas;
        this.reservedAreaIndex = new DtcV4ReservedAreaIndex(reservedAreas);
        this.terrainProfileAreaIndex = new DtcV4ReservedAreaIndex(terrainProfileAreas);
        this.exactAuthoredProfile = exactAuthoredProfile;
        this.environmentContractRevision = environmentContractRevision;
        this.environmentProfile = environmentProfile;
        this.environmentBlendBlocks = environmentBlendBlocks;
        this.hydrologyBufferBlocks = hydrologyBufferBlocks;
        this.reliefBufferBlocks = reliefBufferBlocks;
        this.openBreakBufferBlocks = openBreakBufferBlocks;
    }

    /**
     * Creates one plan with an identical protection buffer.
     *
     * @param worldSeed deterministic world seed
     * @param plannedColumns every terrain column owned by the plan
     * @param reservedAreaValues exact structure and road-exit slot footprints
     * @param bufferBlocks hydrology/relief/open-break buffer; must be zero
     * @return an immutable terrain plan
     * @throws IllegalArgumentException when inputs contain duplicate columns or the buffer is non-zero
     */
    public static DtcV4CityTerrainPlan of(long worldSeed, Collection<PlannedColumn> plannedColumns,
            Collection<ReservedArea> reservedAreaValues, int bufferBlocks) {
        // One value feeds all three buffers. Any non-zero value is rejected in create, so zero is
        // the only accepted argument.
        return of(worldSeed, plannedColumns, reservedAreaValues, bufferBlocks, bufferBlocks, bufferBlocks);
    }

    /**
     * Creates one plan with separate protection buffers.
     *
     * @param worldSeed deterministic world seed
     * @param plannedColumns every terrain column owned by the plan
     * @param reservedAreaValues exact structure and road-exit slot footprints
     * @param hydrologyBufferBlocks hydrology buffer; must be zero
     * @param reliefBufferBlocks relief buffer; must be zero
     * @param openBreakBufferBlocks open-break buffer; must be zero
     * @return an immutable terrain plan
     * @throws IllegalArgumentException when inputs contain duplicate columns or a buffer is non-zero
     */
    public static DtcV4CityTerrainPlan of(long worldSeed, Collection<PlannedColumn> plannedColumns,
            Collection<ReservedArea> reservedAreaValues, int hydrologyBufferBlocks, int reliefBufferBlocks,
            int openBreakBufferBlocks) {
        // Revision 2, "natural_seam_v2" and 64 are the only contract values create accepts.
        return of(worldSeed, plannedColumns, reservedAreaValues,
                2, "natural_seam_v2", 64,
                hydrologyBufferBlocks, reliefBufferBlocks, openBreakBufferBlocks);
    }

    /**
     * Creates one plan with an explicit environment contract.
     *
     * @param worldSeed deterministic world seed
     * @param plannedColumns every terrain column owned by the plan
     * @param reservedAreaValues exact structure and road-exit slot footprints
     * @param environmentContractRevision environment contract revision; must be 2
     * @param environmentProfile natural-profile identity; must be {@code natural_seam_v2}
     * @param environmentBlendBlocks natural seam width; must be 64
     * @param hydrologyBufferBlocks hydrology buffer; must be zero
     * @param reliefBufferBlocks relief buffer; must be zero
     * @param openBreakBufferBlocks open-break buffer; must be zero
     * @return an immutable terrain plan
     * @throws IllegalArgumentException when inputs contain duplicate columns or break the contract
     */
    public static DtcV4CityTerrainPlan of(long worldSeed, Collection<PlannedColumn> plannedColumns,
            Collection<ReservedArea> reservedAreaValues, int environmentContractRevision, String environmentProfile,
            int environmentBlendBlocks, int hydrologyBufferBlocks, int reliefBufferBlocks, int openBreakBufferBlocks) {
        // Reserved areas double as terrain-profile areas, so every planned column must lie inside
        // some reserved area or create throws.
        return create(worldSeed, plannedColumns, reservedAreaValues, reservedAreaValues, false,
                environmentContractRevision, environmentProfile, environmentBlendBlocks, hydrologyBufferBlocks,
                reliefBufferBlocks, openBreakBufferBlocks);
    }

    /**
     * Creates one exact-profile plan for a single authored world.
     *
     * @param worldSeed deterministic world seed
     * @param plannedColumns every authored flat-pad column
     * @param terrainProfileAreaValues exact terrain-profile ownership boxes
     * @param reservedAreaValues exact authored footprints, slots and clearances
     * @return an immutable authored terrain plan
     */
    public static DtcV4CityTerrainPlan ofExactAuthoredProfile(long worldSeed,
            Collection<PlannedColumn> plannedColumns, Collection<ReservedArea> terrainProfileAreaValues,
            Collection<ReservedArea> reservedAreaValues) {
        return create(worldSeed, plannedColumns, reservedAreaValues, terrainProfileAreaValues, true,
                2, "natural_seam_v2", 64, 0, 0, 0);
    }

    private static DtcV4CityTerrainPlan create(long worldSeed, Collection<PlannedColumn> plannedColumns,
            Collection<ReservedArea> reservedAreaValues, Collection<ReservedArea> terrainProfileAreaValues,
            boolean exactAuthoredProfile, int environmentContractRevision, String environmentProfile,
            int environmentBlendBlocks, int hydrologyBufferBlocks, int reliefBufferBlocks, int openBreakBufferBlocks) {
        Objects.requireNonNull(plannedColumns, "planned columns");
        Objects.requireNonNull(reservedAreaValues, "structure reserved areas");
        Objects.requireNonNull(terrainProfileAreaValues, "terrain profile areas");
        Objects.requireNonNull(environmentProfile, "environment profile");
        // The contract is checked before any column is read, so a wrong contract fails even when
        // the column collection is empty.
        if (environmentContractRevision != 2) {
            throw new IllegalArgumentException(
                    "unsupported V4 environment contract revision: " + environmentContractRevision);
        }
        if (!environmentProfile.equals("natural_seam_v2")) {
            throw new IllegalArgumentException("unsupported V4 environment profile: " + environmentProfile);
        }
        if (environmentBlendBlocks != 64) {
            throw new IllegalArgumentException("V4 natural seam must be exactly 64 blocks");
        }
        // With all buffers fixed at zero, withinBuffer reduces to reserved-area membership. The
        // environment radius then equals the 64-block blend.
        if (hydrologyBufferBlocks != 0 || reliefBufferBlocks != 0 || openBreakBufferBlocks != 0) {
            throw new IllegalArgumentException(
                    "the natural-seam V4 contract has no hydrology, relief or open-break halo");
        }
        PlannedColumn[] columns = plannedColumns.toArray(PlannedColumn[]::new);
        // Sorting puts equal keys next to each other for the duplicate check and gives
        // targetGroundY the order Arrays.binarySearch requires.
        Arrays.sort(columns, Comparator.comparingLong(PlannedColumn::packedKey));
        long[] keys = new long[columns.length];
        int[] groundYs = new int[columns.length];
        long previous = 0L;
        for (int index = 0; index < columns.length; index++) {
            PlannedColumn column = Objects.requireNonNull(columns[index], "planned column");
            long key = column.packedKey();
            // The index guard is needed because previous starts at 0L, which is also the packed
            // key of column (0,0).
            if (index > 0 && key == previous) {
                throw new IllegalArgumentException("duplicate planned column at "
                        + column.blockX() + "," + column.blockZ());
            }
            keys[index] = key;
            groundYs[index] = column.targetGroundY();
            previous = key;
        }
        List<ReservedArea> reservedAreas = List.copyOf(reservedAreaValues);
        if (reservedAreas.stream().anyMatch(Objects::isNull)) {
            throw new NullPointerException("structure reserved area");
        }
        // Empty collections are rejected outright. Every query below assumes at least one area.
        if (reservedAreas.isEmpty()) {
            throw new IllegalArgumentException("V4 environment requires at least one exact structure footprint area");
        }
        List<ReservedArea> terrainProfileAreas = List.copyOf(terrainProfileAreaValues);
        if (terrainProfileAreas.stream().anyMatch(Objects::isNull)) {
            throw new NullPointerException("terrain profile area");
        }
        if (terrainProfileAreas.isEmpty()) {
            throw new IllegalArgumentException("V4 environment requires at least one terrain profile area");
        }
        // A squared distance of zero is treated as lying inside an area. Every planned column must
        // pass this against the terrain-profile areas, not the reserved areas.
        DtcV4ReservedAreaIndex terrainAreaIndex = new DtcV4ReservedAreaIndex(terrainProfileAreas);
        for (PlannedColumn column : columns) {
            if (terrainAreaIndex.squaredDistanceTo(column.blockX(), column.blockZ()) != 0L) {
                throw new IllegalArgumentException("planned column is outside every terrain profile area at "
                        + column.blockX() + "," + column.blockZ());
            }
        }
        return new DtcV4CityTerrainPlan(worldSeed, keys, groundYs, reservedAreas, terrainProfileAreas,
                exactAuthoredProfile, environmentContractRevision, environmentProfile, environmentBlendBlocks,
                hydrologyBufferBlocks, reliefBufferBlocks, openBreakBufferBlocks);
    }

    /**
     * @return the deterministic world seed for this V4 artifact
     */
    public long worldSeed() {
        return worldSeed;
    }

    /**
     * @return the explicit V4 structure-order schema version
     */
    public int schemaVersion() {
        // A constant, not stored per plan.
        return 4;
    }

    /**
     * @return the number of terrain columns shaped by this plan
     */
    public int plannedColumnCount() {
        return columnKeys.length;
    }

    /** @return the planner/worldgen contract revision for the current V4 environment artifact */
    public int environmentContractRevision() {
        return environmentContractRevision;
    }

    /** @return the deterministic natural-profile identity */
    public String environmentProfile() {
        return environmentProfile;
    }

    /** @return the transition width between the flat core and ordinary terrain */
    public int environmentBlendBlocks() {
        return environmentBlendBlocks;
    }

    /** @return hydrology clearance distance around the exact city footprint */
    public int hydrologyBufferBlocks() {
        return hydrologyBufferBlocks;
    }

    /** @return relief clearance distance around the exact city footprint */
    public int reliefBufferBlocks() {
        return reliefBufferBlocks;
    }

    /** @return open-lane protection distance around the exact city footprint */
    public int openBreakBufferBlocks() {
        return openBreakBufferBlocks;
    }

    /**
     * Reads one exact planned target for a block column.
     *
     * @param blockX absolute block X
     * @param blockZ absolute block Z
     * @return target ground Y, or empty for a column outside the city plan
     */
    public OptionalInt targetGroundY(int blockX, int blockZ) {
        // binarySearch returns a negative insertion point on a miss, which maps to empty here.
        int index = Arrays.binarySearch(columnKeys, pack(blockX, blockZ));
        return index < 0 ? OptionalInt.empty() : OptionalInt.of(targetGroundYs[index]);
    }

    /**
     * @return whether this column has an exact planned terrain entry
     */
    public boolean ownsTerrainColumn(int blockX, int blockZ) {
        return Arrays.binarySearch(columnKeys, pack(blockX, blockZ)) >= 0;
    }

    /**
     * Checks all structure/slot footprints that must stay free.
     *
     * @param blockX absolute block X
     * @param blockZ absolute block Z
     * @return whether the column is inside a reserved planning area
     */
    public boolean isReservedColumn(int blockX, int blockZ) {
        // Zero squared distance is treated as inside. The buffers play no part here.
        return reservedAreaIndex.squaredDistanceTo(blockX, blockZ) == 0L;
    }

    /**
     * Checks whether a structure/slot footprint overlaps a rectangular area.
     *
     * @param minBlockX inclusive minimum absolute block X
     * @param minBlockZ inclusive minimum absolute block Z
     * @param maxBlockX inclusive maximum absolute block X
     * @param maxBlockZ inclusive maximum absolute block Z
     * @return whether any reserved area overlaps the queried rectangle
     * @throws IllegalArgumentException when either axis range is inverted
     */
    public boolean intersectsReservedArea(int minBlockX, int minBlockZ, int maxBlockX, int maxBlockZ) {
        if (minBlockX > maxBlockX || minBlockZ > maxBlockZ) {
            throw new IllegalArgumentException("queried reservation bounds are inverted");
        }
        return reservedAreaIndex.intersects(minBlockX, minBlockZ, maxBlockX, maxBlockZ);
    }

    /**
     * Exact block columns that must never receive water or extreme relief.
     *
     * @param blockX absolute block X
     * @param blockZ absolute block Z
     * @return whether hydrology and cliff features are constructively suppressed
     */
    public boolean excludesHydrology(int blockX, int blockZ) {
        return excludesHydrology(blockX, blockZ, hydrologyBufferBlocks);
    }

    /**
     * High relief is excluded over the reserved areas plus the relief buffer,
     * or over the reserved areas alone for an exact authored profile.
     *
     * @param blockX absolute block X
     * @param blockZ absolute block Z
     * @return whether mountain relief is constructively suppressed
     */
    public boolean excludesMountainRelief(int blockX, int blockZ) {
        // Exact authored plans skip the relief buffer entirely and suppress relief only inside
        // reserved areas.
        if (exactAuthoredProfile) {
            return isReservedColumn(blockX, blockZ);
        }
        return withinBuffer(blockX, blockZ, reliefBufferBlocks);
    }

    /**
     * Open breaks are excluded over the reserved areas plus the open-break
     * buffer, or over the reserved areas alone for an exact authored profile.
     *
     * @param blockX absolute block X
     * @param blockZ absolute block Z
     * @return whether open breaks are constructively suppressed
     */
    public boolean excludesOpenBreaks(int blockX, int blockZ) {
        if (exactAuthoredProfile) {
            return isReservedColumn(blockX, blockZ);
        }
        return withinBuffer(blockX, blockZ, openBreakBufferBlocks);
    }

    /**
     * Horizontal distance from the column to the nearest reserved area.
     */
    public double horizontalDistanceFromFootprints(int blockX, int blockZ) {
        return Math.sqrt(minimumSquaredDistance(blockX, blockZ));
    }

    /**
     * Checks whether a rectangular area can affect an open-break protection zone.
     *
     * @param minBlockX inclusive minimum absolute block X
     * @param minBlockZ inclusive minimum absolute block Z
     * @param maxBlockX inclusive maximum absolute block X
     * @param maxBlockZ inclusive maximum absolute block Z
     * @return whether open-lane protection can affect the bounded area
     * @throws IllegalArgumentException when either axis range is inverted
     */
    public boolean intersectsOpenBreakProtection(int minBlockX, int minBlockZ, int maxBlockX, int maxBlockZ) {
        if (minBlockX > maxBlockX || minBlockZ > maxBlockZ) {
            throw new IllegalArgumentException("queried protection bounds are inverted");
        }
        if (exactAuthoredProfile) {
            return reservedAreaIndex.intersects(minBlockX, minBlockZ, maxBlockX, maxBlockZ);
        }
        // Widened to long before squaring. For example, a buffer of 50,000 squares to
        // 2,500,000,000, which would overflow int. With the required zero buffer, only rectangles
        // at distance zero from an area count.
        long bufferBlocks = openBreakBufferBlocks;
        return reservedAreaIndex.squaredDistanceTo(minBlockX, minBlockZ, maxBlockX, maxBlockZ)
                <= bufferBlocks * bufferBlocks;
    }

    /**
     * A column belongs to the city environment when it lies within the relief
     * buffer plus the blend width of a reserved area, or, for an exact
     * authored profile, when it is a planned column.
     *
     * @param blockX absolute block X
     * @param blockZ absolute block Z
     * @return whether natural-seam blending owns the column
     */
    public boolean influencesEnvironment(int blockX, int blockZ) {
        if (exactAuthoredProfile) {
            return ownsTerrainColumn(blockX, blockZ);
        }
        // addExact throws ArithmeticException instead of wrapping on int overflow. With relief 0
        // and blend 64 the limit is 64 squared, or 4096. A column 64 blocks straight east of an
        // area is inside it; one at 65 blocks is not.
        return withinBuffer(blockX, blockZ,
                Math.addExact(reliefBufferBlocks, environmentBlendBlocks));
    }

    /**
     * Hydrology exclusion for biome samples, widened by 16 blocks beyond the
     * hydrology buffer unless the profile is exact authored.
     *
     * @param blockX absolute block X
     * @param blockZ absolute block Z
     * @return whether hydrology is excluded at the biome sample
     */
    boolean excludesHydrologyAtBiomeSample(int blockX, int blockZ) {
        // The 16L makes this long arithmetic. With the required zero buffer, the radius is 16 and
        // the squared limit is 256. Exact authored plans ignore this radius and test reserved
        // membership only.
        return excludesHydrology(blockX, blockZ, hydrologyBufferBlocks + 16L);
    }

    /**
     * Checks whether a bounded rectangular area can affect the city environment.
     *
     * @param minBlockX inclusive minimum absolute block X
     * @param minBlockZ inclusive minimum absolute block Z
     * @param maxBlockX inclusive maximum absolute block X
     * @param maxBlockZ inclusive maximum absolute block Z
     * @return whether the queried area intersects the environment influence
     * @throws IllegalArgumentException when either axis range is inverted
     */
    public boolean intersectsEnvironmentInfluence(int minBlockX, int minBlockZ, int maxBlockX, int maxBlockZ) {
        if (minBlockX > maxBlockX || minBlockZ > maxBlockZ) {
            throw new IllegalArgumentException("queried environment bounds are inverted");
        }
        if (exactAuthoredProfile) {
            // Authored influence is bounded by the terrain-profile boxes rather than the reserved
            // areas, matching ownsTerrainColumn in influencesEnvironment.
            return terrainProfileAreaIndex.intersects(minBlockX, minBlockZ, maxBlockX, maxBlockZ);
        }
        return intersectsBuffer(minBlockX, minBlockZ, maxBlockX, maxBlockZ,
                Math.addExact(reliefBufferBlocks, environmentBlendBlocks));
    }

    private boolean excludesHydrology(int blockX, int blockZ, long bufferBlocks) {
        if (exactAuthoredProfile) {
            return isReservedColumn(blockX, blockZ);
        }
        return withinBuffer(blockX, blockZ, bufferBlocks);
    }

    private boolean withinBuffer(int blockX, int blockZ, long bufferBlocks) {
        // Inclusive comparison, so a buffer of zero still accepts columns exactly on an area.
        return reservedAreaIndex.squaredDistanceTo(blockX, blockZ) <= bufferBlocks * bufferBlocks;
    }

    private boolean intersectsBuffer(int minBlockX, int minBlockZ, int maxBlockX, int maxBlockZ, long bufferBlocks) {
        if (minBlockX > maxBlockX || minBlockZ > maxBlockZ) {
            throw new IllegalArgumentException("queried protection bounds are inverted");
        }
        return reservedAreaIndex.squaredDistanceTo(minBlockX, minBlockZ, maxBlockX, maxBlockZ)
                <= bufferBlocks * bufferBlocks;
    }

    private long minimumSquaredDistance(int blockX, int blockZ) {
        return reservedAreaIndex.squaredDistanceTo(blockX, blockZ);
    }

    private static long pack(int blockX, int blockZ) {
        // X fills the high 32 bits and Z's two's-complement bits fill the low 32 bits, so XOR acts
        // as OR here. For example, (1, -1) packs to 0x00000001FFFFFFFF. Signed long order sorts by
        // X, then by Z taken as unsigned, so Z = -1 sorts after Z = 1. Sorting and search both use
        // this key, so lookups stay consistent.
        return ((long) blockX << 32) ^ (blockZ & 0xFFFF_FFFFL);
    }

    /**
     * A single planned ground height for one block column.
     */
    public record PlannedColumn(int blockX, int blockZ, int targetGroundY) {
        /**
         * @throws IllegalArgumentException when the target ground leaves the V4 height band
         */
        public PlannedColumn {
            DtcV4WorldgenContract.requireDimensionGroundY(targetGroundY);
        }

        /**
         * Private, but reachable from create's sort comparator because both sit inside the same
         * top-level class.
         */
        private long packedKey() {
            return pack(blockX, blockZ);
        }
    }

    /**
     * Inclusive X/Z bounds that must remain outside terrain/feature placement.
     */
    public record ReservedArea(int minBlockX, int minBlockZ, int maxBlockX, int maxBlockZ) {
        /**
         * @throws IllegalArgumentException when either axis range is inverted
         */
        public ReservedArea {
            // min equal to max is allowed, so a single block column is a valid area.
            if (minBlockX > maxBlockX || minBlockZ > maxBlockZ) {
                throw new IllegalArgumentException("reserved area bounds are inverted");
            }
        }

        private long axisDistanceX(int x) {
            return axisDistance(x, minBlockX, maxBlockX);
        }

        private long axisDistanceZ(int z) {
            return axisDistance(z, minBlockZ, maxBlockZ);
        }

        private static long axisDistance(int value, int min, int max) {
            if (value < min) {
                return (long) min - value;
            }
            if (value > max) {
                return (long) value - max;
            }
            return 0L;
        }

        private boolean contains(int x, int z) {
            return x >= minBlockX && x <= maxBlockX && z >= minBlockZ && z <= maxBlockZ;
        }

        private boolean intersects(int minX, int minZ, int maxX, int maxZ) {
            return minBlockX <= maxX && maxBlockX >= minX && minBlockZ <= maxZ && maxBlockZ >= minZ;
        }
    }
}
