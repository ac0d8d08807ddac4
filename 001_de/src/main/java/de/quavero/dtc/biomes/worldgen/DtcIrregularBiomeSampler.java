package de.quavero.dtc.biomes.worldgen;

import java.util.Objects;

/**
 * Dependency-free Voronoi-with-ecotones biome sampler. Each
 * topology lattice cell has a deterministic jittered site; the role of each cell is a
 * topology-permuted assignment that guarantees all five land roles are present in
 * every neighborhood. Irregular boundary edges are realised with a position-
 * deterministic smooth dither in a bounded transition band around each Voronoi
 * bisector, so adjacent regions form ecotones (no hard square edges).
 *
 * <p>Borders are computed over a complete 5×5 site neighborhood centered on the
 * sample's home cell. This invariant is mathematically sufficient while site jitter
 * is at most 1351 blocks per axis: the two nearest sites always lie within
 * sqrt(6983² + 4167²) horizontal blocks, while every site outside the 5×5 neighborhood is at
 * least 12729 blocks away. Search scans deterministically in +X then +Z order and
 * uses that order as the exact-equal-distance tie-break. The transition width is 128–300 blocks.
 */
public final class DtcIrregularBiomeSampler {

    /** Each topology cell is {@code 5632} blocks wide (256*22, chunk-aligned). */
    public static final int CELL_SIZE_BLOCKS = 5632;
    /** Smallest / largest legal transition band width in blocks. */
    public static final int MIN_TRANSITION_WIDTH_BLOCKS = 128;
    public static final int MAX_TRANSITION_WIDTH_BLOCKS = 300;
    /** Maximum per-axis site jitter. This bounds site movement to about 1911
     *  horizontal blocks. */
    public static final int MAX_AXIS_SITE_JITTER_BLOCKS = 1351;
    /**
     * This is about 1910.6 blocks, full jitter on both axes at once.
     */
    public static final double MAX_RADIAL_SITE_JITTER_BLOCKS =
            Math.hypot(MAX_AXIS_SITE_JITTER_BLOCKS, MAX_AXIS_SITE_JITTER_BLOCKS);

    private static final int SITE_SEARCH_RADIUS_CELLS = 2;

    /** Offsets run from {@code -2} through {@code +2}; this is 5 cells on each axis. */
    public static final int SITE_SEARCH_DIAMETER_CELLS = SITE_SEARCH_RADIUS_CELLS * 2 + 1;

    /** Largest possible squared distance from a sample to its second-nearest site. */
    static final long GUARANTEED_SECOND_SITE_MAX_DISTANCE_SQUARED =
            squareExact((long) CELL_SIZE_BLOCKS + MAX_AXIS_SITE_JITTER_BLOCKS)
                    + squareExact((long) CELL_SIZE_BLOCKS / 2 + MAX_AXIS_SITE_JITTER_BLOCKS);

    /** Smallest possible distance from a reference sample to any site outside the 5x5 scan. */
    static final long OUTSIDE_SEARCH_MIN_DISTANCE_SQUARED =
            squareExact(5L * CELL_SIZE_BLOCKS / 2 - MAX_AXIS_SITE_JITTER_BLOCKS);

    static {
        // Worked values: 6983² + 4167² = 66,126,178 against 12729² = 162,027,441. If jitter grows
        // or cells shrink until these cross, class loading fails instead of picking wrong sites.
        if (GUARANTEED_SECOND_SITE_MAX_DISTANCE_SQUARED >= OUTSIDE_SEARCH_MIN_DISTANCE_SQUARED) {
            throw new ExceptionInInitializerError("5x5 Voronoi search no longer contains both nearest sites");
        }
    }

    /**
     * These constants keep the hash streams apart. Changing any of them changes every layout
     * generated from existing seeds.
     */
    private static final long X_GAMMA = 0x9E3779B97F4A7C15L;
    private static final long Z_GAMMA = 0xC2B2AE3D27D4EB4FL;
    private static final long SITE_GAMMA = 0x165667B19E3779F9L;
    private static final long ROLE_GAMMA = 0xD6E8FEB86659FD93L;
    private static final long TRANSITION_GAMMA = 0xA0761D6478BD642FL;
    /**
     * This is indexed by declaration order, so index 0 must be PINE_FOREST.
     */
    private static final DtcLandBiome[] ORDERED_ROLES = DtcLandBiome.values();

