package de.quavero.settlements.runtime.worldgen.terrain;

import java.util.Arrays;
import java.util.List;
import java.util.OptionalInt;

/**
 * World, biome and surface reads used by settlement planning.
 *
 * <p>Every default delegates to a simpler query, so a minimal implementation only has to provide
 * {@link #sample}.</p>
 */
public interface TerrainOracle {
    /**
     * The only abstract method. Every other query falls back to it through the defaults below.
     */
    ColumnSample sample(int blockX, int blockZ);

    /** Interior base/foundation sample; defaults to {@link #sample}. */
    default ColumnSample interiorSample(int blockX, int blockZ) {
        return sample(blockX, blockZ);
    }

    /** Transition sample; defaults to {@link #envelopeSample}. */
    default ColumnSample transitionSample(int blockX, int blockZ) {
        // Chains transition to envelope to sample, so overriding envelopeSample also changes
        // transition samples.
        return envelopeSample(blockX, blockZ);
    }

    /** Sample used for spawn selection; defaults to {@link #sample}. */
    default ColumnSample spawnSample(int blockX, int blockZ) {
        return sample(blockX, blockZ);
    }

    /** Base-Y sample; defaults to {@link #layoutProbeSample}. */
    default ColumnSample baseYSample(int blockX, int blockZ) {
        // Chains baseY to layoutProbe to coarse to sample. Overriding coarseSample therefore also
        // changes layout probes, base-Y, hydrology probes and the default biomeSample.
        return layoutProbeSample(blockX, blockZ);
    }

    /** Water sample; also feeds the default {@link #surfaceHydrologySample}. */
    default ColumnSample waterSample(int blockX, int blockZ) {
        return sample(blockX, blockZ);
    }

    /** Floor below a surface water column, or empty when the oracle cannot tell. */
    default OptionalInt waterFloorY(int blockX, int blockZ, int surfaceY) {
        return OptionalInt.empty();
    }

    /** Whether this oracle can prove water floors from the generator; false by default. */
    default boolean supportsGeneratorWaterFloorProof() {
        return false;
    }

    /** Hook to record a full envelope scan; does nothing by default. */
    default void noteFullEnvelopeScan() {
    }

    /** Envelope sample; defaults to {@link #sample}. */
    default ColumnSample envelopeSample(int blockX, int blockZ) {
        return sample(blockX, blockZ);
    }

    /** Coarse column query used for layout; defaults to {@link #sample}. */
    default ColumnSample coarseSample(int blockX, int blockZ) {
        return sample(blockX, blockZ);
    }

    /** Layout probe; defaults to {@link #coarseSample}. */
    default ColumnSample layoutProbeSample(int blockX, int blockZ) {
        return coarseSample(blockX, blockZ);
    }

    /** Hydrology probe; defaults to {@link #layoutProbeSample}. */
    default ColumnSample hydrologyProbeSample(int blockX, int blockZ) {
        return layoutProbeSample(blockX, blockZ);
    }

    /** Surface fluid flags of one column, derived from {@link #waterSample} by default. */
    default SurfaceHydrologySample surfaceHydrologySample(int blockX, int blockZ) {
        // A waterSample reporting both water and lava makes the SurfaceHydrologySample constructor
        // throw.
        ColumnSample sample = waterSample(blockX, blockZ);
        return new SurfaceHydrologySample(sample.surfaceY(), sample.water(), sample.lava(), sample.oceanBiome());
    }

    /** Whether callers should run an incremental surface-hydrology preflight; false by default. */
    default boolean prefersIncrementalSurfaceHydrologyPreflight() {
        return false;
    }