    private DtcIrregularBiomeSampler() {
    }

    /** Land-role biome at one block. */
    public static DtcLandBiome sample(DtcMacroLayout layout, int blockX, int blockZ) {
        Objects.requireNonNull(layout, "macro layout");
        // The topology key fixes sites, roles and widths. The world seed only feeds the ecotone
        // dither.
        long seed = layout.topologyKey();
        long homeX = homeCell(blockX, layout.originX());
        long homeZ = homeCell(blockZ, layout.originZ());
        // Exact arithmetic throws instead of wrapping the search window.
        long minX = Math.subtractExact(homeX, (long) SITE_SEARCH_RADIUS_CELLS);
        long maxX = Math.addExact(homeX, (long) SITE_SEARCH_RADIUS_CELLS);
        long minZ = Math.subtractExact(homeZ, (long) SITE_SEARCH_RADIUS_CELLS);
        long maxZ = Math.addExact(homeZ, (long) SITE_SEARCH_RADIUS_CELLS);

        boolean hasClosest = false;
        long closestCellX = 0L, closestCellZ = 0L;
        long closestSiteX = 0L, closestSiteZ = 0L;
        DtcLandBiome closestRole = null;
        double closestDistance = Double.POSITIVE_INFINITY;

        boolean hasSecondClosest = false;
        long secondCellX = 0L, secondCellZ = 0L;
        long secondSiteX = 0L, secondSiteZ = 0L;
        DtcLandBiome secondRole = null;
        double secondDistance = Double.POSITIVE_INFINITY;

        // Canonical deterministic row-major order: +X outer loop, +Z inner loop.
        for (long cellX = minX; cellX <= maxX; cellX++) {
            for (long cellZ = minZ; cellZ <= maxZ; cellZ++) {
                long jitterX = 0L;
                long jitterZ = 0L;
                // (cellX | cellZ) is zero only when both are zero, so only the origin cell keeps
                // its site unjittered.
                if ((cellX | cellZ) != 0L) { // the origin cell (0, 0) is pinned and therefore not jittered
                    long siteHash = mix64(seed
                            ^ hashProduct(cellX, X_GAMMA)
                            ^ hashProduct(cellZ, Z_GAMMA)
                            ^ SITE_GAMMA);
                    jitterX = jitterOffset(siteHash);
                    jitterZ = jitterOffset(mix64(siteHash ^ Z_GAMMA));
                }
                long siteX = siteCoordinate(layout.originX(), cellX, jitterX);
                long siteZ = siteCoordinate(layout.originZ(), cellZ, jitterZ);
                DtcLandBiome role = roleForCell(cellX, cellZ, seed);
                double dx = (double) blockX - (double) siteX;
                double dz = (double) blockZ - (double) siteZ;
                double distance = dx * dx + dz * dz;
                // The scan visits cells in ascending compareCell order, so on an exact distance
                // tie the earlier cell keeps the slot.
                if (distance < closestDistance
                        || (distance == closestDistance && (!hasClosest || compareCell(cellX, cellZ, closestCellX, closestCellZ) < 0))) {
                    // The displaced closest site becomes second, so the old runner-up is not lost.
                    hasSecondClosest = hasClosest;
                    secondCellX = closestCellX; secondCellZ = closestCellZ;
                    secondSiteX = closestSiteX; secondSiteZ = closestSiteZ;
                    secondRole = closestRole; secondDistance = closestDistance;

                    hasClosest = true;
                    closestCellX = cellX; closestCellZ = cellZ;
                    closestSiteX = siteX; closestSiteZ = siteZ;
                    closestRole = role; closestDistance = distance;
                } else if (distance < secondDistance
                        || (distance == secondDistance && (!hasSecondClosest || compareCell(cellX, cellZ, secondCellX, secondCellZ) < 0))) {
                    hasSecondClosest = true;
                    secondCellX = cellX; secondCellZ = cellZ;
                    secondSiteX = siteX; secondSiteZ = siteZ;
                    secondRole = role; secondDistance = distance;
                }
            }
        }

        // Twenty-five sites are always scanned, so both slots are filled whenever this is reached.
        if (!hasClosest || !hasSecondClosest) {
            throw new IllegalStateException("Voronoi neighborhood is incomplete");
        }
        int transitionWidth = transitionWidth(closestCellX, closestCellZ, secondCellX, secondCellZ, seed);
        // The margin is never negative for distinct sites, because the closest site has the
        // smaller squared distance.
        double margin = signedBisectorDistance(closestSiteX, closestSiteZ, secondSiteX, secondSiteZ, blockX, blockZ);
        // Neighbours with the same role never blend.
        boolean inTransition = closestRole != secondRole
                && margin < transitionWidth / 2.0;
        if (!inTransition) {
            return closestRole;
        }
        // Blend is 0.5 on the bisector and falls linearly to 0 at half the width. For width 200
        // and margin 50 it is 0.25. It never exceeds 0.5, so the second role can only win where
        // the noise lies below 0.5.
        double blend = 0.5 * (1.0 - Math.max(0.0, margin / (transitionWidth / 2.0)));
        // XOR-ing in the world seed varies the dither between worlds that share a topology key.
        return ecotoneNoise(layout.worldSeed() ^ seed, blockX, blockZ) < blend ? secondRole : closestRole;
    }