    /**
     * Fills three bit-packed images for one complete 16 by 16 tile, bit index {@code x + z * 16}.
     * The default queries every column through {@link #surfaceHydrologySample}.
     */
    default void fillSurfaceHydrologyFlags16(
        int originX,
        int originZ,
        long[] surfaceWater,
        long[] surfaceLava,
        long[] oceanBiome
    ) {
        // floorMod gives the same check for negative origins: -32 is accepted, -8 rejected.
        if (Math.floorMod(originX, 16) != 0 || Math.floorMod(originZ, 16) != 0) {
            throw new IllegalArgumentException("surface-hydrology tile origin must be 16-block aligned");
        }
        // 256 columns need four 64-bit words. Aliased arrays would merge the water, lava and ocean
        // bits.
        if (surfaceWater == null || surfaceWater.length != 4
            || surfaceLava == null || surfaceLava.length != 4
            || oceanBiome == null || oceanBiome.length != 4
            || surfaceWater == surfaceLava || surfaceWater == oceanBiome || surfaceLava == oceanBiome) {
            throw new IllegalArgumentException("surface-hydrology tile outputs must be three distinct four-word arrays");
        }
        // The loop only sets bits, so stale bits must be cleared first. If a sample throws, the
        // arrays hold a partly filled tile.
        Arrays.fill(surfaceWater, 0L);
        Arrays.fill(surfaceLava, 0L);
        Arrays.fill(oceanBiome, 0L);

        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                // Each word covers four rows. For example, x=5, z=3 gives index 53, which is word
                // 0, bit 53; x=0, z=4 gives index 64, which is word 1, bit 0.
                int index = x + z * 16;
                long mask = 1L << (index & 63);
                // addExact throws instead of wrapping for tiles at the edge of the int coordinate
                // range.
                SurfaceHydrologySample sample = surfaceHydrologySample(Math.addExact(originX, x), Math.addExact(originZ, z));
                if (sample.surfaceWater()) {
                    surfaceWater[index >>> 6] |= mask;
                }
                if (sample.surfaceLava()) {
                    surfaceLava[index >>> 6] |= mask;
                }
                if (sample.oceanBiome()) {
                    oceanBiome[index >>> 6] |= mask;
                }
            }
        }
    }

    /** Probe counters; all zero by default. */
    default HydrologyProbeDiagnostics hydrologyProbeDiagnostics() {
        // The shared all-zero record, so noResamplingGuaranteed() is true for oracles that do not
        // count probes.
        return HydrologyProbeDiagnostics.EMPTY;
    }

    /** Grid stride of exact column samples. */
    default int exactSampleStep() {
        return 1;
    }

    /** Stride for broad biome sampling. */
    default int biomeSampleStep() {
        return 4;
    }

    /** Biome safety margin in blocks. */
    default int biomeSafetyMarginBlocks() {
        return 16;
    }

    /** Revision number of the city placement behaviour this oracle answers for. */
    default int cityPlacementVersion() {
        return 1;
    }

    /** Optional proof that a transition is dry and stable; false keeps the normal checks. */
    default boolean certifiesDryStableTransition(
        int cityMinX,
        int cityMinZ,
        CityFootprint tileFootprint,
        List<Integer> corridorCoordinates,
        int routedBaseY,
        int exactStride
    ) {
        return false;
    }

    /** Optional closed-form city base Y; empty by default. */
    default OptionalInt analyticCityBaseY(int cityMinX, int cityMinZ, CityFootprint footprint, int lowestSourceY, int highestSourceY) {
        return OptionalInt.empty();
    }

    /** Biome query derived from {@link #coarseSample} by default. */
    default BiomeSample biomeSample(int blockX, int blockZ) {
        // Ocean is checked before mountain, so a column flagged as both reports OCEAN. Only the
        // open case is allowed.
        ColumnSample column = coarseSample(blockX, blockZ);
        if (column.oceanBiome()) {
            return new BiomeSample(false, false, BiomeHazard.OCEAN, "synthetic:ocean");
        }
        if (column.mountainBiome()) {
            return new BiomeSample(false, false, BiomeHazard.MOUNTAIN, "synthetic:mountain");
        }
        return new BiomeSample(true, column.preferredSettlementBiome(), BiomeHazard.NONE, "synthetic:open");
    }

    enum BiomeHazard {
        NONE("none"),
        OCEAN("ocean"),
        BEACH("beach"),
        RIVER("river"),
        SWAMP("swamp"),
        JUNGLE("jungle"),
        TAIGA("taiga"),
        FOREST("forest"),
        MOUNTAIN("mountain"),
        HILL("hill"),
        DENSE_VEGETATION("dense_vegetation"),
        UNSUITABLE("unsuitable"),
        EXPLICIT_DENY("explicitly_denied"),
        UNKNOWN_UNLISTED("unknown_unlisted");

        private final String id;

        BiomeHazard(String id) {
            this.id = id;
        }

        public String id() {
            return id;
        }
    }

    /**
     * @param allowed false when the cell is unsafe; an allowed sample must carry no hazard
     * @param preferred locality preference; not an allowance result
     * @param hazard hazard class, {@link BiomeHazard#UNKNOWN_UNLISTED} when missing
     * @param biomeId diagnostic biome identifier, {@code unregistered:biome} when missing
     */
    record BiomeSample(boolean allowed, boolean preferred, BiomeHazard hazard, String biomeId) {
        public BiomeSample {
            // Nulls are normalised before the hazard check, so allowed=true with a null hazard
            // throws as UNKNOWN_UNLISTED.
            hazard = hazard == null ? BiomeHazard.UNKNOWN_UNLISTED : hazard;
            biomeId = biomeId == null || biomeId.isBlank() ? "unregistered:biome" : biomeId;
            if (allowed && hazard != BiomeHazard.NONE) {
                throw new IllegalArgumentException("allowed biome cannot carry hazard " + hazard);
            }
        }

        /** Hazard id followed by whether the biome lies in the transition or inside the city. */
        public String rejectionReason(boolean transitionLayer) {
            // For example, an ocean hazard in the transition gives "ocean_biome_in_transition".
            return hazard.id() + (transitionLayer ? "_biome_in_transition" : "_biome_inside_city");
        }
    }

    /** Column facts returned by the oracle; the depth mask may only use the low thirty-two bits. */
    record ColumnSample(
        int surfaceY,
        boolean water,
        boolean lava,
        boolean stableGroundWithinFive,
        boolean oceanBiome,
        boolean mountainBiome,
        boolean twoBlocksClear,
        boolean preferredSettlementBiome,
        long drySolidDepthMask,
        boolean leafSupport,
        boolean iceSupport
    ) {
        public ColumnSample {
            // Any bit above bit 31 rejects the sample.
            if ((drySolidDepthMask & ~0xFFFF_FFFFL) != 0L) {
                throw new IllegalArgumentException("foundation mask must use only thirty-two depth bits");
            }
        }

        public ColumnSample(
            int surfaceY,
            boolean water,
            boolean lava,
            boolean stableGroundWithinFive,
            boolean oceanBiome,
            boolean mountainBiome,
            boolean twoBlocksClear,
            boolean preferredSettlementBiome,
            long drySolidDepthMask
        ) {
            this(
                surfaceY, water, lava, stableGroundWithinFive, oceanBiome, mountainBiome, twoBlocksClear,
                preferredSettlementBiome, drySolidDepthMask, false, false
            );
        }

        public ColumnSample(
            int surfaceY,
            boolean water,
            boolean lava,
            boolean stableGroundWithinFive,
            boolean oceanBiome,
            boolean mountainBiome,
            boolean twoBlocksClear,
            boolean preferredSettlementBiome
        ) {
            // Without an explicit mask, all 32 depth bits are set when stable ground lies within
            // five blocks, otherwise none. Leaf and ice support default to false.
            this(
                surfaceY, water, lava, stableGroundWithinFive, oceanBiome, mountainBiome, twoBlocksClear,
                preferredSettlementBiome, stableGroundWithinFive ? 0xFFFF_FFFFL : 0L, false, false
            );
        }

        public ColumnSample(
            int surfaceY,
            boolean water,
            boolean lava,
            boolean stableGroundWithinFive,
            boolean oceanBiome,
            boolean mountainBiome,
            boolean twoBlocksClear
        ) {
            this(
                surfaceY, water, lava, stableGroundWithinFive, oceanBiome, mountainBiome, twoBlocksClear,
                false, stableGroundWithinFive ? 0xFFFF_FFFFL : 0L, false, false
            );
        }

        public ColumnSample(
            int surfaceY,
            boolean water,
            boolean lava,
            boolean stableGroundWithinFive,
            boolean oceanBiome,
            boolean mountainBiome
        ) {
            // This shortest form also assumes two clear blocks above the surface.
            this(
                surfaceY, water, lava, stableGroundWithinFive, oceanBiome, mountainBiome, true,
                false, stableGroundWithinFive ? 0xFFFF_FFFFL : 0L, false, false
            );
        }
    }

    /** Surface fluid state of one column; water and lava exclude each other. */
    record SurfaceHydrologySample(int surfaceY, boolean surfaceWater, boolean surfaceLava, boolean oceanBiome) {
        public SurfaceHydrologySample {
            // Rejecting both flags keeps water and lava bits of a tile from ever sharing a column.
            if (surfaceWater && surfaceLava) {
                throw new IllegalArgumentException("a surface column cannot be both water and lava");
            }
        }
    }

    /** Non-negative hydrology probe counters. */
    record HydrologyProbeDiagnostics(long directColumnProbes, long denseTilePromotions,
                                     long denseTileColumnsFilled, long coordinateResamples, long cacheEvictions) {
        private static final HydrologyProbeDiagnostics EMPTY = new HydrologyProbeDiagnostics(0L, 0L, 0L, 0L, 0L);

        public HydrologyProbeDiagnostics {
            if (directColumnProbes < 0L || denseTilePromotions < 0L || denseTileColumnsFilled < 0L
                || coordinateResamples < 0L || cacheEvictions < 0L) {
                throw new IllegalArgumentException("negative hydrology probe diagnostics");
            }
        }

        /**
         * True only when no coordinate was sampled twice and no cache entry was evicted.
         */
        public boolean noResamplingGuaranteed() {
            return coordinateResamples == 0L && cacheEvictions == 0L;
        }
    }
}