    /** Role plus borderline details for diagnostics without using a different sampler. */
    public static Sample sampleDetailed(DtcMacroLayout layout, int blockX, int blockZ) {
        Objects.requireNonNull(layout, "macro layout");
        long seed = layout.topologyKey();
        // This must keep the same scan, tie-break and width formulas as sample, or the diagnostics
        // disagree with generation.
        NearestPair pair = nearestPair(layout, seed, blockX, blockZ);
        int transitionWidth = transitionWidth(pair.primary(), pair.secondary(), seed);
        double margin = signedBisectorDistance(pair.primary(), pair.secondary(), blockX, blockZ);
        boolean inTransition = pair.primary().role() != pair.secondary().role()
                && margin < transitionWidth / 2.0;
        DtcLandBiome selected = pair.primary().role();
        if (inTransition) {
            double blend = 0.5 * (1.0 - Math.max(0.0, margin / (transitionWidth / 2.0)));
            if (ecotoneNoise(layout.worldSeed() ^ seed, blockX, blockZ) < blend) {
                selected = pair.secondary().role();
            }
        }
        return new Sample(selected, pair.primary().role(), pair.secondary().role(), transitionWidth,
                margin, inTransition, pair.primary().cellX(), pair.primary().cellZ(),
                pair.secondary().cellX(), pair.secondary().cellZ());
    }

    private static NearestPair nearestPair(DtcMacroLayout layout, long seed, int blockX, int blockZ) {
        long homeX = homeCell(blockX, layout.originX());
        long homeZ = homeCell(blockZ, layout.originZ());
        long minX = Math.subtractExact(homeX, (long) SITE_SEARCH_RADIUS_CELLS);
        long maxX = Math.addExact(homeX, (long) SITE_SEARCH_RADIUS_CELLS);
        long minZ = Math.subtractExact(homeZ, (long) SITE_SEARCH_RADIUS_CELLS);
        long maxZ = Math.addExact(homeZ, (long) SITE_SEARCH_RADIUS_CELLS);
        Site closest = null, secondClosest = null;
        double closestDistance = Double.POSITIVE_INFINITY;
        double secondDistance = Double.POSITIVE_INFINITY;
        for (long cellX = minX; cellX <= maxX; cellX++) {
            for (long cellZ = minZ; cellZ <= maxZ; cellZ++) {
                Site site = site(layout, seed, cellX, cellZ);
                double distance = squaredDistance(site, blockX, blockZ);
                if (distance < closestDistance || (distance == closestDistance && compareSite(site, closest) < 0)) {
                    secondClosest = closest; secondDistance = closestDistance;
                    closest = site; closestDistance = distance;
                } else if (distance < secondDistance || (distance == secondDistance && compareSite(site, secondClosest) < 0)) {
                    secondClosest = site; secondDistance = distance;
                }
            }
        }
        if (closest == null || secondClosest == null) {
            throw new IllegalStateException("Voronoi neighborhood is incomplete");
        }
        return new NearestPair(closest, secondClosest);
    }

    /**
     * This must compute the same jitter and role as the inlined loop in sample. Any change has to
     * be made in both places.
     */
    static Site site(DtcMacroLayout layout, long seed, long cellX, long cellZ) {
        long jitterX = 0L, jitterZ = 0L;
        if ((cellX | cellZ) != 0L) {
            long siteHash = mix64(seed ^ hashProduct(cellX, X_GAMMA)
                    ^ hashProduct(cellZ, Z_GAMMA) ^ SITE_GAMMA);
            jitterX = jitterOffset(siteHash);
            jitterZ = jitterOffset(mix64(siteHash ^ Z_GAMMA));
        }
        return new Site(cellX, cellZ,
                siteCoordinate(layout.originX(), cellX, jitterX),
                siteCoordinate(layout.originZ(), cellZ, jitterZ),
                roleForCell(cellX, cellZ, seed));
    }

    /**
     * Assigns the five land roles across a full 5-cell coordinate-sum phase. One of
     * the five residues is pine, and the remaining four residues contain the
     * four other roles in a deterministic seed-dependent order.
     */
    private static DtcLandBiome roleForCell(long cellX, long cellZ, long seed) {
        // Residue is (cellX + 2*cellZ) mod 5, so a cell and its four edge neighbours get residues
        // r, r±1 and r±2, which covers all five roles. Cell (-1, 0) gives 4 because floorMod never
        // goes negative.
        int residue = (int) Math.floorMod(Math.addExact(cellX, Math.multiplyExact(2L, cellZ)), 5L);
        if (residue == 0) {
            return DtcLandBiome.PINE_FOREST;
        }
        // The hash depends only on the seed, so the residue-to-role mapping is the same for every
        // cell of one layout.
        long hash = mix64(seed ^ ROLE_GAMMA);
        // Residues 1..4 map one-to-one onto the four non-pine roles: bit 0 of the hash
        // picks the step direction (1 or 3, both invertible mod 4) and the hash mod 4
        // picks the rotation.
        int nonPineIndex = (int) Math.floorMod(hash, 4L);
        int ascending = (hash & 1L) == 0L ? 1 : 3;
        // Delta always lies in 0..3. For example, residue 2 with ascending 3 and nonPineIndex 1
        // gives (3 + 1) mod 4 = 0, which selects role index 1.
        int delta = Math.floorMod((residue - 1) * ascending + nonPineIndex, 4);
        // The offset of one skips index 0, so the four non-pine roles must stay declared right
        // after PINE_FOREST.
        return ORDERED_ROLES[1 + delta];
    }

    /** Deterministic transition width in [128, 300], stable per neighbor pair. The pair
     *  is canonicalized by cell so query order does not change its value. */
    private static int transitionWidth(Site siteA, Site siteB, long seed) {
        // Ordering the pair makes swapping closest and second give the same width on both sides of
        // a border.
        boolean aFirst = compareCell(siteA.cellX(), siteA.cellZ(), siteB.cellX(), siteB.cellZ()) <= 0;
        Site first = aFirst ? siteA : siteB;
        Site second = aFirst ? siteB : siteA;
        long pairHash = mix64(seed ^ hashProduct(first.cellX(), X_GAMMA) ^ hashProduct(first.cellZ(), Z_GAMMA)
                ^ hashProduct(second.cellX(), SITE_GAMMA) ^ hashProduct(second.cellZ(), TRANSITION_GAMMA));
        int span = MAX_TRANSITION_WIDTH_BLOCKS - MIN_TRANSITION_WIDTH_BLOCKS;
        // floorMod by 173 yields 0..172, so widths cover 128..300 inclusive.
        return MIN_TRANSITION_WIDTH_BLOCKS + (int) Math.floorMod(pairHash, (long) (span + 1));
    }

    /**
     * This is the same hash as the Site overload. Both must stay identical so sample and
     * sampleDetailed choose the same width.
     */
    private static int transitionWidth(long cellAX, long cellAZ, long cellBX, long cellBZ, long seed) {
        boolean aFirst = compareCell(cellAX, cellAZ, cellBX, cellBZ) <= 0;
        long firstX = aFirst ? cellAX : cellBX; long firstZ = aFirst ? cellAZ : cellBZ;
        long secondX = aFirst ? cellBX : cellAX; long secondZ = aFirst ? cellBZ : cellAZ;
        long pairHash = mix64(seed ^ hashProduct(firstX, X_GAMMA) ^ hashProduct(firstZ, Z_GAMMA)
                ^ hashProduct(secondX, SITE_GAMMA) ^ hashProduct(secondZ, TRANSITION_GAMMA));
        int span = MAX_TRANSITION_WIDTH_BLOCKS - MIN_TRANSITION_WIDTH_BLOCKS;
        return MIN_TRANSITION_WIDTH_BLOCKS + (int) Math.floorMod(pairHash, (long) (span + 1));
    }

    /** Signed distance to the perpendicular bisector; positive on the side of {@code a}. */
    private static double signedBisectorDistance(Site a, Site b, double x, double z) {
        double length = Math.hypot((double) b.x() - a.x(), (double) b.z() - a.z());
        // Coincident sites have no bisector. Negative infinity counts as inside any band and
        // yields a blend of 0.5.
        if (length == 0.0) {
            return Double.NEGATIVE_INFINITY;
        }
        double da2 = (x - a.x()) * (x - a.x()) + (z - a.z()) * (z - a.z());
        double db2 = (x - b.x()) * (x - b.x()) + (z - b.z()) * (z - b.z());
        // The difference of squared distances equals twice the site spacing times the signed
        // distance. With a=(0,0), b=(100,0) and point (20,0): (6400 - 400) / 200 = 30, which is 50
        // - 20.
        return (db2 - da2) / (2.0 * length);
    }

    private static double signedBisectorDistance(long ax, long az, long bx, long bz, double x, double z) {
        double length = Math.hypot((double) bx - ax, (double) bz - az);
        if (length == 0.0) {
            return Double.NEGATIVE_INFINITY;
        }
        double da2 = (x - ax) * (x - ax) + (z - az) * (z - az);
        double db2 = (x - bx) * (x - bx) + (z - bz) * (z - bz);
        return (db2 - da2) / (2.0 * length);
    }

    private static double squaredDistance(Site site, double x, double z) {
        double dx = x - site.x(); double dz = z - site.z();
        return dx * dx + dz * dz;
    }

    /** Two-octave smooth value noise in [0,1], position-deterministic for the ecotone dither. */
    private static double ecotoneNoise(long seed, int x, int z) {
        double coarse = valueNoise(seed ^ TRANSITION_GAMMA, x, z, 64);
        double fine = valueNoise(seed ^ SITE_GAMMA, x, z, 29);
        // The weights sum to 1, so the mix stays in [0, 1) like its inputs.
        return coarse * 0.68 + fine * 0.32;
    }

    private static double valueNoise(long seed, int x, int z, int cellSize) {
        long x0 = Math.floorDiv(x, (long) cellSize);
        long z0 = Math.floorDiv(z, (long) cellSize);
        // floorMod keeps the fraction in [0, 1) for negative coordinates as well.
        double tx = (double) Math.floorMod(x, (long) cellSize) / cellSize;
        double tz = (double) Math.floorMod(z, (long) cellSize) / cellSize;
        // Smoothstep 3t² - 2t³ has zero slope at lattice points, so the noise has no creases at
        // cell edges.
        tx = tx * tx * (3.0 - 2.0 * tx);
        tz = tz * tz * (3.0 - 2.0 * tz);
        double n00 = unitHash(seed, x0, z0);
        double n10 = unitHash(seed, x0 + 1, z0);
        double n01 = unitHash(seed, x0, z0 + 1);
        double n11 = unitHash(seed, x0 + 1, z0 + 1);
        double top = n00 + (n10 - n00) * tx;
        return top + (n01 + (n11 - n01) * tx - top) * tz;
    }

    private static double unitHash(long seed, long x, long z) {
        // The top 53 bits fill a double mantissa exactly, giving a value in [0, 1).
        return (mix64(seed ^ hashProduct(x, X_GAMMA) ^ hashProduct(z, Z_GAMMA)) >>> 11)
                * (1.0 / (1L << 53));
    }

    /** Maps a hash into [-1351, 1351] without returning a chunk-aligned offset. */
    static long jitterOffset(long hash) {
        // floorMod by 2703 gives 0..2702, and subtracting 1351 centres the result on zero.
        long offset = Math.floorMod(hash, 2L * MAX_AXIS_SITE_JITTER_BLOCKS + 1L) - MAX_AXIS_SITE_JITTER_BLOCKS;
        return avoidChunkAlignedOffset(offset);
    }

    /** Moves a chunk-aligned offset in [-1351, 1351] to an adjacent non-multiple of 16. */
    private static long avoidChunkAlignedOffset(long offset) {
        if (Math.floorMod(offset, 16L) != 0L) {
            return offset;
        }
        // Multiples of 16 in range reach at most ±1344, so stepping up stays inside ±1351. For
        // example, 0 becomes 1, -16 becomes -15 and 1344 becomes 1345.
        return offset < MAX_AXIS_SITE_JITTER_BLOCKS ? offset + 1L : offset - 1L;
    }

    private static int compareSite(Site a, Site b) {
        // A null slot sorts after any site, so the first candidate fills an empty slot.
        if (b == null) return -1;
        return compareCell(a.cellX(), a.cellZ(), b.cellX(), b.cellZ());
    }

    /**
     * Comparison is lexicographic, X then Z, matching the scan order.
     */
    static int compareCell(long ax, long az, long bx, long bz) {
        int comparison = Long.compare(ax, bx);
        return comparison != 0 ? comparison : Long.compare(az, bz);
    }

    private static long mix64(long z) {
        // splitmix64 finalizer
        z = hashProduct(z ^ (z >>> 30), -4658895280553007687L);
        z = hashProduct(z ^ (z >>> 27), -7723592293110705685L);
        return z ^ (z >>> 31);
    }

    static long hashProduct(long value, long factor) {
        // Plain long multiplication wraps modulo 2^64, which the hash mixing needs. The Exact
        // methods would throw on these products.
        return value * factor;
    }

    static long siteCoordinate(int originBlock, long cell, long jitter) {
        // Site = origin + cell * 5632 + jitter. The Exact calls throw ArithmeticException rather
        // than wrap to a distant coordinate.
        return Math.addExact(Math.addExact(originBlock, Math.multiplyExact(cell,
                (long) CELL_SIZE_BLOCKS)), jitter);
    }

    /** Integer-only lookup of the cell whose unjittered center is nearest to the block. */
    static long homeCell(int block, int originBlock) {
        long offset = Math.subtractExact((long) block, (long) originBlock);
        // Adding half a cell before flooring rounds to the nearest centre. Offset 2815 maps to
        // cell 0, 2816 maps to cell 1, and -2817 maps to cell -1.
        return Math.floorDiv(Math.addExact(offset, (long) (CELL_SIZE_BLOCKS / 2)), CELL_SIZE_BLOCKS);
    }

    private static long squareExact(long value) {
        return Math.multiplyExact(value, value);
    }

    /** Primary/secondary topology sites and an already-gated transition diagnostic. */
    public record Sample(DtcLandBiome selected, DtcLandBiome primary, DtcLandBiome secondary,
            int transitionWidthBlocks, double boundaryDistanceBlocks, boolean inTransition,
            long primaryCellX, long primaryCellZ, long secondaryCellX, long secondaryCellZ) {}

    /**
     * x and z are jittered block coordinates, while cellX and cellZ identify the lattice cell.
     */
    record Site(long cellX, long cellZ, long x, long z, DtcLandBiome role) {}
    private record NearestPair(Site primary, Site secondary) {}
}
